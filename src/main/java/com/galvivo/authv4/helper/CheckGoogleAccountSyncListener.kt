/*
 * After a Google provider login succeeds, syncs the Google account in SELECT resolve mode through
 * AuthV4HelperLegacy.syncAccount, which reports to the wrapped helper listener; a failed login
 * goes straight to the outer listener with no player info.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

internal class CheckGoogleAccountSyncListener(
    private val authV4HelperListener: CheckGoogleAccountHelperListener,
    private val listener: AuthV4.Helper.AuthV4HelperListener
) : AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLoginListener(result: ResultAPI) {
        if (result.isSuccess) {
            AuthV4HelperLegacy.syncAccount(
                AuthV4.ProviderType.GOOGLE,
                AuthV4HelperLegacy.AuthV4HelperResolveMode.SELECT,
                authV4HelperListener
            )
        } else {
            listener.onAuthV4Helper(result, null)
        }
    }
}
