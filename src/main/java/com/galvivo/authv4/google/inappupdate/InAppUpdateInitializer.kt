/*
 * Hands a new HiveModuleInAppUpdate to HiveModuleManager.discover when androidx.startup runs this
 * initializer, which happens once and only after every initializer named in dependencies has run.
 */
package com.galvivo.authv4.google.inappupdate

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.service.GoogleBaseInitializer

/**
 * Registers the in-app update module at app startup; the listed initializers run first.
 */
class InAppUpdateInitializer : Initializer<InAppUpdateInitializer> {
    override fun create(context: Context): InAppUpdateInitializer {
        // The context goes unused; the module is registered without it.
        HiveModuleManager.discover(HiveModuleInAppUpdate())
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java, GoogleBaseInitializer::class.java)
}
