/*
 * Wraps the blacklist maintenance dialog in an activity lifecycle: onCreate creates it with the
 * model and a dismiss listener bound to this activity, configuration changes are passed on to it,
 * and onDestroy dismisses it unless isCalledFinish is set.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle

import com.galvivo.auth.AuthDataInterface.AuthLoginListener
import com.galvivo.auth.MaintenanceDialog.MaintenanceModel
import com.galvivo.protocol.logincenter.GuestLogin
import com.galvivo.ui.OnActivityLifecycle

internal class GuestLoginLifecycle (
    private val maintenanceModel: MaintenanceModel,
    private val guestLogin: GuestLogin,
    private val did: String?,
    private val logMsg: String,
    private val fApiName: String,
    private val listener: AuthLoginListener
) : OnActivityLifecycle() {
    /**
     * Assigned in onCreate, so a configuration change or onDestroy before that would throw for an
     * uninitialized lateinit.
     */
    lateinit var dialog: MaintenanceDialog

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        dialog.onConfigurationChanged(activity, newConfig)
    }
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // The listener gets the same activity so that it can finish it when the dialog closes.
        dialog = MaintenanceDialog(activity, maintenanceModel, GuestLoginDismissListener(guestLogin, did, activity, logMsg, fApiName, listener))
        dialog.show()
    }
    override fun onDestroy(activity: Activity) {
        if(!isCalledFinish) dialog.dismiss()
        super.onDestroy(activity)
    }
}
