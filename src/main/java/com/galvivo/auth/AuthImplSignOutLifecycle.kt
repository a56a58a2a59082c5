/*
 * Shows the social logout dialog inside a HiveUiActivity and treats its closing as a completed
 * sign-out. The dialog is created in onCreate, dismissed on destroy only when isCalledFinish is
 * false, and handles back presses.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.social.SocialDialog
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

class AuthImplSignOutLifecycle(private val fApiName: String, private val listener: AuthDataInterface.AuthLogoutListener) : OnActivityLifecycle() {
    lateinit var socialDialog: SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        socialDialog = SocialDialog.logout(activity, object : SocialHive.ShowHiveDialogDataListener {
            // The dialog's result is not checked: the account is cleared, loginType is set to
            // ACCOUNT and success code 0 is reported before the activity finishes.
            override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
                AuthImpl.currentAccount = null
                AuthImpl.loginType = AuthDataInterface.LoginType.ACCOUNT
                AuthImpl.onLogoutFinish(ResultAPI(0, ResultAPI.Code.Success, "[signOut] success"), fApiName, listener)
                activity.finish()
            }
        })

        socialDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            socialDialog.dismiss()
        }

        super.onDestroy(activity)
    }

    override fun onBackPressed(): Boolean {
        return socialDialog.onBackPressed()
    }
}
