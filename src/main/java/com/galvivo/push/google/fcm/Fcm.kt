/*
 * Sets up Firebase Cloud Messaging from settings the push server supplies and obtains a
 * registration token. initialize first asks PushNetwork for the FCM info. On a usable response it
 * builds or reuses a named FirebaseApp via getFirebaseApp, requests the token, persists it with
 * the server sender ID in Property, and then calls registerToken. The FirebaseApp is cached in a
 * field, so options from later responses are not applied once it exists.
 */
package com.galvivo.push.google.fcm

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.galvivo.Push
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.pushv4.FcmInfo
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys
import com.galvivo.push.PushNetwork
import com.galvivo.standalone.HiveLifecycle

internal class Fcm(context: Context, remotePushType: PushImpl.RemotePushType) :
    BaseRemotePush(context, remotePushType) {

    /**
     * Set on the first successful getFirebaseApp call and returned on every later one.
     */
    private var firebaseApp: FirebaseApp? = null

    init {
        // Push starts enabled, and the context is kept for building the FirebaseApp later.
        isEnablePush = true
        baseRemotePushContext = context
        LoggerImpl.d(Push.TAG, "FCM enable.")
    }

    override fun initialize(cachedAccount: HiveLifecycle.HiveAccount?) {
        super.initialize(cachedAccount)

        // The token request only starts inside this callback, so nothing is registered until the
        // server answers. Since && binds tighter than ||, setup stops on a failed response, or on
        // invalid info that also has an empty sender ID. Invalid info with a sender ID present
        // still proceeds.
        PushNetwork.fcmInfo { result ->
            if (result.response.isFailure || result.response.isInvalidFcmInfo && result.response.isEmptySenderId
            ) {
                LoggerImpl.w(
                    Push.TAG,
                    """
                    [FCM initialize] <PushNetwork.fcmInfo> failed
                        reason: ${result.response.reason}
                        isInvalidFcmInfo: ${result.response.isInvalidFcmInfo}
                        isEmptySenderId: ${result.response.isEmptySenderId}
                        """.trimIndent()
                )
                return@fcmInfo
            }

            LoggerImpl.d(
                Push.TAG,
                "[FCM initialize] <PushNetwork.fcmInfo> success"
            )

            try {
                // The stored token and sender IDs are only read for the log line below; they do
                // not decide whether a new token is requested.
                val storedFcmToken = Property.INSTANCE.getValue(PushKeys.REGID_FCM)
                val storedSenderIds = Property.INSTANCE.getValue(PushKeys.FCM_SENDER_ID)

                val serverSenderIds = result.response.senderId

                LoggerImpl.d(
                    Push.TAG,
                    """
                        [FCM initialize] - RegistrationId : $storedFcmToken
                                           old senderIDs : $storedSenderIds
                                           new senderIDs : $serverSenderIds
                        """.trimIndent()
                )

                try {
                    LoggerImpl.d(Push.TAG, "[FCM initialize] : register")
                    // Using the named app's messaging instance means the token is issued for that
                    // app's options rather than for the default app's.
                    getFirebaseApp(result).get(FirebaseMessaging::class.java)
                        .token
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                val token = task.result
                                LoggerImpl.iL(
                                    Push.TAG,
                                    "[FCM initialize] - FirebaseMessaging token : $token"
                                )
                                LoggerImpl.iR(
                                    Push.TAG,
                                    "[FCM initialize] - FirebaseMessaging token(length) : ${token.length}"
                                )

                                // A blank token leaves the stored token and sender IDs untouched
                                // and skips registration.
                                if (token.isBlank()) {
                                    LoggerImpl.w(
                                        Push.TAG,
                                        "[FCM initialize] - failed to FirebaseMessaging getToken. : is Blank"
                                    )
                                    return@addOnCompleteListener
                                }

                                // Sender IDs and token are saved and written to storage before
                                // registerToken runs. The sender IDs come from this server
                                // response, captured before the asynchronous task completed.
                                Property.INSTANCE.setValue(
                                    PushKeys.FCM_SENDER_ID,
                                    serverSenderIds
                                )
                                Property.INSTANCE.setValue(PushKeys.REGID_FCM, token)
                                Property.INSTANCE.writeProperties()

                                registerToken(null, "initialize")
                            } else {
                                // Any throw while formatting the task's exception is caught and
                                // logged instead of escaping the listener.
                                runCatching {
                                    LoggerImpl.w(
                                        Push.TAG,
                                        "[FCM initialize] - failed to FCM initialize : ${task.exception}"
                                    )
                                }.onFailure {
                                    LoggerImpl.w(
                                        Push.TAG,
                                        "[FCM initialize] - failed to FCM initialize throw : $it"
                                    )
                                }
                            }
                        }

                } catch (throwable: Throwable) {
                    // This catches synchronous failures of getFirebaseApp, such as
                    // IllegalStateException, or of starting the token call. Failures of the task
                    // itself arrive in the listener instead.
                    throwable.printStackTrace()
                    LoggerImpl.w(
                        Push.TAG,
                        "[FCM initialize] - failed to FirebaseMessaging getToken. : $throwable"
                    )
                }

            } catch (e: Exception) {
                // The outer catch covers the Property reads and logging done before the token
                // request.
                LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FCM initialize : $e")
            }
        }
    }


    @Throws(IllegalStateException::class)
    private fun getFirebaseApp(fcmInfo: FcmInfo): FirebaseApp {
        // Returning the cached app means initializeApp runs at most once per instance; fcmInfo is
        // ignored after the first call.
        firebaseApp?.let { return it }

        // Each blank server field falls back: the API key to UrlManager.Fcm.getApiKey(), and the
        // project and application IDs to fixed strings. For example, a projectId of " " is blank
        // and is replaced. senderId has no fallback and is only set when non-blank.
        val apiKey = fcmInfo.response.apiKey.takeIf { it.isNotBlank() } ?: UrlManager.Fcm.getApiKey()
        val projectId = fcmInfo.response.projectId.takeIf { it.isNotBlank() }
            ?: "YOUR_FIREBASE_PROJECT_ID"
        val appID = fcmInfo.response.applicationId.takeIf { it.isNotBlank() }
            ?: "YOUR_FIREBASE_APPLICATION_ID"
        val senderId = fcmInfo.response.senderId

        val builder = FirebaseOptions.Builder()
        builder.setApiKey(apiKey)
        builder.setProjectId(projectId)
        builder.setApplicationId(appID)
        if (senderId.isNotBlank()) {
            builder.setGcmSenderId(senderId)
        }

        val options = builder.build()

        // The app is initialized under the name "hivesdkfcm" as a secondary app, leaving any
        // default FirebaseApp of the host untouched. initializeApp throws IllegalStateException if
        // that name is already taken, hence the @Throws.
        val app = FirebaseApp.initializeApp(baseRemotePushContext, options, "hivesdkfcm")
        firebaseApp = app
        return app
    }
}
