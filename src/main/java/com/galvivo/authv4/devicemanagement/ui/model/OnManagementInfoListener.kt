package com.galvivo.authv4.devicemanagement.ui.model

/**
 * The device list (C1): rename or delete a device besides the common buttons.
 */
internal interface OnManagementInfoListener : OnBaseButtonListener {
    fun onEdit(deviceInfo: DeviceInfo)
    fun onDelete(deviceInfo: DeviceInfo)
}
