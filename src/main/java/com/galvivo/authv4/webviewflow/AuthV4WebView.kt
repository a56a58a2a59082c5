/*
 * Shows a web page in the given activity, with a dimmed backdrop, a close button and a spinner,
 * and reports one outcome to an AuthV4WebViewListener. The secondary constructor stores the URL,
 * body, scheme and host and builds the views at once. show() then loads the page, using GET when
 * there is no body and POST otherwise. Navigation to the configured scheme and host, or to hive,
 * c2shub or the configured scheme, ends in dismiss(). Load errors and timeouts trigger one retry
 * on a mirror URL through WebViewCallBack before the error is passed to the listener.
 */
package com.galvivo.authv4.webviewflow

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.Logger
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.base.HivePicture
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.core.webview.SchemeHandler
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.webview.HiveSchemeHandler

import java.util.concurrent.atomic.AtomicBoolean

open class AuthV4WebView(activity: Activity) {
    /**
     * Kept only when the resource lookup in init returns null.
     */
    internal var loadingText: String = "Loading..."

    init {
        loadingText = Resource.getString("hive_useragree_dialog_loading") ?: loadingText
    }

    /**
     * The property initializers below the methods run as part of the primary constructor, before
     * this body, so the values assigned here are not overwritten. Views are built here, so show()
     * only has to load; with the primary constructor alone, webView stays uninitialized until
     * show().
     */
    constructor(activity: Activity, url: String, postData: String? = null, scheme: String? = null, host: String? = null, buttonType: CloseButtonType = CloseButtonType.TYPE_NORMAL, onPostWebViewListener: AuthV4WebViewListener) : this(activity) {
        LoggerImpl.dL(AuthV4.TAG, "[AuthV4WebViewDialog] \nurl : $url\npostData : $postData")
        LoggerImpl.dR(AuthV4.TAG, "[AuthV4WebViewDialog] \nurl : $url")
        this.url = url
        // Null or blank input becomes "", which loadWebView treats as a plain GET.
        this.postData = when {
            postData.isNullOrBlank() -> ""
            else -> postData
        }
        this.scheme = scheme
        this.host = host
        closeButtonType = buttonType
        authV4WebViewDialogListener = onPostWebViewListener
        createWebView()
    }

    open fun createWebView(webViewClient: HiveWebViewClient = WebViewCallBack(AuthV4WebSchemeHandler())) {
        // Replaces the whole content view of the activity, so the activity hosts nothing but this
        // page.
        activity.setContentView(Resource.getLayoutId(activity, "hive_authv4_dialog"))
        val bgDrawable = ColorDrawable(Color.BLACK)
        // 204 of 255 gives a black backdrop that is about 80% opaque.
        bgDrawable.alpha = 204
        activity.window?.decorView?.background = bgDrawable
        // Throws if the layout lacks this view; the transparent background lets the dimmed
        // backdrop show through.
        webView = activity.findViewById(Resource.getViewId(activity, "hive_authv4_webview"))!!
        webView.setBackgroundColor(Color.TRANSPARENT)

        // The spinner is optional in the layout, so every later use goes through ?.
        progressBar = activity.findViewById(Resource.getViewId(activity, "hive_authv4_webview_spinner"))
        progressBar?.visibility = View.GONE

        val closeButton: HiveAnimationButton = activity.findViewById(Resource.getViewId(activity, "hive_authv4_close_button"))!!
        // closeButtonType must already hold its final value; the secondary constructor assigns it
        // before calling here.
        setButtonType(closeButtonType, closeButton)
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                dismiss()
            }
        })

        // By default the client is a WebViewCallBack wrapping AuthV4WebSchemeHandler; subclasses
        // may pass another client.
        setWebViewSettings(webViewClient)
    }

    private fun loadWebView() {
        // Copied before every load, including mirror reloads.
        webView.oauthToken = HiveLifecycle.account.oauthToken
        if (postData.isNullOrBlank()) {
            webView.loadUrl(url)
        } else {
            // An exception from the POST is only logged, so the listener is not told and the view
            // stays open.
            runCatching {
                webView.postUrlCI(
                    url = url,
                    postData = postData?.toByteArray(Charsets.UTF_8)
                )
            }.exceptionOrNull()?.let {
                Logger.w("[AuthV4WebViewDialog] loadWebView catching: ${it}")
            }
        }
    }

    open fun dismiss() {
        progressBar?.visibility = View.GONE
        // The guard lets dismiss run before createWebView has assigned webView.
        if (::webView.isInitialized && webView.isShown) {
            webView.stopLoading()
        }
        // The check and the clearing of the listener both run inside the posted block on the main
        // thread. If dismiss is called twice, the first block reports and clears the listener and
        // the second finds it null, so exactly one callback fires.
        Handler(Looper.getMainLooper()).post {
            if (authV4WebViewDialogListener != null) {
                LoggerImpl.d(AuthV4.TAG, "[AuthV4WebViewDialog] Code check :::: $webViewErrorCode\n")
                // 0 is the initial value; only after receivedErrorEvent stores another code does
                // the error path run.
                if (webViewErrorCode == 0) {
                    authV4WebViewDialogListener?.onWebViewFinish(select)
                } else {
                    authV4WebViewDialogListener?.onReceivedError(webViewErrorCode, webViewDescription, webViewFailingUrl)
                }
                authV4WebViewDialogListener = null
            }
        }
    }
    /**
     * setButtonType turns each value into the close button's look; TYPE_THEME leaves it unchanged.
     */
    enum class CloseButtonType {
        TYPE_NONE,
        TYPE_NORMAL,
        TYPE_THEME,
        TYPE_SIGN_IN_APPLE
    }

    /**
     * Each instance calls at most one of these, and only once, because dismiss clears the listener
     * afterwards.
     */
    interface AuthV4WebViewListener {
        fun onWebViewFinish(scheme: String?)
        fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?)
    }

    /**
     * Inner, so it can read the configured scheme and host and write select.
     */
    inner class AuthV4WebSchemeHandler : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.iL(AuthV4.TAG, "[AuthV4WebViewDialog] \nschemeEvent: $scheme\n")
            LoggerImpl.iR(AuthV4.TAG, "[AuthV4WebViewDialog] \nschemeEvent")
            try {
                when {
                    this@AuthV4WebView.scheme == scheme.scheme && this@AuthV4WebView.host == scheme.host -> {
                        select = scheme.url
                        dismiss()
                        return true
                    }
                    scheme.scheme == "hive" || scheme.scheme == "c2shub" || scheme.scheme == this@AuthV4WebView.scheme -> {
                        return handleHiveScheme(Uri.parse(scheme.url))
                    }
                }
            } catch (e: Exception) {
                // On an exception the event falls through to the parent handler's default
                // handling.
                e.printStackTrace()
            }
            return super.schemeEvent(view, scheme)
        }
    }

    /**
     * Always returns true, so the URL is never loaded in the page. Any host other than the three
     * below keeps needReturnData true, so the URI becomes select and the view is dismissed.
     */
    open fun handleHiveScheme(uri: Uri): Boolean {
        LoggerImpl.dL(AuthV4.TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: $uri\n")
        LoggerImpl.dR(AuthV4.TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: ${uri.toString().length}\n")
        var needReturnData = true
        when (uri.host) {
            "close" -> {
                needReturnData = true
            }
            "openbrowser" -> {
                try {
                    // getBooleanQueryParameter treats a missing value as false and "false" or "0"
                    // as false, so the page stays open unless close is given another value.
                    needReturnData = uri.getBooleanQueryParameter("close", false)
                    val url = uri.getQueryParameter("url")
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    needReturnData = true
                }
            }
            "getpicture" -> {
                // The picture flow never dismisses; its result goes back to the page through
                // JavaScript.
                needReturnData = false

                // A missing type yields null rather than "gallery", so neither branch below runs.
                var pictureGetType = try {
                    uri.getQueryParameter("type")
                } catch (e: Exception) {
                    e.printStackTrace()
                    "gallery"
                }
                var maxLongSize = try {
                    // Both a missing and a non-numeric value give 500. For example, "abc" throws
                    // NumberFormatException, which is caught.
                    uri.getQueryParameter("maxLongSize")?.toInt() ?: 500
                } catch (e: Exception) {
                    e.printStackTrace()
                    500
                }
                var outputFileType = try {
                    uri.getQueryParameter("outputFileType") ?: "JPEG"
                } catch (e: Exception) {
                    e.printStackTrace()
                    "JPEG"
                }
                var quality = try {
                    // Handled like maxLongSize: a missing or non-numeric quality becomes 100.
                    uri.getQueryParameter("quality")?.toInt() ?: 100
                } catch (e: Exception) {
                    e.printStackTrace()
                    100
                }
                if (pictureGetType == "camera") {
                    HivePicture.getPictureFromCamera(maxLongSize = maxLongSize, outputFileType = outputFileType, quality = quality, listener = object : HivePicture.HivePictureResultListener {
                        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                            // A failed pick sends an empty string; on success the base64 text is
                            // placed inside a single-quoted JavaScript string.
                            webView.loadUrl("javascript:window['native'].getPictureCallback('" + ((if (result.isSuccess) base64encodeString else null) ?: "") + "')")
                        }
                    })
                } else if (pictureGetType == "gallery") {
                    HivePicture.getPictureFromPhotoPicker(maxLongSize = maxLongSize, outputFileType = outputFileType, quality = quality, listener = object : HivePicture.HivePictureResultListener {
                        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                            webView.loadUrl("javascript:window['native'].getPictureCallback('" + ((if (result.isSuccess) base64encodeString else null) ?: "") + "')")
                        }
                    })
                }
            }
        }

        // select is read by dismiss when its posted block runs, so it has to be set before the
        // call.
        if (needReturnData) {
            select = uri.toString()
            dismiss()
        }
        return true
    }

    var postData: String? = null
    var scheme: String? = null
    var host: String? = null
    lateinit var webView: HiveWebView
    var url: String = ""
    var closeButtonType: CloseButtonType = CloseButtonType.TYPE_NORMAL
    var activity: Activity = activity
    var progressBar: ProgressBar? = null
    var authV4WebViewDialogListener: AuthV4WebViewListener? = null
    var select: String? = null
    internal var webViewErrorCode: Int = 0
    internal var webViewDescription: String? = null
    internal var webViewFailingUrl: String? = null

    /**
     * Always returns true, so back is always consumed. It steps back through page history first
     * and closes only when there is nothing to go back to.
     */
    internal open fun internalBackPressed(): Boolean {
        return if (webView.canGoBack()) {
            webView.goBack()
            true
        } else {
            progressBar?.visibility = View.GONE
            if (webView.isShown()) {
                webView.stopLoading()
            }
            dismiss()
            true
        }
    }

    open fun onBackPressed(): Boolean {
        return internalBackPressed()
    }

    /**
     * Only TYPE_NORMAL and TYPE_SIGN_IN_APPLE change the images; the down image is used for the
     * off animation and the up image for the on animation.
     */
    fun setButtonType(buttonType: CloseButtonType, closeButton: HiveAnimationButton) {
        // TYPE_THEME keeps whatever the layout defines.
        when (buttonType) {
            CloseButtonType.TYPE_NONE -> {
                closeButton.visibility = View.GONE
            }
            CloseButtonType.TYPE_NORMAL -> {
                closeButton.setImageResource(com.galvivo.ui.R.drawable.hive_default_popup_btn_close_up_dark)
                closeButton.offAnimationResourcesId = com.galvivo.ui.R.drawable.hive_default_popup_btn_close_down_dark
                closeButton.onAnimationResourcesId = com.galvivo.ui.R.drawable.hive_default_popup_btn_close_up_dark
            }
            CloseButtonType.TYPE_SIGN_IN_APPLE -> {
                closeButton.setImageResource(com.galvivo.ui.R.drawable.hive_default_popup_btn_close_up)
                closeButton.offAnimationResourcesId = com.galvivo.ui.R.drawable.hive_default_popup_btn_close_down
                closeButton.onAnimationResourcesId = com.galvivo.ui.R.drawable.hive_default_popup_btn_close_up
            }
            CloseButtonType.TYPE_THEME -> {}
        }
    }

    open inner class WebViewCallBack : HiveWebViewClient {
        constructor(schemeHandler: SchemeHandler) : super(schemeHandler)

        /**
         * Shared by the timeout and error paths of this client, so at most one mirror retry ever
         * happens.
         */
        val reLoadFlag = AtomicBoolean(true)

        /**
         * Cleared on finish or error so that a timeout message already queued does nothing.
         */
        var webViewTimeoutFlag = true;

        // If the page has not finished loading in time, try the mirror URL once
        private val timeoutHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // 0 is the only message code this client sends.
                if (msg.what == 0 && webViewTimeoutFlag) {
                    webViewTimeoutFlag = false
                    progressBar?.visibility = View.GONE
                    reloadMirrorUrl()
                }
                super.handleMessage(msg)
            }
        }

        fun reloadMirrorUrl(): Boolean {
            // getAndSet uses up the retry even when no mirror URL exists. In that case the method
            // returns false and later errors go straight to the listener.
            if (reLoadFlag.getAndSet(false)) {
                UrlManager.getMirrorUrl(url)?.let { newUrl ->
                    url = newUrl
                    LoggerImpl.eL("\n[AuthV4WebView] Mirror Url: $newUrl")
                    LoggerImpl.eR("\n[AuthV4WebView] Mirror Url enable")
                    if (Configuration.useLog) {
                        Android.runOnMainThread {
                            Toast.makeText(Configuration.context, "[AuthV4WebView] Mirror Url: " + newUrl, Toast.LENGTH_LONG).show()
                        }
                    }
                    // Reuses postData, so a POST is sent again to the mirror.
                    loadWebView()
                    return true
                }
            }
            return false
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nonPageStarted: $url\n")
            webViewTimeoutFlag = true;
            progressBar?.visibility = View.VISIBLE
            // Clearing first means a redirect restarts the timer instead of stacking a second
            // timeout.
            timeoutHandler.removeCallbacksAndMessages(null)
            // The configured timeout is in seconds, so 30 becomes a delay of 30000 ms.
            timeoutHandler.sendEmptyMessageDelayed(0, ConfigurationImpl.getHttpConnectTimeout().toLong() * 1000)
            super.onPageStarted(view, url, favicon)
        }
        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nonPageFinished: $url\n")
            webViewTimeoutFlag = false
            progressBar?.visibility = View.GONE
            super.onPageFinished(view, url)
        }

        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4WebViewDialog] \nreceivedErrorEvent: $errorCode$description\n")
            // When the mirror load starts, the error is swallowed and the listener is not told.
            if (reloadMirrorUrl()) {
                return
            }
            // Stored before dismiss so that its posted block takes the onReceivedError path.
            webViewErrorCode = errorCode
            webViewDescription = description
            webViewFailingUrl = failingUrl
            webViewTimeoutFlag = false
            progressBar?.visibility = View.GONE
            dismiss()
        }
    }

    fun setWebViewSettings(webViewClient: HiveWebViewClient, chromeClient: WebChromeClient? = null) {
        webView.settings.setBuiltInZoomControls(true)
        webView.settings.setUseWideViewPort(true)
        webView.settings.setDefaultTextEncodingName("UTF-8")
        webView.settings.setDomStorageEnabled(true)
        webView.setPadding(0, 0, 0, 0)
        webView.setWebViewClient(webViewClient)
        // A chrome client is set only when one is passed.
        chromeClient?.let {
            webView.setWebChromeClient(chromeClient)
        }
        webView.settings.setJavaScriptEnabled(true)
        webView.settings.setJavaScriptCanOpenWindowsAutomatically(true)
        // Every load goes to the network and ignores the cache.
        webView.settings.setCacheMode(WebSettings.LOAD_NO_CACHE)
    }

    open fun show() {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4WebViewDialog] show")
        // Builds the views with the default client if no constructor has done so; each call to
        // show reloads the page.
        if (!::webView.isInitialized) {
            createWebView()
        }
        loadWebView()
    }
}
