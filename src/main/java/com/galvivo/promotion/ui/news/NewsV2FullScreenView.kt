/*
 * Shows a full-screen news page by inflating a layout with a web view, a back button and a close
 * button. The back button calls onBackPressed and is visible only when showBackButton is true. The
 * close button finishes the host activity. Once the view is attached, the display cutout helpers
 * are applied to the inflated root.
 */
package com.galvivo.promotion.ui.news

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.galvivo.core.webview.HiveWebView
import com.galvivo.promotion.R
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton
import org.json.JSONObject

class NewsV2FullScreenView : NewsV2View {

    private var backBtn: HiveAnimationButton? = null
    private var closeBtn: HiveAnimationButton? = null

    /**
     * Assigned in onCreateView, so onAttachedToWindow relies on onCreateView having run first;
     * otherwise accessing it throws.
     */
    private lateinit var rootGroup: ViewGroup

    constructor(activity: Activity, url: String = "", basePostData: JSONObject? = null, showBackButton: Boolean = true) : super(activity, url, basePostData, showBackButton) {
        viewType = ViewType.FullScreenView
        initialize()
    }

    override fun onCreateView() {
        rootGroup = View.inflate(activity, R.layout.news_v2_fullscreen_view, this) as ViewGroup
        webView = rootGroup.findViewById<HiveWebView>(R.id.webView)

        initBackButton()
        initCloseButton()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        Util.setDisplayCutoutNever(rootGroup)
        Util.setOnDisplayCutoutNever(rootGroup)
    }

    private fun initBackButton() {
        backBtn = rootGroup.findViewById<HiveAnimationButton>(R.id.back_imageView).apply {
            setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                override fun onClick() {
                    onBackPressed()
                }

            })
            // INVISIBLE keeps the button's slot, so the layout does not shift.
            visibility = if (showBackButton) VISIBLE else INVISIBLE
        }
    }

    private fun initCloseButton() {
        closeBtn = rootGroup.findViewById<HiveAnimationButton>(R.id.close_imageView).apply {
           setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
               override fun onClick() {
                   // Closing ends the whole activity, unlike the back button, which goes through
                   // onBackPressed.
                   activity.finish()
               }

           })
       }
    }

}
