/*
 * Registers the Google Play market module with the module manager when the app starts, after the
 * core, base and in-app purchase initializers have run, and hands out the PlayStore object as the
 * market instance. It also reports version strings, reading the billing client version from a
 * billing.properties resource when that resource can be loaded.
 */
package com.galvivo.iapv4.market.google

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.HiveActivity
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Initializer
import com.galvivo.iapv4.IapV4Module
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.iapv4.market.MarketGoogle
import java.util.Properties

class PlayStoreInitializer : Initializer<PlayStoreInitializer>, MarketGoogle, IapV4Module {
    override fun create(context: Context): PlayStoreInitializer {
        HiveModuleManager.discover(this)
        return this
    }

    /**
     * androidx.startup runs these three initializers before create is called on this one.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java,
            IapV4Initializer::class.java
        )
    }

    override fun getMarketModuleInstance(): BaseMarketAPI = PlayStore

    /**
     * When the properties resource cannot be read, it falls back to checking whether the billing
     * client class loads, returning "imported" or "not imported".
     */
    override fun getGoogleBillingVersion(context: Context): String {
        return try {
            val prop = Properties().apply {
                context.classLoader.getResourceAsStream("billing.properties").use { load(it) }
            }
            prop.getProperty("version")
        } catch (e: Throwable) {
            try {
                Class.forName("com.android.billingclient.api.BillingClient")
                "imported"
            } catch (e: Throwable) {
                "not imported"
            }
        }
    }

    override fun getVersionInfo(): Map<String, String> {
        val map = HashMap<String, String>()

        map[ModuleCheckName.hive_Iapv4_Google] = "25.8.0"

        // billing.properties may be missing; the billing client entry is then left out
        runCatching {
            val prop = Properties().apply {
                HiveActivity.recentActivity.classLoader.getResourceAsStream("billing.properties").use { load(it) }
            }
            // The resource is read through the most recent activity's class loader, not through a
            // passed context.
            map[ModuleCheckName.billing_Client] = prop.getProperty("version")
        }

        return map
    }
}
