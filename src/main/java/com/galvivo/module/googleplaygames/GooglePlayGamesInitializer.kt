/*
 * create builds a HiveModuleGooglePlayGames from the startup Context and hands it to
 * HiveModuleManager.discover. GoogleBaseInitializer joins the two core initializers in
 * dependencies, so it also finishes before this module is registered.
 */
package com.galvivo.module.googleplaygames

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.service.GoogleBaseInitializer

/**
 * Registers the Play Games module at app startup; the listed initializers run first.
 */
class GooglePlayGamesInitializer : Initializer<GooglePlayGamesInitializer> {
    override fun create(context: Context): GooglePlayGamesInitializer {
        HiveModuleManager.discover(HiveModuleGooglePlayGames(context))
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java, GoogleBaseInitializer::class.java)
}
