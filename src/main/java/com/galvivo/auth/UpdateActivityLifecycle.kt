/*
 * Shows a maintenance dialog for a blacklisted account when the hosting activity is created, and
 * turns its dismissal into a login result. A plain dismiss sets an auto-login account from the
 * update response and reports AuthUserInBlacklist through onLoginFinish. A dismiss from a button
 * maps the action to a result and reports it through onLoginFail. Both paths clear the in-progress
 * flag and finish the activity before reporting.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.protocol.logincenter.Update
import com.galvivo.ui.OnActivityLifecycle

internal class UpdateActivityLifecycle(
    private val maintenanceModel: MaintenanceDialog.MaintenanceModel,
    private val update: Update,
    private val uid: String?,
    private val did: String?,
    private val logMsg: String,
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLoginListener?
) : OnActivityLifecycle() {
    /**
     * Assigned only in onCreate, so onConfigurationChanged or onDestroy before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialog: MaintenanceDialog

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        // Forwarded after the base handling so the dialog that is showing receives the new
        // configuration.
        dialog.onConfigurationChanged(activity, newConfig)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        val dismissListener = object : MaintenanceDialog.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                // The account is built from the update response's vid and session key plus the uid
                // and did passed in, and it is set before currentAccount is read back for the
                // result.
                AuthImpl.loginType = AuthDataInterface.LoginType.AUTO
                AuthImpl.setCurrentAccount(
                    AuthDataInterface.Account(
                        update.response.accountVid,
                        uid,
                        did,
                        update.response.accountSessionkey
                    )
                )
                AuthImpl.isLoginInProgress = false

                activity.finish() // Close

                AuthImpl.onLoginFinish(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthUserInBlacklist,
                        logMsg
                    ), AuthDataInterface.LoginType.ACCOUNT,
                    AuthImpl.currentAccount,
                    null, fApiName, listener
                )
            }

            override fun onDismissWithButtonAction(
                dialog: DialogInterface,
                buttonAction: MaintenanceDialog.MaintenanceActionType
            ) {
                // Unlike a plain dismiss, this path sets no current account and keeps the existing
                // login type.
                AuthImpl.isLoginInProgress = false

                activity.finish()

                // Only DONE yields 0; TIMEOVER, OPEN_URL, EXIT and any other action yield -17 with
                // a matching _DoExit code.
                var result = when (buttonAction) {
                    MaintenanceDialog.MaintenanceActionType.TIMEOVER -> ResultAPI(
                        -17,
                        ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit,
                        logMsg
                    )

                    MaintenanceDialog.MaintenanceActionType.OPEN_URL -> ResultAPI(
                        -17,
                        ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit,
                        logMsg
                    )

                    MaintenanceDialog.MaintenanceActionType.EXIT -> ResultAPI(
                        -17,
                        ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit,
                        logMsg
                    )

                    MaintenanceDialog.MaintenanceActionType.DONE -> ResultAPI(
                        0,
                        ResultAPI.Code.AuthUserInBlacklistActionDone,
                        logMsg
                    )

                    else -> ResultAPI(
                        -17,
                        ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit,
                        logMsg
                    )
                }

                AuthImpl.onLoginFail(
                    result, AuthDataInterface.LoginType.ACCOUNT,
                    fApiName,
                    listener
                )
            }
        }

        dialog = MaintenanceDialog(activity, maintenanceModel, dismissListener)
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // Dismisses the dialog unless isCalledFinish is set, before the base cleanup runs.
        if (!isCalledFinish) dialog.dismiss()

        super.onDestroy(activity)
    }
}
