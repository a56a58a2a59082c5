package com.galvivo.promotion.ui.customreview

/**
 * The outcome of the custom review dialog; exactly one of the three button/dismiss callbacks is
 * reported per dialog.
 */
interface PromotionCustomReviewListener {
    /** The dialog is on screen (once, not again after a rotation). */
    fun onDialogShow() {}

    /** The review button was chosen. */
    fun onPositiveButtonClicked()

    /** The custom button was chosen. */
    fun onNegativeButtonClicked()

    /** Closed without a choice: close button, back, or the activity went away. */
    fun onDismiss()
}
