/*
 * Runs the startup steps in a fixed order, stopping early at the first step that fails. The steps
 * are settings, then an emulator check posted to the main thread, then the whitelist-domain
 * request, then the agreement fetch. The fetched agreement goes through determineAgreementShowing
 * and then showAgreement. Any exception thrown along the way is caught and logged, which ends the
 * flow.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveUserEngagement

/**
 * 초기화 단계를 순서대로 진행한다.
 */
internal suspend fun AuthImpl.initializeFlow(
    initializeListener: AuthDataInterface.AuthInitializeListener?,
    engagementListener: HiveUserEngagement.UserEngagementListener?
) {
    try {
        // initialize settings
        val initializeCompletion = AuthImpl.initializeSettings(initializeListener, engagementListener)
        // Only a completion value of 0 lets the flow continue.
        if(initializeCompletion.toInt() != 0) {
            LoggerImpl.i(AuthDataInterface.TAG, "initialize, initializeSettingsCompletion failed")
            return
        }

        // detect emulator
        Handler(Looper.getMainLooper()).post {
            // This runs later on the main looper and is not awaited, so the following requests
            // start without waiting for it.
            detectEmulator()
        }

        // 3. Check Whitelist Domain
        val success = requestGetWhiteListDomain()
        // A false result stops the flow before the agreement is requested.
        if (!success) {
            LoggerImpl.i(AuthDataInterface.TAG, "initialize, not exist response(getWhiteDomainCompletion)")
            return
        }

        // 4. get agreement
        val getAgreement = requestGetAgreement()

        // 4-1. processAgreement
        val result = determineAgreementShowing(
            getAgreement
        )
        // A null agreement response still gets this far and reaches showAgreement as code 2.
        showAgreement(result, AuthImpl.AuthInitHiveType.SDKV4)
    } catch (e: Exception){
        LoggerImpl.i(AuthDataInterface.TAG, "initialize, exception : $e")
    }
}
