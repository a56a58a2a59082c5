/*
 * Shows the logout dialog as soon as the hosting activity is created. Once the dialog reports
 * back, it logs the invalid session and clears the current account. It then ends the login with
 * AuthInvalidAccountSession (-9) and finishes the activity.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.logincenter.Login
import com.galvivo.social.SocialDialog
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

class InvalidSessionDialogLifecycle(
    private val login: Login,
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLoginListener?
) : OnActivityLifecycle() {

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        SocialDialog.logout(activity, object : SocialHive.ShowHiveDialogDataListener {
            // The dialog's result and jsonData are not read, so every callback ends the login as a
            // failure.
            override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
                // errno 10 means the login center session is invalid, otherwise the hive session
                val key = if (login.response.errno == 10) "login center" else "hive"
                // For example, errno 10 gives "invalid login center session : " followed by the
                // account vid.
                val msg = "[Login] [internalAccountLogin] invalid $key session : ${login.response.accountVid}"

                LoggerImpl.wL(AuthDataInterface.TAG, msg)
                // This second log line leaves out the account vid that the line above includes.
                LoggerImpl.wR(AuthDataInterface.TAG, "[Login] [internalAccountLogin] invalid $key")

                AuthImpl.loginType = AuthDataInterface.LoginType.ACCOUNT
                AuthImpl.currentAccount = null
                AuthImpl.isLoginInProgress = false
                // The account argument is null to match the cleared currentAccount.
                AuthImpl.onLoginFinish(ResultAPI(-9, ResultAPI.Code.AuthInvalidAccountSession, msg), AuthDataInterface.LoginType.ACCOUNT, null, null, fApiName, listener)
                activity.finish()
            }
        }).show()
    }
}
