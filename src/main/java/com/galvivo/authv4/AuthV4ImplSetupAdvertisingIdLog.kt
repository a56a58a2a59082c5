/*
 * Writes setup diagnostics in three steps: the advertising ID, or a fallback note when it is null,
 * to the debug log; a remote logging validation against the most recent activity; and an API_CALL
 * line naming setup and its listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.base.Android
import com.galvivo.logger.LoggerImpl

/**
 * 셋업 시 Advertising ID 로그, 원격 로깅 검증, API 호출 로그를 남긴다.
 */
internal fun setupAdvertisingIdLog(setupListener: AuthV4.AuthV4SetupListener?) {
    val androidADID = Android.advertisingId
    val advertisingId = StringBuilder().apply {
        append("\n=== Advertising ID in setup ===\n")
        if (androidADID != null) {
            append(androidADID)
        } else {
            append("It could not obtained Advertising Id from com.galvivo.base.Android.advertisingId")
        }
        append("\n=== Advertising ID ===\n\n")
    }.toString()
    LoggerImpl.dL(advertisingId)

    RemoteLoggerV2.remoteLoggingValidation(HiveActivity.recentActivity)

    // %s formats the listener through toString, so a null listener prints as null.
    val log = String.format("[API_CALL] ===  %s ===\nlistener = %s", "AuthV4.setup()", setupListener)
    LoggerImpl.i(AuthV4.TAG, log)
}
