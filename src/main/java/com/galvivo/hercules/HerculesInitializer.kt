/*
 * Hooks the Hercules module into app startup and the lifecycle. It registers the module with the
 * module manager and subscribes to lifecycle events. When setup or initialization finishes, it
 * loads the native library and initializes the provider with the game and device ids. On sign-in
 * it hands the provider a player id. If loading or initialization fails, the app is finished.
 */
package com.galvivo.hercules

import android.content.Context

import androidx.startup.Initializer

import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.HiveHercules
import com.galvivo.standalone.HiveLifecycle

class HerculesInitializer : Initializer<HerculesInitializer>, HiveHercules {
    /**
     * androidx.startup runs the core initializer before create(), so discovery and listener
     * registration happen after core startup.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java)
    }

    override fun create(context: Context): HerculesInitializer {
        HiveModuleManager.discover(this)

        HiveLifecycle.registerHiveLifecycleListeners(object : HiveLifecycle.HiveLifecycleListener {
            override fun onSetupFinished() {
                processInitHercules()
            }

            override fun onInitializeFinished() {
                processInitHercules()
            }

            override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
                // Uses vid unless it is null or empty, in which case uid is used; for example, vid
                // "" with uid "42" yields "42".
                val playerId = if (hiveAccount.vid.isNullOrEmpty()) hiveAccount.uid else hiveAccount.vid
                ProviderHercules.setPlayerId(playerId)
            }
        })

        return this
    }

    /**
     * Both setup-finished and initialize-finished call this, so it runs once per such event.
     */
    private fun processInitHercules() {
        if (Configuration.useHercules) {
            Logger.w("[Hercules] Hercules is enabled.")
            try {
                System.loadLibrary("Hercules")
                ProviderHercules.initialize()
                ProviderHercules.setDeviceId(HiveLifecycle.account.did)
            } catch (e: Throwable) {
                // Without the native library the app is not allowed to keep running
                Logger.e("[Hercules] Hercules native library(so) does not found. $e")
                // Catching Throwable means an UnsatisfiedLinkError from loadLibrary, or any
                // failure in initialize or setDeviceId, ends the app.
                Android.finish()
            }
        } else {
            Logger.w("[Hercules] Hercules is disabled.")
        }
    }

    override fun getVersionInfo(): Map<String, String> {
        val versionInfo = HashMap<String, String>()
        versionInfo[ModuleCheckName.hive_Hercules] = "25.8.0"
        try {
            versionInfo[ModuleCheckName.hercules_Security] = "20250219"
        } catch (e: Throwable) {
        }
        return versionInfo
    }
}
