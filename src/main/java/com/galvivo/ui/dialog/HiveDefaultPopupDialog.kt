package com.galvivo.ui.dialog

import android.content.Context
import android.content.DialogInterface

/**
 * The default popup as it is, with a Builder that also takes a cancel listener.
 */
class HiveDefaultPopupDialog(hivePopupDialogParams: HivePopupDialogParams) : HivePopupDialog(hivePopupDialogParams) {

    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        /** Called when the dialog is cancelled (back key or a touch outside). */
        fun setCancelListener(listener: DialogInterface.OnCancelListener): Builder {
            hivePopupDialogParams.cancelListener = listener
            return this
        }

        override fun create(): HiveDefaultPopupDialog {
            val dialog = HiveDefaultPopupDialog(hivePopupDialogParams)
            dialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            dialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            return dialog
        }
    }
}
