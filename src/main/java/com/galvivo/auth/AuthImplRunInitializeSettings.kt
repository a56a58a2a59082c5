/*
 * Suspends until the auth module settings are applied, then resumes with 0 on success or -99 when
 * refused. It refuses when AuthV4 is already set up, when an initialize is still in progress, or
 * when the configuration XML fails to parse, and each refusal posts its error result to the
 * listener on the main thread. On success it marks initialize as in progress and logs the version
 * and advertising id. It also installs an internal listener on AuthImpl that later clears both
 * in-progress flags and forwards the final result on the main thread.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper

import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.NetworkSessionDelimiter
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveUserEngagement

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Authentication 사용을 위해 해당 모듈에서 설정되어야 하는 값들을 설정합니다.
 *
 * @param initializeListener Initialize 결과에 대한 콜백 리스너 interface
 * @param engagementListener UserEngagement 리스너
 * @return 성공 시 0, 실패 시 -99
 */

internal suspend fun runInitializeSettings(initializeListener: AuthDataInterface.AuthInitializeListener?, engagementListener: HiveUserEngagement.UserEngagementListener?) : Int = suspendCancellableCoroutine{ continuation ->
    LoggerImpl.i(AuthDataInterface.getTAG(), "initializeSettings")

    // This check comes before the in-progress flag, so an AuthV4 setup is reported even while
    // another initialize is running.
    if (AuthV4Impl.isSetup) {
        Handler(Looper.getMainLooper()).post {
            LoggerImpl.w(AuthDataInterface.getTAG(), "AuthV4 is already setup. Please use AuthV4 class.")
            initializeListener?.onAuthInitialize(
                ResultAPI(
                    -2,
                    ResultAPI.Code.AuthOnRunningV4,
                    "AuthV4 is already setup. Please use AuthV4 class."
                ),
                null
            )
        }

        // isActive stops a cancelled continuation from being resumed, while the listener post
        // already queued runs regardless.
        if(continuation.isActive) {
            continuation.resume(-99)
        }
    } else if (AuthImpl.isInProgressInitialize) {
        Handler(Looper.getMainLooper()).post {
            LoggerImpl.w(AuthDataInterface.getTAG(), "AuthV4 Setup is already in progress!")
            initializeListener?.onAuthInitialize(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthInProgressInitialize,
                    "AuthV4 Setup is already in progress!"
                ),
                null
            )
        }

        if(continuation.isActive) {
            continuation.resume(-99)
        }
    } else {
        // The flag is set before the config parse, and both the parse-failure branch and the
        // internal listener clear it again.
        AuthImpl.isInProgressInitialize = true
        NetworkSessionDelimiter.reset()

        // The name is captured here so the later callback log can still name the calling method.
        val callMethodName = LoggerImpl.getCallMethodName(2)

        StringBuffer("\n=== SDK Version ===\n").apply {
            append("HIVE SDK=").append(Configuration.hiveSDKVersion).append("\n")
            append("=== SDK Version ===\n\n\n")
        }.run {
            LoggerImpl.d(AuthDataInterface.getTAG(), toString())
        }

        engagementListener?.let {
            // The as? cast yields null when no HiveUserEngagement module is registered, and the
            // listener is then not attached.
            val engagement = HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name) as? HiveUserEngagement
            engagement?.setEngagementListener(engagementListener)
        }

        if (!ConfigurationImpl.parseXmlConfigurationFile()) {
            // Both flags are reset so that a later initialize, whether v1 or not, is not rejected
            // as in progress.
            AuthImpl.isInProgressInitialize = false
            AuthImpl.isInProgressInitializeV1 = false
            Handler(Looper.getMainLooper()).post {
                LoggerImpl.w(AuthDataInterface.getTAG(), "parse error - check configuration xml file")
                initializeListener?.onAuthInitialize(
                    ResultAPI(
                        -1,
                        ResultAPI.Code.AuthInvalidConfigurationXml,
                        "parse error - check configuration xml file"
                    ),
                    null
                )
            }

            if(continuation.isActive) {
                continuation.resume(-99)
            }
        } else {
            // advertisingId may be null, in which case the buffer holds a fixed notice, and it is
            // logged either way.
            Android.advertisingId.run {
                StringBuffer("\n=== Advertising ID in initialize ===\n").apply {
                    if (this@run != null) {
                        append(this@run)
                    } else {
                        append("It could not obtained Advertising Id from com.galvivo.base.Android.advertisingId")
                    }
                    append("\n=== Advertising ID ===\n\n")
                }
            }.run {
                LoggerImpl.dL(toString())
            }

            Android.isEmulator()

            RemoteLoggerV2.discardStackedLog()

            // Later completion code calls this listener, which clears both in-progress flags
            // before posting the result, so a finished initialize can be run again.
            AuthImpl.internalAuthInitializeListener = object : AuthDataInterface.AuthInitializeListener {
                override fun onAuthInitialize(result: ResultAPI, authInitResult: AuthDataInterface.AuthInitResult?) {
                    AuthImpl.isInProgressInitialize = false
                    AuthImpl.isInProgressInitializeV1 = false
                    Handler(Looper.getMainLooper()).post {
                        LoggerImpl.apiCallbackLog(AuthDataInterface.getTAG(), callMethodName, result.toString())
                        initializeListener?.onAuthInitialize(result, authInitResult)
                    }
                }
            }

            String.format(
                "[API_CALL] ===  %s() ===\nlistener = %s",
                "AuthSupport.initialize()",
                initializeListener
            ).run {
                LoggerImpl.i(AuthDataInterface.getTAG(), this)
            }

            // Call referrer API once.
            if (Property.INSTANCE.getValue("auth.is_sent_referrer") == "false") {
                // The property is a string, and only the exact value "false" triggers the call.
                // Success stores "true" and writes it out, so a failed request is tried again on
                // the next initialize.
                AuthNetwork.ActiveUser.referrer {
                    if (it.response.isSuccess) {
                        LoggerImpl.i(AuthDataInterface.getTAG(), "[initialize] Call referrer API success")
                        Property.INSTANCE.setValue("auth.is_sent_referrer", "true")
                        Property.INSTANCE.writeProperties()
                    }
                }
            }

            // A result of 0 only means the settings step finished, and the referrer callback is
            // not awaited.
            if(continuation.isActive) {
                continuation.resume(0)
            }
        }
    }
}
