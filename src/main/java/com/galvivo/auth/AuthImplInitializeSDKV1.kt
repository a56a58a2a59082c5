/*
 * Runs the SDKv1 initialize sequence as a suspending step. It sets the server zone, applies
 * settings, schedules emulator detection on the main thread, fetches the whitelist domain, then
 * decides and shows the agreement for SDKV1. A shared in-progress flag on AuthImpl makes a second
 * call return at once. Any failing step ends the sequence early, and exceptions are logged, not
 * rethrown.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper

import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.standalone.HiveLifecycle

/**
 * SDKv1 에서 initialize 를 위해 추가된 함수
 *
 * @param zone 설정할 서버 zone
 * @param initializeListener Initialize 결과에 대한 콜백 리스너 interface
 * @param engagementListener UserEngagement 리스너
 */
internal suspend fun initializeSDKV1(zone: HiveZoneType, initializeListener: AuthDataInterface.AuthInitializeListener?, engagementListener: HiveUserEngagement.UserEngagementListener?) {

    LoggerImpl.i(AuthDataInterface.getTAG(), "initializeSDKV1, server state set (isSDKv1: ${HiveLifecycle.isStandAlone().not()})")

    // A duplicate call is dropped silently, and no listener is told about it here.
    if(AuthImpl.isInProgressInitializeV1) {
        return
    }
    AuthImpl.isInProgressInitializeV1 = true
    ConfigurationImpl.setZone(zone)

    try {
        if(AuthImpl.initializeSettings(initializeListener,engagementListener) != 0) {
            LoggerImpl.i(AuthDataInterface.getTAG(), "initializeSDKV1, initializeSettingsCompletion failed")
            return
        }

        Handler(Looper.getMainLooper()).post {
            AuthImpl.detectEmulator()
        }

        if(!AuthImpl.requestGetWhiteListDomain()) {
            LoggerImpl.i(AuthDataInterface.getTAG(), "initializeSDKV1, not exist response(getWhiteDomainCompletion)")
            return
        }

        // The agreement response becomes a showing decision, which is handed straight to
        // showAgreement with the SDKV1 type.
        AuthImpl.determineAgreementShowing(AuthImpl.requestGetAgreement()).also {
            AuthImpl.showAgreement(it, AuthImpl.AuthInitHiveType.SDKV1)
        }

    } catch (e: Exception) {
        LoggerImpl.i(AuthDataInterface.getTAG(), "initializeSDKV1, exception : $e")
    }
}
