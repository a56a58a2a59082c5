/*
 * Periodically drains queued log entries from a persister and posts them as one request per tick.
 * The constructor starts a daemon single-thread scheduler whose period is sendingCycleSecond, but
 * ticks do nothing until setIsReadyToSending(true). A tick checks heap headroom, takes up to
 * maxSendLogCount entries in a transaction, adds app and device parameters, sends the request and
 * commits only when the response reports success. A companion flag shared by every sender stops
 * batches from overlapping, and when isBlockLog is set, each tick that claims the flag is
 * bracketed by RemoteLoggerV2 begin and end calls.
 */
package com.galvivo.analytics

import android.os.Build
import android.util.Log
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.Request
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.analytics.AnalyticsLog
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray

/**
 * path goes to the persister; sendingCycleSecond is both the initial delay and the period in
 * seconds, and can be replaced at runtime.
 */
internal class AnalyticsLogSender(path : String,
                                  private val maxSendLogCount: Int,
                                  private val maxSaveLogCount: Int,
                                  private var sendingCycleSecond: Float,
                                  private val isBlockLog: Boolean)
{
    companion object {
        // Shared by all senders so that only one batch is in flight at a time
        @Volatile
        private var isSending = AtomicBoolean(false)
    }
    /**
     * A daemon thread does not keep the process alive, and a single thread runs this sender's
     * ticks one after another.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
        r -> Thread(r).also { it.isDaemon = true  }
    }
    /**
     * Holds the stored entries; AnalyticsLogTransfer pushes into it and reads its count.
     */
    internal val logPersister: AnalyticsLogPersisterV2 = AnalyticsLogPersisterV2(path)

    /**
     * Megabytes, compared with the free heap computed in sendingLog.
     */
    private val LIMIT_FREEMEM_SIZE = 2L
    private var future: ScheduledFuture<*>? = null
    /**
     * Size of the batch in flight, added to the stored count by AnalyticsLogTransfer's queue-limit
     * check; reset to 0 once the response is handled.
     */
    internal var currentSendingCount = 0
        private set
    /**
     * Written from callers of setIsReadyToSending and read on the scheduler thread.
     */
    private var isReadyToSending = false

    init {
        execute()
    }

    /**
     * Example: a cycle of 1.5f gives 1500 ms as both delay and period. cancel(false) lets a
     * running tick finish, which matters because this is also called from inside a tick.
     */
    private fun execute() {
        future?.cancel(false)
        future = executor.scheduleAtFixedRate({
            if (isReadyToSending) {
                sendingLog()
                // Reschedule the analytics sender when the configured cycle has changed
                if (this == AnalyticsLogTransfer.analyticsSender) {
                    if (sendingCycleSecond != AnalyticsImpl.analyticsSendCycleSeconds) {
                        sendingCycleSecond = AnalyticsImpl.analyticsSendCycleSeconds
                        execute()
                    }
                }
            }
        }, (sendingCycleSecond * 1000).toLong(),
                (sendingCycleSecond * 1000).toLong(),
                TimeUnit.MILLISECONDS)
    }

    private fun sendingLog() {
        // If another sender holds the flag, this tick is skipped outright rather than queued.
        if (isSending.compareAndSet(false, true)) {
            if (isBlockLog) {
                RemoteLoggerV2.beginRemoteLoggerProcess()
            }
            // free memory size 확인
            val runtime = Runtime.getRuntime()
            // maxMemory minus totalMemory is heap not yet allocated; adding freeMemory gives the
            // remaining headroom. Example: max 256 MB, total 200 MB, free 10 MB gives 66 MB.
            val usedMemory = runtime.maxMemory() - runtime.totalMemory()
            val freeMemory = usedMemory + runtime.freeMemory()
            val freeMemorySize = freeMemory / (1024 * 1024)
            // Below the limit nothing is taken from the persister, so stored entries wait for a
            // later tick.
            if (LIMIT_FREEMEM_SIZE > freeMemorySize) {
                Log.w("HIVE", String.format("Analytics Log Send Error : Limit Memory = %d MB, Free Memory = %d MB", LIMIT_FREEMEM_SIZE, freeMemorySize))
                isSending.set(false)
                if (isBlockLog) {
                    RemoteLoggerV2.endRemoteLoggerProcess()
                }
            } else {
            val analyticsLog = Protocol<AnalyticsLog>()
            analyticsLog.retryNetwork = false
            addLogHeader(analyticsLog)
            val saveLogCount = logPersister.getLogCount()
            // The smaller of the two. Example: limit 100 with 30 stored sends 30.
            val currentSendCount = if (maxSendLogCount < saveLogCount) maxSendLogCount else saveLogCount
            val transaction = logPersister.getLogTransaction(currentSendCount)
            if (transaction.logs.size == 0) {
                isSending.set(false)
                if (isBlockLog) {
                    RemoteLoggerV2.endRemoteLoggerProcess()
                }
            } else {
                val jsonArrayLogBody = JSONArray()
                val logs = transaction.logs
                for (log in logs) {
                    jsonArrayLogBody.put(log)
                }
                if (jsonArrayLogBody.length() == 0) {
                    isSending.set(false)
                    if (isBlockLog) {
                        RemoteLoggerV2.endRemoteLoggerProcess()
                    }
                } else {
                    try {
                        analyticsLog.setParam(HiveKeys.KEY_logBody, jsonArrayLogBody)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        isSending.set(false)
                        if (isBlockLog) {
                            RemoteLoggerV2.endRemoteLoggerProcess()
                        }
                        return
                    }
                    // Set before the request so entries in flight still count against the queue
                    // limit.
                    currentSendingCount = jsonArrayLogBody.length()
                    analyticsLog.setHeader("Accept", Request.ContentType.JSON.value)
                    // Blocks the scheduler thread until the response arrives.
                    val log = analyticsLog.request()
                    try {
                        if (log.response.isSuccess) {
                            // The transaction is committed only on a successful response;
                            // otherwise it is rolled back and the response is logged.
                            transaction.commit()
                        } else {
                            transaction.rollback()
                            Log.e("HIVE", "Analytics Log Send Error : " + log.response)
                        }
                        currentSendingCount = 0
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    isSending.set(false)
                    if (isBlockLog) {
                        RemoteLoggerV2.endRemoteLoggerProcess()
                    }
                }
            }
            }
        }
    }

    /**
     * One try covers all parameters, so an exception skips the remaining ones, but the request is
     * still sent.
     */
    private fun addLogHeader(analyticsLog: Protocol<AnalyticsLog>) {
        try {
            analyticsLog.setParam(HiveKeys.KEY_appId, Configuration.appId)
            analyticsLog.setParam(HiveKeys.KEY_app_version, Android.appVersion)
            // The display version gets the same value as app_version.
            analyticsLog.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
            analyticsLog.setParam(HiveKeys.KEY_company, Configuration.company)
            analyticsLog.setParam(HiveKeys.KEY_companyIndex, Configuration.companyIndex)
            analyticsLog.setParam(HiveKeys.KEY_channel, Configuration.channel)
            analyticsLog.setParam(HiveKeys.KEY_os, Platform.platform)
            analyticsLog.setParam(HiveKeys.KEY_os_version, Build.VERSION.RELEASE)
            analyticsLog.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            analyticsLog.setParam(HiveKeys.KEY_interface_version, Configuration.interfaceVersion)
            analyticsLog.setParam(HiveKeys.KEY_device_language, Android.languageCode)
            analyticsLog.setParam(HiveKeys.KEY_model, Android.deviceModel)
            analyticsLog.setParam(HiveKeys.KEY_cpu, Android.CPUType)
            analyticsLog.setParam(HiveKeys.KEY_market, Configuration.market)
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called by AnalyticsLogTransfer.setSenderReadyState for both senders.
     */
    fun setIsReadyToSending(readyFlag: Boolean) {
        isReadyToSending = readyFlag
    }
}
