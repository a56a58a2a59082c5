package com.galvivo.analytics

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.analytics.consentmode.ConsentModeImpl
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

class AnalyticsInitializer: Initializer<AnalyticsInitializer> {
    /**
     * Registers the analytics module and its consent-mode module with the module manager at app
     * startup.
     */
    override fun create(context: Context): AnalyticsInitializer {
        HiveModuleManager.discover(AnalyticsImpl)
        HiveModuleManager.discover(ConsentModeImpl)
        return this
    }

    /**
     * Core and base startup must run first so their state exists before the module is discovered.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    }
}
