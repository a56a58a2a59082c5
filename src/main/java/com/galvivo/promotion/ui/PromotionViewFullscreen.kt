/*
 * Builds a full-screen promotion view: it inflates a layout looked up by name into itself, shows
 * the URL through the inherited web view, and then sets up the close button. onCreateWebView takes
 * the web view, spinner and a restyled progress bar from that inflated layout. On API 28 and up,
 * the close button's top margin is pushed below any display cutout, both when the view attaches
 * and whenever insets are applied. isOnClose is shared by the touch listener and the two
 * animations, so each animation plays only when the pressed state actually changes. Because
 * closeBtn is lateinit, onAttachedToWindow relies on drawCloseButton having run first.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.galvivo.core.Logger
import com.galvivo.core.webview.HiveWebView
import com.galvivo.ui.Resource

internal class PromotionViewFullscreen : PromotionView {
    constructor(activity: Activity, url: String) : super(activity, url)
    constructor(activity: Activity, url: String, useCutout: Boolean) : super(activity, url, useCutout)

    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String):
            super(activity, webViewInfo, showAlways)

    private lateinit var closeBtn: AppCompatImageView
    /**
     * This is the button's layout top margin, captured on the first drawCloseButton call. Zero
     * means it has not been captured yet, so a layout margin of 0 is simply read again on the next
     * call.
     */
    private var defaultCloseButtonMargin: Int = 0
    override fun onCreateView(url: String) {
        mRoot = inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_view_full"), this) as PromotionView
        showWebView(url)
        // This runs after showWebView, so closeBtn is assigned only from this point on.
        drawCloseButton()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val cutout = mActivity.window.decorView.rootWindowInsets?.displayCutout
            val addingMargin = cutout?.safeInsetTop ?: 0
            (closeBtn.layoutParams as ConstraintLayout.LayoutParams).topMargin += addingMargin
        }
    }

    override fun onCreateWebView(): HiveWebView {
        val webView: HiveWebView = findViewById(Resource.getViewId(mActivity, "promotion_view_full_webview"))
        promotion_view_spinner = findViewById(Resource.getViewId(mActivity, "promotion_view_spinner"))
        promotion_view_full_loadingbar = findViewById<ProgressBar>(Resource.getViewId(mActivity, "promotion_view_full_loadingbar")).apply {
            // toInt() turns the ARGB Long literal into the Int colour that ColorStateList takes.
            progressTintList = ColorStateList.valueOf(0xFF0085DF.toInt())
            progressBackgroundTintList = ColorStateList.valueOf(0xFFDCDCDC.toInt())
            // This stretches the bar to four times its layout height.
            scaleY = 4f
        }
        return webView
    }

    private fun drawCloseButton() {
        closeBtn = findViewById(Resource.getViewId(mActivity, "iv_promotion_view_full_close_button"))

        if(defaultCloseButtonMargin == 0)
            defaultCloseButtonMargin = (closeBtn.layoutParams as ConstraintLayout.LayoutParams).topMargin

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The margin is recomputed from the captured default, not from the current value,
                // so repeated inset passes do not stack. Example: a 24 px default with an 80 px
                // safe inset gives 104 every time.
                closeBtn.setOnApplyWindowInsetsListener { _, insets ->
                    val cutout = insets.displayCutout
                    val addingMargin = cutout?.safeInsetTop ?: 0
                    (closeBtn.layoutParams as ConstraintLayout.LayoutParams).topMargin =
                        defaultCloseButtonMargin + addingMargin
                    // The layout request is posted to run after the inset dispatch returns,
                    // instead of being made while the dispatch is still in progress.
                    Handler(Looper.getMainLooper()).post {
                        closeBtn.requestLayout()
                        closeBtn.invalidate()
                    }

                    insets
                }
            }
        } catch (e: Exception) {
            Logger.w("[PromotionViewFullscreen] drawCloseButton()\ne: " + e.message)
        }

        closeBtn.setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                // Pressing arms the close state and plays the "up" animation.
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnClose) {
                        isOnClose = true
                        startCloseOnAnimation()
                    }
                }
                // Dragging off the button disarms it and plays the "down" animation. Dragging back
                // onto it re-arms it.
                MotionEvent.ACTION_MOVE -> {
                    if (isViewInside(view, motionEvent)) {
                        if (!isOnClose) {
                            isOnClose = true
                            startCloseOnAnimation()
                        }
                    } else {
                        if (isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()
                        }
                    }
                }
                // Close is reported only when the finger lifts inside the button while it is
                // armed. Lifting outside just clears the flag.
                MotionEvent.ACTION_UP -> {
                    if (isOnClose) {
                        isOnClose = false
                        if (isViewInside(view, motionEvent)) {
                            buttonClickedListener?.onClose()
                        }
                    }
                }
                else -> return@setOnTouchListener false
            }

            // Returning true consumes the handled actions, so the listener keeps receiving the
            // rest of the gesture.
            return@setOnTouchListener true
        }
    }

    /**
     * Touch coordinates are local to the view, so they are compared with its measured size, and
     * the edges count as inside. Example: on a 48×48 button, x = 48 is inside and x = 48.5 is
     * outside. A null view is treated as outside.
     */
    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        return !(v == null
                || e.x < 0
                || e.y < 0
                || e.x > v.measuredWidth
                || e.y > v.measuredHeight)
    }

    private var isOnClose = false
    /**
     * A new drawable is created on each call. If create returns null, the current image stays as
     * it is.
     */
    private fun startCloseOnAnimation() {
        val drawable = AnimatedVectorDrawableCompat
            .create(mActivity, Resource.getDrawableId(mActivity, "promotion_news_fullscreen_close_from_down_to_up"))
        if (drawable != null) {
            closeBtn.setImageDrawable(drawable)
            drawable.start()
        }
    }

    private fun startCloseOffAnimation() {
        val drawable = AnimatedVectorDrawableCompat
            .create(mActivity, Resource.getDrawableId(mActivity, "promotion_news_fullscreen_close_from_up_to_down"))

        if (drawable != null) {
            closeBtn.setImageDrawable(drawable)
            drawable.start()
        }
    }
}
