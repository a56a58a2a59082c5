/*
 * Relays the outcome of showing Google achievements to an optional listener, with no player info.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.ProviderGoogle.GoogleAchievementsListener
import com.galvivo.ResultAPI

internal class AchievementsGoogleListener(
    val listener: AuthV4HelperListener?
) : GoogleAchievementsListener {
    override fun onAchievementsResult(resultAPI: ResultAPI) {
        if (resultAPI.code == ResultAPI.Code.AuthV4GoogleLogout) {
            // On Google logout, the code first signs out internally, and the callback then reports
            // this original result rather than the sign-out's result.
            AuthV4HelperLegacy.internalSignOut(ShowAchievementsLogoutCallback(listener, resultAPI))
        } else {
            listener?.onAuthV4Helper(resultAPI, null)
        }
    }
}
