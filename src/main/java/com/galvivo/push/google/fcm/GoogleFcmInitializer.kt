/*
 * Runs at app startup through androidx.startup. It registers this module with HiveModuleManager,
 * adds an Fcm instance to PushImpl and reports the module's version strings.
 */
package com.galvivo.push.google.fcm

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.push.GoogleFcm
import com.galvivo.push.PushImpl

/**
 * firebase 초기화 프로바이더
 *
 */
class GoogleFcmInitializer : Initializer<GoogleFcmInitializer>, GoogleFcm {
    override fun create(context: Context): GoogleFcmInitializer {
        HiveModuleManager.discover(this)
        // The application context is passed, so the stored context lives as long as the app.
        PushImpl.addRemotePushInstance(Fcm(context.applicationContext, PushImpl.RemotePushType.FCM))
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        // These initializers are created first, so their setup has run before create is called.
        return listOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java
        )
    }

    override fun getVersionInfo(): Map<String, String> {
        val buildInfo = HashMap<String, String>()

        // getVersionInfo returns fixed values keyed by ModuleCheckName entries; nothing is read at
        // run time.
        buildInfo[ModuleCheckName.hive_Push_Google_Fcm] = "25.8.0"

        try {
            buildInfo[ModuleCheckName.firebase_Messaging] = "25.0.0"
        } catch (throwable: Throwable) {
        }

        return buildInfo
    }
}
