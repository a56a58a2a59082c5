/*
 * Shows an in-app purchase web page inside a full-screen translucent dialog and reports back the
 * scheme URL that closed it. The constructor builds the WebView and, for the store type, wraps it
 * with back and close buttons. show() then picks local HTML, a POST or a GET before showing the
 * dialog on the UI thread. The page client runs a loading spinner and, for payment, swaps in local
 * HTML on error or after a ten-second stall. The scheme handler catches custom URLs to close the
 * dialog or hand off to the MarketLebi module, and on every dismissal the listener gets the
 * captured URL, or null if none was caught.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.iapv4.market.MarketLebi
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.webview.HiveSchemeHandler

import java.io.UnsupportedEncodingException

/**
 * The listener runs from the dialog's dismiss listener and receives whatever the scheme handler
 * stored in scheme.
 */
internal class IapWebViewDialog(val activity: Activity, val actionType: ACTION_TYPE, val url: String, val postString: String, val listener: (result: String?) -> Unit) {
    /**
     * IAPDialog is an inner class so its back handling can reach mWebView and isCancelable.
     */
    internal val iapDialog = IAPDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
    /**
     * Bound to the main looper so the page-load timeout runnable runs on the UI thread, where the
     * WebView is touched.
     */
    internal val mHandler = Handler(activity.mainLooper)
    /**
     * Falls back to a literal when the resource lookup returns null.
     */
    internal val loadingText = Resource.getString("hive_iapv4_dialog_loading") ?: "Loading..."

    /**
     * Assigned in init for both action types; show() and the back handling read it.
     */
    internal lateinit var mWebView: HiveWebView

    /**
     * Set only by createBaseView, so it stays null for the payment type and onPageFinished skips
     * the button updates.
     */
    internal var mBackButton: ImageView? = null
    internal var mCloseButton: ImageView? = null
    /**
     * Set only for c2s marketSelectResult URLs, so the listener gets null when the dialog closes
     * any other way.
     */
    private var scheme: String? = null
    internal var isCancelable = true

    enum class ACTION_TYPE {
        ACTION_PAYMENT,
        ACTION_LEBISTORE
    }

    init {
        when (actionType) {
            ACTION_TYPE.ACTION_PAYMENT -> {
                // Payment dialogs ignore a back press that would close them, and the WebView fills
                // the whole window.
                isCancelable = false

                mWebView = createWebView()
                iapDialog.setContentView(mWebView)
            }

            ACTION_TYPE.ACTION_LEBISTORE -> {
                isCancelable = true

                mWebView = createWebView()

                // The close icon is turned black and white before use, while the back icon is used
                // as decoded.
                val backImg = android.graphics.BitmapFactory.decodeResource(activity.resources, android.R.drawable.ic_media_rew)
                val closeImg = android.graphics.BitmapFactory.decodeResource(activity.resources, android.R.drawable.ic_menu_close_clear_cancel)
                iapDialog.setContentView(createBaseView(activity, mWebView, backImg, convertBlackNWhite(closeImg)))
            }

            else -> {
                iapDialog.dismiss()
            }
        }

        // Registered last so every dismissal reaches the listener: close button, scheme handler,
        // back press or an outside dismiss().
        iapDialog.setOnDismissListener { listener.invoke(scheme) }
    }

    inner class WebViewCallBack : HiveWebViewClient(IapSchemeHandler()) {

        /**
         * True while a load is in progress; onPageFinished clears it so a pending timeout does
         * nothing.
         */
        var webViewTimeoutFlag = false
        /**
         * Counts page starts so that a timeout from an older load is ignored.
         */
        private var pageLoadId = 0
        val webProgressDialog: ProgressDialog = ProgressDialog(activity)

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog onPageStarted url : $url")
            webViewTimeoutFlag = true
            // Example: page A starts with id 1, page B starts with id 2 within ten seconds, and
            // A's runnable then sees 1 != 2 and skips.
            val loadId = ++pageLoadId
            mHandler.postDelayed({
                if (webViewTimeoutFlag && loadId == pageLoadId) {
                    when (actionType) {
                        ACTION_TYPE.ACTION_PAYMENT -> {
                            val tableLocalHTML =
                                IapWardCatalog.getShowPaymentLocalHTMLSource(activity)
                            // Only the payment type gets the local fallback; for the store type a
                            // stalled page is left as it is.
                            mWebView.loadData(tableLocalHTML, "text/html;charset=UTF-8", "UTF-8")
                        }

                        else -> {

                        }
                    }
                }
            }, 10 * 1000L)

            // One progress dialog is reused; it is shown only while the activity isn't finishing
            // and it isn't already up.
            webProgressDialog.let {
                it.setMessage(loadingText)
                it.setCancelable(true)

                if (!activity.isFinishing) {
                    if (!it.isShowing) {
                        activity.runOnUiThread(it::show)
                    }
                }
            }

            super.onPageStarted(view, url, favicon)
        }

        override fun receivedErrorEvent(
            view: WebView,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            LoggerImpl.w("[HiveIAP] IAPWebViewDialog receivedErrorEvent errorCode: $errorCode, $description, failingUrl: $failingUrl")
            // Load errors on a payment page swap in the local HTML; the store type only logs them.
            when (actionType) {
                ACTION_TYPE.ACTION_PAYMENT -> {
                    val tableLocalHTML =
                        IapWardCatalog.getShowPaymentLocalHTMLSource(activity)
                    view.loadData(tableLocalHTML, "text/html;charset=UTF-8", "UTF-8")
                }

                else -> {

                }
            }
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            // HTTP errors are only logged, then passed to the base client.
            LoggerImpl.d(
                "[HiveIAP] IAPWebViewDialog onReceivedHttpError statusCode: " + errorResponse.statusCode + ", failingUrl: " + request.url
            )
            super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog WebViewCallBack onPageFinished url: $url")
            // Marks the load as done so the pending timeout check sees false.
            webViewTimeoutFlag = false
            webProgressDialog.let {
                if (it.isShowing) it.dismiss()
            }
            // The back button is enabled only when the WebView has history, and is tinted dark
            // gray while disabled.
            if (mWebView.canGoBack()) {
                if (mBackButton != null) {
                    mBackButton?.isEnabled = true
                    mBackButton?.drawable?.clearColorFilter()
                }
            } else {
                if (mBackButton != null) {
                    mBackButton?.isEnabled = false
                    mBackButton?.drawable?.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP)
                }
            }
        }

        private fun findClassForName(name: String): Boolean {
            return try {
                Class.forName(name)
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    private inner class IapSchemeHandler : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog schemeEvent url : $scheme")
            try {
                // Checks run in order: selection result, WeChat purchase, blacklist, then the
                // Alipay interceptor, and the first match decides.
                if ("c2s" == scheme.scheme && "marketSelectResult" == scheme.host) {
                    // Stored before dismiss() so that the dismiss listener passes this URL on.
                    this@IapWebViewDialog.scheme = scheme.url
                    iapDialog.dismiss()
                    return true
                }
                if ("gcp" == scheme.scheme && "purchaseRequest" == scheme.host) {
                    (HiveModuleManager.getHiveModule(MarketLebi::class.java.name) as? MarketLebi)?.run {
                        purchaseLebiOnWechat(activity, Uri.parse(scheme.url), OnWXPayListenerImpl(view))
                    } ?: LoggerImpl.e("MarketLebi Library Missing.")
                    return true
                }

                val MarketLebi = HiveModuleManager.getHiveModule(MarketLebi::class.java.name) as? MarketLebi?
                MarketLebi?.run {
                    // Any URL starting with a blacklisted prefix is consumed by returning true, so
                    // the WebView doesn't load it.
                    if (lebiBlackListUrl?.any { lebiUrl -> scheme.url.startsWith(lebiUrl) } == true) return true
                }
                // Everything else is left to the Alipay interceptor; without the module the result
                // is false and the WebView loads the URL.
                return MarketLebi?.run {
                    alipayInterceptorWithUrl(activity, view, scheme.url, true)
                } ?: false
            } catch (e: Exception) {
                // Any exception here is logged and the URL is treated as not handled.
                LoggerImpl.w("[HiveIAP] IAPWebViewDialog url scheme error: $e")
            }
            return false
        }
    }

    fun show() {
        // The token is set before any load below starts.
        mWebView.oauthToken = HiveLifecycle.account.oauthToken
        // A blank URL falls back to local HTML only for payment; a store dialog with blank URL and
        // post data still calls loadUrlCI.
        if (url.isBlank() && actionType == ACTION_TYPE.ACTION_PAYMENT) {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview local loadData")
            val tableLocalHTML =
                IapWardCatalog.getShowPaymentLocalHTMLSource(activity)
            mWebView.loadData(tableLocalHTML, "text/html;charset=UTF-8", "UTF-8")
        } else if (postString.isNotBlank()) {
            var postData : ByteArray? = null
            try {
                // Kotlin's toByteArray encodes as UTF-8.
                postData = postString.toByteArray()
            } catch (e : UnsupportedEncodingException) {
                LoggerImpl.w("[HiveIAP] IAPWebViewDialog showWebView error: $e")
            }

            LoggerImpl.dL("[HiveIAP] IAPWebViewDialog webview postUrl: $url, postData: $postString")
            LoggerImpl.dR("[HiveIAP] IAPWebViewDialog webview postUrl: $url")
            mWebView.postUrlCI(url, postData)
        } else {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview loadUrl: $url")
            mWebView.loadUrlCI(url)
        }
        // Loading starts before the dialog shows, and the show call runs on the UI thread.
        activity.runOnUiThread(iapDialog::show)
    }

    fun dismiss() {
        iapDialog.dismiss()
    }

    inner class IAPDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {

        override fun onBackPressed() {
            // Back first walks the page history and touches the dialog only when none is left.
            if (mWebView.canGoBack()) {
                mWebView.goBack()
            } else {
                // With no history, a cancelable dialog is dismissed explicitly and then the
                // default back handling runs.
                if (isCancelable) {
                    dismiss()
                }
                super.onBackPressed()
            }
        }

        override fun onWindowFocusChanged(hasFocus: Boolean) {
            super.onWindowFocusChanged(hasFocus)

            // Hides the system bars again each time the dialog regains focus.
            if (hasFocus) {
                Util.hideSystemUI(this.window)
            }
        }
    }

    /**
     * Builds a vertical layout with a row of two equal-weight buttons on top and the WebView
     * filling the space below.
     */
    private fun createBaseView(
        context: Context,
        webView: WebView,
        backImg: Bitmap,
        closeImg: Bitmap
    ): View {
        val parentLayout = LinearLayout(context)
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT in these layout params.
        parentLayout.layoutParams = LinearLayout.LayoutParams(-1, -1)
        parentLayout.orientation = LinearLayout.VERTICAL
        parentLayout.gravity = Gravity.TOP

        val buttonLayout = LinearLayout(context)
        buttonLayout.layoutParams = LinearLayout.LayoutParams(-1, -2)
        buttonLayout.orientation = LinearLayout.HORIZONTAL
        buttonLayout.gravity = Gravity.CENTER

        mBackButton = ImageView(context)
        // Weight 1 on both buttons splits the row evenly between back and close.
        mBackButton?.setLayoutParams(LinearLayout.LayoutParams(-1, -2, 1f))
        mBackButton?.setImageBitmap(backImg)
        mBackButton?.setTouchEffect {
            // Does nothing when there is no history, matching the disabled state set in
            // onPageFinished.
            if (webView.canGoBack()) webView.goBack()
        }

        mCloseButton = ImageView(context)
        mCloseButton?.setLayoutParams(LinearLayout.LayoutParams(-1, -2, 1f))
        mCloseButton?.setImageBitmap(closeImg)
        mCloseButton?.setTouchEffect {
            // Closes through the dialog so the dismiss listener still reports the scheme value.
            iapDialog.dismiss()
        }

        buttonLayout.addView(mBackButton)
        buttonLayout.addView(mCloseButton)

        parentLayout.addView(buttonLayout)
        parentLayout.addView(webView)

        return parentLayout
    }

    private fun createWebView(): HiveWebView {
        val wv = HiveWebView(activity).apply {
            requestOptions.supportHiveTheme = false
            layoutParams =
                FrameLayout.LayoutParams(-1, -1)
            // Scale 0 leaves the initial zoom to the WebView's default.
            setInitialScale(0)
            setPadding(0, 0, 0, 0)
            // Each WebView gets its own client, so pageLoadId and the progress dialog are per
            // dialog.
            webViewClient = WebViewCallBack()
            settings.builtInZoomControls = true
            settings.javaScriptEnabled = true
            // Pages are always fetched from the network and never from the cache.
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            webChromeClient = object : WebChromeClient() {
                // JavaScript alerts become a native dialog that can't be cancelled; the page stays
                // blocked until OK confirms the result, and returning true marks the alert as
                // handled.
                override fun onJsAlert(
                    view: WebView,
                    url: String,
                    message: String,
                    result: JsResult
                ): Boolean {
                    AlertDialog.Builder(activity)
                        .setTitle("AlertDialog")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                        .setCancelable(false)
                        .create()
                        .show()
                    return true
                }
            }
        }

        return wv
    }

    private fun adjustOpacity(bitmap: Bitmap, opacity: Int): Bitmap {
        // Immutable bitmaps are copied to a mutable ARGB_8888 one, since drawing on it needs a
        // mutable bitmap.
        val mutableBitmap = if (bitmap.isMutable) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(mutableBitmap)
        val colorTransparent = Color.TRANSPARENT
        // Keeps only the low 8 bits, so 300 becomes 44.
        val a = opacity and 0xFF
        // The RGB parts taken from Color.TRANSPARENT are all 0, so only the alpha matters.
        val r = colorTransparent shr 16 and 0xFF
        val g = colorTransparent shr 8 and 0xFF
        val b = colorTransparent and 0xFF

        // DST_IN keeps the bitmap's pixels scaled by the source alpha; opacity 128 roughly halves
        // each pixel's alpha.
        canvas.drawColor(a shl 24 or (r shl 16) or (g shl 8) or b, PorterDuff.Mode.DST_IN)
        return mutableBitmap
    }

    private fun convertBlackNWhite(bitmap: Bitmap): Bitmap {
        // Immutable input is copied first, because setPixel below needs a mutable bitmap.
        val mutableBitmap = if (bitmap.isMutable) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)
        for (x in 0 until bitmap.width) {
            for (y in 0 until bitmap.height) {
                //get one pixel color
                val pixel = mutableBitmap.getPixel(x, y)
                // Alpha is raised by 200 and capped at 255: alpha 0 becomes 200, alpha 100 becomes
                // 255.
                val color = (Color.alpha(pixel) + 200).coerceAtMost(255)
                // Weighted brightness sets the pixel to black or white: pure red gives 0.2999*255
                // = 76, which is not above 128, so it turns black; pure white gives 255 and turns
                // white.
                val bright = (0.2999 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel)).toInt()
                val new = if (bright > 128) 255 else 0
                //set new pixel color to output bitmap
                mutableBitmap.setPixel(x, y, Color.argb(color, new, new, new))
            }
        }
        return mutableBitmap
    }
}
