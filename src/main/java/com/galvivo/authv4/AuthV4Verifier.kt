/*
 * Takes a snapshot of device, locale, zone and app-version values into public read-only fields and
 * compares it with copies persisted through Property to detect change. checkDeviceChanged
 * refreshes the fields and returns true if checkDownload(false) reports a version change or any
 * field differs from its stored copy. saveDeviceInfo writes the fields back on a background
 * thread, collecting them first if that has not yet happened. checkDownload and
 * saveCheckDownloadResult form a separate pair that tracks the app version under one of two keys
 * chosen by isPrepare. Between them they share curVersion: the check sets it and the save persists
 * it.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.AuthVerifier
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

object AuthV4Verifier {
    /**
     * Each of these fields is null until checkDeviceChanged runs; curVersion is also set by
     * checkDownload.
     */
    var country: String? = null
        private set
    var language: String? = null
        private set
    var gameLanguage: String? = null
        private set
    var deviceModel: String? = null
        private set
    var osVersion: String? = null
        private set
    var osApiLevel: String? = null
        private set
    var isRooting: String? = null
        private set
    var advertisingId: String? = null
        private set
    var androidId: String? = null
        private set
    var mdn: String? = null
        private set
    var emulator: String? = null
        private set
    var zone: String? = null
        private set
    var did: String? = null
        private set
    var deviceId: String? = null
        private set
    var curVersion: String? = null
        private set

    /**
     * Set once the fields are filled, so saveDeviceInfo can skip collecting them again; it is
     * never reset.
     */
    @Deprecated("")
    private var isCheckDeviceChangedExecuted = false

    /**
     * Null and empty count as equal: ("", null) gives false, while ("a", null) gives true.
     */
    private fun isNotEquals(a: String?, b: String?): Boolean {
        return (a ?: "") != (b ?: "")
    }

    /**
     * Compares the current device info with the values saved by saveDeviceInfo().
     */
    @Deprecated("")
    @Synchronized
    fun checkDeviceChanged(): Boolean {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged()")

        // The fields are overwritten on every call, so a later saveDeviceInfo persists the newest
        // values.
        Android.let { android ->
            country = android.country
            language = android.language
            gameLanguage = ConfigurationImpl.hiveLanguage

            deviceModel = android.deviceModel
            osVersion = android.OSVersion
            osApiLevel = android.OSVersionCode.toString()
            isRooting = android.isRooting().toString()
            advertisingId = android.advertisingId
            androidId = android.androidId
            mdn = android.mobileDeviceNumber
            emulator = android.isEmulator()

            zone = Configuration.zone.name
            did = HiveLifecycle.getDid()
            curVersion = android.appVersion
        }
        isCheckDeviceChangedExecuted = true

        var isResult = false

        val prevSavedCountry = Property.INSTANCE.getValue("authv4.devicecheck_country")
        val prevSavedLanguage = Property.INSTANCE.getValue("authv4.devicecheck_language")
        val prevSavedGameLanguage = Property.INSTANCE.getValue("authv4.devicecheck_game_language")
        val prevSavedDeviceModel = Property.INSTANCE.getValue("authv4.devicecheck_device_model")
        val prevSavedOsVersion = Property.INSTANCE.getValue("authv4.devicecheck_os_version")
        val prevSavedOsApiLevel = Property.INSTANCE.getValue("authv4.devicecheck_os_api_level")
        val prevSavedIsRooting = Property.INSTANCE.getValue("authv4.devicecheck_is_rooting")
        val prevSavedAdvertisingId = Property.INSTANCE.getValue("authv4.devicecheck_advertising_id")
        val prevSavedAndroidId = Property.INSTANCE.getValue("authv4.devicecheck_android_id")
        val prevSavedMdn = Property.INSTANCE.getValue("authv4.devicecheck_mdn")
        val prevSavedEmulator = Property.INSTANCE.getValue("authv4.devicecheck_emulator")
        val prevSavedZone = Property.INSTANCE.getValue("authv4.devicecheck_zone")
        val prevSavedDid = Property.INSTANCE.getValue("authv4.devicecheck_did")
        val prevSavedVersion = Property.INSTANCE.getValue("authv4.devicecheck_app_version")

        // The result starts from the version check against "authv4.download_check_app_ver". Each
        // comparison below can only raise it to true, never lower it. checkDownload also rewrites
        // curVersion with the same appVersion read above.
        isResult = checkDownload(false)

        if (isNotEquals(country, prevSavedCountry)) {
            isResult = true
        }

        if (isNotEquals(language, prevSavedLanguage)) {
            isResult = true
        }

        if (isNotEquals(gameLanguage, prevSavedGameLanguage)) {
            isResult = true
        }

        if (isNotEquals(deviceModel, prevSavedDeviceModel)) {
            isResult = true
        }

        if (isNotEquals(osVersion, prevSavedOsVersion)) {
            isResult = true
        }

        if (isNotEquals(osApiLevel, prevSavedOsApiLevel)) {
            isResult = true
        }

        if (isNotEquals(isRooting, prevSavedIsRooting)) {
            isResult = true
        }

        if (isNotEquals(advertisingId, prevSavedAdvertisingId)) {
            isResult = true
        }

        if (isNotEquals(androidId, prevSavedAndroidId)) {
            isResult = true
        }

        if (isNotEquals(mdn, prevSavedMdn)) {
            isResult = true
        }

        if (isNotEquals(emulator, prevSavedEmulator)) {
            isResult = true
        }

        if (isNotEquals(zone, prevSavedZone)) {
            isResult = true
        }

        if (isNotEquals(did, prevSavedDid)) {
            isResult = true
        }

        // This compares against the devicecheck app-version key, which is separate from the key
        // checked by checkDownload.
        if (isNotEquals(curVersion, prevSavedVersion)) {
            isResult = true
        }

        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged() : $isResult")
        return isResult
    }


    /**
     * Returns true when the stored version for the chosen mode differs from the current one after
     * trimming. For example, stored " 1.2 " against current "1.2" gives false. If nothing is
     * stored, the result stays true, and in prepare mode a NEW_INSTALL funnel log is also sent.
     */
    fun checkDownload(isPrepare: Boolean): Boolean {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDownload(), isPrepare: $isPrepare")

        var isResult = true
        val prevSavedVersion = if (isPrepare) {
            Property.INSTANCE.getValue("authv4.prepare_download_check_app_ver")
        } else {
            Property.INSTANCE.getValue("authv4.download_check_app_ver")
        }
        // Updates the shared curVersion that saveCheckDownloadResult persists. Saving without a
        // prior check stores whatever curVersion already holds, which may be null.
        curVersion = Android.appVersion

        if (prevSavedVersion != null) {
            try {
                isResult = prevSavedVersion.trim() != curVersion?.trim()

                // prevVersion이나 cryVersion이 비어있어도 true일 수 있습니다.
            } catch (e: Exception) {
                e.printStackTrace()
                // An exception during the comparison makes the version count as unchanged.
                isResult = false
            }
        } else if (isPrepare) {
            AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NEW_INSTALL)
        }

        if (isResult) {
            LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier][checkDownload] isUpdatedVersion true : updated app had been installed. ${curVersion}")
        } else {
            LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier][checkDownload] isUpdatedVersion false : current version is ${curVersion}")
        }

        return isResult
    }


    /**
     * Stores curVersion under the key for the chosen mode and returns the result of
     * writeProperties. Call it after checkDownload so the next check compares against the version
     * seen now.
     */
    @Synchronized
    fun saveCheckDownloadResult(isPrepare: Boolean): Boolean {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] saveCheckDownloadResult(), isPrepare: $isPrepare")

        if (isPrepare) {
            Property.INSTANCE.setValue(
                "authv4.prepare_download_check_app_ver",
                curVersion
            )
        } else {
            Property.INSTANCE.setValue(
                "authv4.download_check_app_ver",
                curVersion
            )
        }
        return Property.INSTANCE.writeProperties()
    }

    /**
     * Saves the device info in the background, collecting it first if it hasn't been yet.
     */
    @Deprecated("")
    @Synchronized
    fun saveDeviceInfo() {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] saveDeviceInfo()")

        // The @Synchronized lock is held only while the thread is started. The body runs after the
        // method returns, and only the inner checkDeviceChanged call is synchronized.
        Thread {
            if (!isCheckDeviceChangedExecuted) {
                checkDeviceChanged()
            }

            Property.INSTANCE.setValue("authv4.devicecheck_country", country)
            Property.INSTANCE.setValue("authv4.devicecheck_language", language)
            Property.INSTANCE.setValue("authv4.devicecheck_game_language", gameLanguage)
            Property.INSTANCE.setValue("authv4.devicecheck_device_model", deviceModel)
            Property.INSTANCE.setValue("authv4.devicecheck_os_version", osVersion)
            Property.INSTANCE.setValue("authv4.devicecheck_os_api_level", osApiLevel)
            Property.INSTANCE.setValue("authv4.devicecheck_is_rooting", isRooting)
            Property.INSTANCE.setValue("authv4.devicecheck_advertising_id", advertisingId)
            Property.INSTANCE.setValue("authv4.devicecheck_android_id", androidId)
            Property.INSTANCE.setValue("authv4.devicecheck_mdn", mdn)
            Property.INSTANCE.setValue("authv4.devicecheck_emulator", emulator)
            Property.INSTANCE.setValue("authv4.devicecheck_did", did)
            Property.INSTANCE.setValue("authv4.devicecheck_zone", zone)
            Property.INSTANCE.setValue("authv4.devicecheck_app_version", curVersion)

            // A single write after all fourteen setValue calls persists the whole snapshot
            // together.
            Property.INSTANCE.writeProperties()
        }.start()
    }

    fun startSession() {
        // Always passes true.
        AuthVerifier.startSession(true)
    }
}
