/*
 * Shows a full-screen web page in the given activity for gamer ID verification, then reports one
 * ResultAPI and a player string through DismissListener. The constructor sets the layout, hides
 * the system UI and configures the WebView, and show() then loads the URL. A hive scheme with host
 * gamerid from the page, a load error or the back button each store a result in returnResultAPI
 * and call dismiss(). dismiss() stops loading and posts the listener call to the main thread.
 * returnResultAPI and player are shared state: those paths write them, and the posted callback
 * reads them when it runs.
 */
package com.galvivo.authv4.webviewflow

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import com.galvivo.ResultAPI
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.service.R
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Util
import com.galvivo.webview.HiveSchemeHandler
import org.json.JSONObject

/**
 * 하이브 아이디를 통한 게이머 유저 인증
 *
 */
class AuthV4GamerIdView(
    private val activity: Activity,     // activity
    private val url: String,            // url (default + queryString)
    private val basePostData: JSONObject?,  // post body
    private var dismissListener: DismissListener    // dismiss callback 함수 이벤트
) {
    interface DismissListener {
        fun onDismiss(resultAPI: ResultAPI, player: String)
    }

    val TAG = "AuthV4GamerIdView"

    /**
     * Stays null until a scheme event, a load error or a back press assigns it; if it is still
     * null when the posted callback runs, the listener gets an internal error instead.
     */
    var returnResultAPI: ResultAPI?= null
    lateinit var webView: HiveWebView
    /**
     * Only a gamerid scheme event fills this, and it is passed to the listener even when the
     * result is a failure.
     */
    var player = ""

    /**
     * AuthV4 web 화면 생성
     */
    init {
        // Must run before onCreateWebView, because the WebView is looked up in this layout.
        activity.setContentView(R.layout.hive_authv4_gamer_id_dialog)

        Util.hideSystemUI(activity.window)

        onCreateWebView()
    }

    /**
     * WebView show()
     */
    fun show() {
        loadUrl()
    }

    /**
     * 로딩 중지 후 dismiss 콜백 호출
     */
    fun dismiss() {
        if (::webView.isInitialized && webView.isShown)
            webView.stopLoading()

        // The listener runs on a later main-loop turn, so it sees returnResultAPI and player as
        // they are then, not as they were when dismiss() was called.
        Handler(Looper.getMainLooper()).post {
            when (returnResultAPI) {
                null -> dismissListener.onDismiss(
                    ResultAPI(ResultAPI.RESULT_INTERNAL_ERROR, ResultAPI.Code.CommonUnknown, "AuthV4GamerIdGamerIdDialog resultAPI not set"),
                    player)
                else -> dismissListener.onDismiss(returnResultAPI!!, player)
            }
        }
    }

    /**
     * 디바이스 백버튼 종료 cancel event 추가
     *
     * @return 항상 true
     */
    fun onBackPressed(): Boolean {
        // Overwrites any earlier result, so a back press always reports a cancel with code -6.
        returnResultAPI = ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog)
        dismiss()
        return true
    }

    /**
     * post data로 url 리프레시
     */
    private fun loadUrl() {
        // The current account token is copied onto the WebView before every load.
        webView.oauthToken = HiveLifecycle.account.oauthToken

        // With a body, the JSON text is sent as a POST encoded by toByteArray (UTF-8); without
        // one, the URL is loaded with a plain GET.
        basePostData?.let {
            webView.postUrl(url, it.toString().toByteArray())
        } ?: run {
            webView.loadUrl(url)
        }
    }

    /**
     * authv4 web view 생성
     */
    private fun onCreateWebView() {
        // The !! throws if the layout set in init has no view with this id.
        webView = activity.findViewById(R.id.webView)!!
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.defaultTextEncodingName = "UTF-8"

        webView.webChromeClient = object : WebChromeClient() {}

        val schemeHandler = object : HiveSchemeHandler() {
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                LoggerImpl.dL(TAG, "[AuthV4GamerIdDialog] schemeEvent \n $scheme")

                LoggerImpl.dR(TAG, "[AuthV4GamerIdDialog] schemeEvent")

                // Only the hive scheme with host gamerid is handled here; every other scheme
                // returns false and is left unhandled by this handler.
                return when (scheme.scheme == "hive" && scheme.host == "gamerid") {
                    true -> {
                        val parameter = scheme.getParameter()
                        // A missing result_code counts as 0, so a callback carrying only
                        // player=abc is treated as a success.
                        val resultCode = parameter["result_code"]?.toInt() ?: 0
                        val resultMsg = parameter["result_msg"] ?: ""

                        this@AuthV4GamerIdView.player = parameter["player"] ?: ""

                        // Examples: result_code=0 with player=abc gives an empty ResultAPI();
                        // result_code=0 with no player gives AuthV4InvalidResponseData;
                        // result_code=3 gives AuthV4InvalidResponseData even though player was
                        // already stored above.
                        this@AuthV4GamerIdView.returnResultAPI = when (resultCode == 0) {
                            true -> {
                                when (this@AuthV4GamerIdView.player.isBlank()) {
                                    true -> {
                                        LoggerImpl.d(TAG, "[AuthV4GamerIdDialog] schemeEvent() player is empty")
                                        ResultAPI(-1, ResultAPI.Code.AuthV4InvalidResponseData)
                                    }
                                    else -> ResultAPI()
                                }
                            }
                            else -> {
                                LoggerImpl.w(TAG, "[AuthV4GamerIdDialog] schemeEvent() InvalidResponseData resultCode: $resultCode, resultMsg: $resultMsg")
                                ResultAPI(-1, ResultAPI.Code.AuthV4InvalidResponseData)
                            }
                        }
                        this@AuthV4GamerIdView.dismiss()
                        true
                    }
                    else -> false
                }
            }
        }

        webView.webViewClient = object : HiveWebViewClient(schemeHandler) {
            override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                LoggerImpl.d(TAG, """
                    
                    receivedErrorEvent()
                    errorCode: $errorCode
                    description: $description
                    failingUrl: $failingUrl
                    
                """.trimIndent())

                // Any load error replaces the stored result with network error code -5 and closes
                // the view.
                returnResultAPI = ResultAPI(-5, ResultAPI.Code.AuthV4NetworkError)
                dismiss()
            }
        }
    }
}
