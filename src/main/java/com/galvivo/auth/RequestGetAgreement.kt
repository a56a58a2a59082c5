package com.galvivo.auth

import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.GetAgreement
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

suspend fun requestGetAgreement(): GetAgreement.GetAgreementResponse {
    LoggerImpl.i(AuthDataInterface.TAG, "[requestGetAgreement (initialize flow 3). 약관 정보 요청]")

    // Suspends until the callback fires; the callback's first argument is ignored, so whatever
    // response object arrives is returned without any success check.
    return suspendCancellableCoroutine { cont ->
        AuthNetwork.ActiveUser.getAgreement().request { _, getAgreement ->
            cont.resume(getAgreement.response)
        }
    }
}
