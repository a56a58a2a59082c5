/*
 * Receives FCM messages and token updates for the app. onMessageReceived drops uninstall-tracking
 * pushes and copies the data payload into an Intent, converting a few numeric fields. It then runs
 * the intent through PushConfig and, when remote push is on, sets the push type and broadcasts
 * inside the app's own package. onNewToken saves a new token and asks the registered FCM instance
 * to send it to the server. Both entry points fill HiveCoreInitializer.initContext when it is not
 * yet set.
 */
package com.galvivo.push.google.fcm

import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galvivo.base.Property
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushConfig
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys

class MessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        // This check runs before anything else, so these messages are neither logged in full nor
        // processed.
        if (isUninstallTrackingPush(remoteMessage)) {
            LoggerImpl.d("[FirebaseMsgService] Message data uninstall tracking data : ${remoteMessage.data}")
            return
        }

        // When initContext is unset, it is filled with the application context, while this call
        // itself goes on with baseContext.
        val context = if (HiveCoreInitializer.isInitContextInitialized()) {
            HiveCoreInitializer.initContext
        } else {
            HiveCoreInitializer.initContext = baseContext.applicationContext
            baseContext
        }

        // 푸시에 포함된 from 정보 로깅
        LoggerImpl.dL("[FirebaseMsgService] From: ${remoteMessage.from}")
        LoggerImpl.dR("[FirebaseMsgService] From")

        // 푸시 데이터 처리
        if (remoteMessage.data.isNotEmpty()) {
            LoggerImpl.dL("[FirebaseMsgService] Message data payload: ${remoteMessage.data}")
            LoggerImpl.dR("[FirebaseMsgService] Message data payload")

            val intent = Intent()

            // Every data value goes in as a String extra under its own key.
            for (key in remoteMessage.data.keys) {
                LoggerImpl.dL("[FirebaseMsgService] $key = ${remoteMessage.data[key]}")
                intent.putExtra(key, remoteMessage.data[key])
            }

            // 숫자 값을 Int 타입으로 변환하며, 변환 실패는 무시한다.
            try {
                // All three conversions share one try, so the first non-numeric value stops the
                // rest. With noticeID "12" and buckettype "x", noticeID becomes Int 12, buckettype
                // stays the String "x", and bucketsize is never converted. Fields already
                // converted keep their Int value.
                intent.getStringExtra("noticeID")?.let {
                    intent.putExtra("noticeID", it.toInt())
                }

                intent.getStringExtra("buckettype")?.let {
                    intent.putExtra("buckettype", it.toInt())
                }

                intent.getStringExtra("bucketsize")?.let {
                    intent.putExtra("bucketsize", it.toInt())
                }
            } catch (throwable: Throwable) {
            }

            // Marks the intent as coming from a remote push before PushConfig processes it.
            intent.putExtra("isRemotePush", true)
            // The result of setReceiveDataNew feeds setReceiveData. A null from setReceiveData
            // ends handling with nothing broadcast, and a missing isRemotePushOperation extra
            // counts as on.
            PushConfig.setReceiveDataNew(context!!, intent).let { newIntent ->
                PushConfig.setReceiveData(context, newIntent)?.let {
                    // 원격 메시지 푸시 설정이 Off 상태인 경우 푸시 데이터 노출 안한다.
                    if(it.getBooleanExtra("isRemotePushOperation", true)){
                        LoggerImpl.d("[FirebaseMsgService] setPushType")
                        PushConfig.setPushType(context, it)
                        it.getStringExtra("broadcastAction")?.let { action ->
                            if (!action.isBlank()) {
                                LoggerImpl.d("[FirebaseMsgService] start broadcasting : $action")

                                // The broadcast is limited to this app's package and carries every
                                // extra of the processed intent.
                                val intent = Intent(action)
                                intent.setPackage(context.packageName)
                                intent.putExtras(it)
                                LoggerImpl.d("[FirebaseMsgService] context.getPackageName() : ${context.packageName}")
                                context.sendBroadcast(intent)
                            }
                        }
                    }
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            // Notification payloads are only logged here; nothing else is done with them.
            LoggerImpl.d("[FirebaseMsgService] Message Notification Body: ${remoteMessage.notification?.body}")
        }
    }

    /**
     * FCM hands over a new registration token here: it is kept and sent to the push server.
     */
    override fun onNewToken(token: String) {
        LoggerImpl.dL("[FirebaseMsgService] onNewToken : $token")
        LoggerImpl.dR("[FirebaseMsgService] onNewToken")
        // A blank token is ignored, and the stored token is left as is.
        if (token.isBlank()) return
        if (!HiveCoreInitializer.isInitContextInitialized()) {
            HiveCoreInitializer.initContext = baseContext.applicationContext
        }
        Property.INSTANCE.setValue(PushKeys.REGID_FCM, token)
        Property.INSTANCE.writeProperties()
        // Because of the safe call, nothing is registered if no FCM instance was added to
        // PushImpl, though the token is already saved.
        PushImpl.getRemotePushInstance(PushImpl.RemotePushType.FCM)?.registerToken(null, "newToken")
    }

    private fun isUninstallTrackingPush(remoteMessage: RemoteMessage): Boolean {
        // Only the presence of any one of the three keys counts, whatever its value.
        return remoteMessage.data.containsKey("af-uinstall-tracking") ||
                remoteMessage.data.containsKey("airbridge-uninstall-tracking") ||
                remoteMessage.data.containsKey("adjust_purpose")
    }
}
