package com.galvivo.authv4.devicemanagement.ui.model

/**
 * The personal information consent screen (A2): the common buttons plus "more" (the full terms).
 */
interface OnPersonalInfoListener : OnBaseButtonListener {
    fun onMore()
}
