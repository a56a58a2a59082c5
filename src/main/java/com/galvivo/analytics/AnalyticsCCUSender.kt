/*
 * Reports concurrent-user play time every two minutes while started, and pauses between onStop and
 * onStart. onStart, under a fair lock, resets counters when the account changes, works out how
 * much of the current two-minute slot was played before the last stop, and schedules one periodic
 * task on a daemon single-thread executor. onStop cancels that task and stamps the stop time. Each
 * run adds the slot's play seconds to a running total and sends them through
 * AnalyticsNetwork.concurrent, together with out-of-app seconds and the last response latency.
 */
package com.galvivo.analytics

import com.galvivo.core.HiveTime
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object AnalyticsCCUSender {
    private val TAG = AnalyticsCCUSender::class.java.name

    /**
     * Report interval in milliseconds; the 120 clamps below are this interval in seconds.
     */
    private const val periodTime: Long = 120*1000

    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
        Thread(it).apply {
            isDaemon = true
        }
    }
    private var future: ScheduledFuture<*>? = null
    private val lock = ReentrantLock(true)

    /**
     * Stays 0 until the first run, which makes the first delay negative and so clamped to 0.
     */
    private var lastTaskTime: Long = 0

    private var stopTime: Long = 0
    private var playTime: Long = 0
    private var playOutTime: Long = 0
    private var prevLatency: Long = 0
    /**
     * Last vid or uid confirmed by a successful report; a mismatch in onStart resets every
     * counter.
     */
    private var beforeVid: String? = ""
    private var beforeUid: String? = ""

    /**
     * A changed vid restarts the total from the seconds since onStart, or 0 if that is two minutes
     * or more.
     */
    private fun checkChangedVid(){
        HiveLifecycle.account.vid?.let {
            if(!beforeVid.isNullOrEmpty() && it != beforeVid){
                playTime = (getCurrentTime() - startTime) / 1000
                playTime = if(playTime >= 120) 0 else playTime
                playOutTime = 0
            }
        }
    }

    private fun getCurrentTime(): Long {
        return HiveTime.getHiveTimeTimestamp().time
    }

    private fun reset() {
        lastTaskTime = 0
        stopTime = 0
        playTime = 0
        playOutTime = 0
        beforeVid = ""
        beforeUid = ""
    }

    private var isStarted : Boolean = false
    private var startTime : Long = 0
    fun onStart() = lock.withLock {
        try {
            LoggerImpl.d(TAG, "onStart()")
            // Updated even on a repeated onStart, so checkChangedVid measures from the latest
            // call.
            startTime = getCurrentTime()
            if (isStarted) {
                LoggerImpl.d(TAG, "already onStart()")
                return@withLock
            }
            isStarted = true

            with(HiveLifecycle) {

                // vid takes priority; uid is compared only when no vid is set.
                if (account.vid != null) {
                    if (beforeVid != account.vid) {
                        reset()
                    }
                } else if(account.uid != null){
                    if (beforeUid != account.uid) {
                        reset()
                    }
                }
            }
            // Waits out the rest of the slot begun by the last run, e.g. a run 30 s ago gives a 90
            // s delay.
            var delayTime = (lastTaskTime + periodTime) - getCurrentTime()
            if (delayTime < 0) delayTime = 0
            var elapsedTime = getCurrentTime() - stopTime
            if(stopTime != 0L){
                playOutTime += elapsedTime/1000
            }
            // Last run at T, stop at T+50 s, resume at T+230 s: the gap exceeds a slot, so
            // elapsedTime becomes 70 s and the immediate run credits 50 s. Resuming at T+80 s
            // instead keeps 30 s, and the run at T+120 s credits 90 s.
            if (elapsedTime > periodTime ){
                elapsedTime = periodTime - (stopTime - lastTaskTime)
            }

            val cData =  Runnable {
                var playTime = (periodTime - elapsedTime) / 1000
                // Values outside 0..120 count as 0 rather than being capped.
                playTime = if ((playTime in 0..120)) playTime else 0
                this.playTime += playTime
                // Only the first run after onStart subtracts the gap; later runs credit a full 120
                // s.
                elapsedTime = 0

                AnalyticsCCUSender.checkChangedVid()
                AnalyticsNetwork.concurrent(playTime, this.playTime, playOutTime,prevLatency) { response ->
                    if(response.isSuccess){
                        HiveLifecycle.account.let {
                            if(it.vid != null)
                                beforeVid = it.vid
                            else if(it.uid != null)
                                beforeUid = it.uid
                        }
                        prevLatency = response.responseLatency
                    }
                    else{
                        LoggerImpl.wL(TAG, "AnalyticsNetwork.concurrent is failed. $response")
                        LoggerImpl.wR(TAG, "AnalyticsNetwork.concurrent is failed.")
                    }

                }
                lastTaskTime = getCurrentTime()
            }

            // Cancelling first keeps at most one periodic task scheduled by this object.
            future?.cancel(true)
            future = executor.scheduleAtFixedRate(cData, delayTime, periodTime, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "AnalyticsCCUSender.onStart() exception: " + e.message)
        }
    }

    fun onStop() = lock.withLock{
        try {
            LoggerImpl.d(TAG, "onStop()")
            if(!isStarted){
                LoggerImpl.d(TAG, "already onStop()")
                return@withLock
            }
            isStarted = false
            future?.cancel(true)
            // The next onStart uses this to add out-of-app seconds and to size the first slot.
            stopTime = getCurrentTime()

        } catch (e: Exception) {
            LoggerImpl.w(TAG, "AnalyticsCCUSender.onStop() exception: " + e.message)
        }
    }
}
