/*
 * Inflates the frame layout into itself, and showWebView then calls back into onCreateWebView to
 * bind the spinner and the web view; the page loads only when the dialog later calls show().
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.view.View
import com.galvivo.core.webview.HiveWebView
import com.galvivo.ui.Resource
import com.galvivo.ui.view.HiveAnimationButton

/**
 * A promotion page in a frame over the game, with a close button at its corner.
 */
internal class PromotionViewFrame(activity: Activity, url: String) : PromotionView(activity, url) {

    override fun onCreateView(url: String) {
        mRoot = inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_view_frame"), this)
        showWebView(url)
        // A tap reports onClose to the listener given by setOnButtonClickedListener; while none is
        // set, the tap does nothing.
        findViewById<HiveAnimationButton>(Resource.getViewId(mActivity, "frame_close_btn"))
            .setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                override fun onClick() {
                    buttonClickedListener?.onClose()
                }
            })
    }

    override fun onCreateWebView(): HiveWebView {
        promotion_view_spinner = findViewById(Resource.getViewId(mActivity, "promotion_view_spinner"))
        return findViewById<View>(Resource.getViewId(mActivity, "webView")) as HiveWebView
    }
}
