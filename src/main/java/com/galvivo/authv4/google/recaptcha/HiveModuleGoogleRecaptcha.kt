/*
 * Runs reCAPTCHA through the module interface only when the reCAPTCHA library class loads, and
 * passes its result code and message straight to the caller. Any throwable is logged and reported
 * as -4 with a null message. getVersionInfo pairs a fixed module version with the library version
 * read from a bundled properties file.
 */
package com.galvivo.authv4.google.recaptcha

import com.galvivo.HiveActivity
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.GoogleRecaptcha
import java.util.HashMap
import java.util.Properties

// Module
internal class HiveModuleGoogleRecaptcha : GoogleRecaptcha {

    override fun executeRecaptcha(listener: (Int, String?) -> Unit) {
        try {
            // Fails when the reCAPTCHA library is not on the classpath
            Class.forName("com.google.android.recaptcha.Recaptcha")
            Recaptcha.execute { resultCode, message ->
                listener(resultCode, message)
            }
        } catch (e: Throwable) {
            LoggerImpl.w("Execute Recaptcha failed: $e")
            // This is also reached when execute itself throws, so -4 does not tell a missing
            // library apart from other failures.
            listener(-4, null)
        }
    }

    override fun getVersionInfo(): Map<String, String> {
        val versionInfo = HashMap<String, String>()
        versionInfo[ModuleCheckName.hive_Authv4_Google_Recaptcha] = "25.8.0"
        try {
            val properties = Properties()
            val `is` = HiveActivity.recentActivity.classLoader.getResourceAsStream("recaptcha.properties")
            `is`.use { properties.load(it) }
            versionInfo[ModuleCheckName.play_Services_Recaptcha] = properties.getProperty("version")
        } catch (e: Throwable) {
        }
        return versionInfo
    }
}
