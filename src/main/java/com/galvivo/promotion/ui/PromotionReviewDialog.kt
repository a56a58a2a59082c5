/*
 * Shows a promotion popup built from a `Review`, with its title, message and three buttons that
 * report to the optional listener. The main button opens `review.url` with a view intent when the
 * URL is not blank, then calls `onReview`. The close button calls `onCancel`, while the sub button
 * and cancelling (back or touching outside) both call `onNext`. `show` posts the display to the
 * main looper. `onConfigurationChanged` rebuilds the dialog against the given activity and
 * re-shows it without re-reporting `onDialogShow`.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.galvivo.core.Logger
import com.galvivo.core.startActivityCatching
import com.galvivo.promotion.ui.model.Review
import com.galvivo.ui.dialog.HivePopupDialog

class PromotionReviewDialog(
    activity: Activity, private val review: Review, private val listener: PromotionReviewDialogListener?
) {
    /**
     * Replaced by `onConfigurationChanged`, so the other methods always act on the most recently
     * built dialog.
     */
    private var reviewDialog: PromotionPopupDialog = createDialog(activity)

    private fun createDialog(activity: Activity): PromotionPopupDialog {
        val builder = PromotionPopupDialog.Builder(activity)
        builder.setTitle(review.title)
        builder.setMessage(review.msg)
        builder.setCloseButton(
            review.no
        ) { listener?.onCancel() }
        builder.setSubButton(
            review.next
        ) { listener?.onNext() }
        builder.setMainButton(
            review.ok
        ) {
            // A blank URL skips the intent, but `onReview` is still reported.
            if (review.url.isNotBlank()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(review.url))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // A failure to start the activity is only logged and does not stop `onReview` from
                // being called.
                activity.startActivityCatching(intent) { e ->
                    Logger.w("[PromotionReviewDialog] init\ne: " + e.message)
                }
            }
            listener?.onReview()
        }
        builder.setDialogType(HivePopupDialog.HivePopupDialogParams.NativeDialogType.PROMOTION_REVIEW)
        val dialog = builder.create()
        dialog.setCancelable(true)
        // Cancelling is reported as `onNext`, not `onCancel`; only the close button reports
        // `onCancel`.
        dialog.setOnCancelListener { listener?.onNext() }
        dialog.setOnShowListener { listener?.onDialogShow() }
        return dialog
    }

    fun show() {
        if (reviewDialog.isShowing) {
            return
        }
        // Posting to the main looper makes the show run on the UI thread whichever thread calls
        // this method.
        Handler(Looper.getMainLooper()).post { reviewDialog.show() }
    }

    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        reviewDialog.dismiss()
        reviewDialog = createDialog(activity)
        // The show listener is cleared so that a rebuild caused by rotation does not report
        // `onDialogShow` a second time.
        reviewDialog.setOnShowListener(null)
        show()
    }

    fun cancel() {
        reviewDialog.cancel()
    }

    fun dismiss() {
        reviewDialog.dismiss()
    }

    interface PromotionReviewDialogListener {
        fun onDialogShow()
        fun onReview()
        fun onNext()
        fun onCancel()
    }

}
