/*
 * Shows a terms page in a full-screen web view on the given activity and sends link taps to
 * different places by host. createWebView inflates the terms layout and wires up the web view,
 * spinner and close button. As its last step it installs AuthV4TermsWebViewCallback. The
 * callback's AuthV4TermsSchemeHandler leaves links on the terms page's host to the web view and
 * opens links to any other host in an external activity.
 */
package com.galvivo.authv4.webviewflow

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import com.galvivo.AuthV4
import com.galvivo.core.Scheme
import com.galvivo.core.startActivityCatching
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.webview.HiveSchemeHandler

internal class AuthV4TermsView(
    activity: Activity,
    url: String,
    onPostWebViewListener: AuthV4WebViewListener
) : AuthV4WebView(activity, url, "", "", "", CloseButtonType.TYPE_THEME, onPostWebViewListener) {

    inner class AuthV4TermsWebViewCallback : WebViewCallBack(AuthV4TermsSchemeHandler())

    inner class AuthV4TermsSchemeHandler : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d(AuthV4.TAG, "[AuthV4TermsSchemeHandler] \nschemeEvent: $scheme\n")

            // Any throwable from parsing or launching is passed to HiveSchemeHandler.schemeEvent,
            // so it does not propagate out of this handler.
            return try {
                val uri = Uri.parse(url)
                // A link whose host equals the host of the terms url returns false here; a link to
                // any other host goes on below and returns true.
                if (uri.host == scheme.host) return false

                // Links to other hosts are opened outside the terms web view
                (view as? HiveWebView)?.blacklistDomain(false)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(scheme.url))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivityCatching(intent)
                true
            } catch (e: Throwable) {
                super.schemeEvent(view, scheme)
            }
        }
    }

    override fun createWebView(webViewClient: HiveWebViewClient) {
        activity.setContentView(
            Resource.getLayoutId(activity, "hive_authv4_terms_dialog")
        )

        val drawable = ColorDrawable(Color.WHITE)
        // The white window background shows through the web view, which is made transparent below.
        activity.window?.decorView?.background = drawable
        webView =
            activity.findViewById(Resource.getViewId(activity, "hive_authv4_webview"))!!
        webView.setBackgroundColor(Color.TRANSPARENT)
        progressBar =
            activity.findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview_spinner")) as ProgressBar
        val closeButton =
            activity.findViewById<HiveAnimationButton>(
                Resource.getViewId(
                    activity,
                    "hive_authv4_close_button"
                )
            )!!

        setButtonType(closeButtonType, closeButton)
        progressBar?.visibility = View.GONE
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                dismiss()
            }
        })
        setWebViewSettings(AuthV4TermsWebViewCallback())
    }
}
