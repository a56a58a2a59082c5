/*
 * Hosts the offerwall as a dialog inside an activity's lifecycle. onCreate wraps the caller's
 * listener in an OfferwallPromotionDialogListener, builds a forced PromotionDialog that sends
 * scheme events, post-data generation and web chrome handling to PromotionImpl, stores the
 * listener and dialog in PromotionImpl's shared fields, and shows the dialog. onDestroy reports
 * closure through that shared listener, dismisses the dialog unless isCalledFinish() is true, and
 * clears mShowingOfferwall. Activity results go straight to PromotionImpl.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.ui.OnActivityLifecycle

import java.util.ArrayList

/**
 * 오퍼월 화면을 표시하기 위한 Activity Life Cycle 을 위한 클래스
 *
 */
class ShowOfferwallActivityLifecycle(private val webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>,
                                     private val apiName: String,
                                     private val listener: Promotion.PromotionViewListener?): OnActivityLifecycle() {

    /**
     * Assigned only in onCreate, so the dismiss in onDestroy needs onCreate to have run first.
     */
    lateinit var dialog: PromotionDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // The local name shadows the constructor property from here on, but the argument still
        // reads the caller's listener, which the wrapper receives.
        val listener = OfferwallPromotionDialogListener(activity, apiName, listener)
        // Kept apart from mPromotionDialogListener, so the dialog underneath keeps its own.
        PromotionImpl.mPromotionDialogOfferwallListener = listener

        dialog = PromotionDialog.Builder(activity, PromotionImpl.convertWebViewInfoList(webViewInfoList), listener)
            .setForced(true)
            .setSchemeEventFunc { scheme ->
                PromotionImpl.processPromotionScheme(scheme)
            }
            .setGeneratePostDataFunc { webViewInfo, params ->
                PromotionImpl.generatePromotionViewPostData(webViewInfo, params)
            }
            .setPromotionWebChromeClient(PromotionImpl.PromotionWebChromeClient())
            .build()
            .also {
                // Published to PromotionImpl before show() is called.
                PromotionImpl.mPromotionDialog = it
            }

        dialog.show()
    }

    override fun onDestroy(activity: Activity) {

        // Activity 가 destroy 되면 offerwall PromotionDialogListener 의 needDialogClosed 를 호출한다.
        PromotionImpl.mPromotionDialogOfferwallListener?.needDialogClosed(ResultAPI())

        if(!isCalledFinish()) {
            // PromotionDialog 를 dismiss 한다.
            dialog.dismiss()
        }

        // Cleared only after the closure callback has been sent.
        PromotionImpl.mShowingOfferwall = false

        super.onDestroy(activity)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
    }
}
