package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import com.galvivo.authv4.devicemanagement.R

/**
 * Guide shown when the account already has as many devices as allowed: active opens the device
 * list.
 */
internal class B2_DevicesExceededGuideUi(parentActivity: Activity) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_b2_devices_exceeded_guide)
