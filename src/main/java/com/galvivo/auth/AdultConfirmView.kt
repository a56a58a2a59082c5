package com.galvivo.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Scheme
import com.galvivo.core.putCI
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.adultconfirm.AdultCheck
import com.galvivo.service.databinding.HiveAuthv4AdultConfirmDialogBinding
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.webview.HiveSchemeHandler

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Locale

import org.json.JSONObject

/**
 * The private constructor only keeps the activity. The public constructor also stores the
 * listener. binding is inflated here with this activity's inflater, and the same view tree later
 * becomes the content of the launched activity.
 */
class AdultConfirmView private constructor(private val activity: Activity) {
    /**
     * Assigned in the launched activity's onCreate. dismiss() finishes it, and JS alerts use it as
     * their dialog context, falling back to the constructing activity while it is null.
     */
    internal var launchActivity: Activity? = null
    /**
     * Null until createWebView(). While it is null, convertWebViewHGoBackBtn() and the back-press
     * handler do nothing.
     */
    internal var mWebView: HiveWebView? = null

    internal val binding: HiveAuthv4AdultConfirmDialogBinding =
        HiveAuthv4AdultConfirmDialogBinding.inflate(activity.layoutInflater)

    /**
     * Holds whichever of the two back buttons is visible. Its id is compared with the binding ids
     * to tell the current state. Reading it before createBaseView() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var gobackButton: HiveAnimationButton

    constructor(activity: Activity, listener: AuthDataInterface.AuthAdultConfirmListener?) : this(activity) {
        LoggerImpl.d("[AdultConfirm] create")

        // The object is still built, but with no listener, results are computed and never
        // delivered.
        if (listener == null) {
            LoggerImpl.w("[AdultConfirm] show - listener is null")
            return
        }

        this@AdultConfirmView.listener = listener
    }

    /**
     * Starts as common unknown. It is overwritten by show()'s response branches and by dismiss().
     */
    private var result: ResultAPI = ResultAPI(ResultAPI.RESULT_COMMON_UNKNOWN, ResultAPI.Code.CommonUnknown, "")

    /**
     * Filled by the scheme handler and consumed and reset to null by dismiss(). If the user leaves
     * without the page calling back, both stay null and dismiss() reports a cancellation.
     */
    private var queryParameterResult: String? = null
    private var queryParameterResultMsg: String? = null

    /**
     * Drives the loading spinner: it is shown when a page starts and hidden when the page finishes
     * or any handled error occurs. schemeHandler is passed to the superclass. It is declared later
     * in the body, but this class is only instantiated from createWebView(), after construction
     * has completed.
     */
    inner class WebViewCallBack(var context: Context) :
        HiveWebViewClient(schemeHandler) {
        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.w("[AdultConfirm] receivedErrorEvent errorCode: $errorCode, $description, failingUrl: $failingUrl")

            binding.hiveAdultConfirmWebviewSpinner.hide()
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // Only main-frame failures hide the spinner. A failing image or script inside a loaded
            // page leaves it as is.
            if (request.isForMainFrame) {
                LoggerImpl.d("[AdultConfirm] onReceivedHttpError statusCode: " + errorResponse.statusCode + ", failingUrl: " + request.url)
                binding.hiveAdultConfirmWebviewSpinner.hide()
            }

            super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            LoggerImpl.d("[AdultConfirm] onReceivedSslError errorCode: ${error.primaryError}, failingUrl: ${error.url}")

            binding.hiveAdultConfirmWebviewSpinner.hide()

            // Whether to proceed or cancel is left to the superclass. This override only logs and
            // hides the spinner.
            super.onReceivedSslError(view, handler, error)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d("[AdultConfirm] onPageFinished url: $url")

            // Re-evaluated after every load, since each navigation can change whether history
            // exists.
            convertWebViewHGoBackBtn()

            binding.hiveAdultConfirmWebviewSpinner.hide()
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d(null, "[AdultConfirm] onPageStarted url : $url")


            binding.hiveAdultConfirmWebviewSpinner.show()

            super.onPageStarted(view, url, favicon)
        }

        override fun onLoadResource(view: WebView, url: String) {
            LoggerImpl.d("[AdultConfirm] onLoadResource url : $url")
            super.onLoadResource(view, url)
        }
    }

    private val schemeHandler: HiveSchemeHandler = object : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[AdultConfirm] schemeEvent")
            try {
                if (scheme.scheme == "c2s" && scheme.host == "adultAuthResult") {
                    queryParameterResult = scheme.parameter["result"] as String?
                    queryParameterResultMsg = scheme.parameter["result_msg"] as String?
                    LoggerImpl.d("[AdultConfirm] queryParameterResult : " + (queryParameterResult ?: "null"))
                    LoggerImpl.d("[AdultConfirm] queryParameterResultMsg : " + (queryParameterResultMsg ?: "null"))

                    // dismiss() posts its work to the main looper, so the values stored above are
                    // read there.
                    dismiss()

                    return true
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AdultConfirm] schemeEvent error: $e")
            }

            return false
        }
    }

    /**
     * Swaps only when the visible button disagrees with the history state. History exists while
     * the inactive button shows: switch to the active one and attach a go-back listener. No
     * history while the active one shows: switch back. Matching states change nothing, so the
     * listener is not re-attached on every page.
     */
    private fun convertWebViewHGoBackBtn() {
        val webView = mWebView ?: return

        if (webView.canGoBack() && gobackButton.id == binding.hiveAdultConfirmGobackDeactiveBtn.id) {
            LoggerImpl.i(null, "[AdultConfirm] convertWebViewHGoBackBtn, gobackButton set active")
            gobackButton.apply {
                visibility = View.INVISIBLE
            }
            gobackButton = binding.hiveAdultConfirmGobackBtn.apply {
                visibility = View.VISIBLE
                setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                    override fun onClick() {
                        // Checked again at tap time, because history may have changed since the
                        // swap.
                        if (webView.canGoBack()) {
                            webView.goBack()
                        }
                    }
                })
                setActionUpEventType(HiveAnimationButton.ActionUpAnimationType.USE_OFF_ANIMATION)
            }
        } else if (! webView.canGoBack() && gobackButton.id == binding.hiveAdultConfirmGobackBtn.id) {
            LoggerImpl.i(null, "[AdultConfirm] convertWebViewHGoBackBtn, gobackButton set deactive")
            gobackButton.apply {
                visibility = View.INVISIBLE
            }
            gobackButton = binding.hiveAdultConfirmGobackDeactiveBtn.apply {
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * Starting state: the close button dismisses, the inactive back button is current, and the
     * spinner is hidden.
     */
    internal fun createBaseView() {
        binding.hiveAdultConfirmCloseBtn.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                dismiss()
            }
        })

        gobackButton = binding.hiveAdultConfirmGobackDeactiveBtn.apply {
            setActionUpEventType(HiveAnimationButton.ActionUpAnimationType.USE_OFF_ANIMATION)
        }

        binding.hiveAdultConfirmWebviewSpinner.hide()
    }

    /**
     * Configures the WebView with JavaScript on and caching off, then loads strURL. Initial scale
     * 0 leaves the scale to the WebView default.
     */
    internal fun createWebView(strURL: String, postString: String) {
        mWebView = binding.hiveAdultConfirmWebview.apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            setInitialScale(0)
            setPadding(0, 0, 0, 0)
            settings.loadWithOverviewMode = true
            settings.builtInZoomControls = true
            settings.useWideViewPort = true
            settings.javaScriptEnabled = true
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            webViewClient = WebViewCallBack(activity)
            webChromeClient = object : WebChromeClient() {
                // Shows a non-cancelable native dialog. The page's alert stays pending until OK
                // calls confirm(), and returning true tells the WebView the alert was handled.
                override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                    LoggerImpl.dL(null, "[AdultConfirm] onJsAlert: $message")
                    LoggerImpl.dR(null, "[AdultConfirm] onJsAlert")
                    AlertDialog.Builder(launchActivity ?: this@AdultConfirmView.activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok
                        ) { _, _ -> result.confirm() }
                        .setCancelable(false)
                        .create()
                        .show()
                    return true
                }
            }
        }

        val postString_bytes: ByteArray?

        postString_bytes = try {
            val utf8 = Charset.forName("UTF-8")
            postString.toByteArray(utf8)
        } catch (e: UnsupportedEncodingException) {
            LoggerImpl.w(null, "[AdultConfirm] showWebView error: $e")
            null
        }

        // Bytes present: the token is set and the body is POSTed. Otherwise: a plain load with no
        // body and no token assignment.
        if (postString_bytes != null) {
            mWebView!!.oauthToken = HiveLifecycle.account.oauthToken
            mWebView!!.postUrl(strURL, postString_bytes)
        } else {
            mWebView!!.loadUrl(strURL)
        }
    }

    /**
     * Reached from the scheme handler, the close button, back press and onDestroy. Only an exact,
     * case-sensitive "Y" counts as success (code 0, with the page message or "authorization
     * success"). Anything else, including null or "y", becomes -6 AuthUserCanceled with the page
     * message or "user canceled".
     */
    fun dismiss() {
        LoggerImpl.d("[AdultConfirm] dismiss")

        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            if (TextUtils.equals("Y", queryParameterResult)) {
                LoggerImpl.d(null, "[AdultConfirm] authorization success")
                if ( TextUtils.isEmpty(queryParameterResultMsg) ) {
                    queryParameterResultMsg = "authorization success"
                }
                result = ResultAPI(0, ResultAPI.Code.Success, queryParameterResultMsg!!)
            } else {
                LoggerImpl.d(null, "[AdultConfirm] authorization failed")
                if (TextUtils.isEmpty(queryParameterResultMsg) ) {
                    queryParameterResultMsg = "user canceled"
                }
                result = ResultAPI(-6, ResultAPI.Code.AuthUserCanceled, queryParameterResultMsg!!)
            }

            if (listener != null) {
                listener!!.onAuthAdultConfirm(result)
            }

            // Cleared after reporting, so a later session or a later dismiss() starts from null
            // rather than the previous answer.
            queryParameterResult = null
            queryParameterResultMsg = null

            launchActivity?.finish()
        }
    }

    private var listener: AuthDataInterface.AuthAdultConfirmListener? = null

    /**
     * Sends adult_auth_check with app, device, country, world and account session fields. The
     * callback maps the answer to a ResultAPI or to the web flow.
     */
    fun show() {
        val protocol = Protocol<AdultCheck>()
        protocol.setParam(HiveKeys.KEY_api, "adult_auth_check")
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
        protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
        protocol.setParam(HiveKeys.KEY_did, HiveLifecycle.did)
        protocol.setParam(HiveKeys.KEY_country, Android.country)
        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
        protocol.setParam(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
        protocol.setParam(HiveKeys.KEY_uid, HiveLifecycle.account.uid)
        protocol.setParam(HiveKeys.KEY_vid_sessionkey, HiveLifecycle.account.vidSession)
        protocol.setParam(HiveKeys.KEY_uid_sessionkey, HiveLifecycle.account.uidSession)
        protocol.setParam(HiveKeys.KEY_world, ConfigurationImpl.serverId)

        protocol.request { response ->
            if (response.response.isSuccess) {
                val result = response.response.adultConfirmResult
                val resultMessage = response.response.adultConfirmResultMsg
                val authUrl = response.response.contentJSONObject.optString("auth_url")

                // A missing or blank result becomes -8 AuthInvalidServerResponse.
                if (result == null || result.isBlank()) {
                    LoggerImpl.w("[AdultConfirm] httpClientResponse error")
                    this.result = ResultAPI(-8, ResultAPI.Code.AuthInvalidServerResponse,"httpClientResponse error : responseResult is null")
                } else if (result.uppercase(Locale.US) == "Y") {
                    LoggerImpl.d("[AdultConfirm] responseResult success")

                    // Credentials for the page's POST body. If any put throws, the code reports -9
                    // AuthInvalidUser on the main thread and returns, which skips the final
                    // listener post below.
                    val postBody = putCI(JSONObject())
                    try {
                        postBody.put(HiveKeys.KEY_appid.value, ConfigurationImpl.appId)
                        postBody.put(HiveKeys.KEY_vid_type.value, HiveLifecycle.account.vidType)
                        postBody.put(HiveKeys.KEY_vid.value, HiveLifecycle.account.vid)
                        postBody.put(HiveKeys.KEY_uid.value, HiveLifecycle.account.uid)
                        postBody.put(HiveKeys.KEY_vid_sessionkey.value, HiveLifecycle.account.vidSession)
                        postBody.put(HiveKeys.KEY_uid_sessionkey.value, HiveLifecycle.account.uidSession)
                    } catch (e: Exception) {
                        LoggerImpl.w(null, "[AdultConfirm] show - invalid user. ($e)")
                        this.result = ResultAPI(-9, ResultAPI.Code.AuthInvalidUser, "[AdultConfirm] invalid user.")
                        val mainHandler = Handler(Looper.getMainLooper())
                        mainHandler.post {
                            listener?.onAuthAdultConfirm(this.result)
                        }
                        return@request
                    }

                    val intent = Intent()
                    intent.putExtra("hive_ui_clear_background", true)

                    HiveUiActivity.launch(activity, intent, object : OnActivityLifecycle() {
                        // Steps back through web history and dismisses when none is left. It
                        // always returns true, consuming the press, even before the WebView
                        // exists.
                        override fun onBackPressed(): Boolean {
                            LoggerImpl.d("[AdultConfirm] onBackPressed")

                            mWebView?.let { webView ->
                                if (webView.canGoBack()) {
                                    webView.goBack()
                                } else {
                                    dismiss()
                                }
                            }

                            return true
                        }

                        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                            super.onCreate(activity, savedInstanceState)
                            // Stored first, so dismiss() and alert dialogs can reach the hosted
                            // activity once views are built.
                            launchActivity = activity

                            LoggerImpl.d("[AdultConfirm] create view")
                            // The layout inflated at construction is attached here.
                            // createBaseView() precedes createWebView() so gobackButton exists
                            // before any page finishes.
                            activity.setContentView(binding.root)
                            createBaseView()
                            createWebView(authUrl, postBody.toString())
                        }

                        override fun onDestroy(activity: Activity) {
                            // Covers destruction not caused by finish(), so the listener still
                            // gets a result through dismiss().
                            if (! isCalledFinish()) {
                                dismiss()
                            }
                            super.onDestroy(activity)
                        }
                    })
                } else if (result.uppercase(Locale.US) == "N") {
                    LoggerImpl.d(null, "[AdultConfirm] onRequestNetworkTaskListener skip")
                    // "N" means no verification is needed, so it reports success with "adult
                    // confirm skip".
                    this.result = ResultAPI(0, ResultAPI.Code.Success, "adult confirm skip")
                } else {
                    LoggerImpl.w(null, "[AdultConfirm] onRequestNetworkTaskListener failed")
                    // Any other value reports -8 AuthServerResponseNotSuccessful with the server's
                    // message.
                    this.result = ResultAPI(-8, ResultAPI.Code.AuthServerResponseNotSuccessful, resultMessage)
                }
            } else {
                // A request that did not succeed reports -5 AuthNetworkErrorRequestAdultConfirm.
                LoggerImpl.w(null, "[AdultConfirm] onRequestNetworkTaskListener network error")
                this.result = ResultAPI(-5, ResultAPI.Code.AuthNetworkErrorRequestAdultConfirm, "[AdultConfirm] onRequestNetworkTaskListener network error")
            }

            // Posted to the main looper so the listener is called on the main thread, as dismiss()
            // does.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                // -99 means the web confirmation is still open; its result is reported by dismiss()
                if (this.result.errorCode != -99) {
                    listener?.onAuthAdultConfirm(this.result)
                }
            }
        }
    }
}
