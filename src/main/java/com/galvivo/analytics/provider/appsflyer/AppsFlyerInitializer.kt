/*
 * Runs as an AndroidX Startup initializer after HiveCoreInitializer and HiveInitializer,
 * registering itself with HiveModuleManager and forcing the AppsFlyer provider object to load. It
 * hands that provider to the analytics module and reports the module version together with the SDK
 * version.
 */
package com.galvivo.analytics.provider.appsflyer

import android.content.Context
import androidx.startup.Initializer
import com.appsflyer.AppsFlyerLib
import com.galvivo.analytics.AnalyticsModule
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.analytics.ProviderAppsFlyer

class AppsFlyerInitializer : Initializer<AppsFlyerInitializer>, ProviderAppsFlyer, AnalyticsModule {

    override fun create(context: Context): AppsFlyerInitializer {
        HiveModuleManager.discover(this)
        // Touch the provider object so it is initialized here
        AnalyticsProviderAppsFlyer
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java,
        )
    }

    override fun getProviderModuleInstance(): AnalyticsProviderAdapter {
        return AnalyticsProviderAppsFlyer
    }

    override fun getHiveModuleName(): String {
        // Delegates to the default implementation from ProviderAppsFlyer.
        return super<ProviderAppsFlyer>.getHiveModuleName()
    }

    override fun getVersionInfo(): Map<String, String> {
        return mutableMapOf<String, String>().also {
            it[ModuleCheckName.hive_Analytics_AppsFlyer] = "25.8.0"
            // If reading sdkVersion throws, the map holds only the module entry.
            kotlin.runCatching {
                it[ModuleCheckName.appsflyer_Sdk] = AppsFlyerLib.getInstance().sdkVersion
            }
        }
    }
}
