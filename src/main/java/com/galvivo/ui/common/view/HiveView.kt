package com.galvivo.ui.common.view

import android.app.Activity
import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import com.galvivo.core.OauthToken
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient

/**
 * A view around a HiveWebView. The subclass inflates its layout in onCreateView, where it sets
 * mRoot and webView; initialize then wires the clients and loads the page.
 */
abstract class HiveView(val activity: Activity) : FrameLayout(activity) {

    protected lateinit var mRoot: View
    protected lateinit var webView: HiveWebView

    /** Steps to go back in the history (negative), or 0 when there is no page before this one. */
    protected val backUrlIndex: Int
        get() = if (webView.canGoBack()) -1 else 0

    /** Steps to go forward in the history, or 0 when there is no page after this one. */
    protected val forwardUrlIndex: Int
        get() = if (webView.canGoForward()) 1 else 0

    abstract fun onCreateView(activity: Activity)

    /**
     * @param postData sent as the body of a POST when not null; otherwise the url is loaded by GET
     * @param token the token the web view adds for whitelisted pages; null sends none
     */
    protected fun initialize(
        activity: Activity,
        url: String,
        postData: String?,
        token: OauthToken?,
        webViewClient: HiveWebViewClient,
        chromeClient: WebChromeClient
    ) {
        onCreateView(activity)
        webView.oauthToken = token
        webView.webViewClient = webViewClient
        webView.webChromeClient = chromeClient
        if (postData != null) {
            webView.postUrl(url, postData.toByteArray())
        } else {
            webView.loadUrl(url)
        }
    }
}
