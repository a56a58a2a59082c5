package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.os.Bundle
import com.galvivo.authv4.devicemanagement.ui.C0_GuestErrorGuideUi
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener

/**
 * Tells a guest (or an under-13 user) that device management is not available; [listener] runs
 * once when the guide is left by any button.
 */
internal class C0_GuestErrorGuide(
    private val activity: Activity,
    private var listener: (() -> Unit)?
) {
    private fun callback() {
        listener?.invoke()
        listener = null
    }

    fun start() {
        val ui = C0_GuestErrorGuideUi(activity)
        ui.show(object : OnBaseButtonListener {
            override fun onActive(summit: Bundle?) {
                callback()
                ui.finish()
            }

            override fun onClose() {
                callback()
                ui.finish()
            }
        })
    }
}
