/*
 * Shows the gamer-ID web view for a custom sign-in inside an activity and turns its dismissal into
 * a sign-in result. onCreate builds post data from the signature with an empty user id, then shows
 * the view. On success, the returned player and authKey continue into
 * internalCustomSignInProvider; otherwise onSignInFinish reports the failure with no player.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4GamerIdView
import com.galvivo.ui.OnActivityLifecycle

internal class GamerIdCustomLifecycle(
    private val signature: String,
    private val url: String,
    private val authKey: String,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : OnActivityLifecycle() {

    lateinit var authV4GamerIdView : AuthV4GamerIdView

    override fun onBackPressed() : Boolean {
        return authV4GamerIdView.onBackPressed()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // An empty user id is sent along with the signature in the post data.
        val postData = AuthV4Network.getGamerIdWebViewPostData("", signature)

        authV4GamerIdView = AuthV4GamerIdView(activity, url, postData, object: AuthV4GamerIdView.DismissListener {
            override fun onDismiss(resultAPI: ResultAPI, player: String) {
                // A fresh ResultAPI built from only errorCode, code and message is what the
                // failure path reports.
                val result: ResultAPI = ResultAPI(resultAPI.errorCode, resultAPI.code, resultAPI.message)
                if (resultAPI.isSuccess) {
                    AuthV4Impl.internalCustomSignInProvider(authKey, player, fApiName, listener)
                } else {
                    AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
                }
                activity.finish()
            }
        })
        authV4GamerIdView.show()
    }

    override fun onDestroy(activity: Activity) {
        // Dismisses the view only when no finish call was recorded before destruction.
        if(!isCalledFinish()) authV4GamerIdView.dismiss()
        super.onDestroy(activity)
    }
}
