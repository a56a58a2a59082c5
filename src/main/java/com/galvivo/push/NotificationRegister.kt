package com.galvivo.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.galvivo.Push
import com.galvivo.logger.LoggerImpl

/**
 * The notification channel every push is posted on (Android 8.0 and later need one).
 */
internal object NotificationRegister {
    const val CHANNEL_ID = "hive_push_channel"

    /**
     * Creates the channel, named after the app; creating it again changes nothing.
     */
    fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        runCatching {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (manager.getNotificationChannel(CHANNEL_ID) != null) return
            val name = context.applicationInfo.loadLabel(context.packageManager).toString()
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH).apply { enableVibration(true) }
            )
        }.onFailure {
            LoggerImpl.w(Push.TAG, "[NotificationRegister] createNotificationChannel failed: $it")
        }
    }
}
