package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import com.galvivo.authv4.devicemanagement.R

/**
 * Asks to confirm the deletion of a device: active deletes it.
 */
internal class C2_DeleteGuideUi(parentActivity: Activity) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c2_delete_guide)
