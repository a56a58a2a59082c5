package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.galvivo.authv4.devicemanagement.R

/**
 * Tells that deleting a device failed, with the error code.
 */
internal class C4_DeleteErrorGuideUi(
    parentActivity: Activity,
    private val errorCodeText: String
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c4_delete_error_guide) {

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // Shown in brackets, as the other error guides do: "3101" reads "[3101]".
        (activity.findViewById<View>(R.id.hive_device_management_error_code) as? TextView)?.text = "[$errorCodeText]"
    }
}
