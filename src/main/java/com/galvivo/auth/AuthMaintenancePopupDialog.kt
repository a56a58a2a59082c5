/*
 * Builds and runs a maintenance popup dialog. The nested Builder collects the cancel listener,
 * dismiss listener and countdown seconds into the shared params object. create() then loads the
 * layout, sets up the title, message and buttons, and prepares the timer text, in that order.
 * Every button click is posted to the main looper, goes to the matching listener from the params,
 * and then dismisses the dialog. setRemainingTime lets callers refresh the countdown text after
 * creation.
 */
package com.galvivo.auth

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HivePopupDialog
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.ui.view.HiveTextView

class AuthMaintenancePopupDialog(hivePopupDialogParams: HivePopupDialogParams) : HivePopupDialog(hivePopupDialogParams) {

    /**
     * Set only by authMaintenanceTimerSetting. setRemainingTime checks isInitialized, so an update
     * made before create() has run does nothing.
     */
    lateinit var timerTextView: TextView

    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        fun setCancelListener(listener: DialogInterface.OnCancelListener): Builder {
            hivePopupDialogParams.cancelListener = listener
            return this
        }
        fun setDissmissListener(listener: DialogInterface.OnDismissListener): Builder {
            hivePopupDialogParams.dismissListener = listener
            return this
        }

        /**
         * The value is read as seconds by calTime. A value of zero or less hides the timer view
         * when the dialog is created.
         */
        fun setTimer(remainingTime: Int): Builder {
            hivePopupDialogParams.remainingTime = remainingTime
            return this
        }

        /**
         * The order matters. hivePopupDialogLoadLayout calls setContentView, and the two later
         * steps use findViewById against that layout, so they would find no views if they ran
         * first.
         */
        override fun create(): AuthMaintenancePopupDialog {
            val popupDialog = AuthMaintenancePopupDialog(hivePopupDialogParams)
            popupDialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            popupDialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            popupDialog.authMaintenanceTimerSetting(hivePopupDialogParams)
            return popupDialog
        }
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds, and pads each part below 10 with
     * a leading zero. For 3725 this gives hour 1, minute (3725 - 3600) / 60 = 2 and second 3725 -
     * 3600 - 120 = 5, so the text is "01:02:05". Hours are not wrapped at 24, so 90000 gives
     * "25:00:00".
     */
    private fun calTime(remain_time: Int): String {
        var timeText = ""

        // Int division truncates, so any leftover seconds fall through to the minute and second
        // steps.
        val hour: Int = remain_time / 60 / 60
        val minute: Int = (remain_time - (hour * 60 * 60)) / 60
        val second = remain_time - (hour * 60 * 60) - (minute * 60)

        timeText = if (hour < 10) {
            "${timeText}0${hour}:"
        } else {
            "${timeText}${hour}:"
        }

        timeText = if (minute < 10) {
            "${timeText}0${minute}:"
        } else {
            "${timeText}${minute}:"
        }

        timeText = if (second < 10) {
            "${timeText}0${second}"
        } else {
            "${timeText}${second}"
        }

        return timeText
    }

    /**
     * Finds the timer view by its resource name and keeps it for later updates. The view is shown
     * only when remainingTime is positive.
     */
    fun authMaintenanceTimerSetting(hivePopupDialogParams: HivePopupDialogParams) {
        val timerTextView = findViewById<TextView>(
            Resource.getViewId(
                hivePopupDialogParams.context,
                "hive_default_popup_dialog_timer"
            )
        )
        this.timerTextView = timerTextView
        if (hivePopupDialogParams.remainingTime > 0) {
            timerTextView.text = calTime(hivePopupDialogParams.remainingTime)
            timerTextView.visibility = View.VISIBLE
        } else {
            timerTextView.visibility = View.GONE
        }
    }

    /**
     * Looks up every view by resource name in the layout loaded earlier. A null or blank title or
     * message hides that view instead of showing empty text.
     */
    override fun hivePopupDialogButtonSetting(hivePopupDialogParams: HivePopupDialogParams) {
        val hivePopupDialogTitleTextView = findViewById<HiveTextView>(
            Resource.getViewId(
                hivePopupDialogParams.context,
                "hive_default_popup_dialog_title"
            )
        )
        val hivePopupDialogMessageTextView = findViewById<TextView>(
            Resource.getViewId(
                hivePopupDialogParams.context,
                "hive_default_popup_dialog_message"
            )
        )
        val hivePopupDialogSubButtonTextView = findViewById<TextView>(
            Resource.getViewId(
                hivePopupDialogParams.context,
                "hive_default_popup_dialog_sub_button"
            )
        )
        val hivePopupDialogMainButtonTextView = findViewById<TextView>(
            Resource.getViewId(
                hivePopupDialogParams.context,
                "hive_default_popup_dialog_main_button"
            )
        )
        val hivePopupDialogCloseButtonImageView = findViewById<HiveAnimationButton>(
            Resource.getViewId(
                hivePopupDialogParams.context,
                "hive_default_popup_dialog_close"
            )
        )

        // 타이틀
        if (!hivePopupDialogParams.title.isNullOrBlank()) {
            hivePopupDialogTitleTextView!!.text = hivePopupDialogParams.title
        } else {
            hivePopupDialogTitleTextView!!.visibility = View.GONE
        }

        // 메세지
        if (!hivePopupDialogParams.message.isNullOrBlank()) {

            // For BLACKLIST dialogs whose message contains a closing font tag, the hive font face
            // names are mapped to the platform sans-serif families and the text is parsed as
            // legacy HTML. It also gets 2sp of extra line spacing with a multiplier of 1. Every
            // other message is shown as plain text.
            if(hivePopupDialogParams.dialogType == HivePopupDialogParams.NativeDialogType.BLACKLIST && hivePopupDialogParams.message.toString().contains("</font>")){
                hivePopupDialogMessageTextView!!.text = Html.fromHtml(hivePopupDialogParams.message.toString()
                    .replace("face='hive-font-regular'", "face='sans-serif'")
                    .replace("face='hive-font-medium'", "face='sans-serif-medium'")
                    .replace("face='hive-font-light'", "face='sans-serif-light'")
                    , Html.FROM_HTML_MODE_LEGACY)
                hivePopupDialogMessageTextView.setLineSpacing(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        2f,
                        hivePopupDialogParams.context.resources.displayMetrics
                    ), 1f
                )

            }else{
                hivePopupDialogMessageTextView!!.text = hivePopupDialogParams.message
            }
        } else {
            hivePopupDialogMessageTextView!!.visibility = View.GONE
        }

        // 서브 버튼
        if (!hivePopupDialogParams.subButtonText.isNullOrBlank()) {
            // Empty or null button text was already hidden in hivePopupDialogLoadLayout. Text that
            // is blank but not empty keeps whatever label the layout defines.
            hivePopupDialogSubButtonTextView!!.text = hivePopupDialogParams.subButtonText
        }

        // 메인 버튼
        if (!hivePopupDialogParams.mainButtonText.isNullOrBlank()) {
            hivePopupDialogMainButtonTextView!!.text = hivePopupDialogParams.mainButtonText
        }

        // 버튼 사라지게
        if (hivePopupDialogParams.closeButtonListener == null) {
            hivePopupDialogCloseButtonImageView!!.visibility = View.GONE
        }

        // One listener serves all three buttons. It picks the params listener by comparing view
        // ids, runs on the main thread's looper, and calls dismiss() even when the matching
        // listener is null.
        val hivePopupDialogOnClickListener = View.OnClickListener { view ->
            Handler(Looper.getMainLooper()).post(Runnable {
                if (hivePopupDialogSubButtonTextView != null && view.id == hivePopupDialogSubButtonTextView.id) {
                    hivePopupDialogParams.subButtonListener?.onClick(view)
                } else if (hivePopupDialogMainButtonTextView != null && view.id == hivePopupDialogMainButtonTextView.id) {
                    hivePopupDialogParams.mainButtonListener?.onClick(view)
                } else if (hivePopupDialogCloseButtonImageView != null && view.id == hivePopupDialogCloseButtonImageView.id) {
                    hivePopupDialogParams.closeButtonListener?.onClick(view)
                }
                dismiss()
            })
        }
        // The sub button's press effect uses white at alpha 117 out of 255. The main button uses
        // the default effect of setTouchEffect.
        hivePopupDialogSubButtonTextView!!.setTouchEffect(Color.argb(117, 255, 255, 255)) { hivePopupDialogOnClickListener.onClick(it) }
        hivePopupDialogMainButtonTextView!!.setTouchEffect { hivePopupDialogOnClickListener.onClick(it) }
        // The close button gets its clicks through a ClickedListener that wraps the shared
        // listener together with the button itself.
        hivePopupDialogCloseButtonImageView!!.setOnClickedListener(
            ClickedListener(
                hivePopupDialogOnClickListener,
                hivePopupDialogCloseButtonImageView
            )
        )

        // 닫힐 때 리스너
        if (hivePopupDialogParams.cancelListener != null) {
            // These listeners come from the Builder's setCancelListener and setDissmissListener
            // and are attached only when set.
            setOnCancelListener(hivePopupDialogParams.cancelListener)
        }

        // 사라졌을 때 리스너
        if (hivePopupDialogParams.dismissListener != null) {
            setOnDismissListener(hivePopupDialogParams.dismissListener)
        }
    }

    /**
     * Sets the hive_default_popup layout, then hides any button whose text is null or empty. This
     * must run before hivePopupDialogButtonSetting, which relies on this hidden state and only
     * fills in text for buttons that have some.
     */
    override fun hivePopupDialogLoadLayout(hivePopupDialogParams: HivePopupDialogParams) {
        // 기본 레이아웃 지정
        setContentView(Resource.getLayoutId(hivePopupDialogParams.context, "hive_default_popup"))

        // 버튼 텍스트가 없다면 사라지게
        if (TextUtils.isEmpty(hivePopupDialogParams.subButtonText)) {
            val hivePopupDialogSubButtonTextView = findViewById<View>(
                Resource.getViewId(
                    hivePopupDialogParams.context,
                    "hive_default_popup_dialog_sub_button"
                )
            )!!
            hivePopupDialogSubButtonTextView.visibility = View.GONE
        }
        if (TextUtils.isEmpty(hivePopupDialogParams.mainButtonText)) {
            val hivePopupDialogMainButtonTextView = findViewById<View>(
                Resource.getViewId(
                    hivePopupDialogParams.context,
                    "hive_default_popup_dialog_main_button"
                )
            )!!
            hivePopupDialogMainButtonTextView.visibility = View.GONE
        }
    }

    /**
     * Updates only the text and never the visibility. A dialog created with a remainingTime of
     * zero or less therefore keeps its timer hidden even after this is called.
     */
    fun setRemainingTime(remainingTime: Int) {
        if (::timerTextView.isInitialized) {
            timerTextView.text = calTime(remainingTime)
        }
    }
}
