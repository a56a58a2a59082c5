/*
 * Ends a provider sign-in after sign-out by reporting the stored sign-in result with a null
 * player. The sign-out result is ignored.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class SignInProviderSignOutListener(
    private val listener: AuthV4.AuthV4SignInListener,
    private val resultApi: ResultAPI
) : AuthV4.AuthV4SignOutListener {

    override fun onAuthV4SignOut(result: ResultAPI) {
        listener.onAuthV4SignIn(resultApi, null)
    }
}
