/*
 * Wraps a popup that is built once in the constructor. Its main button or cancellation calls
 * onRetry, and its sub button calls onExit. show, cancel and dismiss run on the main thread.
 */
package com.galvivo.social

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog

class CheckNamePopupDialog(context: Context, listener: CheckNameListener) {
    interface CheckNameListener {
        fun onRetry()
        fun onExit()
    }

    private val message: String
    private val yesButtonMessage: String
    private val noButtonMessage: String
    private val checkNamePopupDialog : HiveDefaultPopupDialog

    init {
        // A missing string resource falls back to empty text rather than failing construction.
        message = Resource.getString("hive_social_check_name_dialog_message") ?: ""
        yesButtonMessage = Resource.getString("hive_social_check_name_dialog_yes_btn_message") ?: ""
        noButtonMessage = Resource.getString("hive_social_check_name_dialog_no_btn_message") ?: ""

        checkNamePopupDialog = HiveDefaultPopupDialog.Builder(context).apply {
            setMessage(message)
            setMainButton(yesButtonMessage) { listener.onRetry() }
            setSubButton(noButtonMessage) { listener.onExit() }
            // Cancelling the dialog counts as a retry, not an exit.
            setCancelListener { listener.onRetry() }
        }.create()
    }

    fun show() : Boolean {
        // Posting to the main looper lets any thread call this. A true result means only that the
        // post was queued, not that the dialog appeared.
        return Handler(Looper.getMainLooper()).post { checkNamePopupDialog.show() }
    }

    fun cancel() : Boolean {
        return Handler(Looper.getMainLooper()).post { checkNamePopupDialog.cancel() }
    }

    fun dismiss() : Boolean {
        return Handler(Looper.getMainLooper()).post { checkNamePopupDialog.dismiss() }
    }
}
