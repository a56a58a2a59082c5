package com.galvivo.service

import android.app.Activity
import android.content.Context
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.GoogleBase
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * The Google base module: Play services availability (play-services-base) and the advertising
 * id (play-services-ads-identifier).
 */
internal class HiveModuleGoogleBase : GoogleBase {

    /**
     * True when Play services of at least [minApkVersion] are usable. When they are not and [show]
     * is set, a resolvable problem is shown to the user in [context] (an Activity).
     */
    override fun isGooglePlayServicesAvailable(context: Context, show: Boolean, minApkVersion: Int): Boolean {
        val availability = GoogleApiAvailability.getInstance()
        val status = runCatching { availability.isGooglePlayServicesAvailable(context, minApkVersion) }
            .getOrElse { ConnectionResult.SERVICE_MISSING }
        if (status == ConnectionResult.SUCCESS) return true

        LoggerImpl.w("[GoogleBase] Google Play services not available: ${availability.getErrorString(status)}")
        if (show && context is Activity && availability.isUserResolvableError(status)) {
            context.runOnUiThread {
                runCatching { availability.getErrorDialog(context, status, REQUEST_CODE_PLAY_SERVICES)?.show() }
            }
        }
        return false
    }

    /**
     * Reads the advertising id on a worker thread (the call blocks); the listener gets nulls when
     * it cannot be read.
     */
    override fun getAdvertisingClientInfo(activity: Activity, listener: (String?, Boolean?) -> Unit) {
        val context = activity.applicationContext
        Thread {
            val info = runCatching { AdvertisingIdClient.getAdvertisingIdInfo(context) }
                .onFailure { LoggerImpl.w("[GoogleBase] getAdvertisingIdInfo: $it") }
                .getOrNull()
            listener(info?.id, info?.isLimitAdTrackingEnabled)
        }.apply { name = "GoogleBaseAdvertisingId"; isDaemon = true }.start()
    }

    override fun getVersionInfo(): Map<String, String> = mapOf(ModuleCheckName.Play_Services_Ads_Identifier to "18.0.1")

    private companion object {
        const val REQUEST_CODE_PLAY_SERVICES = 9000
    }
}
