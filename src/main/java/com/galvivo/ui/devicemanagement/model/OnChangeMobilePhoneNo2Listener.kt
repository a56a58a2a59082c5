package com.galvivo.ui.devicemanagement.model

import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener

/**
 * The buttons of the change-mobile-phone screen (C11) beyond the common ones.
 */
interface OnChangeMobilePhoneNo2Listener : OnBaseButtonListener {
    fun onResend()
    fun onContactCustomerSupport()
}
