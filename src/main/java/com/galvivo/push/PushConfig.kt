package com.galvivo.push

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.galvivo.base.Property
import com.galvivo.core.Network
import com.galvivo.core.Request
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.action.PushActionReceiver
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns a received push (remote or local, carried as intent extras) into a shown notification,
 * and keeps the pushes the user opened until the game collects them.
 *
 * Extras read: noticeID, title, msg, bigmsg, ticker, icon (a drawable name), icon_color, sound (a
 * raw resource name), bigpicture (an image URL), buckettype/bucketsize (a non-zero buckettype shows
 * the last bucketsize messages of the notice as lines), groupId, active, and actions (a JSON array
 * of buttons {"title", "actionType": "CURL"|"CLOSE", "action": url}). Every type is shown as a
 * status-bar notification.
 */
internal object PushConfig {
    const val TAG = "PushConfig"

    private const val EXTRA_IS_REMOTE_PUSH = "isRemotePush"

    /**
     * Fills in what a remote payload may leave out: a notice ID (one from the clock, so each push
     * gets its own notification), the package to open, and the app name as title.
     */
    fun setReceiveDataNew(context: Context, intent: Intent): Intent {
        if (!intent.hasExtra("noticeID")) {
            intent.putExtra("noticeID", (System.currentTimeMillis() % Int.MAX_VALUE).toInt())
        }
        if (intent.getStringExtra("packageName").isNullOrBlank()) {
            intent.putExtra("packageName", context.packageName)
        }
        if (intent.getStringExtra("title").isNullOrBlank()) {
            intent.putExtra("title", context.applicationInfo.loadLabel(context.packageManager).toString())
        }
        return intent
    }

    /**
     * Null drops the push: pushes are turned off. Otherwise marks whether it may be shown now
     * (`isRemotePushOperation` / `isLocalPushOperation`): always in the background, in the
     * foreground only when the foreground setting of its kind is on.
     */
    fun setReceiveData(context: Context, intent: Intent): Intent? {
        if (PushImpl.getPush() == PushImpl.UsePushType.USE_FALSE.value) {
            LoggerImpl.i(TAG, "[setReceiveData] push is off, dropped.")
            return null
        }
        val foreground = isForeground()
        if (intent.getBooleanExtra(EXTRA_IS_REMOTE_PUSH, false)) {
            intent.putExtra("isRemotePushOperation", !foreground || PushImpl.getOperationRemotePushOnRunning() == 1)
        } else {
            intent.putExtra("isLocalPushOperation", !foreground || PushImpl.getOperationLocalPushOnRunning() == 1)
        }
        return intent
    }

    /**
     * Posts the notification of the push in [intent]; a tap opens [NotificationMessage] with the
     * push's extras, a button goes to [PushActionReceiver].
     */
    fun setPushType(context: Context, intent: Intent) {
        val extras = intent.extras ?: Bundle()
        val noticeID = extras.getInt("noticeID")
        val title = extras.getString("title").orEmpty()
        val msg = extras.getString("msg").orEmpty()
        val bigmsg = extras.getString("bigmsg").orEmpty()
        val groupId = extras.getString("groupId").orEmpty()

        NotificationRegister.createNotificationChannel(context)

        val builder = NotificationCompat.Builder(context, NotificationRegister.CHANNEL_ID)
            .setSmallIcon(smallIcon(context, extras.getString("icon")))
            .setContentTitle(title)
            .setContentText(msg)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(contentIntent(context, noticeID, extras))

        extras.getString("ticker")?.takeIf { it.isNotBlank() }?.let { builder.setTicker(it) }
        extras.getString("icon_color")?.takeIf { it.isNotBlank() }?.let { color ->
            runCatching { Color.parseColor(color) }.onSuccess { builder.setColor(it) }
        }

        var defaults = 0
        if (PushImpl.getSound() == PushImpl.UsePushType.USE_TRUE.value) {
            val sound = extras.getString("sound")?.takeIf { it.isNotBlank() }
                ?.let { name -> context.resources.getIdentifier(name, "raw", context.packageName).takeIf { it != 0 } }
            if (sound != null) builder.setSound(Uri.parse("android.resource://${context.packageName}/$sound"))
            else builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        } else {
            builder.setSilent(true)
        }
        if (PushImpl.getVib() == PushImpl.UsePushType.USE_TRUE.value) defaults = defaults or NotificationCompat.DEFAULT_VIBRATE
        builder.setDefaults(defaults)

        val bigPicture = extras.getString("bigpicture")?.takeIf { it.isNotBlank() }?.let { downloadImage(it) }
        when {
            extras.getInt("buckettype") != 0 -> {
                val lines = MsgsOfNoticeID.addMsg(context, noticeID, msg, extras.getInt("bucketsize", 6))
                builder.setStyle(NotificationCompat.InboxStyle().also { style -> lines.forEach { style.addLine(it) } })
                builder.setNumber(lines.size)
            }
            bigPicture != null -> builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bigPicture).setSummaryText(msg))
            bigmsg.isNotBlank() -> builder.setStyle(NotificationCompat.BigTextStyle().bigText(bigmsg))
        }

        actions(extras.getString("actions")).forEachIndexed { index, action ->
            val actionIntent = Intent(context, PushActionReceiver::class.java).apply {
                putExtra("noticeID", noticeID)
                putExtra("groupId", groupId)
                putExtra("actionType", action.optString("actionType"))
                putExtra("action", action.optString("action"))
            }
            val pending = PendingIntent.getBroadcast(context, noticeID * 10 + index + 1, actionIntent, pendingFlags())
            builder.addAction(com.galvivo.service.R.drawable.ic_push_action_send, action.optString("title"), pending)
        }

        val badge = (Property.getValue(PushKeys.BADGE_COUNT, "0").toIntOrNull() ?: 0) + 1
        Property.setValue(PushKeys.BADGE_COUNT, badge.toString())
        Property.writeProperties()
        if (extras.getInt("buckettype") == 0) builder.setNumber(badge)

        val manager = NotificationManagerCompat.from(context)
        try {
            if (groupId.isNotBlank()) {
                builder.setGroup(groupId)
                // The summary is posted under the hash of the group id; PushActionReceiver cancels it
                // under the same id.
                val summary = NotificationCompat.Builder(context, NotificationRegister.CHANNEL_ID)
                    .setSmallIcon(smallIcon(context, extras.getString("icon")))
                    .setContentTitle(title)
                    .setGroup(groupId)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .build()
                manager.notify(groupId.hashCode(), summary)
            }
            manager.notify(noticeID, builder.build())
            LoggerImpl.i(TAG, "[setPushType] notified noticeID: $noticeID")
        } catch (e: SecurityException) {
            // Without the notification permission (Android 13 and later) nothing is shown.
            LoggerImpl.w(TAG, "[setPushType] notify failed: $e")
        }
    }

    /**
     * Keeps the opened push for [sendReceivedPushWithCallback]; with a C2S callback set, it is
     * handed over at once.
     */
    @Synchronized
    fun saveReceivedPush(context: Context, bundle: Bundle) {
        val received = loadReceivedPush()
        received.put(JSONObject().apply {
            put("noticeID", bundle.getInt("noticeID"))
            put(EXTRA_IS_REMOTE_PUSH, bundle.getBoolean(EXTRA_IS_REMOTE_PUSH))
        })
        Property.setValue(PushKeys.RECEIVED_PUSH, received.toString())
        Property.writeProperties()
        PushImpl.c2sPushCallback?.let { sendReceivedPushWithCallback(it) }
    }

    fun clearBadge(context: Context) {
        Property.setValue(PushKeys.BADGE_COUNT, "0")
        Property.writeProperties()
    }

    /**
     * Hands every kept push to [pushCallback], oldest first, with the number still to come, and
     * forgets them; a null callback keeps them.
     */
    @Synchronized
    fun sendReceivedPushWithCallback(pushCallback: PushImpl.PushCallback?) {
        pushCallback ?: return
        val received = loadReceivedPush()
        Property.removeValue(PushKeys.RECEIVED_PUSH)
        Property.writeProperties()
        for (i in 0 until received.length()) {
            val push = received.optJSONObject(i) ?: continue
            val remain = received.length() - 1 - i
            if (push.optBoolean(EXTRA_IS_REMOTE_PUSH)) pushCallback.onReceivedGCMPush(push.optInt("noticeID"), remain)
            else pushCallback.onReceivedLocalPush(push.optInt("noticeID"), remain)
        }
    }

    private fun loadReceivedPush(): JSONArray =
        runCatching { JSONArray(Property.getValue(PushKeys.RECEIVED_PUSH) ?: "[]") }.getOrDefault(JSONArray())

    /** True while this app's process is in the foreground. */
    private fun isForeground(): Boolean = runCatching {
        ActivityManager.RunningAppProcessInfo().also { ActivityManager.getMyMemoryState(it) }.importance ==
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }.getOrDefault(false)

    private fun smallIcon(context: Context, name: String?): Int =
        name?.takeIf { it.isNotBlank() }?.let { context.resources.getIdentifier(it, "drawable", context.packageName) }?.takeIf { it != 0 }
            ?: context.applicationInfo.icon.takeIf { it != 0 }
            ?: android.R.drawable.sym_def_app_icon

    private fun contentIntent(context: Context, noticeID: Int, extras: Bundle): PendingIntent {
        val intent = Intent(context, NotificationMessage::class.java).apply {
            putExtras(extras)
            if (!extras.containsKey("className")) {
                val packageName = extras.getString("packageName") ?: context.packageName
                context.packageManager.getLaunchIntentForPackage(packageName)?.component?.let {
                    putExtra("packageName", it.packageName)
                    putExtra("className", it.className)
                }
            }
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return PendingIntent.getActivity(context, noticeID, intent, pendingFlags())
    }

    private fun pendingFlags() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else PendingIntent.FLAG_UPDATE_CURRENT

    private fun actions(json: String?): List<JSONObject> = runCatching {
        val array = JSONArray(json ?: return emptyList())
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }.getOrDefault(emptyList())

    private fun downloadImage(url: String) = runCatching {
        val response = Network.sync(Request(url, Request.MethodType.GET))
        response.content?.takeIf { response.isSuccess }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }.getOrNull()
}
