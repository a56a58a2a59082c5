/*
 * Runs the gamer-ID web view for an identity-provider sign-in and routes its outcome. onCreate
 * posts the provider's userId with the signature, then shows the view. A successful dismissal
 * passes the provider and returned player to internalSignInProvider, while a failed one reports
 * through onSignInFinish with a null player, and both finish the activity. onDestroy dismisses the
 * view only when no finish was already requested.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.webviewflow.AuthV4GamerIdView
import com.galvivo.ui.OnActivityLifecycle

internal class GamerIdWebLifecycle(
    private val provider: AuthV4ProviderAdapter,
    private val signature: String,
    private val url: String,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener)
    : OnActivityLifecycle() {

    /**
     * Assigned in onCreate; back presses and onDestroy rely on onCreate having run first.
     */
    lateinit var authV4GamerIdView : AuthV4GamerIdView

    override fun onBackPressed() : Boolean {
        return authV4GamerIdView.onBackPressed()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        val postData = AuthV4Network.getGamerIdWebViewPostData(provider.userId, signature)

        authV4GamerIdView = AuthV4GamerIdView(activity, url, postData, object: AuthV4GamerIdView.DismissListener {
            override fun onDismiss(resultAPI: ResultAPI, player: String) {
                val result: ResultAPI = ResultAPI(resultAPI.errorCode, resultAPI.code, resultAPI.message)
                if (resultAPI.isSuccess) {
                    AuthV4Impl.internalSignInProvider(provider, player, fApiName, listener)
                } else {
                    AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
                }
                activity.finish()
            }
        })
        authV4GamerIdView.show()
    }

    override fun onDestroy(activity: Activity) {
        if(!isCalledFinish()) authV4GamerIdView.dismiss()
        super.onDestroy(activity)
    }
}
