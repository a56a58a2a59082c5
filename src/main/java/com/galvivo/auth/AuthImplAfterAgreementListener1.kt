package com.galvivo.auth

import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.launch

class AuthImplAfterAgreementListener1 : AuthImpl.AfterAgreementListener {
    override fun onAgreementUIFinish(resultCode: Int, isAgreementSuccess: Boolean) {
        // Runs on the initialize scope so the DID request and agreement send happen off the UI
        // callback; any exception is logged and ends initialization here.
        AuthImpl.initializeScope.launch {
            LoggerImpl.i(AuthDataInterface.TAG, "initializeSDKV1, AfterAgreementListener onAgreementUIFinish, resultCode : $resultCode, isAgreementSuccess : $isAgreementSuccess")
            try {
                val did = AuthImpl.requestDidAndSendAgreement(isAgreementSuccess)
                // Only results 0 and 1 finish initialization; any other value leaves it
                // unfinished.
                if (did == 0 || did == 1) {
                    AuthImpl.checkMaintenancePopupAndFinishInitialize()

                    // Promotion download info is requested only for result 0, after the
                    // maintenance check.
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
