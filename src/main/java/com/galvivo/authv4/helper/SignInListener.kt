/*
 * Finishes a sign-in. A failure goes to the blacklist check, and a success without Google provider
 * info is reported at once. A success with Google provider info first syncs the account, and
 * SignInConflictListener reports the final sign-in result.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI

internal class SignInListener : AuthV4SignInListener {
    override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
        if (result.isSuccess) {
            if (AuthV4HelperLegacy.getGoogleProviderInfo(playerInfo) != null) {
                AuthV4HelperLegacy.syncAccount(
                    ProviderType.AUTO,
                    AuthV4HelperLegacy.AuthV4HelperResolveMode.SELECT,
                    SignInConflictListener()
                )
            } else {
                AuthV4HelperLegacy.signInResult(result, playerInfo)
            }
        } else {
            AuthV4HelperLegacy.checkBlackListResult(result, true)
        }
    }
}
