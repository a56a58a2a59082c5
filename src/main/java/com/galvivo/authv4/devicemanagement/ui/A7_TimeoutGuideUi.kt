/*
 * Shows an error guide screen that displays an error code in brackets and an optional
 * customer-support link, and reports a tap on that link to an OnErrorGuideListener. The caller
 * passes the listener through the typed show overload, which hands it to the base class through
 * super. onCreate then binds the views, and the link's action calls onContactCustomerSupport,
 * which posts the listener call to the main thread.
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

class A7_TimeoutGuideUi(
    parentActivity: Activity,
    private val errorCodeText: String,
    private val hideCustomerSupport: Boolean,
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a7_timeout_guide) {

    private lateinit var errorCode: TextView
    private lateinit var customerSupport: TextView

    /**
     * 해당 UI의 결과를 수신하기 위한 listener와 함께 해당 UI를 띄웁니다.
     *
     * @param listener 결과를 수신하기 위한 listener
     */
    fun show(listener: OnErrorGuideListener?) {
        super.show(listener)
    }

    /**
     * 해당 버튼을 클릭하면 [OnErrorGuideListener.onContactCustomerSupport]가 호출됩니다.
     */
    fun onContactCustomerSupport() {
        // Posting to the main looper runs the callback on a later main-thread turn, after the
        // current click handling returns. A listener that is not an OnErrorGuideListener is
        // skipped by the safe cast.
        Handler(Looper.getMainLooper()).post {
            (listener as? OnErrorGuideListener)?.onContactCustomerSupport()
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        errorCode = (activity.findViewById<View>(R.id.hive_device_management_error_code) as TextView).apply {
            // The code is wrapped in brackets, so "1001" is shown as "[1001]".
            text = "[$errorCodeText]"
        }

        customerSupport = (activity.findViewById<View>(R.id.hive_device_management_contact_customer_support) as TextView).apply {
            setVisibleEffect(1.0f, 0.8f) {
                Logger.d("[DeviceManagement] $tag - customerSupport()")
                onContactCustomerSupport()
            }
            visibility = if (hideCustomerSupport) View.GONE else View.VISIBLE
        }

        refresh()
    }

    @Deprecated("Override function", ReplaceWith("show(listener: OnErrorGuideListener?)"))
    override fun show(listener: OnBaseButtonListener?) {
    }
}
