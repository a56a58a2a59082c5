/*
 * Completes a reset after sign-out, whatever its result. On failure it also logs out all
 * providers, ignoring their outcome. It then resets lifecycle state, deletes the property file and
 * clears AuthV4Impl's setup flags, IdP list and memory.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle

internal class ResetSignOutListener : AuthV4.AuthV4SignOutListener {
    override fun onAuthV4SignOut(result: ResultAPI) {
        if (result.isFailure) {
            AuthV4ProviderAdapter.allLogout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
                override fun onProviderLogoutListener(result: ResultAPI) {
                }
            })
        }
        HiveLifecycle.onReset()

        Property.INSTANCE.deletePropertyFile()

        /*
            Reset 관련 멤버 변수들 clear
         */
        AuthV4Impl.isSetup = false
        AuthV4Impl.isInProgressSetup = false
        AuthV4Impl.idpList.clear()

        AuthV4Impl.memoryReset()
    }
}
