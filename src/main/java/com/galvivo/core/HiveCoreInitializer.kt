/*
 * Runs at app startup through androidx.startup and stores the application context in the companion
 * for HiveContext to fall back on. It declares no dependencies, so no other initializer has to run
 * first.
 */
package com.galvivo.core

import android.content.Context
import androidx.startup.Initializer

class HiveCoreInitializer : Initializer<HiveCoreInitializer> {

    override fun create(context: Context): HiveCoreInitializer {
        initContext = context.applicationContext
        Logger.coreLog("HiveCoreInitializer created.")
        return this
    }

    companion object {

        lateinit var initContext: Context

        fun isInitContextInitialized(): Boolean {
            return ::initContext.isInitialized
        }
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
