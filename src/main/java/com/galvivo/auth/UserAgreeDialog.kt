/*
 * Runs one agreement web page as an Activity. onCreate picks the page, the WebView client tracks
 * loading and errors, and the scheme handler turns the finishing link into an Agreement. Every way
 * out passes through sendFinish, sendDeny or onDestroy. These share isResultSent, so the caller
 * hears at most one answer.
 */
package com.galvivo.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast

import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Scheme
import com.galvivo.core.startActivityCatching
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.webview.HiveSchemeHandler

/**
 * The agreement page in the auth v1 style (ConfigurationImpl.authV1Agreement), started by AuthImpl with the
 * extras "agreement_version", "url" and "agreement_ex_url". It shows "url", or "agreement_ex_url" when the
 * terms page is left out (DetermineAgreementShowing then clears "url"). The page ends with
 * c2s://activeuser carrying the "agreement" or "agreement_ex" parameter, which AgreementDialogListener
 * stores before initialization goes on. A page that fails to load offers retry or quit; the back key quits
 * when pressed twice within two seconds. Quitting reports the agreement as denied.
 */
class UserAgreeDialog : Activity() {
    /**
     * Set only when a page URL exists, so code that can run without one (onBackPressed) checks
     * isInitialized first.
     */
    private lateinit var webView: HiveWebView
    private lateinit var loadingView: TextView
    private lateinit var agreementListener: AgreementDialogListener

    /**
     * The address loaded, and reloaded by Retry; its host decides which links stay inside the
     * page.
     */
    private var pageUrl = ""
    /**
     * Chooses the kind written into the Agreement: "terms" when true, "sms" otherwise.
     */
    private var isTermsPage = true
    private var agreementVersion = 0
    /**
     * elapsedRealtime of the previous unanswered back press. With 0, a first press counts as the
     * second only if the device booted under two seconds ago.
     */
    private var backKeyTime = 0L
    /**
     * Checked and set by every result path before it answers.
     */
    private var isResultSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        agreementListener = AgreementDialogListener(this)

        agreementVersion = intent.getIntExtra("agreement_version", 0)
        val url = intent.getStringExtra("url").orEmpty()
        // isNotBlank treats a whitespace-only "url" as absent, so the ex URL is used.
        isTermsPage = url.isNotBlank()
        // Example: "url" empty and "agreement_ex_url" set gives isTermsPage false, so the ex page
        // is loaded and the result kind is "sms".
        pageUrl = if (isTermsPage) url else intent.getStringExtra("agreement_ex_url").orEmpty()
        LoggerImpl.d(AuthDataInterface.TAG, "[UserAgreeDialog] version: $agreementVersion, terms page: $isTermsPage")

        // Nothing to show: the agreement step ends as if agreed to nothing.
        if (pageUrl.isBlank()) {
            sendFinish(arrayListOf())
            return
        }

        setContentView(Resource.getLayoutId(this, "hive_useragree_dialog"))
        loadingView = findViewById(Resource.getViewId(this, "hive_useragree_loading"))
        loadingView.text = text("hive_useragree_dialog_loading", "Loading...")
        webView = findViewById(Resource.getViewId(this, "hive_useragree_webview"))
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = AgreementWebViewClient()
        webView.loadUrl(pageUrl)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Page history comes first, so back steps within the web page before the quit count
        // starts. The isInitialized check covers an activity that returned early from onCreate
        // without a view.
        if (this::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Example: presses at 10000 and 11500 ms differ by 1500, below 2000, so the agreement is
        // denied. Presses at 10000 and 12500 only move backKeyTime and show the toast again.
        if (now - backKeyTime < BACK_KEY_INTERVAL) {
            sendDeny()
        } else {
            backKeyTime = now
            Toast.makeText(this, text("hive_useragree_dialog_backkey", "Tap the Back Button again to exit."), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        // Closed by the system without an answer: the caller still hears of a denial, so initialization
        // does not wait for ever.
        if (!isResultSent && isFinishing) {
            isResultSent = true
            AuthImpl.internalAfterAgreementListener?.onAgreementUIFinish(0, false)
        }
        super.onDestroy()
    }

    /**
     * A null from Resource.getString falls back to the given English text, so every label has some
     * text.
     */
    private fun text(name: String, fallback: String): String = Resource.getString(this, name) ?: fallback

    private fun sendFinish(agreements: ArrayList<AuthV4Impl.Agreement>) {
        if (isResultSent) return
        isResultSent = true
        agreementListener.onAgreementFinish(agreements, "")
    }

    private fun sendDeny() {
        if (isResultSent) return
        isResultSent = true
        agreementListener.onAgreementDeny(ResultAPI(-17, ResultAPI.Code.AuthAgreementFail_DoExit, "user quit the agreement"))
    }

    private fun showLoadError() {
        // Skipped once the activity is finishing or has answered, so a late load error opens no
        // dialog after the result.
        if (isFinishing || isResultSent) return
        // Not cancelable, so the dialog is left only through Retry, which reloads pageUrl, or
        // Quit, which denies.
        AlertDialog.Builder(this)
            .setTitle(text("hive_useragree_dialog_title", "Notice"))
            .setMessage(text("hive_useragree_dialog_msg", "The page could not be loaded."))
            .setPositiveButton(text("hive_useragree_dialog_retry", "Retry")) { _, _ -> webView.loadUrl(pageUrl) }
            .setNegativeButton(text("hive_useragree_dialog_quit", "Quit")) { _, _ -> sendDeny() }
            .setCancelable(false)
            .show()
    }

    private inner class AgreementWebViewClient : HiveWebViewClient(AgreementSchemeHandler()) {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Shown again on each page start, including links that stay inside the page; hidden on
            // finish or error.
            loadingView.visibility = View.VISIBLE
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            loadingView.visibility = View.GONE
        }

        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.w(AuthDataInterface.TAG, "[UserAgreeDialog] load error $errorCode: $description, $failingUrl")
            loadingView.visibility = View.GONE
            showLoadError()
        }
    }

    private inner class AgreementSchemeHandler : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            // The finishing link becomes one required Agreement carrying the link's parameters and
            // URL. Its version comes from the intent, and its kind follows isTermsPage.
            if (scheme.scheme == "c2s" && scheme.host == "activeuser") {
                LoggerImpl.d(AuthDataInterface.TAG, "[UserAgreeDialog] agreed: ${scheme.parameter.keys}")
                val agreement = AuthV4Impl.Agreement(
                    "", ConfigurationImpl.hiveCountry, true, AuthV4Impl.Agreement.ViewMode.REQUIRE,
                    if (isTermsPage) "terms" else "sms", pageUrl, "", agreementVersion, "", scheme.url
                )
                agreement.parameter = scheme.parameter
                sendFinish(arrayListOf(agreement))
                return true
            }
            // Links off the agreement page's own host open outside.
            if (scheme.host != null && scheme.host != Uri.parse(pageUrl).host) {
                startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(scheme.url)))
                return true
            }
            return false
        }
    }

    private companion object {
        /**
         * Milliseconds, compared with differences of elapsedRealtime.
         */
        const val BACK_KEY_INTERVAL = 2000L
    }
}
