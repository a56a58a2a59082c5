/*
 * Builds and shows a forced promotion dialog for custom content when the host activity is created,
 * and hooks the dialog into the rest of the activity lifecycle. The dialog and its listener are
 * published through PromotionImpl.mPromotionDialog and mPromotionDialogListener so that shared
 * code can reach them. onCreate must run first, because the other callbacks read the lateinit
 * dialog. Close requests post a task to the main looper, delayed 100 ms, that dismisses the
 * dialog, clears the shared listener, resets mShowingPromotion, reports GOBACK or CLOSED, drops
 * the stored dialog and finishes the activity. Destroying the activity goes through the same close
 * path, and activity results are forwarded to PromotionImpl.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.promotionv2.Init
import com.galvivo.ui.OnActivityLifecycle

import java.util.ArrayList
import java.util.Locale


internal class PromotionCustomContentsLifecycle(private val webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>, private val initInfo: Init, val fApiName : String, private val listener : Promotion.PromotionViewListener?,
                                                private val promotionCustomType: Promotion.PromotionCustomType, private val contentKey: String) : OnActivityLifecycle() {

    /**
     * This is assigned only in onCreate; onConfigurationChanged or onDestroy running before it
     * would throw UninitializedPropertyAccessException.
     */
    lateinit var dialog: PromotionDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // The orientation is read once at creation and assigned back to requestedOrientation when
        // playback finishes.
        val requestOrientation = activity.resources.configuration.orientation
        val dialogListener = object : PromotionDialog.PromotionDialogListener {
            override fun onDialogShow() {
                val resultAPI = ResultAPI()

                LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, resultAPI.toString())

                listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.OPENED)
            }

            // The promotionScheme argument is not read; this overload reports GOBACK, and the
            // one-argument version reports CLOSED.
            override fun needDialogClosed(resultAPI: ResultAPI, promotionScheme: String?) {
                Handler(Looper.getMainLooper()).postDelayed({
                    PromotionImpl.mPromotionDialog?.apply {
                        dismissMercury()
                        PromotionImpl.mPromotionDialogListener = null
                        PromotionImpl.mShowingPromotion.set(false)

                        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, resultAPI.toString())

                        this@PromotionCustomContentsLifecycle.listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.GOBACK)
                    }
                    // This is cleared even when the apply block was skipped, so a later close
                    // request finds null, skips logging and reporting, and only finishes the
                    // activity.
                    PromotionImpl.mPromotionDialog = null
                    activity.finish()
                }, 100)
            }

            override fun needDialogClosed(resultAPI: ResultAPI) {
                Handler(Looper.getMainLooper()).postDelayed({
                    PromotionImpl.mPromotionDialog?.apply {
                        dismissMercury()
                        PromotionImpl.mPromotionDialogListener = null
                        PromotionImpl.mShowingPromotion.set(false)

                        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, resultAPI.toString())

                        this@PromotionCustomContentsLifecycle.listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
                    }
                    PromotionImpl.mPromotionDialog = null
                    activity.finish()
                }, 100)
            }

            override fun onPlaybackStart(resultAPI: ResultAPI) {
                listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.START_PLAYBACK)
            }

            override fun onPlaybackFinish(resultAPI: ResultAPI) {
                listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.FINISH_PLAYBACK)
                // Unlike the offerwall listener, finishing playback here does not finish the
                // activity; it only re-applies the orientation captured in onCreate.
                activity.requestedOrientation = requestOrientation
            }
        }
        // The listener is published before the dialog is built, so that onDestroy can reach it; a
        // close task sets it back to null.
        PromotionImpl.mPromotionDialogListener = dialogListener

        dialog = PromotionDialog.Builder(activity, PromotionImpl.convertWebViewInfoList(webViewInfoList), dialogListener)
                .setForced(true)
                .setSchemeEventFunc {
                    PromotionImpl.processPromotionScheme(it)
                }
                .setGeneratePostDataFunc { webViewInfo, promotionScreen ->
                    PromotionImpl.generatePromotionViewPostData(webViewInfo, promotionScreen)
                }
				.setPromotionWebChromeClient(PromotionImpl.PromotionWebChromeClient())
                .setBannerDontShowAgainPeriod(initInfo.response.dontShowAgainPeriod)
                .apply {
                    // Only SPOT content whose key matches "ad" in any case, such as "AD" or "Ad",
                    // gets an image banner listener. Locale.US keeps the lowercasing independent
                    // of the device locale. Every other type or key builds the dialog without one.
                    when(promotionCustomType) {
                        Promotion.PromotionCustomType.SPOT -> {
                            when(contentKey.lowercase(Locale.US)) {
                                "ad" -> {
                                    setImageBannerListener(PromotionImplShowCustomContentsListener())
                                }
                            }
                        }
                        else -> {}
                    }
                }.build()

        // The dialog is stored before show(), so close tasks started by showing it can find it in
        // PromotionImpl.
        PromotionImpl.mPromotionDialog = dialog
        dialog.show()
    }

        override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
            super.onConfigurationChanged(activity, newConfig)
            dialog.onConfigurationChanged()
        }

        override fun onDestroy(activity: Activity) {
            // This posts the delayed close with an empty ResultAPI. If a close task has already
            // run, the shared listener is null and nothing is posted.
            PromotionImpl.mPromotionDialogListener?.needDialogClosed(ResultAPI())

            // When isCalledFinish() is false, the dialog is dismissed immediately instead of
            // waiting for the posted close task.
            if (!isCalledFinish()) {
                dialog.dismiss()
            }
            super.onDestroy(activity)
        }

        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
        }
}
