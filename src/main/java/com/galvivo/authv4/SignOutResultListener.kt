/*
 * Once sign-out completes, reports the result stored at construction, not the sign-out result, to
 * the sign-in listener with no player.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

class SignOutResultListener(val listener:AuthV4.AuthV4SignInListener, val resultApi:ResultAPI): AuthV4.AuthV4SignOutListener {
    override fun onAuthV4SignOut(result: ResultAPI) {
        listener.onAuthV4SignIn(resultApi, null)
    }
}
