/*
 * Shows the account conflict view inside an activity's lifecycle. onCreate builds the view and
 * sets it as content, and back presses go to the view. A configuration change recreates the
 * activity, which runs onCreate again and builds a fresh view.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ui.OnActivityLifecycle

internal class ConflictLifecycle(
    private val localConflictProviderType: ProviderType,
    private val listener: AuthV4HelperListener
) : OnActivityLifecycle() {

    /**
     * Guest status comes from the current player, and with no current player it counts as not a
     * guest.
     */
    private fun createDialog(activity: Activity): AuthV4HelperConflictView {
        val player = AuthV4HelperLegacy.currentPlayer()
        val isGuest: Boolean = player?.isGuest() ?: false
        return AuthV4HelperConflictView(
            activity,
            localConflictProviderType,
            isGuest,
            ConflictDialogListener(activity, listener)
        )
    }

    /**
     * Set in onCreate, so onBackPressed or onDestroy called before it would throw, since the field
     * is lateinit.
     */
    lateinit var conflictView: AuthV4HelperConflictView

    override fun onBackPressed(): Boolean = conflictView.onBackPressed()

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        activity.recreate()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        conflictView = createDialog(activity)
        activity.setContentView(conflictView.getView())
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            if (!isRecreated) conflictView.dismiss(false)
        }
        super.onDestroy(activity)
    }
}
