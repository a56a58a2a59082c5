/*
 * Hosts the login social dialog inside an activity's lifecycle. onCreate builds and shows the
 * dialog, attaches any extra post data, and routes its outcome through AuthHubDialogDataListener.
 * Back presses are delegated to the dialog. onDestroy clears the in-progress auth flag and, when
 * isCalledFinish() is false, reports a user-cancel result.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

class AuthHubActivityLifecycle(
    private val jsonData: JSONObject?,
    private val listener: SocialHive.ShowPeppermintDialogListener
) : OnActivityLifecycle() {
    /**
     * Assigned only in onCreate, so onBackPressed before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var socialDialog: SocialDialog

    override fun onBackPressed(): Boolean {
        return socialDialog.onBackPressed()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        socialDialog = SocialDialog.login(
            activity,
            SocialHiveImpl.isClear,
            AuthHubDialogDataListener(listener, activity)
        )

        // Extra post data is attached before show() so it is in place when the dialog opens.
        jsonData?.also {
            socialDialog.setAdditionalPostData(jsonData)
        }

        socialDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        var json = JSONObject()
        try {
            json.put("type", "auth")
        } catch (e: Exception) {
            LoggerImpl.i("authHub, socialDialog onShowHiveDialogWithData(HIVE) onDestroy exception : $e")
        }

        // The flag is cleared on every destroy, whether or not a result was already sent.
        SocialHiveImpl.isAuthHubInProgress = false

        // Cancel result: code -6, SocialHIVESocialDialogClosed, message "User Cancel"; its JSON
        // has type "auth".
        val _result = ResultAPI(-6, ResultAPI.Code.SocialHIVESocialDialogClosed, "User Cancel")
        if (!isCalledFinish()) {
            listener.onPeppermintDialog(_result, SocialHiveImpl.getSocialDialogResultJson(_result, json))
        }
        super.onDestroy(activity)
    }
}
