/*
 * On logout, resets the lifecycle, deletes the property file, clears the initialized flag and
 * resets in-memory state, in that order.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle

internal class ResetLogoutListener : AuthDataInterface.AuthLogoutListener {
    // SDK 초기화
    override fun onAuthLogout(result: ResultAPI) {
        HiveLifecycle.onReset()

        Property.INSTANCE.deletePropertyFile()
        AuthImpl.isInitialize = false
        AuthImpl.memoryReset()
    }
}
