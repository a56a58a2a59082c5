package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import com.galvivo.authv4.devicemanagement.R

/**
 * Guide shown when too many verification codes were sent from the device list.
 */
internal class C3_VerificationCodeLimitErrorGuideUi(parentActivity: Activity) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c3_verification_code_limit_error_guide)
