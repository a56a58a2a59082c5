/*
 * Defines the module contract for analytics providers and helpers that find a registered provider
 * module. A provider type maps to a module name, the name is looked up in HiveModuleManager, and
 * the result is returned only if it implements this interface.
 */
package com.galvivo.analytics

import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName

interface AnalyticsModule: HiveModule {

    fun getProviderModuleInstance(): AnalyticsProviderAdapter

    companion object {
        /**
         * Types other than the five listed map to null.
         */
        private fun getHiveModuleNameFromAnalyticsProviderType(providerType: AnalyticsProviderAdapter.AnalyticsProviderType): String? {
            when (providerType) {
                AnalyticsProviderAdapter.AnalyticsProviderType.FIREBASE -> return HiveModuleName.analytics_Provider_Firebase
                AnalyticsProviderAdapter.AnalyticsProviderType.ADJUST -> return HiveModuleName.analytics_Provider_Adjust
                AnalyticsProviderAdapter.AnalyticsProviderType.APPSFLYER -> return HiveModuleName.analytics_Provider_AppsFlyer
                AnalyticsProviderAdapter.AnalyticsProviderType.SINGULAR -> return HiveModuleName.analytics_Provider_Singular
                AnalyticsProviderAdapter.AnalyticsProviderType.AIRBRIDGE -> return HiveModuleName.analytics_Provider_Airbridge
                else -> {}
            }
            return null
        }

        /**
         * Null when nothing is registered under the name or the registered module is not an
         * AnalyticsModule.
         */
        internal fun getProvider(hiveModuleName: String): AnalyticsModule? {
            val store = HiveModuleManager.getHiveModule(hiveModuleName)
            if (null != store) {
                if (store is AnalyticsModule) {
                    return store
                }
            }
            return null
        }

        internal fun getProvider(hiveModule: HiveModule): AnalyticsModule? = getProvider(hiveModule.hiveModuleName)

        /**
         * Null when the type has no module name or no matching module is registered.
         */
        internal fun getProvider(providerType: AnalyticsProviderAdapter.AnalyticsProviderType): AnalyticsModule? {
            val moduleName = getHiveModuleNameFromAnalyticsProviderType(providerType)
            if (null != moduleName) {
                return getProvider(moduleName)
            }
            return null
        }
    }

}
