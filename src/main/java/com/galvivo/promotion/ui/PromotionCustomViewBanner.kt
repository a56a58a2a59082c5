/*
 * Builds a banner-style promotion view that inflates its layout into itself, loads the URL in a
 * HiveWebView and adds a bottom bar with previous, next, refresh and close buttons. onCreateView
 * calls showWebView first and initButtons second. onCreateWebView looks up the web view and the
 * two progress bars by resource name and keeps the web view in myWebView, which the button
 * handlers use. initButtons tints the frame, bar and buttons from mWebViewInfo.appearance and
 * installs a history listener. That listener greys out or enables the buttons from the web view's
 * back/forward list and the inherited backUrlIndex and forwardUrlIndex.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.galvivo.core.webview.HiveWebView
import com.galvivo.ui.Resource.getDrawableId
import com.galvivo.ui.Resource.getLayoutId
import com.galvivo.ui.Resource.getViewId
import com.galvivo.ui.effect.setTouchEffect

class PromotionCustomViewBanner : PromotionView {

    /**
     * Assigned only in onCreateWebView, and read by every button handler and by the history
     * listener.
     */
    private lateinit var myWebView: HiveWebView
    internal lateinit var btnPrev: ImageView
    internal lateinit var btnNext: ImageView
    internal lateinit var btnRefresh: ImageView
    internal lateinit var btnClose: ImageView

    constructor(activity: Activity, url: String) : super(activity, url)

    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(
        activity,
        webViewInfo,
        showAlways
    )

    override fun onCreateView(url: String) {
        // The inflated layout is attached to this view, so later findViewById calls find its
        // children.
        mRoot = inflate(
            mActivity,
            getLayoutId(mActivity, "promotion_customview_v2_banner"),
            this
        ) as PromotionView

        showWebView(url)
        initButtons()
    }

    override fun onCreateWebView(): HiveWebView {
        // The casts throw ClassCastException if the named views in the layout have other types.
        val webView =
            findViewById(getViewId(mActivity, "promotion_customview_v2_webview")) as HiveWebView
        myWebView = webView
        promotion_view_spinner =
            findViewById(getViewId(mActivity, "promotion_view_spinner")) as ProgressBar
        promotion_customview_loading_progress =
            findViewById(getViewId(mActivity, "promotion_customview_v2_loadingbar")) as ProgressBar
        return webView
    }

    private fun initButtons() {
        val navBar =
            findViewById(getViewId(mActivity, "promotion_customview_v2_bottom")) as LinearLayout
        val bgView =
            findViewById(getViewId(mActivity, "promotion_customview_v2_bg")) as LinearLayout
        btnPrev = findViewById(getViewId(mActivity, "promotion_customview_v2_btn_prev")) as ImageView
        btnNext = findViewById(getViewId(mActivity, "promotion_customview_v2_btn_next")) as ImageView
        btnRefresh = findViewById(getViewId(mActivity, "promotion_customview_v2_btn_refresh")) as ImageView
        btnClose = findViewById(getViewId(mActivity, "promotion_customview_v2_btn_close")) as ImageView

        // Tinting and click actions are attached only when appearance is non-null; without it the
        // buttons still get icons but do nothing when tapped. Color.parseColor throws
        // IllegalArgumentException on a malformed colour string.
        mWebViewInfo.appearance?.let { appearance ->
            (bgView.background.current as GradientDrawable).setColor(
                Color.parseColor(appearance.frameColor)
            )
            navBar.setBackgroundColor(Color.parseColor(appearance.navbarColor))
            btnPrev.setColorFilter(Color.parseColor(appearance.frameColor))
            btnNext.setColorFilter(Color.parseColor(appearance.frameColor))
            btnRefresh.setColorFilter(Color.parseColor(appearance.frameColor))
            btnClose.setColorFilter(Color.parseColor(appearance.frameColor))

            btnPrev.setTouchEffect(changeColor = Color.parseColor(appearance.frameColor)) {
                // goBackOrForward takes a relative step, so a backUrlIndex of -2 goes back two
                // pages; 0 means there is nowhere to go, and the call is skipped.
                if (backUrlIndex != 0) {
                    myWebView.goBackOrForward(backUrlIndex)
                }
            }

            btnNext.setTouchEffect(changeColor = Color.parseColor(appearance.frameColor)) {
                if (forwardUrlIndex != 0) {
                    myWebView.goBackOrForward(forwardUrlIndex)
                }
            }

            btnRefresh.setTouchEffect(changeColor = Color.parseColor(appearance.frameColor)) {
                myWebView.reload()
            }

            btnClose.setTouchEffect(changeColor = Color.parseColor(appearance.frameColor)) {
                // Dropping the listener stops later history checks from updating the buttons once
                // the banner is closing.
                if (mWebViewHistoryListener != null) {
                    mWebViewHistoryListener = null
                }
                buttonClickedListener?.onClose()
            }
        }

        // Icons are set whether or not an appearance was supplied.
        btnPrev.setImageResource(getDrawableId(mActivity, "promotion_customview_btn_prev_vector"))
        btnNext.setImageResource(getDrawableId(mActivity, "promotion_customview_btn_next_vector"))
        btnRefresh.setImageResource(getDrawableId(mActivity, "promotion_customview_btn_refresh_vector"))
        btnClose.setImageResource(getDrawableId(mActivity, "promotion_customview_btn_close_vector"))

        mWebViewHistoryListener = object : PromotionWebViewHistoryListener {
            // With an empty history only refresh stays enabled. On the embedded error page every
            // button is disabled and the method returns early. Otherwise previous and next follow
            // the inherited step values, for example a forwardUrlIndex of 0 disables next, and
            // refresh is enabled.
            override fun checkHistoryAndUpdateButtons() {
                val webBackForwardList = myWebView.copyBackForwardList()
                if (webBackForwardList.size == 0) {
                    updateButtons(btnPrev, false)
                    updateButtons(btnNext, false)
                    updateButtons(btnRefresh, true)
                } else {
                    // On the embedded error page all navigation buttons are disabled
                    webBackForwardList.getItemAtIndex(webBackForwardList.currentIndex)?.let { item ->
                        if (item.url.contains("hive_error_embed.html")) {
                            updateButtons(btnPrev, false)
                            updateButtons(btnNext, false)
                            updateButtons(btnRefresh, false)
                            return
                        }
                    }
                    // A step value of 0 means no page in that direction, so the matching button is
                    // disabled.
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

    /**
     * Sets the enabled flag and tints the icon to match: frameColor when enabled,
     * navbarButtonInactiveColor when disabled.
     */
    private fun updateButtons(imageView: ImageView, isEnabled: Boolean) {
        imageView.isEnabled = isEnabled
        if (isEnabled) {
            imageView.setColorFilter(Color.parseColor(mWebViewInfo.appearance?.frameColor))
        } else {
            imageView.setColorFilter(Color.parseColor(mWebViewInfo.appearance?.navbarButtonInactiveColor))
        }
    }
}
