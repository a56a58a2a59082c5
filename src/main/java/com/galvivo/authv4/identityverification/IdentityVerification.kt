/*
 * Shows an identity-verification web page in a full-screen activity and reports the outcome to the
 * caller's listener. show picks the target URL, builds a JSON body from the app id and the current
 * account's ids and session keys, and launches IdentityVerificationActivity with a lifecycle
 * object that inflates the layout, sets up the WebView and wires the buttons. Page events go
 * through WebViewCallBack, which drives the loading spinner and the back-button state. The c2s
 * adultAuthResult scheme, the close button, back with no history, and destruction without finish
 * all end in dismiss, which turns scheme parameters into a ResultAPI and an Identity, calls the
 * listener on the main thread and finishes the activity.
 */
package com.galvivo.authv4.identityverification

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import com.galvivo.ResultAPI
import com.galvivo.authv4.identityverification.databinding.HiveAuthv4IdentityVerificationDialogBinding
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Scheme
import com.galvivo.core.putCI
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.core.webview.SchemeHandler
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.IdentityVerification.Identity
import com.galvivo.protocol.UrlManager
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.webview.HiveSchemeHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal object IdentityVerification :
    com.galvivo.module.interfaces.authv4.IdentityVerification {

    /**
     * The listener is not called here. It is called later, once, from dismiss, on whichever exit
     * path reaches it first.
     */
    override fun show(
        activity: Activity,
        authUrl: String?,
        listener: (ResultAPI, Identity) -> Unit
    ) {
        LoggerImpl.d("[IdentityVerification] show(${authUrl})")
        // A null, empty or whitespace-only authUrl falls back to the configured adult-confirm URL.
        // Any other value is used as given.
        val targetUrl = if (authUrl.isNullOrBlank()) {
            UrlManager.AdultConfirm.adultConfirm
        } else {
            authUrl
        }
        // The account fields are read when show is called, so the page gets the session as it was
        // at launch, not at page load.
        var body = JSONObject().putCI()
        body.put(HiveKeys.KEY_appid.value, ConfigurationImpl.appId)
        body.put(HiveKeys.KEY_vid_type.value, HiveLifecycle.account.vidType)
        body.put(HiveKeys.KEY_vid.value, HiveLifecycle.account.vid)
        body.put(HiveKeys.KEY_uid.value, HiveLifecycle.account.uid)
        body.put(HiveKeys.KEY_vid_sessionkey.value, HiveLifecycle.account.vidSession)
        body.put(HiveKeys.KEY_uid_sessionkey.value, HiveLifecycle.account.uidSession)
        val intent = Intent().apply {
            this.putExtra("hive_ui_clear_background", true)
            setClass(activity, IdentityVerificationActivity::class.java)
        }
        // HiveUiActivity starts the activity and forwards its lifecycle to this object, so the
        // whole screen is built in code rather than in the activity class.
        HiveUiActivity.launch(activity, intent, object : OnActivityLifecycle() {
            // Stored in onCreate because onBackPressed receives no activity but must pass one to
            // dismiss so it can be finished.
            private var launchActivity: Activity? = null
            private lateinit var binding: HiveAuthv4IdentityVerificationDialogBinding
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                LoggerImpl.d("[IdentityVerification] create view")
                launchActivity = activity
                binding = HiveAuthv4IdentityVerificationDialogBinding.inflate(activity.layoutInflater)
                activity.setContentView(binding.root)

                binding.hiveIdentityVerificationWebview.apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    // A scale of 0 lets the WebView use its default scale. Together with overview
                    // mode and a wide viewport, this fits the page to the screen width.
                    setInitialScale(0)
                    setPadding(0, 0, 0, 0)
                    with(settings) {
                        loadWithOverviewMode = true
                        builtInZoomControls = true
                        useWideViewPort = true
                        javaScriptEnabled = true
                        // LOAD_NO_CACHE makes every load of the verification page come from the
                        // network.
                        cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
                    }
                    webViewClient = WebViewCallBack(
                        activity,
                        binding,
                        object : HiveSchemeHandler() {
                            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                                LoggerImpl.d("[IdentityVerification] schemeEvent")
                                // If dismiss throws, for example when result_code is not a number
                                // and toInt fails, the error is logged. The handler then returns
                                // false, as it does for any scheme other than c2s adultAuthResult.
                                val result = runCatching {
                                    when {
                                        scheme.scheme == "c2s" && scheme.host == "adultAuthResult" -> {
                                            dismiss(activity, scheme, listener)
                                            true
                                        }
                                        else -> false
                                    }
                                }.getOrElse {
                                    LoggerImpl.w("[IdentityVerification] schemeEvent error: ${it}")
                                    false
                                }
                                return result
                            }
                        }
                    )
                    webChromeClient = object : WebChromeClient() {
                        // Replaces the browser alert with a native dialog. Because the dialog
                        // can't be cancelled, the page's alert call only completes when the user
                        // taps OK, which calls result.confirm.
                        override fun onJsAlert(
                            view: WebView,
                            url: String,
                            message: String,
                            result: JsResult
                        ): Boolean {
                            LoggerImpl.dL("[IdentityVerification] onJsAlert: ${message}")
                            LoggerImpl.dR("[IdentityVerification] onJsAlert")
                            val dialog = AlertDialog.Builder(activity).apply {
                                setMessage(message)
                                setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                                setCancelable(false)
                            }.create()
                            dialog.show()
                            // Returning true tells the WebView the alert was handled here, so it
                            // does not show its own.
                            return true // 다이얼로그 팝업 처리 (web alert 대체)
                        }
                    }
                    // If encoding the body fails, the page is loaded with a plain GET, without the
                    // body and without setting oauthToken.
                    val loadData = runCatching {
                        body.toString().toByteArray(charset("UTF-8"))
                    }.getOrElse {
                        LoggerImpl.w("[IdentityVerification] showWebView error: ${it}")
                        null
                    }
                    if (loadData != null) {
                        // oauthToken is assigned before postUrl so it is already in place for the
                        // first request.
                        oauthToken = HiveLifecycle.account.oauthToken
                        postUrl(targetUrl, loadData)
                    } else {
                        loadUrl(targetUrl)
                    }
                }
                // Start state: the disabled back button is shown and the active one is hidden.
                // onPageFinished swaps the two whenever the history changes.
                binding.hiveIdentityVerificationGobackDeactiveBtn.apply {
                    visibility = View.VISIBLE
                    isEnabled = false
                }
                binding.hiveIdentityVerificationGobackBtn.apply {
                    // The active back button starts hidden and only navigates when the WebView has
                    // history. When it has none, a tap does nothing.
                    setActionUpEventType(
                        com.galvivo.ui.view.HiveAnimationButton.ActionUpAnimationType.USE_OFF_ANIMATION)
                    visibility = View.GONE
                    setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                        override fun onClick() {
                            binding.hiveIdentityVerificationWebview.apply {
                                if (canGoBack()) {
                                    goBack()
                                }
                            }
                        }
                    })
                }
                binding.hiveIdentityVerificationCloseBtn.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                    override fun onClick() {
                        // With a null scheme, dismiss reports code -1. The listener gets "user
                        // canceled(-1)" with ResultAPI.Code.AuthV4CancelDialog.
                        dismiss(activity, null, listener)
                    }
                })
                // The spinner starts hidden. WebViewCallBack shows it on each page start and hides
                // it on finish or error.
                binding.hiveIdentityVerificationWebviewSpinner.hide()
            }

            // Back moves through the WebView history first and only closes the screen at the first
            // page. Returning true means the default back handling never runs.
            override fun onBackPressed(): Boolean {
                LoggerImpl.d("[IdentityVerification] onBackPressed")
                binding.hiveIdentityVerificationWebview.apply {
                    if (canGoBack()) {
                        goBack()
                    } else {
                        dismiss(launchActivity, null, listener)
                    }
                }
                return true
            }

            override fun onDestroy(activity: Activity) {
                // dismiss runs here only when isCalledFinish() is false, so the listener still
                // gets a cancel result when the screen is destroyed some other way.
                if (!isCalledFinish()) dismiss(activity, null, listener)
                super.onDestroy(activity)
            }

        })
    }

    /**
     * Takes the binding and the scheme handler from show. It only updates views from the binding,
     * so it must be used with the binding whose layout is on screen.
     */
    class WebViewCallBack(
        var activity: Activity,
        val binding: HiveAuthv4IdentityVerificationDialogBinding,
        schemeHandler: SchemeHandler
    ) : HiveWebViewClient(schemeHandler) {
        override fun onLoadResource(view: WebView, url: String) {
            LoggerImpl.d("[IdentityVerification] onLoadResource url : $url")
            super.onLoadResource(view, url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d("[IdentityVerification] onPageStarted url : $url")
            binding.hiveIdentityVerificationWebviewSpinner.show()
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d("[IdentityVerification] onPageFinished url: $url")
            // Checked after each finished page. The first page has no history, so the disabled
            // button stays; after one navigation the active button appears.
            if (view.canGoBack()) {
                LoggerImpl.d("[IdentityVerification] gobackButton set active")
                binding.hiveIdentityVerificationGobackBtn.visibility = View.VISIBLE
                binding.hiveIdentityVerificationGobackDeactiveBtn.visibility = View.GONE
            } else {
                LoggerImpl.d("[IdentityVerification] gobackButton set deactive")
                binding.hiveIdentityVerificationGobackDeactiveBtn.visibility = View.VISIBLE
                binding.hiveIdentityVerificationGobackBtn.visibility = View.GONE
            }
            binding.hiveIdentityVerificationWebviewSpinner.hide()
        }

        /**
         * Load errors only log and hide the spinner. The screen stays open and the listener is not
         * called.
         */
        override fun receivedErrorEvent(
            view: WebView,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            LoggerImpl.w("[IdentityVerification] receivedErrorEvent errorCode: $errorCode, $description, failingUrl: $failingUrl")
            binding.hiveIdentityVerificationWebviewSpinner.hide()
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            // Errors for subresources such as images or scripts are passed on without touching the
            // spinner. Only a failing main page stops the loading state.
            if (request.isForMainFrame) {
                LoggerImpl.d("[IdentityVerification] onReceivedHttpError statusCode: ${errorResponse.statusCode}, failingUrl: ${request.url}")

                binding.hiveIdentityVerificationWebviewSpinner.hide()
            }
            super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError
        ) {
            LoggerImpl.d("[IdentityVerification] onReceivedSslError errorCode: ${error.primaryError}, failingUrl: ${error.url}")

            binding.hiveIdentityVerificationWebviewSpinner.hide()
            // The spinner is hidden before delegating, and HiveWebViewClient decides what to do
            // with the handler.
            super.onReceivedSslError(view, handler, error)
        }
    }

    /**
     * Converts the outcome into ResultAPI plus Identity. scheme is null for user-driven exits, and
     * activity may be null if back is pressed before onCreate stored it.
     */
    fun dismiss(activity: Activity?, scheme: Scheme?, listener: (ResultAPI, Identity) -> Unit) {
        LoggerImpl.d("[IdentityVerification] dismiss")
        // A missing scheme, parameter map or result_code gives -1. For example, result_code=0 with
        // no result_msg becomes Success with "authorization success(0)".
        val code = scheme?.parameter?.get("result_code")?.toInt() ?: -1
        var msgTmp = scheme?.parameter?.get("result_msg")

        // Only two codes are mapped specifically: 0 is success and 2000008 is AgeLimit. Every
        // other code, including -1, is reported as a dialog cancel.
        val result = when (code) {
            0 -> {
                //authorization success
                LoggerImpl.d("[IdentityVerification] authorization success")
                msgTmp = if (msgTmp.isNullOrBlank()) {
                    "authorization success"
                } else {
                    msgTmp
                }
                ResultAPI(
                    0,
                    ResultAPI.Code.Success,
                    msgTmp + "($code)"
                )
            }
            // Unlike the other branches, this one keeps result_msg exactly as received, with no
            // default text.
            2000008 -> {
                LoggerImpl.d("[IdentityVerification] Failed due to age restriction.")
                ResultAPI(
                    -6,
                    ResultAPI.Code.AgeLimit,
                    msgTmp + "($code)"
                )
            }
            else -> {
                LoggerImpl.d("[IdentityVerification] authorization failed.")
                msgTmp = if (msgTmp.isNullOrBlank()) {
                    "user canceled"
                } else {
                    msgTmp
                }
                ResultAPI(
                    -6,
                    ResultAPI.Code.AuthV4CancelDialog,
                    msgTmp + "($code)"
                )
            }
        }

        // Identity gets the same code and final message as the ResultAPI. Phone, birth date and
        // signature fields are the raw parameter strings, or null when absent.
        val identity = Identity(
            code,
            msgTmp,
            scheme,
            scheme?.parameter?.get("phone_number"),
            scheme?.parameter?.get("phone_code"),
            scheme?.parameter?.get("birymd"),
            scheme?.parameter?.get("signature"),
            scheme?.parameter?.get("signature_result_code")
        )
        // The listener runs before finish on the main thread, so callers get the result while the
        // activity still exists. A null activity means the result is delivered without finishing
        // anything.
        CoroutineScope(Dispatchers.Main).launch {
            LoggerImpl.dL("[IdentityVerification] identity: $identity\n")
            LoggerImpl.dR("[IdentityVerification] identity: $result\n")
            listener(result, identity)
            activity?.finish()
        }
    }

    /**
     * Returns a single entry mapping this module's check name to its version string.
     */
    override fun getVersionInfo(): Map<String, String> {
        val versionMap = HashMap<String, String>()
        versionMap[ModuleCheckName.hive_Authv4_Identity_Verification] = "25.8.0"
        return versionMap
    }

}
