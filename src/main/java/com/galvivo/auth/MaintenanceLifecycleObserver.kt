/*
 * Shows a maintenance dialog inside the activity this observer is attached to, then reports how
 * the dialog closed to the maintenance listener. The dialog is built in onCreate and stored in a
 * lateinit field, which the configuration-change and destroy callbacks rely on. Each dismiss path
 * finishes the activity and then posts a ResultAPI to the listener on the main looper.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.GetNotice
import com.galvivo.ui.OnActivityLifecycle

internal class MaintenanceLifecycleObserver(
    private val maintenanceModel: MaintenanceDialog.MaintenanceModel,
    private val notice: GetNotice,
    private val apiName: String,
    private val authMaintenanceListener: AuthDataInterface.AuthMaintenanceListener,
    private val authMaintenanceInfo: AuthDataInterface.AuthMaintenanceInfo?
) : OnActivityLifecycle() {

    /**
     * Assigned only in onCreate. Any earlier access throws UninitializedPropertyAccessException.
     */
    lateinit var dialog: MaintenanceDialog

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        // Passes rotation and other configuration changes on to the dialog, so it can adjust to
        // the new configuration.
        dialog.onConfigurationChanged(activity, newConfig)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        dialog = MaintenanceDialog(activity,
            maintenanceModel,
            object: MaintenanceDialog.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface) {
                    activity.finish()
                    // The callback is posted rather than called directly, so it runs after
                    // finish() has been requested.
                    Handler(Looper.getMainLooper()).post {
                        val api = ResultAPI(0, ResultAPI.Code.Success, "checkMaintenance success : $notice")
                        LoggerImpl.apiCallbackLog(AuthDataInterface.TAG, apiName, "$api")
                        authMaintenanceListener.onAuthMaintenance(api, authMaintenanceInfo)
                    }
                }

                override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
                    activity.finish()
                    Handler(Looper.getMainLooper()).post {
                        // For example, DONE gives ResultAPI(0, AuthMaintenanceActionDone).
                        // TIMEOVER, OPEN_URL, EXIT and any other action all give -17 with their
                        // matching DoExit code.
                        val api = when(buttonAction) {
                            MaintenanceDialog.MaintenanceActionType.TIMEOVER -> {
                                ResultAPI(-17, ResultAPI.Code.AuthMaintenanceTimeover_DoExit, "")
                            }

                            MaintenanceDialog.MaintenanceActionType.OPEN_URL -> {
                                ResultAPI(-17, ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit, "")
                            }

                            MaintenanceDialog.MaintenanceActionType.EXIT -> {
                                ResultAPI(-17, ResultAPI.Code.AuthMaintenanceActionExit_DoExit, "")
                            }

                            MaintenanceDialog.MaintenanceActionType.DONE -> {
                                ResultAPI(0, ResultAPI.Code.AuthMaintenanceActionDone, "")
                            }

                            else -> {
                                ResultAPI(-17, ResultAPI.Code.AuthMaintenanceActionDefault_DoExit, "")
                            }
                        }
                        LoggerImpl.apiCallbackLog(AuthDataInterface.TAG, apiName, "$api")
                        authMaintenanceListener.onAuthMaintenance(api, authMaintenanceInfo)
                    }
                }
            })

        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // The dialog is dismissed here only when isCalledFinish() returns false.
        if (false == isCalledFinish()) {
            dialog.dismiss()
        }

        super.onDestroy(activity)
    }
}
