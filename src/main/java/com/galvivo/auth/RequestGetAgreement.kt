package com.galvivo.auth

import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.GetAgreement
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun requestGetAgreement(): GetAgreement.GetAgreementResponse {
    LoggerImpl.i(AuthDataInterface.TAG, "[requestGetAgreement (initialize flow 3). 약관 정보 요청]")

    // Suspends until the callback fires; whatever response object arrives is returned without
    // any success check.
    return suspendCancellableCoroutine { cont ->
        AuthNetwork.ActiveUser.getAgreement().request(RequestGetAgreementCallback(cont))
    }
}
