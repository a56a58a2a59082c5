package com.galvivo.module.googlesignin

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.service.GoogleBaseInitializer

/**
 * Registers the Google sign-in module (GoogleSignIn API), used when the configured sign-in method asks for it, at app startup; the listed initializers run first.
 */
class GoogleSignInInitializer : Initializer<GoogleSignInInitializer> {
    override fun create(context: Context): GoogleSignInInitializer {
        HiveModuleManager.discover(HiveModuleGoogleSignIn(context))
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java, GoogleBaseInitializer::class.java)
}
