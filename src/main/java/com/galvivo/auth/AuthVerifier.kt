/*
 * Decides at startup whether a download report or a device-information update must be sent to the
 * server, then starts a session tracker that records foreground time. It also reports the recorded
 * sessions. verifier picks at most one network call: a download report when the stored app version
 * differs from the current one, otherwise a DID update when any stored device field has changed.
 * Every path then calls startSession and posts the listener to the main thread. Session state
 * lives in the object's fields and is mirrored into Property so it survives restarts.
 * onActivityStarted and onActivityStoped do nothing until startSession has set isSessionExecuted.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.galvivo.Configuration
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.put
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Singleton holding mutable session state. Each field below is loaded from Property on first use
 * and written back after every change.
 */
object AuthVerifier {
    private const val TAG = AuthDataInterface.TAG
    /**
     * Set by startSession. When true, sendSessions clears the queue locally instead of sending the
     * session log request.
     */
    private var isAuthV4: Boolean = false
    /**
     * Closed sessions needed before a send is due. Read from Property in startSession (default 1)
     * and replaced by the server reply in sendSessions.
     */
    private var session_max_num = 1
    /**
     * Seconds since the last send after which a send is due. Read from Property (default 0) and
     * replaced by the server reply.
     */
    private var session_max_time = 0
    /**
     * Epoch seconds when the app last stopped. -1 means not yet loaded, and loadSessions then
     * reads it from Property.
     */
    private var lastStopTime = -1L
    /**
     * Epoch seconds of the last successful send. -1 means not yet loaded from Property.
     */
    private var lastSendTime = -1L
    /**
     * The open session, holding the keys start (epoch seconds) and length (seconds). It is moved
     * into sessions once the app has been stopped for more than SESSION_DEFAULT_ONE_LIMIT_TIME.
     */
    private var lastSession = JSONObject()
    /**
     * Closed sessions waiting to be reported. Each element is a start/length object like
     * lastSession.
     */
    private var sessions = JSONArray()
    /**
     * Gates onActivityStarted and onActivityStoped. It becomes true only inside startSession.
     */
    private var isSessionExecuted = false

    /**
     * Seconds a stop may last before the open session is closed. A restart within this window
     * continues the same session.
     */
    private const val SESSION_DEFAULT_ONE_LIMIT_TIME = 10

    /**
     * Download or DIDCheck or SessionCheck
     */
    fun verifier(listener: () -> Unit) {
        // Runs the download check first. The DID check is made only when no download report is
        // due, so at most one of the two requests is sent per call.
        LoggerImpl.d(TAG, "[AuthVerifier] verifier()")

        // Download Check
        if (checkDownload()) {
            // checkDownload returned true, meaning no stored version or a different one. This
            // report stores the current version and the full device snapshot that checkDID
            // compares against later.
            val activeUser = AuthNetwork.ActiveUser.download()
            activeUser.request {
                if (it.response.isSuccess) {
                    // Storing the version here makes checkDownload return false on the next
                    // launch, unless the stored value is unavailable then.
                    Property.INSTANCE.setValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION, Android.appVersion)
                    val appVersion = Android.appVersion
                    val mdn = Android.mobileDeviceNumber
                    val androidId = Android.androidId
                    val osVersionString = Android.OSVersion
                    val isRootDeviceString = Android.isRooting().toString()
                    // Prefers the DID returned by the server and falls back to the current one.
                    // The chosen value is stored as the DID snapshot.
                    val did = if (it.response.did.isNotBlank()) it.response.did else HiveLifecycle.did
                    val zoneCode = Configuration.zone.name
                    val country = Android.country
                    val language = Android.languageCode
                    val hiveLanguage = ConfigurationImpl.hiveLanguage
                    val deviceModel = Android.deviceModel
                    val osApiLevel = Android.OSVersionCode.toString()
                    val isEmulator = Android.isEmulator()
                    val advertisingId = Android.advertisingId

                    // Only non-empty values are written here. A field that is empty now keeps
                    // whatever value was stored before.
                    if (!TextUtils.isEmpty(mdn)) Property.INSTANCE.setValue(AuthKeys.DIDCHECK_MDN, mdn)
                    if (!TextUtils.isEmpty(androidId)) Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ANDROID_ID, androidId)
                    if (!TextUtils.isEmpty(osVersionString)) Property.INSTANCE.setValue(AuthKeys.DIDCHECK_OS_VERSION, osVersionString)
                    if (!TextUtils.isEmpty(isRootDeviceString)) Property.INSTANCE.setValue(AuthKeys.DIDCHECK_IS_ROOTING, isRootDeviceString)
                    if (!TextUtils.isEmpty(did)) Property.INSTANCE.setValue(AuthKeys.DIDCHECK_DID, did)
                    if (!TextUtils.isEmpty(zoneCode)) Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ZONE, zoneCode)
                    if (!TextUtils.isEmpty(country)) Property.INSTANCE.setValue(AuthKeys.DIDCHECK_COUNTRY, country)
                    if (!TextUtils.isEmpty(language)) Property.INSTANCE.setValue(AuthKeys.DIDCHECK_LANGUAGE, language)
                    if (!TextUtils.isEmpty(hiveLanguage)) Property.INSTANCE.setValue(AuthKeys.DIDCHECK_GAME_LANGUAGE, hiveLanguage)
                    if (!TextUtils.isEmpty(deviceModel)) Property.INSTANCE.setValue(AuthKeys.DIDCHECK_DEVICE_MODEL, deviceModel)
                    if (!TextUtils.isEmpty(osApiLevel)) Property.INSTANCE.setValue(AuthKeys.DIDCHECK_OS_API_LEVEL, osApiLevel)
                    if (!TextUtils.isEmpty(isEmulator)) Property.INSTANCE.setValue(AuthKeys.DIDCHECK_EMULATOR, isEmulator)
                    if (!TextUtils.isEmpty(advertisingId)) Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ADVERTISING_ID, advertisingId)
                    if (!TextUtils.isEmpty(appVersion)) Property.INSTANCE.setValue(AuthKeys.DIDCHECK_APP_VERSION, appVersion)

                    // The server's session limits are stored so that startSession, called just
                    // below, reads them as session_max_num and session_max_time.
                    Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_NUM, it.response.session_max_num.toString())
                    Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_TIME, it.response.session_max_time.toString())
                    Property.INSTANCE.writeProperties()

                    if (it.response.did.isNotBlank()) {
                        HiveLifecycle.did = it.response.did
                    }
                }

                // Runs whether or not the request succeeded, so session tracking always starts
                // after verifier.
                startSession()
                // Posting to the main looper makes the listener run on the main thread, whatever
                // thread delivers the request callback.
                Handler(Looper.getMainLooper()).post {
                    listener()
                }
            }
        } else {
            // DIDCheck
            if (checkDID()) {
                // Reached only when the app version is unchanged but at least one of the fourteen
                // fields compared in checkDID differs from its stored value.
                val activeUser = AuthNetwork.ActiveUser.updateDid()
                activeUser.request {
                    if (it.response.isSuccess) {
                        val mdn = Android.mobileDeviceNumber
                        val androidId = Android.androidId
                        val osVersionString = Android.OSVersion
                        val isRootDeviceString = Android.isRooting().toString()
                        val zoneCode = ConfigurationImpl.getZone().name
                        val did = HiveLifecycle.did
                        val country = Android.country
                        val language = Android.languageCode
                        val hiveLanguage = ConfigurationImpl.hiveLanguage
                        val deviceModel = Android.deviceModel
                        val osApiLevel = Android.OSVersionCode.toString()
                        val isEmulator = Android.isEmulator()
                        val advertisingId = Android.advertisingId
                        val appVersion = Android.appVersion

                        // Unlike the download branch, every field is written, with empty or null
                        // stored as "". The snapshot then matches the current values field for
                        // field, and checkDID returns false next time unless something changes
                        // again.
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_MDN, if (TextUtils.isEmpty(mdn)) "" else mdn)
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ANDROID_ID, if (TextUtils.isEmpty(androidId)) "" else androidId)
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_OS_VERSION, if (TextUtils.isEmpty(osVersionString)) "" else osVersionString)
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_IS_ROOTING, if (TextUtils.isEmpty(isRootDeviceString)) "" else isRootDeviceString)
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ZONE, if (TextUtils.isEmpty(zoneCode)) "" else zoneCode)
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_DID, if (TextUtils.isEmpty(did)) "" else did)
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_COUNTRY, if (TextUtils.isEmpty(country)) "" else country)
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_LANGUAGE, if (TextUtils.isEmpty(language)) "" else language)
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_GAME_LANGUAGE, if (TextUtils.isEmpty(hiveLanguage)) "" else hiveLanguage)
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_DEVICE_MODEL, if (TextUtils.isEmpty(deviceModel)) "" else deviceModel)
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_OS_API_LEVEL, if (TextUtils.isEmpty(osApiLevel)) "" else osApiLevel)
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_EMULATOR, if (TextUtils.isEmpty(isEmulator)) "" else isEmulator)
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ADVERTISING_ID, if (TextUtils.isEmpty(advertisingId)) "" else advertisingId)
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_APP_VERSION, if (TextUtils.isEmpty(appVersion)) "" else appVersion)
                        Property.INSTANCE.writeProperties()

                        if (it.response.did.isNotBlank()) {
                            HiveLifecycle.did = it.response.did
                        }
                    }

                    startSession()
                    Handler(Looper.getMainLooper()).post {
                        listener()
                    }
                }
            } else {
                // Nothing changed since the last report, so no request is made and the session
                // starts at once.
                startSession()
                Handler(Looper.getMainLooper()).post {
                    listener()
                }
            }
        }
    }

    /**
     * Same as startSession(false), which keeps the session log request enabled.
     */
    fun startSession(): Boolean? {
        return startSession(false)
    }

    /**
     * Session Check
     */
    fun startSession(isAuthV4: Boolean): Boolean? {
        // Stored in a field because sendSessions reads it later, possibly from a different call.
        this.isAuthV4 = isAuthV4

        // A missing value gives 1 through the elvis operator, and a non-numeric value throws in
        // toInt and also gives 1. With the default, one closed session is enough to trigger a
        // send.
        session_max_num = try {
            Property.INSTANCE.getValue(AuthKeys.SESSION_LIMIT_NUM)?.toInt() ?: 1
        } catch (e: Exception) {
            1
        }

        // Missing or unparsable gives 0, so any send more than one second after the last one
        // counts as past the interval.
        session_max_time = try {
            Property.INSTANCE.getValue(AuthKeys.SESSION_LIMIT_TIME)?.toInt() ?: 0
        } catch (e: Exception) {
            0
        }

        LoggerImpl.d(TAG, "SessionCheck initialize")

        // Must be set before onActivityStarted, which returns early while this flag is false.
        isSessionExecuted = true

        // Loads stored session state and may send sessions at once, so the first start behaves
        // like an activity start.
        onActivityStarted()

        // Always returns true; the nullable type is never used for null here.
        return true
    }

    private fun getCurrentTime(): Long {
        // Whole seconds since the epoch; integer division drops milliseconds, e.g. 12,345 ms gives
        // 12. All stored times and lengths use this unit.
        return System.currentTimeMillis() / 1000
    }

    /**
     * Treats null and empty as equal, so a field that was never stored matches an empty current
     * value. Whitespace is not trimmed, so "a " differs from "a".
     */
    private fun isEquals(toStr: String?, fromStr: String?): Boolean {
        val toTrim = if (TextUtils.isEmpty(toStr)) "" else toStr ?: ""
        val fromTrim = if (TextUtils.isEmpty(fromStr)) "" else fromStr ?: ""
        return TextUtils.equals(toTrim, fromTrim)
    }

    private fun checkDownload(): Boolean {
        LoggerImpl.d(TAG, "[AuthVerifier] checkDownload()")
        // Starts as true so a first install, with no stored version, reports a download.
        var isUpdatedVersion = true
        // A null app version is compared as "", so it differs from any stored non-blank version.
        val appVersion = Android.appVersion ?: ""
        val beforeVersion = Property.INSTANCE.getValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION)
        // Trims both versions before comparing, so surrounding whitespace alone does not count as
        // an update. If the comparison throws, no download is reported.
        if (beforeVersion != null) {
            try {
                isUpdatedVersion = !TextUtils.equals(beforeVersion.trim(), appVersion.trim())
            } catch (e: Exception) {
                isUpdatedVersion = false
                LoggerImpl.w(TAG, "[AuthVerifier] checkDownload() Exception : $e")
            }
        } else {
            // No stored version is taken as a new install and logged to analytics. The method
            // still returns true.
            AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NEW_INSTALL)
        }

        if (isUpdatedVersion) {
            LoggerImpl.d(TAG, "[AuthVerifier][checkDownload] isUpdatedVersion true : updated app had been installed")
        } else {
            LoggerImpl.d(TAG, "[AuthVerifier][checkDownload] isUpdatedVersion false : current version is $appVersion")
        }
        return isUpdatedVersion
    }

    private fun checkDID(): Boolean {
        LoggerImpl.d(TAG, "[AuthVerifier] checkDID()")
        // Starts false and becomes true on the first difference. The checks do not stop early, so
        // all fourteen fields are always compared.
        var isUpdate = false
        val mdn = Android.mobileDeviceNumber
        val androidId = Android.androidId
        val osVersionString = Android.OSVersion
        val isRootDeviceString = Android.isRooting().toString()
        val zoneCode = ConfigurationImpl.getZone().name
        val did = HiveLifecycle.did
        val country = Android.country
        val language = Android.languageCode
        val hiveLanguage = ConfigurationImpl.hiveLanguage
        val deviceModel = Android.deviceModel
        val osApiLevel = Android.OSVersionCode.toString()
        val isEmulator = Android.isEmulator()
        val advertisingId = Android.advertisingId
        val appVersion = Android.appVersion

        val beforeMdn = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_MDN)
        val beforeDid = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_DEVICE_ID)
        val beforeAndroidId = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_ANDROID_ID)
        val beforeOSVersion = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_OS_VERSION)
        val beforeDID = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_DID)
        val beforeRootDevice = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_IS_ROOTING)
        val beforeZone = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_ZONE)
        val beforeCountry = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_COUNTRY)
        val beforeLanguage = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_LANGUAGE)
        val beforeGameLanguage = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_GAME_LANGUAGE)
        val beforeDeviceModel = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_DEVICE_MODEL)
        val beforeOsApiLevel = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_OS_API_LEVEL)
        val beforeIsEmulator = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_EMULATOR)
        val beforeAdvertisingId = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_ADVERTISING_ID)
        val beforeAppVersion = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_APP_VERSION)

        // Each current value is compared with the value stored by the last successful report. Any
        // single mismatch triggers a DID update, e.g. only the language changing from en to ko.
        if (!isEquals(mdn, beforeMdn)) isUpdate = true
        if (!isEquals(androidId, beforeAndroidId)) isUpdate = true
        if (!isEquals(osVersionString, beforeOSVersion)) isUpdate = true
        if (!isEquals(isRootDeviceString, beforeRootDevice)) isUpdate = true
        if (!isEquals(zoneCode, beforeZone)) isUpdate = true
        if (!isEquals(did, beforeDID)) isUpdate = true
        if (!isEquals(country, beforeCountry)) isUpdate = true
        if (!isEquals(language, beforeLanguage)) isUpdate = true
        if (!isEquals(hiveLanguage, beforeGameLanguage)) isUpdate = true
        if (!isEquals(deviceModel, beforeDeviceModel)) isUpdate = true
        if (!isEquals(osApiLevel, beforeOsApiLevel)) isUpdate = true
        if (!isEquals(isEmulator, beforeIsEmulator)) isUpdate = true
        if (!isEquals(advertisingId, beforeAdvertisingId)) isUpdate = true
        if (!isEquals(appVersion, beforeAppVersion)) isUpdate = true

        LoggerImpl.d(TAG, "[AuthVerifier] checkDID() : $isUpdate")
        return isUpdate
    }

    fun onActivityStarted() {
        // Does nothing until startSession has run once, so lifecycle callbacks made before
        // verifier finishes are ignored.
        if (isSessionExecuted) {
            LoggerImpl.d(TAG, "SessionCheck Started")
        } else {
            LoggerImpl.d(TAG, "SessionCheck not Started : isExecuted false")
            return
        }
        // Must run before lastSendSessionTimeCheck, which relies on lastStopTime and lastSendTime
        // no longer being the -1 sentinel.
        loadSessions()

        if (lastSendSessionTimeCheck()) {
            sendSessions()
        }
    }

    fun onActivityStoped() {
        if (isSessionExecuted) {
            LoggerImpl.d(TAG, "SessionCheck Stoped")
        } else {
            LoggerImpl.d(TAG, "SessionCheck not Stoped : isExecuted false")
            return
        }

        // Records the stop time and the open session's length so the next start can tell whether
        // the stop was long enough to close the session.
        saveSessions()
    }

    private fun lastSendSessionTimeCheck(): Boolean {
        LoggerImpl.d(TAG, "lastSendSessionTimeCheck")

        // close the last session once the one session limit time has passed
        if (lastSession.length() > 0) {
            if (getCurrentTime() - lastStopTime > SESSION_DEFAULT_ONE_LIMIT_TIME) {
                LoggerImpl.d(TAG, "after one session limit time (" + SESSION_DEFAULT_ONE_LIMIT_TIME + "sec)")

                // The closed session keeps the length written by saveSessions, so the time spent
                // in the background is not counted.
                sessions.put(lastSession)
                lastSession = JSONObject()
                lastSession.put(HiveKeys.KEY_start, getCurrentTime())
                lastSession.put(HiveKeys.KEY_length, 0)
                // Resets to the sentinel and clears the stored stop time, so the next loadSessions
                // sets lastStopTime to the current time.
                lastStopTime = -1
                Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, sessions.toString())
                Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SESSION, "")
                Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_STOP_TIME, "")
                Property.INSTANCE.writeProperties()
            } else {
                LoggerImpl.d(TAG, "before one session limit time (" + SESSION_DEFAULT_ONE_LIMIT_TIME + "sec)")
            }
        }

        // interval check
        var isAfterTime = false
        // Seconds elapsed since the last send, despite the name. With session_max_time 60 and
        // lastSendTime 1000, a start at 1061 is past the interval but a start at 1060 is not.
        val currentTime = getCurrentTime() - lastSendTime
        if (currentTime > session_max_time) {
            LoggerImpl.d(TAG, "after interval time (" + session_max_time + "sec)")
            isAfterTime = true
        } else {
            LoggerImpl.d(TAG, "before interval time (" + session_max_time + "sec)")
        }

        // over count check
        var isOverCount = false
        // Compares the queue size, including a session closed just above, against the limit. With
        // the default limit 1, any closed session makes this true.
        if (sessions.length() >= session_max_num) {
            LoggerImpl.d(TAG, "sessions over : " + sessions.length() + " / " + session_max_num)
            isOverCount = true
        } else {
            LoggerImpl.d(TAG, "sessions not over : " + sessions.length() + " / " + session_max_num)
        }

        // DID check
        val did = HiveLifecycle.did
        // Without a DID nothing is sent, even when a threshold is met. The queued sessions stay
        // for a later start.
        if (TextUtils.isEmpty(did)) {
            LoggerImpl.d(TAG, "DID is Empty")
            return false
        }

        // Either condition alone is enough to send.
        return isOverCount || isAfterTime
    }

    private fun loadSessions() {
        LoggerImpl.d(TAG, "loadSessions")

        try {
            // Reads Property only when the in-memory queue is empty, so in-memory data takes
            // precedence within one process.
            if (sessions.length() <= 0) {
                val sessionJson = Property.INSTANCE.getValue(AuthKeys.SESSION_DATA)
                if (TextUtils.isEmpty(sessionJson)) {
                    sessions = JSONArray()
                } else {
                    sessions = JSONArray(sessionJson)
                }
            }
            LoggerImpl.d(TAG, "loaded Sessions : $sessions")
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "load Sessions failed " + e.message)
            sessions = JSONArray()
        }

        try {
            // An empty or missing stored session starts a new one at the current time with length
            // 0.
            if (lastSession.length() <= 0) {
                val lastSessionJson = Property.INSTANCE.getValue(AuthKeys.SESSION_LAST_SESSION)
                if (TextUtils.isEmpty(lastSessionJson)) {
                    lastSession = JSONObject()
                    lastSession.put(HiveKeys.KEY_start, getCurrentTime())
                    lastSession.put(HiveKeys.KEY_length, 0)
                } else {
                    lastSession = JSONObject(lastSessionJson)
                }
            }
            LoggerImpl.d(TAG, "loaded lastSession : $lastSession")
        } catch (e: Exception) {
            // Unparsable stored JSON is discarded and a new session starts now, so that session's
            // stored time is lost.
            try {
                LoggerImpl.d(TAG, "load lastSession create")
                lastSession = JSONObject()
                lastSession.put(HiveKeys.KEY_start, getCurrentTime())
                lastSession.put(HiveKeys.KEY_length, 0)
            } catch (e1: Exception) {
                e1.printStackTrace()
                LoggerImpl.d(TAG, "load lastSession failed")
            }
        }

        try {
            // -1 means not yet loaded. A blank stored value is replaced by the current time, both
            // in memory and in Property.
            if (lastStopTime == -1L) {
                val lastStopTimeStr = Property.INSTANCE.getValue(AuthKeys.SESSION_LAST_STOP_TIME)
                if (lastStopTimeStr.isNullOrBlank()) {
                    lastStopTime = getCurrentTime()
                    Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_STOP_TIME, getCurrentTime().toString())
                    Property.INSTANCE.writeProperties()
                } else {
                    // Non-numeric text throws here. The catch below resets the value to the
                    // current time and persists it.
                    lastStopTime = lastStopTimeStr.toLong()
                }
            }
            LoggerImpl.d(TAG, "loaded lastStopTime : $lastStopTime")
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "load lastStopTime failed : $e")
            lastStopTime = getCurrentTime()
            Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_STOP_TIME, lastStopTime.toString())
            Property.INSTANCE.writeProperties()
        }

        try {
            // On first use with nothing stored, the current time is taken as the last send, so the
            // interval is counted from that moment.
            if (lastSendTime == -1L) {
                val lastSendTimeStr = Property.INSTANCE.getValue(AuthKeys.SESSION_LAST_SEND_TIME)
                if (lastSendTimeStr.isNullOrBlank()) {
                    lastSendTime = getCurrentTime()
                    Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SEND_TIME, getCurrentTime().toString())
                    Property.INSTANCE.writeProperties()
                } else {
                    lastSendTime = lastSendTimeStr.toLong()
                }
            }
            LoggerImpl.d(TAG, "loaded lastSendTime : $lastSendTime")
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "load lastSendTime failed : $e")
            lastSendTime = getCurrentTime()
            Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SEND_TIME, lastSendTime.toString())
            Property.INSTANCE.writeProperties()
        }

    }

    private fun saveSessions() {
        LoggerImpl.d(TAG, "[AuthVerifier] saveSessions")

        // Assigned before the try, so the in-memory stop time is updated even if saving fails.
        lastStopTime = getCurrentTime()

        try {
            // Length is the stop time minus the start, e.g. start 1000 and stop 1300 give 300
            // seconds. A missing start key throws and is only logged.
            lastSession.put(HiveKeys.KEY_length, lastStopTime - lastSession.getLong("start"))
            LoggerImpl.d(TAG, "saved last session : $lastSession")
            Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SESSION, lastSession.toString())
            Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_STOP_TIME, lastStopTime.toString())
            Property.INSTANCE.writeProperties()
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[AuthVerifier] save Sessions failed : $e")
        }
    }

    private fun sendSessions() {
        LoggerImpl.d(TAG, "sendSessions")
        // With an empty queue nothing is sent and lastSendTime stays unchanged, so the interval
        // condition stays true on later starts.
        if (sessions.length() <= 0) {
            LoggerImpl.d(TAG, "non-exist session data")
            return
        }

        // Each session goes to analytics on its own. Elements that are not objects are skipped,
        // and missing keys throw JSONException, which is logged before the loop continues.
        for (i in 0 until sessions.length()) {
            try {
                val jsonObject = sessions.optJSONObject(i)
                if (jsonObject != null) {
                    AnalyticsImpl.sendSessionTimespan(jsonObject.getLong("start"), jsonObject.getLong("length"))
                }
            } catch (e: JSONException) {
                LoggerImpl.w(TAG, "sendSessions Exception: $e")
            }
        }

        // Outside V4 mode the whole queue is also sent as a session log, and the queue is cleared
        // only after the server confirms.
        if (!isAuthV4) {
            // Captured before the request, so sessions added while it is in flight are kept.
            // Example: 3 are sent and 4 are queued when the reply arrives, so only index 3
            // remains.
            val sentCount = sessions.length()
            val activeUser = AuthNetwork.ActiveUser.sessionLog()
            activeUser.request {
                // Both the request result and the response must succeed. Otherwise the queue and
                // the timers stay as they are, and the same sessions are sent again on a later
                // start.
                if (it.response.result.isSuccess) {
                    LoggerImpl.w(TAG, "[AuthVerifier] [sendSessions] request success.")

                    if (it.response.isSuccess) {
                        val remaining = JSONArray()
                        for (i in sentCount until sessions.length()) remaining.put(sessions.opt(i))
                        sessions = remaining
                        lastSendTime = getCurrentTime()
                        // The server's limits replace the current ones and are persisted so
                        // startSession reads them on the next launch.
                        session_max_num = it.response.session_max_num
                        session_max_time = it.response.session_max_time

                        // An empty queue is stored as "", which loadSessions reads back as an
                        // empty array.
                        Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, if (sessions.length() > 0) sessions.toString() else "")
                        Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SEND_TIME, lastSendTime.toString())
                        Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_NUM, session_max_num.toString())
                        Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_TIME, session_max_time.toString())
                        Property.INSTANCE.writeProperties()
                    }
                }
            }
        } else {
            // In V4 mode the queue is cleared right after the analytics calls, without a server
            // request or any confirmation.
            sessions = JSONArray()
            lastSendTime = getCurrentTime()
            Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, "")
            Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SEND_TIME, lastSendTime.toString())
            Property.INSTANCE.writeProperties()
        }
    }
}
