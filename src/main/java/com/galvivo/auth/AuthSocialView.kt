package com.galvivo.auth

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.core.widget.ContentLoadingProgressBar

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialHive.HiveDialogType
import com.galvivo.base.Android
import com.galvivo.base.HivePicture
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Scheme
import com.galvivo.core.put
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.protocol.UrlManager
import com.galvivo.service.R
import com.galvivo.social.HiveGraph
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.webview.HiveSchemeHandler

import org.json.JSONObject

/**
 * Shows a social or customer-center web page inside the given activity. Constructing it replaces
 * the activity's content with the dialog layout and wires up the close button, progress bar and
 * web view. show() then posts the page request, and every close path reports a user-cancel result
 * through closeHandler.
 */
class AuthSocialView {
    private val TAG: String = "AuthSocialView"
    private val activity: Activity
    private val subPath: String
    private val closeHandler: SocialHive.ShowHiveDialogDataListener
    /**
     * Set only by the four-argument constructor, after the primary constructor has finished its
     * setup. It is read later, when show() builds the request body.
     */
    private var additionalInfo: String? = null

    private lateinit var url: String
    private lateinit var type: SocialHive.HiveDialogType
    private var closeParam: JSONObject? = null
    private lateinit var closeButton: HiveAnimationButton
    private lateinit var progressBar: ContentLoadingProgressBar
    private lateinit var webView: HiveWebView
    /**
     * Holds the orientation the activity requested at construction, so onPageStarted can restore
     * it after a chatbot page has forced portrait.
     */
    private var originOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR

    constructor(activity: Activity, subPath: String, closeHandler: SocialHive.ShowHiveDialogDataListener) {
        this.activity = activity
        this.subPath = subPath
        this.closeHandler = closeHandler
        // Must run before onCreateView and onCreateWebView, because both look up their views by id
        // in this layout.
        activity.setContentView(R.layout.hive_authv4_social_dialog)
        // Captured before any page forces portrait; otherwise the value restored later could be
        // portrait itself.
        originOrientation = activity.requestedOrientation
        onCreateView()
        onCreateWebView()
    }

    constructor(
        activity: Activity,
        subPath: String,
        additionalInfo: String?,
        closeHandler: SocialHive.ShowHiveDialogDataListener
    ) : this(activity, subPath, closeHandler) {
        this.additionalInfo = additionalInfo
    }

    private fun loadUrl(url: String) {
        LoggerImpl.d(TAG, "loadUrl() url = $url")
        // The token is read from the current account on every load rather than cached. The load is
        // posted to the web view's queue, so it also works when called from a picture result
        // listener.
        webView.oauthToken = HiveLifecycle.account.oauthToken
        webView.post { webView.loadUrl(url) }
    }

    private fun loadUrlCI(url: String) {
        // Because the body is built inside the posted runnable, the account, language and
        // engagement values are read when it runs, not when show() is called.
        webView.post {
            val json =JSONObject()

            put(json, HiveKeys.KEY_vid, HiveLifecycle.account.vid)
            put(json, HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
            put(json, HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
            put(json, HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
            put(json, HiveKeys.KEY_is_gpg_emulator, Android.isGPGEmulator())

            // MYINQUIRY and INQUIRY both load the inquiry URL (see show), so this anchor is the
            // only difference between them in the request.
            if(type == SocialHive.HiveDialogType.MYINQUIRY) {
                put(json, HiveKeys.KEY_anchor, "INQUIRIES")
            }

            // For the CHATBOT subPath, the value is wrapped in a chatbot action object that is
            // sent as a string. For example, {"a":1} becomes chatbot =
            // {"action":"click_chatbot","param":{"a":1}}. For any other subPath, the value is sent
            // as-is, and only when it is non-empty.
            additionalInfo?.let {
                if(subPath == SocialHive.HiveDialogType.CHATBOT.value) {
                    val jsonO = JSONObject()
                    put(jsonO, HiveKeys.KEY_action, "click_chatbot")
                    // JSONObject("") throws, so an empty value is sent as a plain empty string.
                    // Any non-empty value must be valid JSON object text.
                    if(it.isEmpty())
                        put(jsonO, HiveKeys.KEY_param, it)
                    else
                        put(jsonO, HiveKeys.KEY_param, JSONObject(it))
                    put(json, HiveKeys.KEY_chatbot, jsonO.toString())
                }
                else if (it.isNotEmpty()){
                    put(json, HiveKeys.KEY_additionalInfo, it)
                }
            }

            (HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name) as? HiveUserEngagement)?.let {
                it.appendEventQueryParameters(json)
            }

            webView.oauthToken = HiveLifecycle.account.oauthToken
            // The body is the UTF-8 bytes of the JSON text, which is Kotlin's default for
            // toByteArray().
            webView.postUrlCI(url, json.toString().toByteArray())
        }
    }

    private fun onCreateView() {
        closeButton = activity.findViewById(R.id.closeButton)
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                dismiss()
            }
        })

        progressBar = activity.findViewById(R.id.progressBar)
        // Stays hidden until the first page starts; onPageStarted shows it and onPageFinished
        // hides it again.
        progressBar.hide()
    }

    private fun onCreateWebView() {
        webView = activity.findViewById(R.id.webView)
        webView.webViewClient = AuthSocialWebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Returning true marks the message as handled after logging its text and line
                // number.
                super.onConsoleMessage(consoleMessage)
                LoggerImpl.d(TAG, "ConsoleMessage message = ${consoleMessage?.message()}, line = ${consoleMessage?.lineNumber()}")
                return true
            }
        }

        val websettings = webView.settings
        // JavaScript is needed because picture results are delivered back to the page through
        // javascript: URLs passed to loadUrl.
        websettings.javaScriptEnabled = true
        websettings.javaScriptCanOpenWindowsAutomatically = true
        websettings.domStorageEnabled = true
        websettings.defaultTextEncodingName = "UTF-8"
        // LOAD_NO_CACHE makes every load go to the network, ignoring cached content.
        websettings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    private fun showToast(description: String?) {
        // Null or blank descriptions show nothing. The toast is created on the UI thread because
        // the callers may not be on it.
        if (!description.isNullOrBlank())
            activity.runOnUiThread( {
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show()
            } )
    }

    fun dismiss() {
        // Guards the case where dismiss runs before onCreateWebView has assigned the web view.
        if (::webView.isInitialized)
            webView.stopLoading()
        // The close callback is posted to the main looper rather than called directly, so it runs
        // after the current event. It sends code -6 with SocialHIVESocialDialogClosed and
        // closeParam.
        val handler = Handler(Looper.getMainLooper())
        handler.post(
                Runnable { closeHandler.onShowHiveDialogWithData(ResultAPI(
                        -6,
                        ResultAPI.Code.SocialHIVESocialDialogClosed,
                        "User Cancel")
                    , closeParam) }
        )
    }

    fun onBackPressed(): Boolean {
        // Back first walks back through the page history. Only on the first page does it close the
        // dialog. It always returns true, so the caller treats the press as consumed.
        if (webView.canGoBackOrForward(-1))
            webView.goBackOrForward(-1)
        else
            dismiss()

        return true
    }

    fun show() {
        // Any subPath other than the two inquiry values is appended to this base. For example,
        // subPath "x" loads undefinedRequest + "x" with type INQUIRY.
        url = UrlManager.SocialWeb.undefinedRequest + subPath
        type = HiveDialogType.INQUIRY

        // Both inquiry values load getInquiry(); MYINQUIRY also switches the type, so loadUrlCI
        // adds the INQUIRIES anchor.
        if (subPath == HiveDialogType.MYINQUIRY.value) {
            type = HiveDialogType.MYINQUIRY
            url = UrlManager.CustomerCenter.getInquiry()
        } else if(subPath == HiveDialogType.INQUIRY.value) {
            url = UrlManager.CustomerCenter.getInquiry()
        }
        loadUrlCI(url)
    }

    inner class AuthSocialSchemeHandler : HiveSchemeHandler() {
        private fun handleGetPictureScheme(params: JSONObject) {
            LoggerImpl.dL(TAG, "handleGetPictureScheme [$params]")
            LoggerImpl.dR(TAG, "handleGetPictureScheme")
            // Missing parameters default to gallery, 500, JPEG and 100. A type other than camera
            // or gallery does nothing, and the page gets no callback.
            val type = params.optString("type", "gallery")
            val maxLongSize = params.optInt("maxLongSize", 500)
            val outputFileType = params.optString("outputFileType", "JPEG")
            val quality = params.optInt("quality", 100)

            if (type == "camera") {
                HivePicture.getPictureFromCamera(maxLongSize, outputFileType, quality,
                        object : HivePicture.HivePictureResultListener {
                            override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                                // On failure, or when no string is returned, the page callback
                                // receives an empty string. Otherwise it receives the base64 text
                                // inside single quotes.
                                loadUrl("javascript:window['native'].getPictureCallback('${base64encodeString
                                        ?.takeIf { result.isSuccess() } ?:"" }')")
                            }
                        }
                )
            } else if (type == "gallery") {
                HivePicture.getPictureFromPhotoPicker(maxLongSize, outputFileType, quality,
                    object : HivePicture.HivePictureResultListener {
                        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                            loadUrl("javascript:window['native'].getPictureCallback('${base64encodeString
                                    ?.takeIf { result.isSuccess() } ?:"" }')")
                        }
                    }
                )
            }
        }

        private fun handleOpenBrowserScheme(params: JSONObject) {
            LoggerImpl.dL(TAG, "handleOpenBrowserScheme [$params]")
            LoggerImpl.dR(TAG, "handleOpenBrowserScheme")
            val url = params.optString("url")

            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                showToast("Browser does not exist.")
            }
        }

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            return try {
                LoggerImpl.d(TAG, "schemeEvent url = ${scheme.url}")
                val uri = Uri.parse(scheme.url);
                val uriScheme = uri.scheme
                val query = uri.encodedQuery
                LoggerImpl.dL("schemeEvent uriScheme = $uriScheme, query = $query")

                val jsonParams = JSONObject()

                if (!query.isNullOrBlank()) {
                    // The query is split on &, with trailing empty pieces dropped. Each piece is
                    // split at its first =, pieces without = are skipped, and keys and values are
                    // percent-decoded. For example, "type=camera&quality=80&flag" gives
                    // {"type":"camera","quality":"80"}; optInt later turns "80" into 80, and a
                    // repeated key keeps its last value.
                    val params = query.split("&".toRegex()).dropLastWhile { it.isEmpty() }
                    for(param in params) {
                        val entry = param.split("=".toRegex(), 2)
                        if(entry.size == 2)
                            jsonParams.put(Uri.decode(entry[0]), Uri.decode(entry[1]))
                    }
                }

                // http and https return false, which leaves them to the caller instead of handling
                // them here.
                if (uriScheme in arrayOf("http", "https")) {
                    return false
                } else if (uriScheme == "c2shub") {
                    val host = uri.host
                    val path = uri.path ?: ""
                    LoggerImpl.dL( "schemeEvent host = $host, path = $path")

                    if (host == "getpicture") {
                        handleGetPictureScheme(jsonParams)
                        return true
                    } else if (host == "openbrowser") {
                        handleOpenBrowserScheme(jsonParams)
                        return true
                    }
                }

                try {
                    // Every remaining scheme is handed to another app. It returns true even when
                    // no app is found, after showing a toast.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    showToast("Application does not exist.")
                }
                true
            } catch (exception: Exception) {
                // Any other exception, such as one thrown while parsing the URL or building the
                // parameters, makes the handler return false.
                false
            }
        }
    }

    inner class AuthSocialWebViewClient : HiveWebViewClient(AuthSocialSchemeHandler()) {
        private fun getUrlWithoutParameters(url: String): String {
            val uri = Uri.parse(url)
            val builtUri = Uri.Builder()
                    .scheme(uri.scheme)
                    .authority(uri.authority)
                    .path(uri.path)
                    .build()
            return builtUri.toString()
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d(TAG, "AuthSocialWebViewClient onPageFinished url = $url")
            progressBar.hide()
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            LoggerImpl.d(TAG, "AuthSocialWebViewClient onPageStarted url = $url")
            progressBar.show()

            // The chatbot page is locked to portrait; other pages restore the original orientation.
            if(getUrlWithoutParameters(url).contains(UrlManager.Chatbot.chat)) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            else if(activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.requestedOrientation = originOrientation
            }
        }

        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.d(TAG, "AuthSocialWebViewClient receivedErrorEvent error($errorCode):$description}")
            // A null description still produces the non-blank text "Error : null", so a toast is
            // shown for every reported error.
            showToast("Error : $description")
        }
    }
}
