/*
 * Suspends until the agreement step settles. It first notifies the lifecycle and the user-agree
 * listener. It then either resets auth and reports an initialization failure, or runs AuthVerifier
 * and sends the agreement request unless the stored state shows it was already handled.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 약관 동의 로그 전송
 * 결과: 0 요청 완료, 1 이미 전송됨, -99 종료 필요
 */
internal suspend fun requestDidAndSendAgreement(isAgreementSuccess: Boolean): Int {
    LoggerImpl.i(AuthDataInterface.TAG, "requestDidAndSendAgreement")
    return suspendCancellableCoroutine { cont ->
        HiveLifecycle.onAgreement()

        AuthImpl.userAgreeListener?.onUserAgreeResult(0)

        // A declined agreement ends the flow only when exitEventEnabled is on, and otherwise the
        // log is still sent.
        if(ConfigurationImpl.exitEventEnabled && !isAgreementSuccess) {
            AuthImpl.memoryReset()
            AuthImpl.onInitializeFail(ResultAPI(-17, ResultAPI.Code.AuthAgreementFail_DoExit, ""))
            cont.resume(-99)
        } else {
            AuthVerifier.verifier {
                val state = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_LOG_PROPERTY)
                // A COMPLETED or HOLD state skips the network call.
                if(state == AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED || state == AuthKeys.AGREEMENT_LOG_VALUE_HOLD) {
                    cont.resume(1)
                    return@verifier
                }
                AuthNetwork.ActiveUser.agreement().request {
                    // The coroutine resumes with 0 even when the request fails, and only a success
                    // stores the privacy and log states.
                    if (it.response.isSuccess) {
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED)
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED)
                        Property.INSTANCE.writeProperties()
                    }
                    cont.resume(0)
                }
            }
        }
    }
}
