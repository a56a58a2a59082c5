package com.galvivo.promotion.ui

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.galvivo.core.Configuration
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.core.webview.SchemeHandler
import com.galvivo.logger.LoggerImpl
import com.galvivo.promotion.PromotionNetwork
import org.json.JSONObject

/**
 * A promotion page in the promotion dialog. The subclass inflates its layout in onCreateView and
 * hands its web view over in onCreateWebView; the page itself is loaded by show(), after the
 * dialog has given the post data, the scheme handler and the chrome client.
 */
abstract class PromotionView : FrameLayout {

    protected val mActivity: Activity
    protected lateinit var mRoot: View
    protected var mUrl: String? = null
    protected lateinit var mWebView: HiveWebView
    /** The server's entry for this view; views opened by url alone get one holding just the url. */
    protected var mWebViewInfo: WebViewInfo
    /** "on" when the view was forced open, else "off". */
    protected var mShowAlways: String = "off"
    protected var mUseCutout: Boolean = false

    protected var promotion_view_spinner: ProgressBar? = null
    protected var promotion_view_full_loadingbar: ProgressBar? = null
    protected var promotion_customview_loading_progress: ProgressBar? = null

    protected var buttonClickedListener: ButtonClickedListener? = null
    /** Told after every page load so that the back/forward buttons follow the history. */
    protected var mWebViewHistoryListener: PromotionWebViewHistoryListener? = null

    private var schemeEventFunc: ((Scheme) -> Boolean)? = null
    private var postData: String? = null
    private var promotionWebChromeClient: WebChromeClient? = null

    /** The web view, or null for a view without one (such as the image banner). */
    val webView: HiveWebView?
        get() = if (::mWebView.isInitialized) mWebView else null

    /** Steps to go back in the history (negative), or 0 when there is no page before this one. */
    protected val backUrlIndex: Int
        get() = if (webView?.canGoBack() == true) -1 else 0

    /** Steps to go forward in the history, or 0 when there is no page after this one. */
    protected val forwardUrlIndex: Int
        get() = if (webView?.canGoForward() == true) 1 else 0

    constructor(activity: Activity, url: String) : this(activity, url, false)

    constructor(activity: Activity, url: String, useCutout: Boolean) : super(activity) {
        mActivity = activity
        mUseCutout = useCutout
        mWebViewInfo = WebViewInfo(JSONObject().put("url", url))
        mUrl = url
        onCreateView(url)
    }

    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(activity) {
        mActivity = activity
        mWebViewInfo = webViewInfo
        mShowAlways = showAlways
        mUrl = webViewInfo.url
        onCreateView(webViewInfo.url)
    }

    /** Inflates the layout into this view and calls showWebView. */
    abstract fun onCreateView(url: String)

    /** Finds the web view of the inflated layout (and its spinner and loading bar). */
    abstract fun onCreateWebView(): HiveWebView

    /**
     * Binds the web view of the layout and wires its clients; the url is loaded by show().
     */
    open fun showWebView(url: String) {
        mUrl = url
        mWebView = onCreateWebView()
        mWebView.webViewClient = object : HiveWebViewClient(object : SchemeHandler {
            override fun handle(view: WebView, uri: Uri): Boolean {
                // Web pages load in the view; any other scheme goes to the promotion handler.
                if (uri.scheme == "http" || uri.scheme == "https" || uri.scheme == "file") return false
                return schemeEventFunc?.invoke(Scheme(uri)) ?: false
            }
        }) {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                promotion_view_spinner?.apply {
                    bringToFront()
                    visibility = View.VISIBLE
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                promotion_view_spinner?.visibility = View.GONE
                mWebViewHistoryListener?.checkHistoryAndUpdateButtons()
            }

            override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                // The bundled error page takes the failed page's place, in the game language.
                view.stopLoading()
                view.loadUrl("file:///android_res/raw/hive_error_embed.html?lang=" + Configuration.gameLanguage)
            }
        }
        mWebView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                listOfNotNull(promotion_view_full_loadingbar, promotion_customview_loading_progress).forEach {
                    it.progress = newProgress
                    // INVISIBLE, not GONE, so the layout does not move when loading ends.
                    it.visibility = if (newProgress >= 100) View.INVISIBLE else View.VISIBLE
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean = promotionWebChromeClient?.onShowFileChooser(webView, filePathCallback, fileChooserParams)
                ?: super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }
    }

    /** Loads the page: POSTs the post data when the dialog gave some, else a GET. */
    open fun show() {
        val url = mUrl ?: return
        val webView = webView ?: return
        LoggerImpl.d("[PromotionView] show $url")
        val data = postData
        if (data.isNullOrEmpty()) webView.loadUrl(url) else webView.postUrl(url, data.toByteArray())
    }

    /** Builds the layout again for a new configuration and loads the current page again. */
    open fun reCreate() {
        val url = webView?.url?.takeIf { it.startsWith("http") } ?: mUrl ?: return
        removeAllViews()
        onCreateView(url)
        show()
    }

    fun setSchemeEventFunc(f: (Scheme) -> Boolean) {
        schemeEventFunc = f
    }

    fun setMPostdata(postData: String) {
        this.postData = postData
    }

    fun setPromotionWebChromeClient(webChromeClient: WebChromeClient?) {
        promotionWebChromeClient = webChromeClient
    }

    fun setOnButtonClickedListener(listener: ButtonClickedListener?) {
        buttonClickedListener = listener
    }

    interface ButtonClickedListener {
        fun onClose()

        /** "Don't show again" was chosen for the view of this type and pid. */
        fun onForce(type: String, pid: Int)
    }

    interface PromotionWebViewHistoryListener {
        fun checkHistoryAndUpdateButtons()
    }

    /**
     * One entry of the init answer's webview list, as the views read it. toString gives back the
     * JSON it was built from.
     */
    class WebViewInfo(private val jsonObj: JSONObject) {
        val url: String = jsonObj.optString("url")
        val typeWebView: String = jsonObj.optString("type_webview")
        val contentKey: String = jsonObj.optString("content_key")
        val style: String = jsonObj.optString("style")
        val pid: Int = jsonObj.optInt("pid")
        val state: Int = jsonObj.optInt("state")
        /** "cross" for a cross-promotion campaign, whose opens are counted. */
        val typeCamp: String = jsonObj.optString("type_camp")
        /** Size of the banner image per orientation; 0 when not given. */
        val portImageWidth: Int = jsonObj.optInt("port_image_width")
        val portImageHeight: Int = jsonObj.optInt("port_image_height")
        val landImageWidth: Int = jsonObj.optInt("land_image_width")
        val landImageHeight: Int = jsonObj.optInt("land_image_height")
        val appearance: PromotionNetwork.ViewAppearance? =
            jsonObj.optJSONObject("appearance")?.let { PromotionNetwork.ViewAppearance(it) }
        val bannerDetail: PromotionNetwork.BannerDetail? =
            jsonObj.optJSONObject("banner_detail")?.let { PromotionNetwork.BannerDetail(it) }
        val webBanner: PromotionNetwork.WebBanner? =
            jsonObj.optJSONObject("web_banner")?.let { PromotionNetwork.WebBanner(it) }

        override fun toString(): String = jsonObj.toString()
    }
}
