package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import com.galvivo.authv4.devicemanagement.R

/**
 * Guide shown to a guest (or an under-13 user), who cannot use device management.
 */
internal class C0_GuestErrorGuideUi(parentActivity: Activity) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c0_guest_error_guide)
