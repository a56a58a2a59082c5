package com.galvivo.promotion.ui

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.galvivo.core.webview.HiveWebView
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.Resource

/**
 * A banner whose content is one image of the banner_detail (no web page). The dialog stays
 * invisible until the image is loaded; a tap on the image goes to the listener, which logs the
 * click and opens the banner's link.
 */
class PromotionViewImageBanner : PromotionView {

    interface PromotionViewImageBannerListener {
        fun onTouch(webViewInfo: WebViewInfo)
        fun onLoadingComplete(webViewInfo: WebViewInfo)
    }

    private var mDontShowAgainPeriod = -1
    private var imageBannerListener: PromotionViewImageBannerListener? = null
    /** The dialog layout, made visible once the image is shown. */
    private var parentLayout: ViewGroup? = null
    private lateinit var imageView: AppCompatImageView
    private lateinit var forceTextView: TextView

    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String, dontShowAgainPeriod: Int) :
            super(activity, webViewInfo, showAlways) {
        mDontShowAgainPeriod = dontShowAgainPeriod
        updateForceText()
    }

    fun setOnPromotionViewImageBannerListener(listener: PromotionViewImageBannerListener?) {
        imageBannerListener = listener
    }

    /** Remembers the layout this view is shown in; it is made visible when the image is ready. */
    fun addViewSelf(layout: ViewGroup) {
        parentLayout = layout
    }

    override fun onCreateView(url: String) {
        mRoot = inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_view_banner"), this)
        findViewById<View>(Resource.getViewId(mActivity, "promotion_view_custom_webview")).visibility = View.GONE
        imageView = findViewById(Resource.getViewId(mActivity, "promotion_view_custom_imageview"))
        imageView.visibility = View.VISIBLE
        imageView.setOnClickListener { imageBannerListener?.onTouch(mWebViewInfo) }

        forceTextView = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_textview"))
        findViewById<View>(Resource.getViewId(mActivity, "promotion_view_banner_force_layout")).setOnClickListener {
            // As with the web banner, "don't show again" also closes, and only once.
            buttonClickedListener?.let {
                it.onForce(mWebViewInfo.typeWebView, mWebViewInfo.pid)
                it.onClose()
            }
            buttonClickedListener = null
        }
        findViewById<View>(Resource.getViewId(mActivity, "promotion_view_banner_close_btn")).setOnClickListener {
            buttonClickedListener?.onClose()
            buttonClickedListener = null
        }

        // The event period line shows only when the server asks for it ("y").
        val eventPeriod = mWebViewInfo.bannerDetail?.eventPeriod
        if (eventPeriod != null && eventPeriod.visiable == "y") {
            findViewById<View>(Resource.getViewId(mActivity, "promotion_banner_remain_time_layout")).visibility = View.VISIBLE
            findViewById<TextView>(Resource.getViewId(mActivity, "remain_time_title_textView")).text =
                eventPeriod.periodText ?: eventPeriod.message
            findViewById<TextView>(Resource.getViewId(mActivity, "remain_time_textView")).text = eventPeriod.time
        }
        updateForceText()
    }

    /** Never called: this view has no page to load. */
    override fun onCreateWebView(): HiveWebView =
        findViewById<View>(Resource.getViewId(mActivity, "promotion_view_custom_webview")) as HiveWebView

    /**
     * Loads the image; when it fails (or there is none) the view closes so the dialog moves on to
     * its next view.
     */
    override fun show() {
        val image = mWebViewInfo.bannerDetail?.imageUrl
        if (image.isNullOrBlank()) {
            LoggerImpl.w("[PromotionViewImageBanner] no image : $mWebViewInfo")
            closeLater()
            return
        }
        Glide.with(mActivity).load(image).listener(object : RequestListener<Drawable> {
            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                if (resource.intrinsicWidth > 0 && resource.intrinsicHeight > 0) {
                    val top = findViewById<View>(Resource.getViewId(mActivity, "promotion_view_banner_child_layout_top"))
                    (top.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio =
                        "${resource.intrinsicWidth}:${resource.intrinsicHeight}"
                    top.requestLayout()
                }
                parentLayout?.visibility = View.VISIBLE
                imageBannerListener?.onLoadingComplete(mWebViewInfo)
                return false
            }

            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                LoggerImpl.w("[PromotionViewImageBanner] image load failed : $image ($e)")
                closeLater()
                return false
            }
        }).into(imageView)
    }

    override fun reCreate() {
        removeAllViews()
        onCreateView(mUrl ?: "")
        show()
    }

    private fun closeLater() {
        // Posted, so the dialog has finished adding this view before it is closed.
        Handler(Looper.getMainLooper()).post {
            buttonClickedListener?.onClose()
            buttonClickedListener = null
        }
    }

    /** Periods 2 to 7 days have their own text; anything else keeps the layout's text. */
    private fun updateForceText() {
        if (mDontShowAgainPeriod in 2..7) {
            Resource.getString(mActivity, "hive_promotion_style_banner_dont_show_again_period_$mDontShowAgainPeriod")?.let {
                forceTextView.text = it
            }
        }
    }
}
