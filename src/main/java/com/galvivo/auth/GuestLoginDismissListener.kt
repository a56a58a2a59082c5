/*
 * Handles the closing of the maintenance dialog shown for a blacklisted guest login. A plain
 * dismiss still sets up a guest session from the guest login response and reports it through
 * onLoginFinish. A dismiss caused by a button reports a failure through onLoginFail instead. Both
 * paths clear isLoginInProgress and finish the activity before the listener is notified.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface

import com.galvivo.ResultAPI
import com.galvivo.auth.AuthDataInterface.Account
import com.galvivo.auth.AuthDataInterface.AuthLoginListener
import com.galvivo.auth.AuthDataInterface.LoginType
import com.galvivo.auth.MaintenanceDialog.MaintenanceActionType
import com.galvivo.protocol.logincenter.GuestLogin

internal class GuestLoginDismissListener(
    private val guestLogin: GuestLogin,
    private val did: String?,
    private val activity: Activity,
    private val logMsg: String,
    private val fApiName: String,
    private val listener: AuthLoginListener
) : MaintenanceDialog.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        AuthImpl.loginType = LoginType.AUTO
        // The account takes the response's guest identifiers and the given did, and its second
        // field is left null.
        AuthImpl.currentAccount = Account(guestLogin.response.guestVid, null, did, guestLogin.response.guestSessionkey)
        AuthImpl.isLoginInProgress = false
        activity.finish()
        AuthImpl.onLoginFinish(ResultAPI(-8, ResultAPI.Code.AuthUserInBlacklist, logMsg),
            LoginType.GUEST, AuthImpl.currentAccount, null, fApiName, listener)
    }
    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceActionType) {
        AuthImpl.isLoginInProgress = false
        activity.finish()
        // DONE maps to code 0, and every other action, including any not listed, maps to -17 with
        // its own DoExit code.
        AuthImpl.onLoginFail(when(buttonAction) {
            MaintenanceActionType.TIMEOVER -> ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, logMsg)
            MaintenanceActionType.OPEN_URL -> ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, logMsg)
            MaintenanceActionType.EXIT -> ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, logMsg)
            MaintenanceActionType.DONE -> ResultAPI(0, ResultAPI.Code.AuthUserInBlacklistActionDone, logMsg)
            else -> ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, logMsg)
        }, LoginType.GUEST, fApiName, listener)
    }
}
