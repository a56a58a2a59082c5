/*
 * Collects log entries as JSON records and sends them through AnalyticsLogTransfer while remote
 * logging is enabled. Initializing the object increments a launch counter stored in
 * SharedPreferences and starts a daemon scheduler that drains the buffer every 10 ms. Logging is
 * activated by an intent "action" URI with host "hive" and path "/debug/remoteloging" that carries
 * a token. An agreement dialog then sends that token for server verification, which sets the
 * enable flag and an expiry time. Rejecting the dialog, failing verification or passing the expiry
 * clears the buffer and turns logging off.
 */
package com.galvivo.analytics.logger

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.galvivo.analytics.AnalyticsLogTransfer
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.provision.VerifyRemoteLogging
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

object RemoteLoggerV2 {
    /**
     * JSON field names written into every record built by makeRemoteLog.
     */
    private val kMessage: String = "baseData"
    private val kTag: String = "logTag"
    private val kLevel: String = "logLevel"
    private val kTime: String = "logTime"
    private val kOrder: String = "logOrder"
    private val kLaunchOrder: String = "launchOrder"
    private val kIsSDKLog: String = "isSDKLog"
    private val kLaunchOrder_StoreKey: String = "RemoteLogger_launchOrder"

    /**
     * Session length used when the server gives no remaining minutes, or a value of zero or less.
     */
    private val kSESSION_DEFAULT_MINUTES: Int = 10
    private val kSESSION_TIME_INVALIDED: Int = 0
    private var token: String? = null
    /**
     * Moment the token was saved; the session expiry is counted from this time, not from when
     * verification returns.
     */
    private var tokenCatchTime: Date? = null
    private var expiredDate: Date? = null
    /**
     * logOrder numbers records within this launch; launchOrder stays fixed for the whole process.
     */
    private var logOrder: Long = 0
    private var launchOrder: Long = 0

    /**
     * Starts true so logs are buffered before verification finishes; discardStackedLog sets it
     * false and a newly saved token sets it true again.
     */
    private var isTemporaryAllowRemoteLogging: Boolean = true

    /**
     * Sending reads from the end, so the newest record goes out first. Synchronized methods guard
     * it, but the scheduler's emptiness check reads it without the lock.
     */
    private val logDeque: MutableList<JSONObject> = ArrayList()
    private val preferenceName: String = "hiveLogging"
    /**
     * IDs of threads currently sending; log() ignores calls from them so a send cannot enqueue its
     * own log output.
     */
    private val logBlockThreadsID: MutableList<Long> = ArrayList()

    init {
        // Count app launches so logs can be grouped per launch
        val preferences: SharedPreferences =
            HiveCoreInitializer.initContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        // A stored value of 5 means this launch uses 5 and stores 6 for the next one; the first
        // launch uses 0.
        launchOrder = preferences.getLong(kLaunchOrder_StoreKey, 0L)
        val editor = preferences.edit()
        editor.putLong(kLaunchOrder_StoreKey, launchOrder + 1L)
        editor.apply()
        // Starting here means the first access to the object also starts draining.
        runLogProcess()
    }

    /**
     * Returns the cached time, or captures the current GMT time and caches it when none is set.
     */
    private fun getTokenCatchTime(): Date =
        tokenCatchTime ?: Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time.also {
            tokenCatchTime = it
        }

    private fun isEnableRemoteLogging() = Logger.remoteLogEnable

    private fun isThreadLock() = logBlockThreadsID.contains(Thread.currentThread().id)

    /**
     * Messages longer than 4096 characters are cut to the first 4096. Synchronized so concurrent
     * callers get distinct logOrder values; the first record of a launch gets 0.
     */
    @Synchronized
    private fun makeRemoteLog(level: String, tag: String, message: String, isSDKLog: Boolean): JSONObject {
        // 4KB 제한
        val newMessage = if (message.length > 4096) message.substring(0, 4096) else message
        // Timestamp is in GMT; if formatting fails the field is an empty string.
        val strTime = runCatching {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            format.format(Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time)
        }.getOrDefault("")
        val jsonObj = JSONObject()
        try {
            jsonObj.put("category", "hive_client_remote_logging_log")
            jsonObj.put(kMessage, newMessage)
            jsonObj.put(kTag, tag)
            jsonObj.put(kLevel, level)
            jsonObj.put(kTime, strTime)
            jsonObj.put(kIsSDKLog, if( isSDKLog ) 1 else 0 )
            jsonObj.put(kOrder, logOrder)
            jsonObj.put(kLaunchOrder, launchOrder)
            // Reached only if every put succeeds, so a failed record does not use up an order
            // number.
            logOrder++
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jsonObj
    }

    @Synchronized
    private fun pushStackedLog(jsonObj: JSONObject) {
        logDeque.add(jsonObj)
    }

    private fun remoteLoggingAgreementAccept() {
        // With a missing or blank token the error is logged and no request is made.
        val token = token?.takeIf { it.isNotBlank() } ?: let {
            LoggerImpl.e("remoteLoggingValidation token is not exist!")
            return
        }

        // Prefers the most recent account and falls back to the current one.
        val hiveAccount = HiveLifecycle.getRecentHiveAccount() ?: HiveLifecycle.account
        verifyRemoteLogging(hiveAccount, token) {
            if(it.response.isSuccess) {
                try {
                    this.setEnableRemoteLogging(it.response.verify)
                    // A response of 30 gives 30 minutes; null or 0 gives 10.
                    val remainMinute =
                        it.response.remainMinutes?.takeIf { remainMinutes -> remainMinutes > kSESSION_TIME_INVALIDED }
                            ?: kSESSION_DEFAULT_MINUTES

                    val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US)
                    // Expiry is the token capture time plus the minutes, e.g. captured at 12:00
                    // GMT with 30 minutes expires at 12:30.
                    calendar.time = getTokenCatchTime()
                    calendar.add(Calendar.MINUTE, remainMinute)
                    expiredDate = calendar.time
                } catch ( e: Exception ) {
                    LoggerImpl.e("remoteLoggingValidation parsing boolean exception is occurred!")
                }
            }
            // Runs even when the response failed, so an unsuccessful verification discards the
            // buffer unless logging was already enabled.
            if ( !isEnableRemoteLogging() ) {
                discardStackedLog()
            }
        }
    }

    private fun remoteLoggingAgreementReject() {
        discardStackedLog()
    }

    private fun runLogProcess() {
        // Daemon thread, so the scheduler does not keep the process alive.
        val scheduleTaskExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor{ runnable -> Thread(runnable).apply { isDaemon = true } }
        scheduleTaskExecutor.scheduleAtFixedRate({
            if (logDeque.isNotEmpty()) {
                this.sendStackedLog()
            }
        }, 10, 10, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    private fun sendStackedLog() {
        // While logging is not enabled, records stay buffered until verification enables sending
        // or a discard clears them.
        if (isEnableRemoteLogging()) {
            while (logDeque.isNotEmpty()) {
                // Marks this thread so any log() call made during the send is dropped; the record
                // is removed only after sendDebugLog returns.
                beginRemoteLoggerProcess()
                AnalyticsLogTransfer.sendDebugLog(logDeque.last())
                logDeque.removeAt(logDeque.lastIndex)
                endRemoteLoggerProcess()
            }
        }
    }

    private fun setEnableRemoteLogging(value: Boolean) {
        Logger.remoteLogEnable = value
    }

    private fun showRemoteLogginAgreementAlert(activity: Activity) {
        val alertBuilder = AlertDialog.Builder(activity)
            .setTitle(Resource.getString("hive_remotelogging_validation_title"))
            .setMessage(Resource.getString("hive_remotelogging_validation_content"))

        // OK starts server verification; Cancel discards the buffer and disables logging.
        alertBuilder.setPositiveButton(android.R.string.ok) { _, _ ->
            remoteLoggingAgreementAccept()
        }

        alertBuilder.setNegativeButton(android.R.string.cancel) { _, _ ->
            remoteLoggingAgreementReject()
        }

        // Posted to the UI thread because callers may run on any thread.
        activity.runOnUiThread {
            alertBuilder.create().show()
        }
    }

    fun beginRemoteLoggerProcess() {
        logBlockThreadsID.add(Thread.currentThread().id)
    }

    @Synchronized
    fun discardStackedLog() {
        // Clearing both flags makes isActivate return false until a new token is saved.
        this.isTemporaryAllowRemoteLogging = false
        this.setEnableRemoteLogging(false)
        logDeque.clear()
    }

    fun endRemoteLoggerProcess() {
        logBlockThreadsID.remove(Thread.currentThread().id)
    }

    /**
     * Active when logging is enabled or temporarily allowed. If an expiry exists and has already
     * passed, the buffer is discarded and false is returned.
     */
    fun isActivate(): Boolean {
        val isActive = isEnableRemoteLogging() || isTemporaryAllowRemoteLogging
        if (isActive) {
            expiredDate?.let {
                val now = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time

                if (it.before(now)) {
                    discardStackedLog()
                    return false
                }
            }
        }
        return isActive
    }

    fun log(level: String, tag: String, msg: String, isSDKLog: Boolean) {
        // Calls from a thread that is currently sending are ignored.
        if (isThreadLock()) {
            return
        }

        if ( isActivate() ) {
            this.pushStackedLog(this.makeRemoteLog(level, tag, msg, isSDKLog))
        }
    }

    /**
     * A matching URI saves the token, shows the agreement dialog and removes the extra so it is
     * not handled again. onResume below saves the token without showing the dialog.
     */
    fun onNewIntent(activity: Activity, intent: Intent?) {
        intent?.getStringExtra("action")?.let { actionUri ->
            if(this.saveTokenFromURI(actionUri)){
                remoteLoggingValidation(activity)
                intent.removeExtra("action")
            }
        }
    }

    fun onResume(activity: Activity) {
        activity.intent?.getStringExtra("action")?.let { actionUri ->
            if(this.saveTokenFromURI(actionUri)) {
                activity.intent?.removeExtra("action")
            }
        }
    }

    fun remoteLoggingValidation(activity: Activity) {
        if (token.isNullOrBlank()) {
            this.discardStackedLog()
            LoggerImpl.w("HiveRemoteLoggerV2's token is empty.")
            return
        }

        this.showRemoteLogginAgreementAlert(activity)
    }

    fun saveTokenFromURI(strUri: String): Boolean {
        val uri = Uri.parse(strUri)
        val host = uri.host
        val path = uri.path
        val params: Set<String> = uri.queryParameterNames
        if ("hive" == host && "/debug/remoteloging" == path) {
            val param: MutableMap<String, String?> = HashMap()
            for (queryName in params) {
                param[queryName] = uri.getQueryParameter(queryName)
            }
            token = param["token"]
            isTemporaryAllowRemoteLogging = true
            tokenCatchTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time
            return true
        }
        return false
    }

    /**
     * did falls back to the lifecycle's did. Player id and the Authorization header are set only
     * when both vid and vidSession exist. Exceptions while setting parameters are logged, and the
     * request is still sent.
     */
    internal fun verifyRemoteLogging(account: HiveLifecycle.HiveAccount, token: String, callback: (VerifyRemoteLogging) -> Unit) {
        val protocol = Protocol<VerifyRemoteLogging>().apply {
            val did = account.did ?: HiveLifecycle.getDid()
            runCatching {
                setParam(HiveKeys.KEY_appid, Configuration.appId ?: "")
                setParam(HiveKeys.KEY_token, token)
                setParam(HiveKeys.KEY_did, did)
                account.takeIf { it.vid != null && it.vidSession != null }?.also { accountSession ->
                    setParam(HiveKeys.KEY_player_id, accountSession.vid)
                    setHeader(HiveKeys.KEY_Authorization, accountSession.vidSession!!)
                }
                account.oauthToken?.let {
                    setOauthToken(it)
                }
                setParam(HiveKeys.KEY_hive_certification_key, Configuration.hiveCertificationKey)
            }.getOrElse {
                LoggerImpl.w("[AuthV4Network] connect Exception: $it")
            }
        }
        protocol.request(callback)
    }
}
