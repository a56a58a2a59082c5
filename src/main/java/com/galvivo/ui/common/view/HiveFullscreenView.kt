/*
 * Builds a fullscreen web page view from HiveFullscreenViewData. The init block passes the URL,
 * post data, token and both web clients to HiveView.initialize. onCreateView inflates the layout
 * and wires up the web view, progress bar, close button and back handling.
 */
package com.galvivo.ui.common.view

import android.annotation.SuppressLint
import android.app.Activity
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.ui.Resource
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.view.HiveAnimationButton

/**
 * A web page over the whole screen with a loading bar and a close button (layout
 * hive_fullscreen_webview). Close, or back with no page left, tells the listener and finishes the
 * activity.
 */
@SuppressLint("ViewConstructor")
internal class HiveFullscreenView(
    activity: Activity, data: HiveFullscreenViewData, private val listener: OnClosedListener?
) : HiveView(activity) {

    private val chromeClient: WebChromeClient? = data.chromeClient
    private lateinit var progressBar: ProgressBar

    private val mWebViewClient: HiveWebViewClient = object : HiveWebViewClient(data.schemeHandler) {}

    /**
     * Other callbacks keep the WebChromeClient defaults.
     */
    private val mChromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            progressBar.progress = newProgress
            // Example: at 40 the bar shows 40; at 100 it turns INVISIBLE, which keeps its layout
            // space.
            progressBar.visibility = if (newProgress >= 100) View.INVISIBLE else View.VISIBLE
        }

        // File choosers go to the caller's client when there is one.
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean = chromeClient?.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            ?: super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below mWebViewClient and mChromeClient, or it would pass them as null.
     */
    init {
        initialize(activity, data.url, data.postData, data.token, mWebViewClient, mChromeClient)
    }

    override fun onCreateView(activity: Activity) {
        // With this view as root, the layout is attached as its children, and View.inflate returns
        // this view.
        mRoot = View.inflate(activity, Resource.getLayoutId(activity, "hive_fullscreen_webview"), this)
        // Each !! throws NullPointerException when the layout lacks the named view.
        webView = findViewById<HiveWebView>(Resource.getViewId(activity, "hive_webview"))!!
        progressBar = findViewById<ProgressBar>(Resource.getViewId(activity, "progressBar"))!!
        findViewById<HiveAnimationButton>(Resource.getViewId(activity, "hive_close_button"))!!
            .setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                override fun onClick() = close()
            })

        if (activity is ComponentActivity) {
            // The callback is tied to the activity's lifecycle, so it is dropped when the activity
            // is destroyed. Activities that are not a ComponentActivity get no back handling here.
            activity.onBackPressedDispatcher.addCallback(activity, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) webView.goBack() else close()
                }
            })
        }
    }

    private fun close() {
        listener?.onClosed()
        activity.finish()
    }
}
