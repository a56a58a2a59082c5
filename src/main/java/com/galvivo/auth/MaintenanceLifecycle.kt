/*
 * Hosts a MaintenanceDialog in an activity for a blacklisted account during login and turns its
 * dismissal into a login result. A plain dismissal keeps the account as current with AUTO login
 * type and reports AuthUserInBlacklist (-8) through onLoginFinish. A button dismissal reports
 * through onLoginFail, with -17 exit codes for every action except DONE, which gives 0. In both
 * cases the activity is finished and isLoginInProgress is cleared.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.protocol.logincenter.Login
import com.galvivo.ui.OnActivityLifecycle

class MaintenanceLifecycle(
    private val maintenanceModel: MaintenanceDialog.MaintenanceModel,
    private val login: Login,
    private val uid: String,
    private val did: String?,
    private val logMsg: String,
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLoginListener?
) : OnActivityLifecycle() {

    /**
     * Assigned in onCreate, so a configuration change or destroy arriving before onCreate would
     * throw UninitializedPropertyAccessException.
     */
    lateinit var dialog: MaintenanceDialog

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        // Passes the new configuration on so the dialog can adapt to it.
        dialog.onConfigurationChanged(activity, newConfig)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = MaintenanceDialog(activity, maintenanceModel, object : MaintenanceDialog.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                AuthImpl.loginType = AuthDataInterface.LoginType.AUTO
                // The account is rebuilt from the login response, so the blacklisted user still
                // ends up as currentAccount.
                AuthImpl.currentAccount =
                    AuthDataInterface.Account(login.response.accountVid, uid, did, login.response.accountSessionkey)
                AuthImpl.isLoginInProgress = false
                activity.finish()
                // The activity is finished before the result is delivered.
                AuthImpl.onLoginFinish(ResultAPI(-8, ResultAPI.Code.AuthUserInBlacklist, logMsg), AuthDataInterface.LoginType.ACCOUNT, AuthImpl.currentAccount, null, fApiName, listener)
            }

            override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
                AuthImpl.isLoginInProgress = false
                activity.finish()
                // For example, OPEN_URL maps to -17 with AuthUserInBlacklistActionOpenURL_DoExit,
                // and any action not listed falls to the default -17 code.
                val result = when(buttonAction){
                    MaintenanceDialog.MaintenanceActionType.TIMEOVER -> ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, logMsg)
                    MaintenanceDialog.MaintenanceActionType.OPEN_URL -> ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, logMsg)
                    MaintenanceDialog.MaintenanceActionType.EXIT -> ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, logMsg)
                    MaintenanceDialog.MaintenanceActionType.DONE -> ResultAPI(0, ResultAPI.Code.AuthUserInBlacklistActionDone, logMsg)
                    else -> ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, logMsg)
                }
                // Unlike the plain dismiss path, this one leaves loginType and currentAccount
                // unchanged.
                AuthImpl.onLoginFail(result, AuthDataInterface.LoginType.ACCOUNT, fApiName, listener)
            }
        })
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // When isCalledFinish is false, the dialog is dismissed here before the base onDestroy
        // runs.
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
