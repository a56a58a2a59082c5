/*
 * Hosts a policy web view inside an activity lifecycle. onCreate builds the view from the policy
 * response URL and posted data and shows it, and back presses are handed to the view. onDestroy
 * dismisses the view unless isCalledFinish is set. The callback runs through GdprWebViewListener
 * when the page finishes or fails.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.protocol.authv4.GetPolicy
import com.galvivo.ui.OnActivityLifecycle

internal class GdprWebViewLifecycle(
    private val getPolicy: GetPolicy,
    private val postData: String,
    private val callback: () -> Unit
) : OnActivityLifecycle() {
    lateinit var authV4WebView: AuthV4WebView
    override fun onBackPressed(): Boolean {
        return authV4WebView.onBackPressed()
    }
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        authV4WebView = AuthV4WebView(
            activity,
            getPolicy.response.url,
            postData,
            null,
            null,
            AuthV4WebView.CloseButtonType.TYPE_THEME,
            GdprWebViewListener(
                callback = callback,
                activity = activity
            )
        )
        authV4WebView.show()
    }
    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) authV4WebView.dismiss()
        super.onDestroy(activity)
    }
}
