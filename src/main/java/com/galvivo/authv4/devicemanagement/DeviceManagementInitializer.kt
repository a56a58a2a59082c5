package com.galvivo.authv4.devicemanagement

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * Registers the device management module at app startup; the listed initializers run first.
 */
class DeviceManagementInitializer : Initializer<DeviceManagementInitializer> {
    override fun create(context: Context): DeviceManagementInitializer {
        HiveModuleManager.discover(DeviceManagement)
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
}
