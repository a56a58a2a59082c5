/*
 * Adapts a sign-out callback into a helper callback, passing the sign-out result on with null as
 * the second argument.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class InternalSignOutListener(private val listener: AuthV4.Helper.AuthV4HelperListener) :
    AuthV4.AuthV4SignOutListener {
    override fun onAuthV4SignOut(result: ResultAPI) {
        listener.onAuthV4Helper(result, null)
    }
}
