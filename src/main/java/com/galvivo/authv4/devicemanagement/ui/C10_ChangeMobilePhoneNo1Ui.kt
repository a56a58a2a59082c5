/*
 * Shows the first step of changing a phone number by displaying the masked number it is given.
 * When onActive runs, it posts a Bundle carrying that same text to the listener on the main
 * thread.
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

class C10_ChangeMobilePhoneNo1Ui(
    parentActivity: Activity,
    private val hiddenPhoneNumberText: String,
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c10_change_mobile_phone_no_1) {

    private lateinit var phoneNumber: TextView

    /**
     * 버튼을 클릭하면 [OnBaseButtonListener.onActive]가 호출됩니다.
     */
    override fun onActive() {
        Bundle().apply {
            // The listener reads the number under the key "blindPhoneNumber", so the receiving
            // side must use this exact key.
            putString("blindPhoneNumber", hiddenPhoneNumberText)
        }.also { bundle ->
            Handler(Looper.getMainLooper()).post {
                listener?.onActive(bundle)
            }
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        phoneNumber = (activity.findViewById<View>(R.id.hive_device_management_phone_number) as TextView).apply {
            text = hiddenPhoneNumberText
        }

        refresh()
    }
}
