package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import com.galvivo.authv4.devicemanagement.R

/**
 * Tells that the device management subscription has ended.
 */
internal class C8_ServiceCancellationCompleteUi(parentActivity: Activity) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c8_service_cancellation_complete)
