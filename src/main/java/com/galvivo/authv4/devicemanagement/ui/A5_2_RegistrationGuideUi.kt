package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.galvivo.authv4.devicemanagement.R

/**
 * Tells that this device is now registered: the date of registration and the device name, each
 * as a styled line.
 */
internal class A5_2_RegistrationGuideUi(
    parentActivity: Activity,
    private val dateOfRegistration: CharSequence,
    private val deviceName: CharSequence
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a5_2_registration_guide) {

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        (activity.findViewById<View>(R.id.hive_device_management_date_of_registration_content) as? TextView)?.text = dateOfRegistration
        (activity.findViewById<View>(R.id.hive_device_management_registered_device_name_content) as? TextView)?.text = deviceName
    }
}
