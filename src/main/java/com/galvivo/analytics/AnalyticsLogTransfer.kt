/*
 * Owns two senders and is the entry point for queuing logs. The analytics sender takes its limits
 * and cycle from AnalyticsImpl, while the debug sender uses fixed constants and RemoteLoggerV2
 * bracketing. Each entry is stamped with times, timezone, a random GUID, account ids and server
 * id, then pushed into a sender's persister: hive and debug logs go to the front, while ordinary
 * analytics logs go to the back after a queue-limit check. Both senders start their timers when
 * this object initializes but send nothing until setSenderReadyState(true).
 */
package com.galvivo.analytics

import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.HiveTime
import com.galvivo.core.put
import com.galvivo.standalone.HiveLifecycle
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

object AnalyticsLogTransfer {

    /**
     * Debug sender settings: up to 1000 entries per request, 10000 stored, a one-second cycle.
     */
    private const val DEBUG_MAX_SEND_LOG_COUNT = 1000
    private const val DEBUG_MAX_SAVE_COUNT = 10000
    private const val DEBUG_DEFAULT_TIMER_SECONDS = 1f

    /**
     * Empty, but calling it initializes the object, which constructs both senders and starts their
     * timers.
     */
    fun initialize(){

    }

    /**
     * AnalyticsImpl's values are read once here; only the cycle is re-read later, by the sender
     * itself.
     */
    internal val analyticsSender = AnalyticsLogSender(
            "/hive_analytics/",
            AnalyticsImpl.analyticsSendLimit,
            AnalyticsImpl.analyticsQueueLimit,
            AnalyticsImpl.analyticsSendCycleSeconds,
            false)

    internal val debugLogSender = AnalyticsLogSender(
            "/hive_log/",
            DEBUG_MAX_SEND_LOG_COUNT,
            DEBUG_MAX_SAVE_COUNT,
            DEBUG_DEFAULT_TIMER_SECONDS,
            true)

    /**
     * Mutates the given object in place; a JSONException skips the remaining fields, but the
     * caller still queues the entry.
     */
    private fun addLogBody(loggingData: JSONObject) {
        try {
            // SimpleDateFormat uses the default time zone, so both times below print in
            // device-local time; the GMT calendar only supplies the current instant.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            val sdf2 = SimpleDateFormat("Z", Locale.US)
            val utcTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time
            val hiveTime = if (HiveTime.isSetBaseTime) HiveTime.getHiveTime() else utcTime
            loggingData.put(HiveKeys.KEY_dateTime, sdf.format(hiveTime))
            loggingData.put(HiveKeys.KEY_device_dateTime, sdf.format(utcTime))
            // "+0900" -> "GMT+09:00"
            var timeZone = sdf2.format(hiveTime)
            // The "Z" pattern yields a sign and four digits, so these fixed substrings stay in
            // range.
            val hours = timeZone.substring(0, 3)
            val minutes = timeZone.substring(3, 5)
            timeZone = "GMT$hours:$minutes"
            loggingData.put(HiveKeys.KEY_timezone, timeZone)
            loggingData.put(HiveKeys.KEY_is_hive_time, if (HiveTime.isSetBaseTime) "Y" else "N")
            // 32 hex characters once the dashes are removed.
            val guid = UUID.randomUUID().toString().replace("-", "")
            loggingData.put(HiveKeys.KEY_guid.value, guid)
            val account = HiveLifecycle.account
            val vid = account.vid ?: ""
            val uid = account.uid ?: ""
            var did = account.did ?: ""
            // Falls back to the lifecycle's did when the account has none or only whitespace.
            if (did.isBlank()) {
                did = HiveLifecycle.getDid() ?: ""
            }
            loggingData.put(HiveKeys.KEY_vid, vid)
            loggingData.put(HiveKeys.KEY_vid_type, account.vidType)
            loggingData.put(HiveKeys.KEY_uid, uid)
            loggingData.put(HiveKeys.KEY_did, did)
            // Keeps any caller-supplied category.
            if (!loggingData.has("category")) {
                loggingData.put(HiveKeys.KEY_category, "test")
            }
            loggingData.put(HiveKeys.KEY_server_id, Configuration.serverId)
        } catch (e : JSONException)
        {
            e.printStackTrace()
        }
    }

    fun saveAndClearLog() {
        // Writes a file only when entries are queued.
        if (analyticsSender.logPersister.getLogCount() > 0) {
            analyticsSender.logPersister.saveLogFile(true)
        }
    }

    fun loadSavedLog() {
        analyticsSender.logPersister.loadLogFile(true)
    }

    /**
     * Stored entries only, excluding the batch in flight.
     */
    fun remainLogCount(): Int = analyticsSender.logPersister.getLogCount()

    fun setSenderReadyState(readyFlag: Boolean) {
        analyticsSender.setIsReadyToSending(readyFlag)
        debugLogSender.setIsReadyToSending(readyFlag)
    }

    fun sendAnalyticsHiveLog(jsonLogData: JSONObject): Boolean = sendAnalyticsLog(jsonLogData, true, analyticsSender.logPersister)
    
    /**
     * Converts and delegates, so the queue-limit check applies to this overload too.
     */
    fun sendAnalyticsLog(logData: Map<String, Any?>): Boolean {
        val logJson = Android.mapToJSON(logData) as JSONObject
        return sendAnalyticsLog(logJson)
    }

    fun sendAnalyticsLog(jsonLogData: JSONObject): Boolean {
        // Example: limit 500, 20 in flight and 480 stored gives 500, so the entry is rejected.
        // Hive and debug logs skip this check.
        if (analyticsSender.currentSendingCount + analyticsSender.logPersister.getLogCount() >= AnalyticsImpl.analyticsQueueLimit)
            return false
        return sendAnalyticsLog(jsonLogData, false, analyticsSender.logPersister)
    }
    
    fun sendDebugLog(jsonLogData: JSONObject): Boolean = sendAnalyticsLog(jsonLogData, true, debugLogSender.logPersister)

    fun sendAnalyticsLog(jsonLogData: JSONObject, isHiveLog: Boolean, logPersister: AnalyticsLogPersisterV2): Boolean {
        addLogBody(jsonLogData)
        // Returns the persister's result for the push.
        return if (isHiveLog) logPersister.pushFrontLogs(jsonLogData) else logPersister.pushBackLogs(jsonLogData)
    }
}
