/*
 * Handles a tap on a push notification action. It dismisses the tapped notification, tidies up its
 * notification group and, for a CURL action, hands the URL to PushActionWorker as background work.
 * The receiver does no network work itself. The request runs later through WorkManager once a
 * network connection exists, and the worker reads the same "actionUrl" key written here.
 */
package com.galvivo.push.action

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.galvivo.logger.LoggerImpl

class PushActionReceiver : BroadcastReceiver() {

    enum class PushActionType {
        CURL, CLOSE
    }

    override fun onReceive(context: Context, intent: Intent) {
        LoggerImpl.i("[PushActionReceiver] onReceive data ${intent.extras}")
        // -1 is the default when the extra is missing or not an Int, and then no notification is
        // cancelled.
        val noticeID = intent.getIntExtra("noticeID", -1)

        if (noticeID != -1) {
            NotificationManagerCompat.from(context).cancel(noticeID)
        }

        // A missing and an empty groupId both end up as "", which skips the group clean-up below.
        val groupId = intent.extras?.getString("groupId")?.takeIf { it.isNotEmpty() }.orEmpty()

        LoggerImpl.i("[PushActionReceiver] groupId $groupId")

        if (groupId.isNotEmpty()) {
            val handler = Handler(Looper.getMainLooper())
            // The count runs 100 ms later on the main thread, after the cancel above has been
            // issued. The group summary id is the groupId's hashCode, so the same string always
            // maps to the same summary id.
            handler.postDelayed({
                val groupNotiId = groupId.hashCode()
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                val remainMessage = manager.activeNotifications.filter {
                    groupId == NotificationCompat.getGroup(it.notification)
                }.size

                // groupId 값이 존재하는 개별 메시지가 1개로 남은 경우 그룹 해제를 위해 groupkey 알림을 취소 시킨다.
                if (remainMessage == 1) {
                    NotificationManagerCompat.from(context).cancel(groupNotiId)
                }
            }, 100)
        }

        // Any value other than "CURL", including a missing extra, is treated as CLOSE.
        val type = when (intent.getStringExtra("actionType")) {
            "CURL" -> PushActionType.CURL
            else -> PushActionType.CLOSE
        }

        val url = intent.getStringExtra("action").orEmpty()
        if (url.isNotEmpty() && type == PushActionType.CURL) {
            LoggerImpl.i("[PushActionReceiver] Starting with URL: $url")

            val inputData = workDataOf("actionUrl" to url)
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val workRequest = OneTimeWorkRequestBuilder<PushActionWorker>()
                .setInputData(inputData)
                .setConstraints(constraints)
                .build()

            // The return means the warning below is logged only when no work was enqueued, that is
            // for an empty URL or a CLOSE action.
            WorkManager.getInstance(context).enqueue(workRequest)
            return
        }

        LoggerImpl.w("[PushActionReceiver] URL is missing in the Intent")
    }
}
