/*
 * Shows an error-guide screen with an error code and an optional customer-support link. Tapping
 * the link posts onContactCustomerSupport to an OnErrorGuideListener.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.authv4.devicemanagement.ui.model.OnErrorGuideListener
import com.galvivo.core.Logger
import com.galvivo.ui.effect.setVisibleEffect

import kotlin.ReplaceWith

class A6_ErrorGuideUi(
    parentActivity: Activity,
    private val errorCodeText: String,
    private val hideCustomerSupport: Boolean,
) : A0_BaseDeviceManagementUi(
    parentActivity,
    R.layout.hive_device_management_a6_error_guide
) {

    private var errorCode: TextView? = null
    private var customerSupport: TextView? = null


    /**
     * show ui
     */
    fun show(listener: OnErrorGuideListener?) {
        // The typed listener is required because onContactCustomerSupport reaches it only through
        // an "as?" cast; any other listener type gets no callback.
        super.show(listener)
    }

    /**
     * onContactCustomerSupport
     */
    fun onContactCustomerSupport() {
        // Posting runs the callback on a later main-looper pass, outside the click handler.
        Handler(Looper.getMainLooper()).post {
            (listener as? OnErrorGuideListener)?.onContactCustomerSupport()
        }
    }

    /**
     * onCreate
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        errorCode = (activity.findViewById<View>(R.id.hive_device_management_error_code) as TextView).apply {
            // The code is wrapped in brackets, so "E100" is shown as "[E100]".
            text = "[$errorCodeText]"
        }

        customerSupport = (activity.findViewById<View>(R.id.hive_device_management_contact_customer_support) as TextView).apply {
            setVisibleEffect(1f, 0.8f) {
                Logger.d("[DeviceManagement] ${this.tag} - customerSupport()")
                onContactCustomerSupport()
            }
            visibility = if(hideCustomerSupport) View.GONE else {
                View.VISIBLE
            }
        }
        refresh()
    }

    /**
     * This inherited overload ignores its argument, so callers must use the OnErrorGuideListener
     * version.
     */
    @Deprecated("Override function", ReplaceWith("show(listener: OnErrorGuideListener?)"))
    override fun show(listener: OnBaseButtonListener?) {
        // nothing
    }
}
