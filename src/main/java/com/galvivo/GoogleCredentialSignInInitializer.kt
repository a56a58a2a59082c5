/*
 * Registers the Google credential sign-in module with the module manager at startup through
 * AndroidX App Startup, after the core, base and Google base initializers.
 */
package com.galvivo

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.googlecredentialsignin.HiveModuleGoogleCredentialSignIn
import com.galvivo.service.GoogleBaseInitializer

class GoogleCredentialSignInInitializer: Initializer<GoogleCredentialSignInInitializer> {
    override fun create(context: Context): GoogleCredentialSignInInitializer {
        HiveModuleManager.discover(HiveModuleGoogleCredentialSignIn(context))
        return this
    }

    /**
     * App Startup initializes each listed class before create() is called on this one.
     */
    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        return mutableListOf(
            HiveCoreInitializer::class.java, HiveInitializer::class.java, GoogleBaseInitializer::class.java
        )
    }
}
