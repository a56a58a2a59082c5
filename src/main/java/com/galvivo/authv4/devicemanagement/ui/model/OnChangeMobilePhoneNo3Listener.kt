package com.galvivo.authv4.devicemanagement.ui.model

import android.os.Bundle

/**
 * The new phone number screen (C12): send a code to the number in [onSend]'s bundle, or open
 * the terms ("more").
 */
interface OnChangeMobilePhoneNo3Listener : OnBaseButtonListener {
    fun onSend(summit: Bundle)
    fun onMore()
}
