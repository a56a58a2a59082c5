package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import com.galvivo.authv4.devicemanagement.R

/**
 * Guide shown when this device is not registered with the subscribed account: active starts the
 * registration.
 */
internal class B1_NotRegisteredGuideUi(parentActivity: Activity) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_b1_not_registered_guide)
