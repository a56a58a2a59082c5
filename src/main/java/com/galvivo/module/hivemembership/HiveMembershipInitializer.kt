package com.galvivo.module.hivemembership

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * Registers the Hive membership module at app startup; the listed initializers run first.
 */
class HiveMembershipInitializer : Initializer<HiveMembershipInitializer> {
    override fun create(context: Context): HiveMembershipInitializer {
        HiveModuleManager.discover(HiveModuleHiveMembership())
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
}
