/*
 * Handles an implicit sign-in. A failure goes to AuthV4HelperLegacy.checkBlackListResult, while a
 * success first writes a persisted property recording that an implicit sign-in has happened, then
 * reports through signInResult.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property

internal class ImplicitLoginListener : AuthV4.AuthV4SignInListener {
    override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        if (result.isFailure) {
            AuthV4HelperLegacy.checkBlackListResult(result, false)
        } else {
            Property.INSTANCE.setValue("authv4.implified_signed_in_ever", "true")
            Property.INSTANCE.writeProperties()
            AuthV4HelperLegacy.signInResult(result, playerInfo)
        }
    }
}
