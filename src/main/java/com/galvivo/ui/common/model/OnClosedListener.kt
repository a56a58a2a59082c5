package com.galvivo.ui.common.model

/**
 * Told when the user closes a view shown through ui.common.HiveUi.
 */
interface OnClosedListener {
    fun onClosed()
}
