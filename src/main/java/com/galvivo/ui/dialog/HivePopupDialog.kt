package com.galvivo.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.TextView
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.ui.view.HiveTextView

/**
 * The SDK's popup (layout hive_default_popup): title, message, sub and main buttons and a close
 * button. Built by Builder.create(), which loads the layout and then sets the buttons; subclasses
 * may replace either step.
 */
open class HivePopupDialog(hivePopupDialogParams: HivePopupDialogParams) : Dialog(hivePopupDialogParams.context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    /**
     * Sets the layout and hides the buttons that have no text.
     */
    open fun hivePopupDialogLoadLayout(hivePopupDialogParams: HivePopupDialogParams) {
        val context = hivePopupDialogParams.context
        setContentView(Resource.getLayoutId(context, "hive_default_popup"))

        if (TextUtils.isEmpty(hivePopupDialogParams.subButtonText)) {
            findViewById<View>(Resource.getViewId(context, "hive_default_popup_dialog_sub_button"))!!.visibility = View.GONE
        }
        if (TextUtils.isEmpty(hivePopupDialogParams.mainButtonText)) {
            findViewById<View>(Resource.getViewId(context, "hive_default_popup_dialog_main_button"))!!.visibility = View.GONE
        }
    }

    /**
     * Fills the texts and wires the buttons: a touched button calls its listener and then dismisses
     * the dialog. The close button shows only with a close listener.
     */
    open fun hivePopupDialogButtonSetting(hivePopupDialogParams: HivePopupDialogParams) {
        val context = hivePopupDialogParams.context
        val title = findViewById<HiveTextView>(Resource.getViewId(context, "hive_default_popup_dialog_title"))!!
        val message = findViewById<TextView>(Resource.getViewId(context, "hive_default_popup_dialog_message"))!!
        val subButton = findViewById<TextView>(Resource.getViewId(context, "hive_default_popup_dialog_sub_button"))!!
        val mainButton = findViewById<TextView>(Resource.getViewId(context, "hive_default_popup_dialog_main_button"))!!
        val closeButton = findViewById<HiveAnimationButton>(Resource.getViewId(context, "hive_default_popup_dialog_close"))!!

        if (TextUtils.isEmpty(hivePopupDialogParams.title)) title.visibility = View.GONE
        else title.text = hivePopupDialogParams.title

        if (TextUtils.isEmpty(hivePopupDialogParams.message)) message.visibility = View.GONE
        else message.text = hivePopupDialogParams.message

        if (!TextUtils.isEmpty(hivePopupDialogParams.subButtonText)) subButton.text = hivePopupDialogParams.subButtonText
        if (!TextUtils.isEmpty(hivePopupDialogParams.mainButtonText)) mainButton.text = hivePopupDialogParams.mainButtonText
        if (hivePopupDialogParams.closeButtonListener == null) closeButton.visibility = View.GONE

        // Posted, so that the listener runs after the touch handling has returned.
        val listener = View.OnClickListener { view ->
            Handler(Looper.getMainLooper()).post {
                when (view.id) {
                    subButton.id -> hivePopupDialogParams.subButtonListener?.onClick(view)
                    mainButton.id -> hivePopupDialogParams.mainButtonListener?.onClick(view)
                    closeButton.id -> hivePopupDialogParams.closeButtonListener?.onClick(view)
                }
                dismiss()
            }
        }
        subButton.setTouchEffect(Color.argb(117, 255, 255, 255)) { listener.onClick(it) }
        mainButton.setTouchEffect { listener.onClick(it) }
        closeButton.setOnClickedListener(ClickedListener(listener, closeButton))

        hivePopupDialogParams.cancelListener?.let { setOnCancelListener(it) }
        hivePopupDialogParams.dismissListener?.let { setOnDismissListener(it) }
    }

    /**
     * Hands a click of a HiveAnimationButton to a View.OnClickListener, with the button as view.
     */
    class ClickedListener(
        private val listener: View.OnClickListener,
        private val view: HiveAnimationButton
    ) : HiveAnimationButton.OnClickedListener {
        override fun onClick() = listener.onClick(view)
    }

    /**
     * What a Builder collects; subclasses of the dialog read it when they build their views.
     */
    class HivePopupDialogParams(val context: Context) {
        enum class NativeDialogType { BLACKLIST, PROMOTION_REVIEW }

        var title: String? = null
        var message: String? = null
        var mainButtonText: String? = null
        var subButtonText: String? = null
        var mainButtonListener: View.OnClickListener? = null
        var subButtonListener: View.OnClickListener? = null
        var closeButtonListener: View.OnClickListener? = null
        var cancelListener: DialogInterface.OnCancelListener? = null
        var dismissListener: DialogInterface.OnDismissListener? = null

        /** Seconds left, shown by dialogs with a timer; 0 or less shows none. */
        var remainingTime: Int = 0
        var dialogType: NativeDialogType? = null
    }

    open class Builder(context: Context) {
        protected val hivePopupDialogParams = HivePopupDialogParams(context)

        fun setTitle(title: String?): Builder {
            hivePopupDialogParams.title = title
            return this
        }

        fun setMessage(message: String?): Builder {
            hivePopupDialogParams.message = message
            return this
        }

        fun setMainButton(text: String?, listener: View.OnClickListener?): Builder {
            hivePopupDialogParams.mainButtonText = text
            hivePopupDialogParams.mainButtonListener = listener
            return this
        }

        fun setSubButton(text: String?, listener: View.OnClickListener?): Builder {
            hivePopupDialogParams.subButtonText = text
            hivePopupDialogParams.subButtonListener = listener
            return this
        }

        /**
         * The close button has no text of its own; text is kept for the callers that pass one.
         */
        fun setCloseButton(@Suppress("UNUSED_PARAMETER") text: String?, listener: View.OnClickListener?): Builder {
            hivePopupDialogParams.closeButtonListener = listener
            return this
        }

        fun setDialogType(dialogType: HivePopupDialogParams.NativeDialogType): Builder {
            hivePopupDialogParams.dialogType = dialogType
            return this
        }

        open fun create(): HivePopupDialog {
            val dialog = HivePopupDialog(hivePopupDialogParams)
            dialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            dialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            return dialog
        }
    }
}
