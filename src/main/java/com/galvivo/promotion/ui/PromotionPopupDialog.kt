/*
 * Builds the promotion popup dialog: picks the review or default layout, fills in the title,
 * message and button labels, and hides any part whose text is empty. Each button's click is posted
 * to the main thread, dispatched to that button's listener from the params, and followed by
 * dismissing the dialog. Builder.create runs the layout step before the button step, because the
 * button step looks up views that exist only after the content view is set.
 */
package com.galvivo.promotion.ui

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.galvivo.ui.Resource.getLayoutId
import com.galvivo.ui.Resource.getViewId
import com.galvivo.ui.dialog.HivePopupDialog
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.ui.view.HiveTextView

/**
 * All content comes from the HivePopupDialogParams handed in; the dialog keeps no state of its own
 * beyond its views.
 */
class PromotionPopupDialog(params: HivePopupDialog.HivePopupDialogParams) : HivePopupDialog(params) {

    /**
     * PROMOTION_REVIEW gets its own layout; every other dialog type falls back to the default
     * popup layout.
     */
    override fun hivePopupDialogLoadLayout(params: HivePopupDialogParams) {
        when (params.dialogType) {
            HivePopupDialogParams.NativeDialogType.PROMOTION_REVIEW -> {
                this.setContentView(getLayoutId(params.context, "hive_promotion_review_popup"))
            }
            else -> {
                this.setContentView(getLayoutId(params.context, "hive_default_popup"))
            }
        }

        // A button with empty or null text is removed with GONE, so it takes no space in the
        // layout.
        if (TextUtils.isEmpty(params.subButtonText)) {
            this.findViewById<View>(getViewId(params.context, "hive_default_popup_dialog_sub_button")).visibility = View.GONE
        }
        if (TextUtils.isEmpty(params.mainButtonText)) {
            this.findViewById<View>(getViewId(params.context, "hive_default_popup_dialog_main_button")).visibility = View.GONE
        }
    }

    /**
     * Looks up views by their default-popup ids, so the review layout must use the same ids.
     */
    override fun hivePopupDialogButtonSetting(params: HivePopupDialogParams) {
        val title = findViewById<HiveTextView>(getViewId(params.context, "hive_default_popup_dialog_title"))
        val message = findViewById<TextView>(getViewId(params.context, "hive_default_popup_dialog_message"))
        val subButton = findViewById<TextView>(getViewId(params.context, "hive_default_popup_dialog_sub_button"))
        val mainButton = findViewById<TextView>(getViewId(params.context, "hive_default_popup_dialog_main_button"))
        val closeButton = findViewById<HiveAnimationButton>(getViewId(params.context, "hive_default_popup_dialog_close"))

        // Title and message are hidden when empty rather than shown blank.
        if (TextUtils.isEmpty(params.title)) {
            title.visibility = View.GONE
        } else {
            title.text = params.title
        }

        if (TextUtils.isEmpty(params.message)) {
            message.visibility = View.GONE
        } else {
            message.text = params.message
        }

        if (!TextUtils.isEmpty(params.subButtonText)) subButton.text = params.subButtonText
        if (!TextUtils.isEmpty(params.mainButtonText)) mainButton.text = params.mainButtonText

        // Posting to the main looper runs the handler after the current touch event finishes, on
        // the UI thread.
        val listener = View.OnClickListener {
            Handler(Looper.getMainLooper()).post {
                // Dispatch is by view id; a view whose id matches none of the three buttons only
                // dismisses.
                when (it.id) {
                    subButton?.id -> {
                        params.subButtonListener?.onClick(it)
                    }
                    mainButton?.id -> {
                        params.mainButtonListener?.onClick(it)
                    }
                    closeButton?.id -> {
                        params.closeButtonListener?.onClick(it)
                    }
                }
                // Dismiss runs after whichever listener was called, so every button closes the
                // dialog.
                this.dismiss()
            }
        }

        // The sub button presses with a translucent white tint (alpha 117); the main button uses
        // the default touch effect.
        subButton.setTouchEffect(Color.argb(117, 255, 255, 255)) {
            listener.onClick(it)
        }
        mainButton.setTouchEffect {
            listener.onClick(it)
        }
        // The close button's own callback passes no view, so closeButton itself is handed on to
        // match its id in the dispatch.
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                listener.onClick(closeButton)
            }
        })

        // Only non-null cancel and dismiss listeners are registered.
        if (params.cancelListener != null) setOnCancelListener(params.cancelListener)
        if (params.dismissListener != null) setOnDismissListener(params.dismissListener)
    }

    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        /**
         * Order matters: load layout, then button setup, since setup reads the views the layout
         * step created.
         */
        override fun create(): PromotionPopupDialog {
            val dialog = PromotionPopupDialog(hivePopupDialogParams)
            dialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            dialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            return dialog
        }
    }
}
