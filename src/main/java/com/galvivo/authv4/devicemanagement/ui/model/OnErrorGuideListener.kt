package com.galvivo.authv4.devicemanagement.ui.model

/**
 * An error or timeout guide: the common buttons plus the customer support link.
 */
interface OnErrorGuideListener : OnBaseButtonListener {
    fun onContactCustomerSupport()
}
