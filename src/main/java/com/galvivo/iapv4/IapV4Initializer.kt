package com.galvivo.iapv4

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * androidx.startup entry point that registers IapV4Impl with HiveModuleManager, before the market
 * modules that depend on it.
 */
class IapV4Initializer : Initializer<IapV4Initializer> {
    override fun create(context: Context): IapV4Initializer {
        HiveModuleManager.discover(IapV4Impl)
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java
        )
    }
}
