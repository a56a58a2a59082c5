/*
 * Completes a logout when the logout dialog returns: the dialog's result and JSON are ignored, the
 * session is cleared and reported as a success, and then the activity finishes.
 */
package com.galvivo.auth

import android.app.Activity

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthDataInterface.AuthLogoutListener
import com.galvivo.auth.AuthDataInterface.LoginType

import org.json.JSONObject

internal class LogoutDataListener(private val fApiName: String, private val listener: AuthLogoutListener, private val activity: Activity) : SocialHive.ShowHiveDialogDataListener {
    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        AuthImpl.currentAccount = null
        // After logout there is no current account, and the login type falls back to ACCOUNT.
        AuthImpl.loginType = LoginType.ACCOUNT
        AuthImpl.onLogoutFinish(ResultAPI(0, ResultAPI.Code.Success, "[logout] success"), fApiName, listener)
        activity.finish()
    }
}
