/*
 * Holds the process-wide context used for resources and lets it be re-created for another
 * language. Until a value is set, the resource context falls back to the context stored by
 * HiveCoreInitializer. Setting it also seeds that stored context if startup has not run.
 * updateLocale passes a language tag through wrap, which builds a new configuration context only
 * when the locale actually changes.
 */
package com.galvivo.core

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

object HiveContext {

    private var resourceContextField: Context? = null

    var resourceContext: Context
        get() {
            // If no value was set and the initializer never ran, reading the lateinit initContext
            // throws.
            return resourceContextField ?: HiveCoreInitializer.initContext
        }
        set(value) {
            resourceContextField = value
            // Seeds initContext with the application context only when startup has not set it yet.
            if (!HiveCoreInitializer.isInitContextInitialized()) {
                HiveCoreInitializer.initContext = value.applicationContext
            }
        }

    fun updateLocale(language: String): Context {
        // An empty tag leaves the context unchanged and just logs; either way the current resource
        // context is returned.
        if (language.isEmpty()) {
            Logger.coreLog("language is empty")
        } else {
            resourceContext = wrap(resourceContext, language)
        }
        return resourceContext
    }

    fun wrap(context: Context, locale: Locale): Context {
        var newContext = context
        val configuration = Configuration(context.resources.configuration)
        // Only the first locale is compared; when it already matches, the same context instance
        // comes back.
        if (getSystemLocale(configuration) != locale) {
            setSystemLocale(configuration, locale)
            newContext = context.createConfigurationContext(configuration)
        }
        return newContext
    }

    fun wrap(context: Context, language: String): Context {
        // Only the exact lowercase tags zh-hans and zh-hant map to script-specific Chinese
        // locales. Anything else goes to Locale(language), so "ja" gives Japanese with no country.
        return when (language) {
            "zh-hans" -> wrap(context, Locale.SIMPLIFIED_CHINESE)
            "zh-hant" -> wrap(context, Locale.TRADITIONAL_CHINESE)
            else -> wrap(context, Locale(language))
        }
    }

    private fun getSystemLocale(config: Configuration): Locale {
        // Before API 24 the single deprecated locale field is used; from 24 on, the first entry of
        // the locale list is used.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.locales[0]!!
        } else {
            config.locale!!
        }
    }

    private fun setSystemLocale(config: Configuration, locale: Locale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale)
        } else {
            config.locale = locale
        }
    }

}
