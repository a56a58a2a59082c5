package com.galvivo.userengagement

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * Registers the user engagement module at app startup; creating it registers its lifecycle, so
 * deep links arriving with the first activity are seen.
 */
class UserEngagementInitializer : Initializer<UserEngagementInitializer> {
    override fun create(context: Context): UserEngagementInitializer {
        HiveModuleManager.discover(UserEngagementModular())
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    }
}
