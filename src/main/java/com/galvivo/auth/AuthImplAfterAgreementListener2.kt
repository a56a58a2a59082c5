/*
 * Reacts to the agreement UI closing by launching on AuthImpl's initialize scope. There the DID
 * request and the agreement send run, and their returned value decides what follows. Any exception
 * is logged and ends the coroutine.
 */
package com.galvivo.auth

import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.launch

class AuthImplAfterAgreementListener2 : AuthImpl.AfterAgreementListener {
    override fun onAgreementUIFinish(resultCode: Int, isAgreementSuccess: Boolean) {
        AuthImpl.initializeScope.launch {
            LoggerImpl.i(AuthDataInterface.TAG, "initializeSDKV1, AfterAgreementListener onAgreementUIFinish, resultCode : $resultCode, isAgreementSuccess : $isAgreementSuccess")
            try {
                val did = AuthImpl.requestDidAndSendAgreement(isAgreementSuccess)
                // Only 0 and 1 go on to finish initialization; any other value ends here with
                // nothing further done.
                if (did == 0 || did == 1) {
                    AuthImpl.checkMaintenancePopupAndFinishInitialize()

                    //프로모션 가이드 해야할 때
                    if (did == 0) {
                        AuthImpl.requestPromotionDownloadInfo()
                    }
                }
            } catch (exception: Exception) {
                LoggerImpl.i(AuthDataInterface.TAG, "initializeSDKV1, AfterAgreementListener onAgreementUIFinish failed : $exception")
                return@launch
            }
        }
    }
}
