/*
 * Exposes Play in-app updates to the module layer only when the Play update library can be loaded.
 * Each call first looks up the library class by name. If that lookup or the delegated call throws,
 * flow callers get onNotAvailable and completion callers get false. getVersionInfo adds the
 * library version read from a bundled properties file.
 */
package com.galvivo.authv4.google.inappupdate

import com.galvivo.HiveActivity
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.GoogleInAppUpdate
import java.util.HashMap
import java.util.Properties

// Module
internal class HiveModuleInAppUpdate : GoogleInAppUpdate {
    /**
     * The delegate is lazy, so it is created only after a class check has passed.
     */
    private val googleInAppUpdate: InAppUpdate by lazy {
        InAppUpdate()
    }

    override fun launchAppUpdateFlow(appUpdateType: Int, listener: GoogleInAppUpdate.UpdateFlowListener) {
        try {
            // Fails when the Play app update library is not on the classpath
            Class.forName("com.google.android.play.core.appupdate.AppUpdateManager")
            googleInAppUpdate.launchAppUpdateFlow(appUpdateType, listener)
        } catch (e: Throwable) {
            listener.onNotAvailable()
        }
    }

    /**
     * Complete the update
     */
    override fun completeUpdate(listener: ((Boolean) -> Unit)?) {
        try {
            Class.forName("com.google.android.play.core.appupdate.AppUpdateManager")
            googleInAppUpdate.completeUpdate(listener)
        } catch (e: Throwable) {
            listener?.invoke(false)
        }
    }

    override fun getVersionInfo(): Map<String, String> {
        val versionInfo = HashMap<String, String>()
        versionInfo[ModuleCheckName.hive_Authv4_Google_Inappupdate] = "25.8.0"
        try {
            val properties = Properties()
            // A missing resource or a failed read is swallowed, which leaves only the module entry
            // in the map.
            val `is` = HiveActivity.recentActivity.classLoader.getResourceAsStream("app-update.properties")
            `is`.use { properties.load(it) }
            versionInfo[ModuleCheckName.google_Play_Appupdate] = properties.getProperty("version")
        } catch (e: Throwable) {
        }
        return versionInfo
    }
}
