/*
 * Hosts a customer-center web page inside the given activity and connects it to native features.
 * The constructor inflates the layout and wires up the close button, progress bar and web view,
 * and show() then POSTs account, language, theme and optional chatbot data to the inquiry URL.
 * Navigation goes through AuthV4SocialSchemeHandler: http and https load in place, the c2shub
 * hosts getpicture and openbrowser are handled natively, and other URLs go to an ACTION_VIEW
 * intent. Picture results go back to the page as a javascript: URL. Closing through the button, or
 * pressing back at the start of history, stops loading and posts a user-cancel ResultAPI to the
 * listener on the main thread.
 */
package com.galvivo.authv4.webviewflow

import android.annotation.SuppressLint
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

import java.util.Locale

import kotlin.text.Regex

import org.json.JSONObject

internal class AuthV4SocialView {
    private val TAG = "AuthV4SocialView"
    private val activity: Activity
    private val type: DialogType
    /**
     * Holds the orientation captured in the constructor, which onPageStarted restores when leaving
     * a chatbot page; the sensor default applies only until the constructor reads the activity's
     * value.
     */
    private var originOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    private val listener: DismissListener?
    private lateinit var closeButton: HiveAnimationButton
    private lateinit var progressBar: ContentLoadingProgressBar
    private lateinit var webView: HiveWebView

    /**
     * setContentView must run before onCreateView and onCreateWebView, because both look up views
     * by id and assign lateinit fields that later methods read without checks.
     */
    constructor(activity: Activity, type: DialogType, listener: DismissListener?) {
        this.activity = activity
        this.type = type
        this.listener = listener

        activity.setContentView(R.layout.hive_authv4_social_dialog)
        originOrientation = activity.requestedOrientation

        onCreateView()
        onCreateWebView()
    }

    /**
     * Property initializers run before the delegated constructor body, so chatbotJsonString is not
     * reset to null after this assignment; for types other than CHATBOT the extra string is
     * dropped.
     */
    constructor(activity: Activity, type: DialogType, additionalInfo: String, listener: DismissListener?) : this(
        activity, type, listener
    ) {
        if (type == DialogType.CHATBOT) {
            chatbotJsonString = additionalInfo
        }
    }

    // set only for DialogType.CHATBOT
    private var chatbotJsonString: String? = null

    // ////////////////////////////////////
    // interface
    // ////////////////////////////////////
    internal interface DismissListener {
        fun onDismiss(result: ResultAPI)
    }

    // ////////////////////////////////////
    // Internal components
    // ////////////////////////////////////
    internal inner class AuthV4SocialWebViewClient : HiveWebViewClient(
        AuthV4SocialSchemeHandler()
    ) {
        /**
         * Rebuilds the URL from scheme, authority and path only, dropping the query and fragment,
         * so the chatbot check below cannot be triggered by text in query parameters.
         */
        private fun getUrlWithoutParameters(url: String): String {
            val uri = Uri.parse(url)
            return Uri.Builder()
                .scheme(uri.scheme)
                .authority(uri.authority)
                .path(uri.path)
                .build()
                .toString()
        }

        override fun onPageStarted(
            view: WebView,
            url: String,
            favicon: Bitmap?
        ) {
            super.onPageStarted(view, url, favicon)
            LoggerImpl.d(TAG, "AuthV4SocialWebViewClient onPageStarted url = $url")

            progressBar.show()

            // chatbot pages are locked to portrait; other pages restore the original orientation
            if (getUrlWithoutParameters(url).contains(UrlManager.Chatbot.chat)) {
                activity.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                // Only undoes the portrait lock; a non-portrait orientation set elsewhere is left
                // unchanged.
                if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    activity.requestedOrientation = originOrientation
                }
            }
        }

        override fun onPageFinished(
            view: WebView,
            url: String
        ) {
            super.onPageFinished(view, url)
            LoggerImpl.d(TAG, "AuthV4SocialWebViewClient onPageFinished url = $url")

            progressBar.hide()
        }

        /**
         * Logs the failure and shows a toast, but leaves the dialog open; the message always has
         * the "Error : " prefix, so showToast never skips it.
         */
        override fun receivedErrorEvent(
            view: WebView,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            LoggerImpl.d(
                TAG, "AuthV4SocialWebViewClient receivedErrorEvent error(" + errorCode + "):"
                        + description + "}"
            )
            showToast("Error : $description")
        }
    }

    /**
     * Returning false from schemeEvent lets the web view load the URL itself, and returning true
     * means the URL was consumed here.
     */
    internal inner class AuthV4SocialSchemeHandler : HiveSchemeHandler() {
        override fun schemeEvent(
            view: WebView,
            scheme: Scheme
        ): Boolean {
            try {
                LoggerImpl.d(TAG, "schemeEvent url = " + scheme.url)

                val uri = Uri.parse(scheme.url)
                val uriScheme = uri.scheme
                val query = uri.encodedQuery
                LoggerImpl.dL("schemeEvent uriScheme = $uriScheme, query = $query")

                // Parses the raw query into a JSON object of decoded strings. For example,
                // "type=camera&quality=80&&" splits into four parts, the last non-empty index is
                // 1, and the result is {"type":"camera","quality":"80"}. Kotlin's split with limit
                // 0 keeps trailing empty parts, which is why they are trimmed by hand. Parts
                // without "=" are skipped, "a=b=c" gives key a the value "b=c", and a repeated key
                // keeps its last value.
                val queryJson = JSONObject()
                query?.let {
                    if (it.isNotBlank()) {
                        val qs: Regex = "&".toRegex()
                        val qps: List<String> = qs.split(it, 0)
                        // drop trailing empty parts
                        val ii: Int = qps.indexOfLast { it1 ->
                            it1.isNotEmpty()
                        }
                        val qpArr: List<String> = if (ii >= 0) qps.take(ii + 1) else emptyList()
                        for (qp in qpArr) {
                            val ss: Regex = "=".toRegex()
                            val qArr: List<String> = ss.split(qp, 2)
                            if (qArr.size == 2) {
                                queryJson.put(Uri.decode(qArr[0]), Uri.decode(qArr[1]))
                            }
                        }
                    }
                }

                // Only http and https return false. A c2shub URL with any other host, and every
                // other scheme, falls through to the external intent below.
                when (uriScheme) {
                    "http", "https" -> {
                        return false
                    }

                    "c2shub" -> {
                        val host = uri.host
                        val path = uri.path
                        LoggerImpl.dL("schemeEvent host = " + host + ", path = " + (path
                            ?: ""))

                        when (host) {
                            "getpicture" -> {
                                handleGetPictureScheme(queryJson)
                                return true
                            }

                            "openbrowser" -> {
                                handleOpenBrowserScheme(queryJson)
                                return true
                            }
                        }
                    }
                }

                // The result is true even when no activity can handle the intent, so the web view
                // never tries to load such a URL itself.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    showToast("Application does not exist.")
                }

                return true
            } catch (e: java.lang.Exception) {
                return false
            }
        }

        /**
         * Values arrive as strings, and org.json's optInt converts numeric strings, so quality=80
         * becomes 80. A missing or unparsable value uses the default. A type other than camera or
         * gallery does nothing and sends no callback to the page.
         */
        private fun handleGetPictureScheme(params: JSONObject) {
            LoggerImpl.dL(TAG, "handleGetPictureScheme [" + params + "]")
            LoggerImpl.dR(TAG, "handleGetPictureScheme")

            val type: String = params.optString("type", "gallery")
            val maxLongSize: Int = params.optInt("maxLongSize", 500)
            val outputFileType: String = params.optString("outputFileType", "JPEG")
            val quality: Int = params.optInt("quality", 100)

            if (type == "camera") {
                HivePicture.getPictureFromCamera(
                    maxLongSize,
                    outputFileType,
                    quality,
                    object : HivePicture.HivePictureResultListener {
                        override fun onHivePictureResult(
                            result: ResultAPI,
                            base64encodeString: String?
                        ) {
                            // Sends the base64 string to the page between single quotes. A failed
                            // result or a null string sends empty quotes, so the page always gets
                            // a callback. loadUrl posts to the web view, so the thread this
                            // callback runs on does not matter.
                            loadUrl(
                                "javascript:window['native'].getPictureCallback('" +
                                        (base64encodeString?.let {
                                            if (result.isSuccess) {
                                                it
                                            } else {
                                                ""
                                            }
                                        } ?: "") +
                                        "')"
                            )
                        }
                    })
            } else if (type == "gallery") {
                HivePicture.getPictureFromPhotoPicker(
                    maxLongSize,
                    outputFileType,
                    quality,
                    object : HivePicture.HivePictureResultListener {
                        override fun onHivePictureResult(
                            result: ResultAPI,
                            base64encodeString: String?
                        ) {
                            loadUrl(
                                "javascript:window['native'].getPictureCallback('" +
                                        (base64encodeString?.let {
                                            if (result.isSuccess) {
                                                it
                                            } else {
                                                ""
                                            }
                                        } ?: "") +
                                        "')"
                            )
                        }
                    })
            }
        }

        /**
         * Only ActivityNotFoundException is caught here. Any other exception propagates to
         * schemeEvent, whose catch returns false after the URL has already been handled.
         */
        private fun handleOpenBrowserScheme(params: JSONObject) {
            LoggerImpl.dL(TAG, "handleOpenBrowserScheme [" + params + "]")
            LoggerImpl.dR(TAG, "handleOpenBrowserScheme")

            val url: String = params.optString("url")

            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                showToast("Browser does not exist.")
            }
        }
    }

    // ////////////////////////////////////
    // Internal Methods
    // ////////////////////////////////////

    internal fun loadUrl(url: String) {
        LoggerImpl.d(TAG, "loadUrl() url = $url")

        webView.oauthToken = HiveLifecycle.account.oauthToken

        webView.post(Runnable {
            webView.loadUrl(url)
        })
    }

    /**
     * The body is assembled inside the posted runnable, so account, cookie, language and theme
     * values are read when the runnable runs, not when show() is called. The URL is then loaded as
     * a POST through postUrlCI.
     */
    private fun loadUrlCI(url: String) {
        LoggerImpl.d(TAG, "loadUrlCI() url = $url")

        webView?.let {
            it.post(Runnable {
                val paramJson = JSONObject()
                paramJson.put(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
                paramJson.put(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)

                paramJson.put(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))

                paramJson.put(
                    HiveKeys.KEY_game_language,
                    ConfigurationImpl.getHiveLanguage()
                )

                paramJson.put(
                    HiveKeys.KEY_hive_theme,
                    ConfigurationImpl.getHiveTheme().value.lowercase(Locale.US)
                )

                paramJson.put(HiveKeys.KEY_is_gpg_emulator, Android.isGPGEmulator())

                if (type == DialogType.MYINQUIRY) {
                    paramJson.put(HiveKeys.KEY_anchor, "INQUIRIES")
                }

                // An empty chatbot string is sent as an empty param. Any other string is parsed as
                // a JSON object, so text that is not a valid object throws JSONException inside
                // the runnable and the page is never posted. The chatbot object is nested as a
                // string, not as an object.
                chatbotJsonString?.let { chatbotJsonString ->
                    val chatbotJson = JSONObject()
                    chatbotJson.put(HiveKeys.KEY_action, "click_chatbot")

                    if (chatbotJsonString.isEmpty()) {
                        chatbotJson.put(HiveKeys.KEY_param, chatbotJsonString)
                    } else {
                        chatbotJson.put(HiveKeys.KEY_param, JSONObject(chatbotJsonString))
                    }

                    paramJson.put(HiveKeys.KEY_chatbot, chatbotJson.toString())
                }

                // The user-engagement module is optional; its query parameters are added only when
                // a module is registered under that name and implements HiveUserEngagement.
                HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name)?.let { module ->
                    (module as? HiveUserEngagement)?.appendEventQueryParameters(paramJson)
                }

                webView.oauthToken = HiveLifecycle.account.oauthToken

                webView.postUrlCI(url, paramJson.toString().toByteArray())
            })
        }
    }

    /**
     * The !! makes a layout without these ids fail at construction. The progress bar starts hidden
     * until the first onPageStarted.
     */
    private fun onCreateView() {
        closeButton = activity.findViewById(R.id.closeButton)!!
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                dismiss()
            }
        })

        progressBar = activity.findViewById<ContentLoadingProgressBar>(R.id.progressBar)!!
        progressBar.hide()
    }

    /**
     * Console output from the page goes to the debug log, and returning true marks each message as
     * handled.
     */
    private fun onCreateWebView() {
        webView = activity.findViewById<HiveWebView>(R.id.webView)!!

        webView.setWebViewClient(AuthV4SocialWebViewClient())
        webView.setWebChromeClient(object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                super.onConsoleMessage(consoleMessage)
                LoggerImpl.d(
                    TAG, "ConsoleMessage message = " + consoleMessage?.message() + ", line = "
                            + consoleMessage?.lineNumber()
                )
                return true
            }
        })

        val settings = webView.getSettings()
        // JavaScript must stay enabled for the javascript: picture callbacks and the page's native
        // bridge calls to run; LOAD_NO_CACHE makes each load go to the network.
        settings.setJavaScriptEnabled(true)
        settings.setJavaScriptCanOpenWindowsAutomatically(true)
        settings.setDomStorageEnabled(true)
        settings.setDefaultTextEncodingName("UTF-8");
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    /**
     * Null or blank messages are ignored, and runOnUiThread lets scheme and picture callbacks call
     * this from any thread.
     */
    private fun showToast(message: String?) {
        if (!message.isNullOrBlank()) {
            activity.runOnUiThread(Runnable {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            })
        }
    }

    // ////////////////////////////////////
    // Internal Visible methods
    // ////////////////////////////////////
    fun dismiss() {
        LoggerImpl.d(TAG, "dismiss()")

        if (::webView.isInitialized) {
            webView.stopLoading()
        }
        Handler(Looper.getMainLooper()).post(Runnable {
            listener?.onDismiss(
                ResultAPI(
                    -6,
                    ResultAPI.Code.SocialHIVESocialDialogClosed,
                    "User Cancel"
                )
            )
        });
    }

    /**
     * Steps back one history entry when one exists, otherwise dismisses. It always returns true,
     * so the caller treats the back press as consumed.
     */
    @SuppressLint("NewApi")
    fun onBackPressed(): Boolean {
        if (webView.canGoBackOrForward(-1)) {
            webView.goBackOrForward(-1)
        } else {
            dismiss()
        }
        return true
    }

    // ////////////////////////////////////
    // Public Visible methods
    // ////////////////////////////////////
    fun show() {
        when (type) {
            DialogType.INQUIRY, DialogType.MYINQUIRY, DialogType.CHATBOT -> loadUrlCI(
                UrlManager.CustomerCenter.getInquiry()
            )
        }
    }

    /**
     * The value strings are not read anywhere in this class.
     */
    internal enum class DialogType(public val value: String) {
        INQUIRY("inquiry"), MYINQUIRY("myinquiry"),
        CHATBOT("chatbot")
    }
}
