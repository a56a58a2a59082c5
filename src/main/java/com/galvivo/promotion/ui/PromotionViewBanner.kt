/*
 * Displays a banner promotion, inflating a layout that holds a web view, a "force" button with a
 * label, and a close button. Each button has its own press flag, driven by its touch listener. The
 * flag switches animated vector drawables as the finger goes down, leaves or re-enters the button.
 * The callback fires only when the finger is released inside the button. After either button
 * fires, `buttonClickedListener` is set to null, so the pair reports at most once. The force
 * label's text size comes from the measured button height on the first usable pre-draw pass. Its
 * text comes from a resource chosen by the don't-show-again period.
 */
package com.galvivo.promotion.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.galvivo.core.getResourceContext
import com.galvivo.core.webview.HiveWebView
import com.galvivo.logger.LoggerImpl
import com.galvivo.promotion.PromotionCustomViewRoundedCorner
import com.galvivo.promotion.R
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

class PromotionViewBanner : PromotionView {

    /**
     * -1 means no period was given; `updateForceTextIfBanner` maps it to 1, which leaves the
     * layout's default label.
     */
    private var mDontShowAgainPeriod = -1

    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(
        activity, webViewInfo, showAlways
    )

    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String, dontShowAgainPeriod: Int) : this(
        activity, webViewInfo, showAlways
    ) {
        mDontShowAgainPeriod = dontShowAgainPeriod
        updateForceTextIfBanner(webViewInfo, forceTextView, mDontShowAgainPeriod)
    }

    /**
     * True while the matching button is shown in its pressed state; `ACTION_DOWN` or re-entry sets
     * it, leaving the bounds or releasing clears it.
     */
    private var isOnForce = false
    private var isOnClose = false

    private lateinit var forceBtn: AppCompatImageView
    private lateinit var forceTextView: TextView
    private lateinit var closeBtn: AppCompatImageView

    /**
     * The layout is inflated into this view first, because `drawOutline` and later lookups search
     * it; a null URL is passed on as an empty string.
     */
    override fun onCreateView(url: String) {
        val context = mActivity.getResourceContext()
        val layoutId = Resource.getLayoutId(context, "promotion_view_banner")
        View.inflate(context, layoutId, this)
        mRoot = this
        mUrl = url
        showWebView(mUrl ?: "")
        drawOutline(mWebViewInfo)
        setAutoTextSize()
    }

    override fun showWebView(url: String) {
        super.showWebView(url)
        val isTablet = resources.getBoolean(R.bool.com_galvivo_sdk_ui_is_tablet)
        val screenSizes = Util.getScreenSize(mActivity)
        val width = screenSizes.x
        val height = screenSizes.y
        // Integer arithmetic truncates, e.g. a phone 1080 px wide gives 1080*95/480 = 213, and a
        // tablet 1952 px high gives 1952*30/976 = 60.
        val scale = if (isTablet) ((height * 30) / 976) else ((width * 95) / 480)
        mWebView.setInitialScale(scale)
    }

    override fun onCreateWebView(): HiveWebView {
        runCatching {
            val isPortrait = Util.isPortrait(mActivity)
            val imageWidth = if (isPortrait) mWebViewInfo.portImageWidth else mWebViewInfo.landImageWidth
            val imageHeight = if (isPortrait) mWebViewInfo.portImageHeight else mWebViewInfo.landImageHeight
            // The aspect ratio is applied only when both image sizes for the current orientation
            // are nonzero, e.g. 720 by 200 gives "720:200"; any exception here is logged and web
            // view setup continues.
            if (imageWidth != 0 && imageHeight != 0) {
                val id1 = Resource.getViewId(mActivity, "promotion_view_banner_child_layout_top")
                val constraintLayout1 = mRoot.findViewById<PromotionCustomViewRoundedCorner>(id1)
                val lp1 = constraintLayout1.layoutParams as ConstraintLayout.LayoutParams
                lp1.dimensionRatio = "$imageWidth:$imageHeight"
            }
        }.onFailure {
            LoggerImpl.w("[PromotionViewBanner] onCreateWebView - failed calculate ratio. ($it)")
        }
        val webView = mRoot.findViewById<View>(Resource.getViewId(mActivity, "promotion_view_custom_webview")) as HiveWebView
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        // Swallow drag gestures so the banner content cannot be scrolled
        webView.setOnTouchListener { _, motionEvent ->
            motionEvent.action == MotionEvent.ACTION_MOVE
        }
        // Assigned here so the spinner is found in the same inflated layout as the web view.
        promotion_view_spinner = findViewById(Resource.getViewId(mActivity, "promotion_view_spinner"))

        return webView
    }

    /**
     * After a configuration change, the label size is recomputed and the period text is applied
     * again.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        setAutoTextSize()
        updateForceTextIfBanner(mWebViewInfo, forceTextView, mDontShowAgainPeriod)
    }

    private fun setAutoTextSize() {
        // The listener is only registered while the observer is alive; otherwise the label keeps
        // its current size.
        if (viewTreeObserver.isAlive) {

            val preDrawListener = object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Wait until the force button has been measured
                    if (forceBtn.measuredHeight == 0) {
                        // Returning true lets this frame draw and keeps the listener for a later
                        // pass when the button has a height.
                        return true
                    }

                    if (viewTreeObserver.isAlive) {
                        // Removed before resizing so that the size is computed only once per
                        // `setAutoTextSize` call.
                        viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    val isTablet = resources.getBoolean(R.bool.com_galvivo_sdk_ui_is_tablet)
                    val textPercent = if (isTablet) 0.55f else 0.46f

                    // Example: a 120 px button on a phone gives 120*0.46 = 55.2 px, and with a
                    // scaled density of 3 that is 18.4, which `textSize` takes as sp.
                    val realTextSize = forceBtn.measuredHeight * textPercent / resources.displayMetrics.scaledDensity
                    forceTextView.textSize = realTextSize
                    // False cancels this draw so that the next frame draws with the new text size.
                    return false
                }
            }
            viewTreeObserver.addOnPreDrawListener(preDrawListener)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun drawOutline(webViewInfo: WebViewInfo) {

        // The whole force layout receives the touches, so the button and its label react as one
        // target; `forceBtn` and `forceTextView` are first assigned here.
        val _clForce = findViewById<View>(Resource.getViewId(mActivity, "promotion_view_banner_force_layout")) as ConstraintLayout
        forceBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_btn"))
        forceTextView = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_textview"))
        _clForce.setOnTouchListener { v, m ->
            when (m.action) {
                MotionEvent.ACTION_UP -> {
                    if (isOnForce) {
                        isOnForce = false
                        val viewInside = isViewInside(v, m)
                        // Release inside the bounds reports `onForce` with the web view type and
                        // pid, then `onClose`. Nulling the shared listener stops later releases on
                        // either button from reporting anything.
                        if (viewInside && buttonClickedListener != null) {
                            buttonClickedListener?.onForce(webViewInfo.typeWebView, webViewInfo.pid)
                            buttonClickedListener?.onClose()
                            buttonClickedListener = null
                        }
                    }
                }

                MotionEvent.ACTION_DOWN -> {
                    if (!isOnForce) {
                        isOnForce = true
                        startForceOnAnimation()
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    val isInside = isViewInside(v, m)
                    if (isInside) {
                        if (!isOnForce) {
                            isOnForce = true
                            startForceOnAnimation()
                        }
                    } else {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                        }
                    }
                }

                else -> return@setOnTouchListener false
            }
            // Consuming DOWN, MOVE and UP keeps later events of the gesture coming to this layout;
            // other actions return false from the else branch.
            true
        }

        closeBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_close_btn"))
        // Same press tracking as the force layout, but a release inside reports only `onClose`.
        closeBtn.setOnTouchListener { v, m ->
            when (m.action) {
                MotionEvent.ACTION_UP -> {
                    if (isOnClose) {
                        isOnClose = false

                        val viewInside = isViewInside(v, m)
                        if (viewInside && buttonClickedListener != null) {
                            buttonClickedListener?.onClose()
                            buttonClickedListener = null
                        }
                    }
                }

                MotionEvent.ACTION_DOWN -> {
                    if (!isOnClose) {
                        isOnClose = true
                        startCloseOnAnimation()
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    val isInside = isViewInside(v, m)
                    if (isInside) {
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

                else -> return@setOnTouchListener false
            }
            true
        }
    }

    private fun updateForceTextIfBanner(webViewInfo: WebViewInfo, forceTextView: TextView, mDontShowAgainPeriod: Int) {
        // Periods from 1 to 7 are kept; anything else becomes 1. For example, 3 selects the string
        // "hive_promotion_style_banner_dont_show_again_period_3".
        val dontShowAgainPeriod = if(1 <= mDontShowAgainPeriod && mDontShowAgainPeriod < 8) mDontShowAgainPeriod else 1
        if (dontShowAgainPeriod > 1) {
            val id = Resource.getString(mActivity, "hive_promotion_style_banner_dont_show_again_period_$dontShowAgainPeriod")
            // A missing string leaves the current label text in place.
            if (id != null) {
                forceTextView.text = id
            }
        }
    }

    /**
     * Coordinates are relative to the touched view and the edges count as inside, e.g. with width
     * 200, x = 200 is inside and 200.5 is not.
     */
    private fun isViewInside(v: View?, m: MotionEvent): Boolean {
        if (v == null) return false
        // A null view counts as outside, so a release on it never fires a callback.
        if (m.x < 0 || m.y < 0 || m.x > v.measuredWidth || m.y > v.measuredHeight) {
            return false
        }
        return true
    }

    /**
     * A new animated drawable is created on each press, so the animation restarts from its first
     * frame; if it cannot be created, only the label color changes.
     */
    private fun startForceOnAnimation() {
        val forceOnDrawable = Resource.getDrawableId(mActivity, "promotion_banner_force_from_off_to_on")
        val forceOnAnimationDrawable = AnimatedVectorDrawableCompat.create(mActivity, forceOnDrawable)
        forceOnAnimationDrawable?.let {
            forceBtn.setImageDrawable(it)
            it.start()
        }

        val forceTextColor = Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_on_color")
        forceTextView.setTextColor(forceTextColor)
    }

    private fun startForceOffAnimation() {
        val forceOffDrawable = Resource.getDrawableId(mActivity, "promotion_banner_force_from_on_to_off")
        val forceOffAnimationDrawable = AnimatedVectorDrawableCompat.create(mActivity, forceOffDrawable)
        forceOffAnimationDrawable?.let {
            forceBtn.setImageDrawable(it)
            it.start()
        }

        val forceTextColor = Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_off_color")
        forceTextView.setTextColor(forceTextColor)
    }

    /**
     * The close button animations change only its image, since it has no label.
     */
    private fun startCloseOnAnimation() {
        val closeOnDrawable = Resource.getDrawableId(mActivity, "promotion_banner_close_from_down_to_up")
        val closeOnAnimationDrawable = AnimatedVectorDrawableCompat.create(mActivity, closeOnDrawable)
        closeOnAnimationDrawable?.let {
            closeBtn.setImageDrawable(it)
            it.start()
        }
    }

    private fun startCloseOffAnimation() {
        val closeOffDrawable = Resource.getDrawableId(mActivity, "promotion_banner_close_from_up_to_down")
        val closeOffAnimationDrawable = AnimatedVectorDrawableCompat.create(mActivity, closeOffDrawable)
        closeOffAnimationDrawable?.let {
            closeBtn.setImageDrawable(it)
            it.start()
        }
    }
}
