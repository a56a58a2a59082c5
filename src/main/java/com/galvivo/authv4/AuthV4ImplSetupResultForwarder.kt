/*
 * Wraps the caller's setup listener. On completion it clears AuthV4Impl.isInProgressSetup at once
 * on the calling thread, then posts the callback log and the forwarded call to the main looper.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import java.util.ArrayList

/**
 * 사용자 setupListener 래퍼(isInProgressSetup reset + 메인 스레드 로깅 + 사용자 콜백 forward).
 */
internal class AuthV4ImplSetupResultForwarder(
    private val fApiName: String,
    private val setupListener: AuthV4.AuthV4SetupListener?,
) : AuthV4.AuthV4SetupListener {

    override fun onAuthV4Setup(
        result: ResultAPI,
        isAutoSignIn: Boolean,
        did: String?,
        providerTypeList: ArrayList<AuthV4.ProviderType>?,
    ) {
        AuthV4Impl.isInProgressSetup = false
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            // With a null listener the callback log is still written, and only the forwarded call
            // is skipped.
            setupListener?.onAuthV4Setup(result, isAutoSignIn, did, providerTypeList)
        }
    }
}
