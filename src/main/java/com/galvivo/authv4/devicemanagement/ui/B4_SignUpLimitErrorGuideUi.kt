package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import com.galvivo.authv4.devicemanagement.R

/**
 * Guide shown when the phone number has reached the limit of subscriptions.
 */
internal class B4_SignUpLimitErrorGuideUi(parentActivity: Activity) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_b4_sign_up_limit_error_guide)
