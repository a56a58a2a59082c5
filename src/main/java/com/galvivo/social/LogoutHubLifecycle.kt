/*
 * Hosts the logout dialog in an activity and reports its outcome to the Peppermint listener. When
 * the dialog answers, a successful result signs out through HiveLifecycle. The data is then tagged
 * with type "logout" and wrapped by getSocialDialogResultJson, the auth-hub flag is cleared, and
 * the activity finishes.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

class LogoutHubLifecycle(private val listener: SocialHive.ShowPeppermintDialogListener) :
    OnActivityLifecycle() {
    /**
     * Set in onCreate; onDestroy and onBackPressed assume onCreate has run, else the lateinit
     * access throws.
     */
    lateinit var socialDialog: SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        socialDialog = SocialDialog.logout(activity, object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
                if (result.isSuccess()) {
                    HiveLifecycle.onSignOut()
                }

                // A missing payload becomes an empty object so the type tag can still be added.
                val obj = jsonData ?: JSONObject()
                try {
                    obj.put("type", "logout")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                listener.onPeppermintDialog(result, SocialHiveImpl.getSocialDialogResultJson(result, obj))
                SocialHiveImpl.isAuthHubInProgress = false
                activity.finish()
            }
        })

        socialDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish()) {
            socialDialog.dismiss()
        }
        super.onDestroy(activity)
    }

    override fun onBackPressed(): Boolean {
        return socialDialog.onBackPressed()
    }
}
