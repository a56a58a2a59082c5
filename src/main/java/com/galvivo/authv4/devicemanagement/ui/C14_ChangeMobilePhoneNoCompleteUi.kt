package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import com.galvivo.authv4.devicemanagement.R

/**
 * Tells that the registered phone number has been changed.
 */
internal class C14_ChangeMobilePhoneNoCompleteUi(parentActivity: Activity) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c14_change_mobile_phone_no_complete)
