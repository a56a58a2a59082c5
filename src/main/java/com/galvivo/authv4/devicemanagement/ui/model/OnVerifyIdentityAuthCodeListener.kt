package com.galvivo.authv4.devicemanagement.ui.model

/**
 * The code entry screen (A4) for the registered number: resend the code or contact support.
 */
interface OnVerifyIdentityAuthCodeListener : OnBaseButtonListener {
    fun onResend()
    fun onContactCustomerSupport()
}
