package com.galvivo.authv4.webviewflow

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Toast

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthDataInterface
import com.galvivo.authv4.AuthV4Impl.Agreement
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.startActivityCatching
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.webview.HiveSchemeHandler

import java.util.ArrayList

/**
 * The listener is used only by the callbacks set in init; when it is null, nothing is reported.
 */
class AuthV4AgreementView(activity: Activity, private val agreementList: ArrayList<Agreement>, agreementDialogListener: AuthV4AgreementDialogListener?) :
    AuthV4WebView(activity) {
    companion object {
        /**
         * It sits in the companion, so every instance shares it; init resets it so that a press
         * left over from an earlier view does not count as the second press.
         */
        private var backKeyFlag = false
    }

    /**
     * Null once the queue is used up or after LocalDataRunnable drops a failed page, which keeps
     * that page out of agreedList.
     */
    private var currentAgreement: Agreement? = null
    /**
     * Index of the next agreement to take; only nextAgreement() advances it.
     */
    private var agreementCount = 0
    private val agreement_version = -1
    val agreedList = ArrayList<Agreement>()
    /**
     * The last string the page posted through hiveInterface.postMessage; it goes to
     * onAgreementFinish as strHwIds and stays empty if the page never posts.
     */
    var jsMessage = ""
    private var backKeyText = "Back press again to exit."
    /**
     * Set when the main page fails to load, so that LocalDataRunnable skips it.
     */
    private var webViewErrorFlag = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val backKeyHandler = BackKeyHandler()
    /**
     * True while a REQUIRE agreement is showing. Closing then dismisses the whole view and, unless
     * exit events are enabled, finishes the activity; with exit events enabled the listener
     * callbacks report a deny. Scheme completion, skipped pages and failures set it to false
     * first, so closeAgreement() advances instead.
     */
    var destroyParentActivity: Boolean = true
    /**
     * True from page start until onPageFinished; if it is still true when the ten-second
     * LocalDataRunnable runs, the page is treated as timed out.
     */
    private var webViewTimeoutFlag = true

    interface AuthV4AgreementDialogListener {
        fun onAgreementDeny(resultAPI: ResultAPI)
        fun onAgreementFinish(agreementList: ArrayList<Agreement>, strHwIds: String): Unit
    }

    /**
     * With destroyParentActivity false, adds the current agreement to agreedList and then shows
     * the next one. show() can call back here, so a run of skipped entries recurses once per
     * entry. Example: with [A, B, C] where B has show false, finishing A records A, show() then
     * records B and moves on to C.
     */
    private fun closeAgreement() {
        if (destroyParentActivity) {
            dismiss()
        } else {
            currentAgreement?.let {
                agreedList.add(it)
            }

            val tempAgreement = nextAgreement()
            currentAgreement = tempAgreement
            tempAgreement?.let {
                // Set before show() so that it matches the next page; show() sets it again the
                // same way.
                destroyParentActivity = it.VIEWMODE == Agreement.ViewMode.REQUIRE
                url = it.url ?: ""
                // An empty queue dismisses with destroyParentActivity false, so the activity keeps
                // running.
                show()
            } ?: dismiss()
        }
    }

    /**
     * Returns the agreement at agreementCount and moves the index past it, or null once all have
     * been taken; an exception is logged and treated as the end of the queue.
     */
    private fun nextAgreement(): Agreement? {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4AgreementDialog] nextAgreement: $agreementCount")
        val tempAgreement = try {
            if (agreementList.size > agreementCount) agreementList[agreementCount++] else null
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "nextAgreement exception: $e")
            null
        }
        LoggerImpl.dL(AuthV4.TAG, "\n$tempAgreement")
        return tempAgreement
    }

    override fun createWebView(webViewClient: HiveWebViewClient) {
        super.createWebView(webViewClient)
        activity.window?.decorView?.background = ColorDrawable(Color.TRANSPARENT)
        // Pages call hiveInterface.postMessage to hand a string back; only the latest call is kept
        // in jsMessage.
        webView.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun postMessage(message: String) {
                LoggerImpl.dL(AuthV4.TAG, "JS Interface : $message")
                LoggerImpl.dR(AuthV4.TAG, "JS Interface")

                jsMessage = message
            }
        }, "hiveInterface")
    }

    /**
     * For a required page the activity is finished as well, but not when exit events are enabled.
     */
    override fun dismiss() {
        progressBar?.visibility = View.GONE
        if (webView.isShown) webView.stopLoading()
        if (destroyParentActivity) {
            super.dismiss()
            if (ConfigurationImpl.exitEventEnabled.not()) {
                Android.finish()
            }
        } else {
            super.dismiss()
        }
    }

    /**
     * The first press tells the page through backKeyPressed(), shows a toast and opens a
     * two-second window; a second press inside that window dismisses. Example: presses at 0 s and
     * 1.5 s dismiss, while presses at 0 s and 2.5 s only show the toast twice. The page hears of
     * every press, and the press is always consumed.
     */
    internal override fun internalBackPressed(): Boolean {
        webView.loadUrl("javascript:backKeyPressed();")

        if (backKeyFlag.not()) {
            Toast.makeText(HiveActivity.recentActivity, backKeyText, Toast.LENGTH_SHORT).show()
            backKeyFlag = true
            backKeyHandler.sendEmptyMessageDelayed(0, 2000)
            return true
        } else {
            dismiss()
        }

        return true
    }

    override fun onBackPressed(): Boolean {
        return internalBackPressed()
    }

    /**
     * Skips an agreement that is missing, has show not true, or has a blank url by closing it as a
     * non-required page; otherwise it loads the url and lets the view mode set
     * destroyParentActivity.
     */
    override fun show() {
        currentAgreement?.let {
            val url = it.url
            if (currentAgreement == null || it.show != true || url == null || url.isBlank()) {
                destroyParentActivity = false
                closeAgreement()
            } else {
                destroyParentActivity = (it.VIEWMODE == Agreement.ViewMode.REQUIRE)
                this.url = url
                super.show()
            }
        } ?: run {
            destroyParentActivity = false
            closeAgreement()
        }
    }

    init {
        backKeyFlag = false

        backKeyText = Resource.getString("hive_useragree_dialog_backkey") ?: run {
            "Tap the Back Button again to exit."
        }

        // Only takes the first agreement; its page loads when show() is called.
        currentAgreement = nextAgreement()
        url = ""
        postData = postData ?: run {
            ""
        }

        // The scheme and host that AgreementSchemeHandler treats as completion of the current
        // agreement.
        scheme = "c2s"
        host = "activeuser"
        closeButtonType = CloseButtonType.TYPE_NONE

        // Both callbacks choose the same way: with exit events enabled and a required page
        // showing, they report a deny with -17; otherwise they report a finish with agreedList and
        // the last posted string. Only the result code differs between the two.
        authV4WebViewDialogListener = object : AuthV4WebViewListener {
            override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                agreementDialogListener?.also {
                    if (ConfigurationImpl.exitEventEnabled) {
                        if (destroyParentActivity) it.onAgreementDeny(ResultAPI(-17, ResultAPI.Code.AuthV4AgreementFailWithWebviewError_DoExit, ""))
                        else it.onAgreementFinish(agreedList, jsMessage)
                    } else {
                        it.onAgreementFinish(agreedList, jsMessage)
                    }
                }
            }

            override fun onWebViewFinish(scheme: String?) {
                agreementDialogListener?.also {
                    if (ConfigurationImpl.exitEventEnabled) {
                        if (destroyParentActivity) it.onAgreementDeny(ResultAPI(-17, ResultAPI.Code.AuthV4AgreementFail_DoExit, ""))
                        else it.onAgreementFinish(agreedList, jsMessage)
                    } else {
                        it.onAgreementFinish(agreedList, jsMessage)
                    }
                }
            }
        }

        createWebView(AgreementWebViewCallback())
    }

    /**
     * Handler() binds to the looper of the constructing thread; message 0 is posted two seconds
     * after a first back press and re-arms the first-press toast.
     */
    class BackKeyHandler : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> {
                    backKeyFlag = false
                }
            }
            super.handleMessage(msg)
        }
    }

    inner class AgreementSchemeHandler : HiveSchemeHandler() {
        /**
         * A completion link, where scheme and host both match, stores its url and parameters on
         * the current agreement and advances. Any other link stays in the web view when its host
         * equals the current page's host, and otherwise opens in an external app. Exceptions in
         * that branch are swallowed by runCatching and fall through to the base handler.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.dL(AuthDataInterface.TAG, "[AuthV4AgreementDialog] \nschemeEvent url : $scheme")
            LoggerImpl.dR(AuthDataInterface.TAG, "[AuthV4AgreementDialog] \nschemeEvent")
            try {
                if (this@AuthV4AgreementView.scheme == scheme.scheme && this@AuthV4AgreementView.host == scheme.host) {
                    // Cleared so that closeAgreement() advances instead of dismissing, even for a
                    // required agreement.
                    destroyParentActivity = false
                    currentAgreement?.also {
                        it.scheme = scheme.url
                    }
                    currentAgreement?.also {
                        it.parameter = scheme.parameter
                    }
                    closeAgreement()
                    return true
                } else {
                    kotlin.runCatching {
                        val url = Uri.parse(this@AuthV4AgreementView.url).host
                        // runCatching is inline, so this return leaves schemeEvent itself with
                        // false instead of opening the link externally.
                        if (url == scheme.host) return false
                        if (view is HiveWebView) {
                            view.blacklistDomain(false)
                        }
                        activity.startActivityCatching(
                            Intent(Intent.ACTION_VIEW, Uri.parse(scheme.url)).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                        )
                        return true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return super.schemeEvent(view, scheme)
        }
    }

    inner class AgreementWebViewCallback : HiveWebViewClient(AgreementSchemeHandler()) {
        /**
         * There is one instance per callback, so removeCallbacks in onPageStarted cancels every
         * pending post made for earlier loads.
         */
        var localDataRunnable: LocalDataRunnable = LocalDataRunnable()

        // Skips the current agreement when its page timed out or failed to load.
        inner class LocalDataRunnable : Runnable {
            override fun run() {
                // With both flags false the page finished normally, and a leftover post does
                // nothing.
                if (webViewTimeoutFlag || webViewErrorFlag) {
                    progressBar?.visibility = View.GONE
                    destroyParentActivity = false
                    // Cleared before closeAgreement() so the failed page is not added to
                    // agreedList.
                    currentAgreement = null
                    closeAgreement()
                }
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.dL(AuthDataInterface.TAG, "[AuthV4AgreementDialog] \nonPageFinished url : $url")
            LoggerImpl.dR(AuthDataInterface.TAG, "[AuthV4AgreementDialog] \nonPageFinished")
            // Cleared so that the ten-second post from onPageStarted finds no timeout.
            webViewTimeoutFlag = false
            progressBar?.visibility = View.GONE

            super.onPageFinished(view, url)
            if (TextUtils.equals(url, "about:blank")) {
                LoggerImpl.d(AuthV4.TAG, "[AuthV4AgreementDialog] url is blank. try local view.\n")
                webViewErrorFlag = true
                // A delay of 0 drops a page that ended on about:blank at the next turn of the main
                // loop.
                mainHandler.postDelayed(localDataRunnable, 0)
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.dL(AuthDataInterface.TAG, "[AuthV4AgreementDialog] \nonPageStarted url : $url")
            LoggerImpl.dR(AuthDataInterface.TAG, "[AuthV4AgreementDialog] \nonPageStarted")
            progressBar?.visibility = View.VISIBLE
            // Restarts the timer on every load. Example: a page starts at 0 s and a redirect
            // starts at 3 s, so the timeout check moves to 13 s.
            mainHandler.removeCallbacks(localDataRunnable)
            webViewTimeoutFlag = true
            webViewErrorFlag = false
            mainHandler.postDelayed(localDataRunnable, 10000)
            super.onPageStarted(view, url, favicon)
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // Only main-frame errors drop the page; subresource errors go to the base class.
            if (request.isForMainFrame) {
                LoggerImpl.dL(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedHttpError url : " + request.url)
                LoggerImpl.d(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedHttpError errorResponse : " + errorResponse.statusCode)
                webViewErrorFlag = true
                // Drops the page after two seconds, unless another load starts first and
                // onPageStarted clears the flag and cancels the post.
                mainHandler.postDelayed(localDataRunnable, 2000)
            } else {
                super.onReceivedHttpError(view, request, errorResponse)
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedSslError ErrorCode : " + error.primaryError)
            LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedSslError Description : $error")
            super.onReceivedSslError(view, handler, error)
            webViewErrorFlag = true
            // Marked as failed after the base class handles the SSL error, with the same
            // two-second drop.
            mainHandler.postDelayed(localDataRunnable, 2000)
        }

        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.wL(AuthV4.TAG, "[AuthV4AgreementDialog] receivedErrorEvent url : $failingUrl")
            LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] receivedErrorEvent errorCode : $errorCode")
            LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] receivedErrorEvent description : $description")
            webViewErrorFlag = true
            // Same two-second drop as for HTTP errors; failingUrl is only logged.
            mainHandler.postDelayed(localDataRunnable, 2000)
        }
    }
}
