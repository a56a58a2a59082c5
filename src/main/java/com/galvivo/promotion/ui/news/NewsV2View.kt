package com.galvivo.promotion.ui.news

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import android.widget.FrameLayout
import com.galvivo.core.Configuration
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.core.webview.SchemeHandler
import org.json.JSONObject

/**
 * A web page of the news screen. The subclass inflates its layout in onCreateView and sets
 * webView; initialize() then wires the clients and loads the url (POSTing basePostData when
 * given).
 */
abstract class NewsV2View(
    val activity: Activity,
    val url: String,
    private val basePostData: JSONObject?,
    val showBackButton: Boolean
) : FrameLayout(activity) {

    enum class ViewType { FrameView, FullScreenView }

    var viewType = ViewType.FrameView

    protected lateinit var webView: HiveWebView

    abstract fun onCreateView()

    protected fun initialize() {
        onCreateView()
        webView.webViewClient = object : HiveWebViewClient(object : SchemeHandler {
            override fun handle(view: WebView, uri: Uri): Boolean {
                if (uri.scheme == "http" || uri.scheme == "https" || uri.scheme == "file") return false
                // The web view cannot load other schemes: they all go to the promotion handler.
                NewsV2Activity.schemeEvent?.invoke(Scheme(uri))
                return true
            }
        }) {
            override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                view.stopLoading()
                view.loadUrl("file:///android_res/raw/hive_error_embed.html?lang=" + Configuration.gameLanguage)
            }
        }
        NewsV2Activity.chromeClient?.let { webView.webChromeClient = it }
        if (url.isBlank()) return
        if (basePostData != null) {
            webView.postUrl(url, basePostData.toString().toByteArray())
        } else {
            webView.loadUrl(url)
        }
    }

    /** Back goes back in the page's history first; at its first page the view closes. */
    open fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            (activity as? NewsV2Activity)?.closeView(this) ?: activity.finish()
        }
    }
}
