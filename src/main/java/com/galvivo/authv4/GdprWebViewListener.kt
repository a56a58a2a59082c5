/*
 * Ends the policy web view flow. Both a load error and a normal finish invoke the callback and
 * then finish the hosting activity, so the caller continues either way.
 */
package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.logger.LoggerImpl

internal class GdprWebViewListener(
    private val callback: () -> Unit,
    private val activity: Activity
) : AuthV4WebView.AuthV4WebViewListener {
    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
        LoggerImpl.dL(AuthV4.TAG, "[signIn] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl")
        // This log leaves out the failing URL that the line above includes.
        LoggerImpl.dR(AuthV4.TAG, "[signIn] webView Error : errorCode : $errorCode decsription : $description")
        callback.invoke()
        activity.finish()
    }
    override fun onWebViewFinish(select: String?) {
        LoggerImpl.d(AuthV4.TAG, "signIn scheme: $select")
        callback.invoke()
        activity.finish()
    }
}
