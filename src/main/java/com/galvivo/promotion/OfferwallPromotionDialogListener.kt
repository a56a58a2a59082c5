/*
 * Connects offerwall promotion dialog events to the caller's view listener and clears the shared
 * state in PromotionImpl when the dialog asks to close. Showing the dialog reports OPENED at once
 * with a fresh ResultAPI. Either close request posts a task to the main looper, delayed 100 ms,
 * that dismisses the stored dialog, clears the offerwall listener and the showing flag, logs,
 * reports GOBACK or CLOSED, then drops the stored dialog and finishes the host activity.
 */
package com.galvivo.promotion

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

internal class OfferwallPromotionDialogListener(private val activity: Activity, private val fApiName: String,
                                              private val listener : Promotion.PromotionViewListener?) : PromotionDialog.PromotionDialogListener {
    override fun onDialogShow() {
        val resultAPI = ResultAPI()

        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, resultAPI.toString())

        listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.OPENED)
    }

    /**
     * The promotionScheme argument is not read; this overload differs from the one-argument
     * version only in reporting GOBACK instead of CLOSED.
     */
    override fun needDialogClosed(resultAPI: ResultAPI, promotionScheme: String?) {
        Handler(Looper.getMainLooper()).postDelayed({
            PromotionImpl.mPromotionDialog?.apply {
                dismissOfferwall()
                PromotionImpl.mPromotionDialogOfferwallListener = null
                PromotionImpl.mShowingOfferwall = false

                LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, resultAPI.toString())

                // The qualified receiver selects this class's listener inside apply, where the
                // dialog is the implicit receiver.
                this@OfferwallPromotionDialogListener.listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.GOBACK)
            }
            // This runs even when the apply block was skipped, so a second close request only
            // finishes the activity again, without logging or reporting.
            PromotionImpl.mPromotionDialog = null
            activity.finish()
        }, 100)
    }

    override fun needDialogClosed(resultAPI: ResultAPI) {
        Handler(Looper.getMainLooper()).postDelayed({
            PromotionImpl.mPromotionDialog?.apply {
                dismissOfferwall()
                PromotionImpl.mPromotionDialogOfferwallListener = null
                PromotionImpl.mShowingOfferwall = false

                LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, resultAPI.toString())

                this@OfferwallPromotionDialogListener.listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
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
        // Unlike the close paths, this leaves the stored dialog, the offerwall listener and the
        // showing flag in PromotionImpl as they are.
        activity.finish()
    }
}
