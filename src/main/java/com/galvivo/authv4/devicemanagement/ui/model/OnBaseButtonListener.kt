package com.galvivo.authv4.devicemanagement.ui.model

import android.os.Bundle

/**
 * The buttons every device management screen has: active (with the values the screen collected,
 * if any), cancel and close.
 */
interface OnBaseButtonListener {
    fun onActive(summit: Bundle? = null)

    /**
     * Cancel (also the back key); a screen without a cancel choice treats it as close.
     */
    fun onCancel() = onClose()

    fun onClose()
}
