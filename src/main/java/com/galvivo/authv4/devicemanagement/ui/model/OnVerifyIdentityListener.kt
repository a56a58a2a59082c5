package com.galvivo.authv4.devicemanagement.ui.model

import android.os.Bundle

/**
 * The phone verification screen (A3): send a code to the number in [onSend]'s bundle, or send
 * it again.
 */
interface OnVerifyIdentityListener : OnBaseButtonListener {
    fun onSend(summit: Bundle)
    fun onResend()
}
