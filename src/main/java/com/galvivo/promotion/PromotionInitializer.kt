package com.galvivo.promotion

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * Registers the promotion module at app startup, before the Promotion facade first looks it up.
 */
class PromotionInitializer : Initializer<PromotionInitializer> {
    override fun create(context: Context): PromotionInitializer {
        HiveModuleManager.discover(PromotionImpl)
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    }
}
