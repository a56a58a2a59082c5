/*
 * Schedules and cancels local push alarms through AlarmManager and keeps each one as a
 * PushResource in PushResourceHandler under its noticeID. The first access to the object runs
 * loadConfig, which re-arms an alarm for every stored resource. Register and unregister requests
 * are queued and run one at a time on a single worker thread. LocalPushReceiver receives the
 * broadcast when an alarm fires.
 */
package com.galvivo.push.local

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushConfig
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

object LocalMessaging {
    internal val registerQueue = ConcurrentLinkedQueue<Runnable>()
    private val scope = CoroutineScope(
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    )

    /**
     * Each launched coroutine polls whatever runnable is at the head of the queue, which is not
     * necessarily the one just offered, so work runs in queue order on the single thread. Any
     * exception from a runnable is swallowed without logging.
     */
    private fun addRegisterQueue(runnable: Runnable) {
        try {
            registerQueue.offer(runnable)
        } catch (ie: Throwable) {
        }

        scope.launch {
            try {
                registerQueue.poll()?.let { runnable -> runnable.run() }
            } catch (ie: Throwable) {
            }
        }
    }

    init {
        loadConfig()
    }

    private fun loadConfig() {
        LoggerImpl.d(PushConfig.TAG, "loadConfig")
        val context = Configuration.context
        val mStartAm = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for (resource in PushResourceHandler!!.map!!.values) {
            val mAlarmIntent = Intent(context.applicationContext, LocalPushReceiver::class.java)
            val newIntent = PushResourceHandler.putIntentExtra(mAlarmIntent, resource)
            // The request code is the noticeID and FLAG_UPDATE_CURRENT is set, so re-arming an ID
            // updates the extras of its existing PendingIntent instead of adding a second one.
            val mAlarmSender = PendingIntent.getBroadcast(
                context.applicationContext, resource.noticeID, newIntent!!,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
            )
            mStartAm[AlarmManager.ELAPSED_REALTIME_WAKEUP, resource.elapsedRealtime + resource.triggerAtTime] =
                mAlarmSender
        }
    }

    fun registerLocalpush(localPush: Push.LocalPush) {

        addRegisterQueue {
            LoggerImpl.d(Push.TAG, "registerLocalPush start : " + localPush.noticeID)
            val context = Configuration.context
            val intent = Intent(context.applicationContext, LocalPushReceiver::class.java)
            val elapsedRealtime = SystemClock.elapsedRealtime() //system 부팅 이후 시간
            val currentTime = System.currentTimeMillis() // 현재시간
            // The after value is taken as seconds: after = 30 gives 30000 ms, and the alarm fires
            // at elapsedRealtime + 30000 on the boot-relative clock.
            val triggerAtTime = localPush.after * 1000 // delay 시간
            val resource =
                PushResource(context.packageName, elapsedRealtime, currentTime, triggerAtTime)

            // setData runs before the resource is stored and before its noticeID is read for the
            // request code below.
            resource.setData(localPush)
            PushResourceHandler!!.add(context.applicationContext, resource.noticeID, resource)
            val newIntent = PushResourceHandler!!.putIntentExtra(intent, resource)
            val mAlarmSender = PendingIntent.getBroadcast(
                context.applicationContext, resource.noticeID, newIntent!!,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
            )
            val mStartAm = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // setAndAllowWhileIdle lets the alarm fire during Doze, unlike the plain set used when
            // alarms are re-armed.
            mStartAm.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                elapsedRealtime + triggerAtTime,
                mAlarmSender
            )
        }

    }


    fun unRegisterAllLocalPush() {
        LoggerImpl.i(Push.TAG, "unRegisterAllLocalPush start")
        for (resource in PushResourceHandler!!.map!!.values) {
            // This only enqueues each removal; the cancel and the map removal happen later on the
            // worker thread.
            unRegisterLocalpush(resource.noticeID)
        }
    }

    fun unRegisterLocalpush(noticeID: Int) {
        addRegisterQueue {
            LoggerImpl.d(Push.TAG, "unRegisterLocalPush start : $noticeID")
            val context = Configuration.context
            // No extras are needed here because PendingIntent matching ignores extras, so the same
            // component and noticeID request code resolve to the registered PendingIntent, which
            // cancel then removes.
            val intent = Intent(context.applicationContext, LocalPushReceiver::class.java)
            val sender = PendingIntent.getBroadcast(
                context.applicationContext, noticeID, intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
            )
            val am =  context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            PushResourceHandler!!.remove(context, noticeID)
            am.cancel(sender)
        }

    }


    fun unregisterLocalPushes(noticeIDs : ArrayList<Int>?) {
        // A null list is ignored.
        noticeIDs?.let {
            it.forEach { noticeID ->
                unRegisterLocalpush(noticeID)
            }
        }

    }

}
