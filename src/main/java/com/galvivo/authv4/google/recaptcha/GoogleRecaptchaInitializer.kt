/*
 * Hands a new HiveModuleGoogleRecaptcha to HiveModuleManager.discover when androidx.startup runs
 * this initializer, which happens once and only after every initializer named in dependencies has
 * run.
 */
package com.galvivo.authv4.google.recaptcha

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.service.GoogleBaseInitializer

/**
 * Registers the reCAPTCHA module at app startup; the listed initializers run first.
 */
class GoogleRecaptchaInitializer : Initializer<GoogleRecaptchaInitializer> {
    override fun create(context: Context): GoogleRecaptchaInitializer {
        // The context goes unused; the module is registered without it.
        HiveModuleManager.discover(HiveModuleGoogleRecaptcha())
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java, GoogleBaseInitializer::class.java)
}
