/*
 * Re-arms and re-anchors stored local push alarms after a reboot or a wall-clock change. On boot,
 * each resource in PushResourceHandler.map gets its remaining delay recomputed and a fresh
 * ELAPSED_REALTIME_WAKEUP alarm. On a time change, each resource's savedCurrentTime and the saved
 * delay property are rewritten against the new clock, so a later boot measures the time passed
 * correctly.
 */
package com.galvivo.push.local

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.galvivo.base.Property
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushKeys

class DeviceStatusReceiver : BroadcastReceiver() {
    
    private val TAG = "DeviceStatusReceiver"

    override fun onReceive(tempContext: Context, intent: Intent) {

        // Reuses the shared HiveCoreInitializer context when it is set, and otherwise stores this
        // receiver's application context there first.
        val context = if (HiveCoreInitializer.isInitContextInitialized())
            HiveCoreInitializer.initContext
        else {
            HiveCoreInitializer.initContext = tempContext.applicationContext
            HiveCoreInitializer.initContext
        }

        LoggerImpl.i(TAG, "Intent ACTION: " + intent.action)

        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {

            for (resource in PushResourceHandler.map!!.values) {
                // Elapsed realtime restarts at boot, so the time passed is measured on the wall
                // clock instead. With triggerAtTime 60000, savedCurrentTime 1,000,000 and a wall
                // clock of 1,020,000 at boot, 40000 of the delay is left, and the alarm goes off
                // at the new elapsedRealtime plus 40000.
                resource.triggerAtTime -= System.currentTimeMillis() - resource.savedCurrentTime
                resource.elapsedRealtime = SystemClock.elapsedRealtime()
                val i = Intent(context, LocalPushReceiver::class.java)
                val newIntent = PushResourceHandler.putIntentExtra(i, resource)
                val pending = PendingIntent.getBroadcast(
                    context, resource.noticeID, newIntent!!,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
                )
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager[AlarmManager.ELAPSED_REALTIME_WAKEUP, resource.elapsedRealtime + resource.triggerAtTime] =
                    pending
            }
        } else if (Intent.ACTION_TIME_CHANGED == intent.action) {

           val map = PushResourceHandler.map
            for (resource in map!!.values) {
                // Gives the registration moment on the new clock. A resource registered at elapsed
                // 10,000, with elapsed now 70,000 and the wall clock now 5,000,000, gets
                // savedCurrentTime 4,940,000.
                resource.savedCurrentTime =
                    System.currentTimeMillis() - (SystemClock.elapsedRealtime() - resource.elapsedRealtime)
            }
            PushResourceHandler.save(context!!, map)
            try {
                val savedDelayElapsedTime = Property.INSTANCE.getValue(PushKeys.SAVED_DELAY_ELAPSED_TIME)
                if (savedDelayElapsedTime != null) {
                    val savedDelayCurrentTime = System.currentTimeMillis() -
                            (SystemClock.elapsedRealtime() - savedDelayElapsedTime.toLong())
                    Property.INSTANCE.setValue(PushKeys.SAVED_DELAY_CURRENT_TIME, savedDelayCurrentTime.toString())
                } else {
                    Property.INSTANCE.setValue(PushKeys.SAVED_DELAY_CURRENT_TIME, "0")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            Property.INSTANCE.writeProperties()
        }
    }
}
