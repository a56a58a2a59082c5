/*
 * Shows a maintenance dialog for a blacklisted user while a host activity lives, and tells the
 * maintenance listener how it closed. The dialog is built and shown in onCreate, gets
 * configuration changes forwarded, and is dismissed in onDestroy unless isCalledFinish is set.
 * Either close path first finishes the activity, then calls the listener once. A plain dismiss
 * passes the given resultApi and the blacklist info. A button dismiss passes a result chosen by
 * the action, with no info list.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.ui.OnActivityLifecycle

internal class BlacklistDialogLifecycle(
    private val maintenanceModel: MaintenanceDialog.MaintenanceModel,
    private val blacklistInfo: AuthV4.AuthV4MaintenanceInfo,
    private val listener: AuthV4.AuthV4MaintenanceListener,
    private val resultApi: ResultAPI
) : OnActivityLifecycle() {
    /**
     * Assigned only in onCreate; reaching it from onConfigurationChanged or onDestroy before then
     * throws UninitializedPropertyAccessException.
     */
    lateinit var dialog: MaintenanceDialog

    override fun onConfigurationChanged(activity: Activity, config: Configuration) {
        super.onConfigurationChanged(activity, config)
        dialog.onConfigurationChanged(activity, config)
    }

    override fun onCreate(activity: Activity, icicle: Bundle?) {
        super.onCreate(activity, icicle)
        dialog = MaintenanceDialog(
            activity,
            maintenanceModel,
            object : MaintenanceDialog.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface) {
                    activity.finish()
                    // Wraps the single blacklist entry in a one-element list for the listener.
                    val list = ArrayList<AuthV4.AuthV4MaintenanceInfo>()
                    list.add(blacklistInfo)
                    listener.onAuthV4Maintenance(resultApi, list)
                }

                override fun onDismissWithButtonAction(
                    dialog: DialogInterface,
                    buttonAction: MaintenanceDialog.MaintenanceActionType
                ) {
                    activity.finish()
                    // DONE maps to code 0 with AuthUserInBlacklistActionDone; TIMEOVER, OPEN_URL,
                    // EXIT and any other action map to -17 with a matching DoExit code.
                    val result = when (buttonAction) {
                        MaintenanceDialog.MaintenanceActionType.TIMEOVER -> ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, "")
                        MaintenanceDialog.MaintenanceActionType.OPEN_URL -> ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, "")
                        MaintenanceDialog.MaintenanceActionType.EXIT -> ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, "")
                        MaintenanceDialog.MaintenanceActionType.DONE -> ResultAPI(0, ResultAPI.Code.AuthUserInBlacklistActionDone, "")
                        else -> ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, "")
                    }
                    listener.onAuthV4Maintenance(result, null)
                }
            }
        )
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
