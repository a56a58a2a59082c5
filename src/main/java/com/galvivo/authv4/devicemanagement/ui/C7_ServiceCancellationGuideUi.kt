package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import com.galvivo.authv4.devicemanagement.R

/**
 * Asks to confirm ending the device management subscription: active starts the verification.
 */
internal class C7_ServiceCancellationGuideUi(parentActivity: Activity) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c7_service_cancellation_guide)
