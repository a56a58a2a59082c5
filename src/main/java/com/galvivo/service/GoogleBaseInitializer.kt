package com.galvivo.service

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * Registers the Google base module at app startup, after the core.
 */
class GoogleBaseInitializer : Initializer<GoogleBaseInitializer> {
    override fun create(context: Context): GoogleBaseInitializer {
        HiveModuleManager.discover(HiveModuleGoogleBase())
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(HiveCoreInitializer::class.java)
}
