/*
 * Acts on the conflict dialog's outcome. Success resolves the conflict, and anything else switches
 * account. In both cases the hosting activity is closed.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.ResultAPI

internal class ConflictDialogListener(
    val activity: Activity,
    val listener: AuthV4HelperListener
): AuthV4HelperListener {
    override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
        // Cleared before either follow-up call starts, so the conflict no longer counts as in
        // progress.
        AuthV4HelperLegacy.isInProgressConflict = false
        if (result.isSuccess) {
            AuthV4HelperLegacy.resolveConflict(ConflictResolveListener(listener))
        } else {
            AuthV4HelperLegacy.switchAccount(ConflictSwitchListener(listener))
        }
        activity.finish()
    }
}
