/*
 * After the agreement UI closes, sends the agreement outcome and picks the follow-up from the
 * returned code. A code of 0 runs the login procedure and then requests promotion download info,
 * and 1 runs only the login. Any other code does nothing.
 */
package com.galvivo.auth

import com.galvivo.logger.LoggerImpl
import kotlin.coroutines.cancellation.CancellationException

suspend fun agreementUiFinish(resultCode: Int, isAgreementSuccess: Boolean) {
    LoggerImpl.i(AuthDataInterface.TAG, "initialize, AfterAgreementListener onAgreementUIFinish, resultCode : $resultCode, isAgreementSuccess : $isAgreementSuccess")

    try {
        val result = AuthImpl.requestDidAndSendAgreement(isAgreementSuccess)

        when (result) {
            0 -> {
                AuthImpl.pgsLoginProc()
                AuthImpl.requestPromotionDownloadInfo()
            }
            1 -> {
                AuthImpl.pgsLoginProc()
            }
            else -> {}
        }
    }
    catch (e: Exception) {
        // Rethrown so coroutine cancellation still propagates; every other failure is only logged
        // and swallowed.
        if (e is CancellationException) throw e
        LoggerImpl.i(AuthDataInterface.TAG, "initialize, AfterAgreementListener onAgreementUIFinish failed : $e")
    }
}
