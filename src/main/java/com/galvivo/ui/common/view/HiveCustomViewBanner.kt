/*
 * Shows a web page in a banner view with a bottom bar of previous, next, refresh and close
 * buttons, colored from a ViewAppearance. Construction copies the banner data into fields and
 * passes the URL, post data, token and both web clients to initialize. A page start shows the
 * spinner, progress reports drive both progress bars, and a page finish hides the spinner and
 * recomputes the buttons from the back/forward list. A load error swaps in a local error page,
 * which disables all three navigation buttons. The close button, and a back press with no history
 * left, both call the listener and then finish the activity.
 */
package com.galvivo.ui.common.view

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Color.parseColor
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.core.OauthToken
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.core.webview.SchemeHandler
import com.galvivo.ui.Resource
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.effect.setTouchEffect

@SuppressLint("ClickableViewAccessibility")
internal class HiveCustomViewBanner @SuppressLint("SetJavaScriptEnabled") constructor(
    activity: Activity, data: HiveCustomViewBannerData, private val listener: OnClosedListener?
) : HiveView(activity) {

    /**
     * Copied out of data once at construction, so later changes to data do not reach this view.
     */
    private val appearance: ViewAppearance = data.appearance
    private val url: String = data.url
    private val postData: String? = data.postData
    private val token: OauthToken? = data.token
    private val schemeHandler: SchemeHandler = data.schemeHandler
    private val chromeClient: WebChromeClient? = data.chromeClient

    /**
     * Assigned only in onCreateView and initButtons; the web client, chrome client and back
     * callback read them, so they must be set before any page event or back press, or Kotlin
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var spinnerProgressBar: ProgressBar
    private lateinit var loadingProgressBar: ProgressBar
    private lateinit var btnPrev: ImageView
    private lateinit var btnNext: ImageView
    private lateinit var btnRefresh: ImageView
    private lateinit var btnClose: ImageView

    /**
     * Declared before the init block so it is already built when the init block passes it to
     * initialize.
     */
    private val mWebViewClient: HiveWebViewClient = object : HiveWebViewClient(schemeHandler) {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            spinnerProgressBar.apply {
                bringToFront()
                visibility = View.VISIBLE
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            spinnerProgressBar.visibility = View.GONE
            checkHistoryAndUpdateButton()
        }

        // Any reported load error stops the current load and replaces it with the bundled error
        // page, passing the game language as the lang query parameter.
        override fun receivedErrorEvent(
            view: WebView, errorCode: Int, description: String?, failingUrl: String?
        ) = showErrorPage(view)

        private fun showErrorPage(view: WebView?) {
            view?.stopLoading()
            val language: String = Configuration.gameLanguage
            view?.loadUrl("file:///android_res/raw/hive_error_embed.html?lang=" + language)
        }
    }

    private val mChromeClient: WebChromeClient = object : WebChromeClient() {

        // The same value feeds both bars; loadingProgressBar stays visible below 100, so 40 shows
        // it and 100 hides it as INVISIBLE, keeping its space in the layout.
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            spinnerProgressBar.progress = newProgress
            loadingProgressBar.apply {
                progress = newProgress

                if (newProgress >= 100)
                    visibility = View.INVISIBLE
                else
                    visibility = View.VISIBLE
            }
        }

        // Falls back to the default handling only when no chromeClient was supplied; a supplied
        // client's false result is returned as is.
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean =
            chromeClient?.onShowFileChooser(
                webView, filePathCallback, fileChooserParams
            ) ?: super.onShowFileChooser(
                webView, filePathCallback, fileChooserParams
            )
    }

    init {
        initialize(activity, url, postData, token, mWebViewClient, mChromeClient)
    }

    /**
     * Inflates the layout into this view, finds the web view and both progress bars, and then sets
     * up the buttons and back handling.
     */
    override fun onCreateView(activity: Activity) {
        mRoot = View.inflate(
            activity,
            Resource.getLayoutId(activity, "promotion_customview_v2_banner"),
            this
        ) as HiveView

        webView = findViewById<View>(Resource.getViewId(activity, "promotion_customview_v2_webview")) as HiveWebView
        spinnerProgressBar =
            findViewById<View>(Resource.getViewId(activity, "promotion_view_spinner")) as ProgressBar
        loadingProgressBar =
            findViewById<View>(Resource.getViewId(activity, "promotion_customview_v2_loadingbar")) as ProgressBar

        initButtons()

        // Back handling is registered only for a ComponentActivity; other activities get no
        // callback from this view.
        if (activity is ComponentActivity)
            onBackPressed(activity)
    }

    /**
     * Each parseColor call throws IllegalArgumentException if an appearance string is not a color
     * it accepts, such as "#FF0000".
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initButtons() {
        val bottomBar = findViewById<View>(Resource.getViewId(activity, "promotion_customview_v2_bottom")) as LinearLayout
        val closeLayout = findViewById<View>(Resource.getViewId(activity, "promotion_customview_v2_bg")) as LinearLayout
        btnPrev = findViewById<View>(Resource.getViewId(activity, "promotion_customview_v2_btn_prev")) as ImageView
        btnNext = findViewById<View>(Resource.getViewId(activity, "promotion_customview_v2_btn_next")) as ImageView
        btnRefresh = findViewById<View>(Resource.getViewId(activity, "promotion_customview_v2_btn_refresh")) as ImageView
        btnClose = findViewById<View>(Resource.getViewId(activity, "promotion_customview_v2_btn_close")) as ImageView

        (closeLayout.background.current as GradientDrawable).setColor(parseColor(appearance.frameColor))
        // Enabled buttons are tinted with frameColor, the same color later restored by
        // updateButtons.
        bottomBar.setBackgroundColor(parseColor(appearance.navbarColor))
        btnPrev.setColorFilter(parseColor(appearance.frameColor))
        btnNext.setColorFilter(parseColor(appearance.frameColor))
        btnRefresh.setColorFilter(parseColor(appearance.frameColor))
        btnClose.setColorFilter(parseColor(appearance.frameColor))

        // backUrlIndex is passed as the step count to goBackOrForward, so a value of 0 leaves the
        // page where it is.
        btnPrev.setTouchEffect(changeColor = Color.parseColor(appearance.frameColor)) {
            if (backUrlIndex != 0)
                webView.goBackOrForward(backUrlIndex)
        }

        btnNext.setTouchEffect(changeColor = Color.parseColor(appearance.frameColor)) {
            if (forwardUrlIndex != 0)
                webView.goBackOrForward(forwardUrlIndex)
        }

        btnRefresh.setTouchEffect(changeColor = Color.parseColor(appearance.frameColor)) {
            webView.reload()
        }

        // The listener is told before the activity finishes; with no listener the activity still
        // finishes.
        btnClose.setTouchEffect(changeColor = Color.parseColor(appearance.frameColor)) {
            listener?.onClosed()
            activity.finish()
        }

        btnPrev.setImageResource(Resource.getDrawableId(activity, "promotion_customview_btn_prev_vector"))
        btnNext.setImageResource(Resource.getDrawableId(activity, "promotion_customview_btn_next_vector"))
        btnRefresh.setImageResource(Resource.getDrawableId(activity, "promotion_customview_btn_refresh_vector"))
        btnClose.setImageResource(Resource.getDrawableId(activity, "promotion_customview_btn_close_vector"))
    }

    /**
     * The callback is tied to the activity's lifecycle and is created enabled, so it handles every
     * back press while the activity is active.
     */
    private fun onBackPressed(activity: ComponentActivity) {
        (activity as ComponentActivity).onBackPressedDispatcher.addCallback(
            activity,
            object : OnBackPressedCallback(true) {
                // Back steps through web history first; only when there is none does it close the
                // same way as the close button.
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        Logger.d("[HiveCustomViewBanner] onBackPressed goBack()")
                        webView.goBack()
                    } else {
                        Logger.d("[HiveCustomViewBanner] onBackPressed activity finish()")
                        listener?.onClosed()
                        activity.finish()
                    }
                }
            })
    }

    /**
     * Runs after every page finish, so the button states follow whatever the web view's
     * back/forward list holds at that moment.
     */
    private fun checkHistoryAndUpdateButton() {
        val list = webView.copyBackForwardList()
        val count = list.size
        // An empty history disables both directions but leaves refresh enabled.
        if (count == 0) {
            updateButtons(btnPrev, false)
            updateButtons(btnNext, false)
            updateButtons(btnRefresh, true)
        } else {
            val currentItem = list.getItemAtIndex(list.currentIndex)
            // On the local error page every navigation button is disabled
            if (currentItem?.url?.contains("hive_error_embed.html") == true) {
                updateButtons(btnPrev, false)
                updateButtons(btnNext, false)
                updateButtons(btnRefresh, false)
            } else {
                // Each direction is enabled exactly when its index is nonzero, matching the checks
                // in the click handlers.
                if (backUrlIndex == 0)
                    updateButtons(btnPrev, false)
                else
                    updateButtons(btnPrev, true)

                if (forwardUrlIndex == 0)
                    updateButtons(btnNext, false)
                else
                    updateButtons(btnNext, true)
                updateButtons(btnRefresh, true)
            }
        }
    }

    /**
     * Sets the enabled flag and tint together: frameColor when enabled, navbarButtonInactiveColor
     * when disabled.
     */
    private fun updateButtons(view: ImageView, isEnabled: Boolean) {
        view.isEnabled = isEnabled
        if (isEnabled)
            view.setColorFilter(parseColor(appearance.frameColor))
        else
            view.setColorFilter(parseColor(appearance.navbarButtonInactiveColor))
    }

    /**
     * Holds three color strings, each later passed to parseColor.
     */
    data class ViewAppearance(
        val frameColor: String, val navbarColor: String, val navbarButtonInactiveColor: String
    )
}
