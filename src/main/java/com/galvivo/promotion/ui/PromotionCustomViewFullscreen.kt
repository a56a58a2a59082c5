/*
 * Shows a promotion page full screen in a web view, with a bottom bar of back, forward, refresh
 * and close buttons. onCreateView inflates the layout into this view, loads the URL, then wires
 * the buttons; onCreateWebView looks up the web view and its loading widgets. When appearance data
 * is present it colors the bar and icons and attaches the click handlers. A history listener,
 * installed last, enables or greys out the buttons from the web view's back/forward list; closing
 * drops that listener before reporting the close.
 */
package com.galvivo.promotion.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.widget.ImageView
import android.widget.LinearLayout
import com.galvivo.core.webview.HiveWebView
import com.galvivo.ui.Resource.getDrawableId
import com.galvivo.ui.Resource.getLayoutId
import com.galvivo.ui.Resource.getViewId
import com.galvivo.ui.effect.setTouchEffect

/**
 * Built only in code with an Activity and URL or WebViewInfo, so the layout-inflation constructor
 * is not provided.
 */
@SuppressLint("ViewConstructor")
class PromotionCustomViewFullscreen : PromotionView {
    constructor(activity: Activity, url: String) : super(activity, url)

    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(
        activity,
        webViewInfo,
        showAlways
    )

    /**
     * Assigned only in onCreateWebView; the button handlers and history listener read it, so that
     * method must run before any of them fire.
     */
    private lateinit var myWebView: HiveWebView
    internal lateinit var btnPrev: ImageView
    internal lateinit var btnNext: ImageView
    internal lateinit var btnRefresh: ImageView
    internal lateinit var btnClose: ImageView

    override fun onCreateView(url: String) {
        // Inflating with this as parent attaches the layout's children here, so the findViewById
        // calls below search that inflated tree.
        mRoot = inflate(mActivity, getLayoutId(mActivity, "promotion_customview_v2_full"), this) as PromotionView
        showWebView(url)
        initButtons()
    }

    override fun onCreateWebView(): HiveWebView {
        myWebView = findViewById(getViewId(mActivity, "promotion_customview_v2_webview"))
        promotion_view_spinner = findViewById(getViewId(mActivity, "promotion_view_spinner"))
        promotion_customview_loading_progress =
            findViewById(getViewId(mActivity, "promotion_customview_v2_loadingbar"))
        return myWebView
    }

    private fun initButtons() {
        val bottom = findViewById<LinearLayout>(getViewId(mActivity, "promotion_customview_v2_bottom"))
        btnPrev = findViewById(getViewId(mActivity, "promotion_customview_v2_btn_prev"))
        btnNext = findViewById(getViewId(mActivity, "promotion_customview_v2_btn_next"))
        btnRefresh = findViewById(getViewId(mActivity, "promotion_customview_v2_btn_refresh"))
        btnClose = findViewById(getViewId(mActivity, "promotion_customview_v2_btn_close"))
        // With no appearance data, colors and touch handlers are skipped entirely, so the buttons
        // get icons but react to nothing.
        mWebViewInfo.appearance?.let { appearance ->
            bottom.setBackgroundColor(Color.parseColor(appearance.navbarColor))
            btnPrev.setColorFilter(Color.parseColor(appearance.frameColor))
            btnNext.setColorFilter(Color.parseColor(appearance.frameColor))
            btnRefresh.setColorFilter(Color.parseColor(appearance.frameColor))
            btnClose.setColorFilter(Color.parseColor(appearance.frameColor))

            btnPrev.setTouchEffect(changeColor = Color.parseColor(appearance.frameColor)) {
                // backUrlIndex is the step count passed to WebView.goBackOrForward; zero means no
                // back step, and the call is skipped.
                if (backUrlIndex != 0) {
                    myWebView.goBackOrForward(backUrlIndex);
                }
            }

            btnNext.setTouchEffect(changeColor = Color.parseColor(appearance.frameColor)) {
                if (forwardUrlIndex != 0) {
                    myWebView.goBackOrForward(forwardUrlIndex);
                }
            }

            btnRefresh.setTouchEffect(changeColor = Color.parseColor(appearance.frameColor)) {
                myWebView.reload()
            }

            btnClose.setTouchEffect(changeColor = Color.parseColor(appearance.frameColor)) {
                // Clearing the listener first stops history callbacks from updating buttons on a
                // view that is closing.
                if (mWebViewHistoryListener != null) {
                    mWebViewHistoryListener = null
                }
                buttonClickedListener?.onClose()
            }

        }

        // Icons are set whether or not appearance data exists, so the bar always shows its four
        // images.
        btnPrev.setImageResource(getDrawableId(mActivity, "promotion_customview_btn_prev_vector"))
        btnNext.setImageResource(getDrawableId(mActivity, "promotion_customview_btn_next_vector"))
        btnRefresh.setImageResource(getDrawableId(mActivity, "promotion_customview_btn_refresh_vector"))
        btnClose.setImageResource(getDrawableId(mActivity, "promotion_customview_btn_close_vector"))

        mWebViewHistoryListener = object : PromotionWebViewHistoryListener {
            override fun checkHistoryAndUpdateButtons() {
                var history = myWebView.copyBackForwardList()
                // An empty list means nothing has loaded yet; only refresh stays usable.
                if (history.size == 0) {
                    updateButtons(btnPrev, false)
                    updateButtons(btnNext, false)
                    updateButtons(btnRefresh, true)
                } else {
                    var currentItem = history.getItemAtIndex(history.currentIndex)
                    // On the embedded error page all three navigation buttons are disabled,
                    // refresh included.
                    if (currentItem != null && currentItem.url.contains("hive_error_embed.html")) {
                        updateButtons(btnPrev, false)
                        updateButtons(btnNext, false)
                        updateButtons(btnRefresh, false)
                    } else {
                        // Example: backUrlIndex 0 and forwardUrlIndex nonzero leaves Prev greyed
                        // and Next active, mirroring the checks in the click handlers.
                        if (backUrlIndex == 0) {
                            updateButtons(btnPrev, false)
                        } else {
                            updateButtons(btnPrev, true)
                        }
                        if (forwardUrlIndex == 0) {
                            updateButtons(btnNext, false)
                        } else {
                            updateButtons(btnNext, true)
                        }
                        updateButtons(btnRefresh, true)
                    }
                }
            }
        }
    }

    /**
     * Enabled buttons get the frame color and disabled ones the inactive color, so a button's tint
     * always matches its state.
     */
    private fun updateButtons(imageView: ImageView, active: Boolean) {
        imageView.isEnabled = active
        if (active) {
            imageView.setColorFilter(Color.parseColor(mWebViewInfo.appearance?.frameColor))
        } else {
            imageView.setColorFilter(Color.parseColor(mWebViewInfo.appearance?.navbarButtonInactiveColor))
        }
    }
}
