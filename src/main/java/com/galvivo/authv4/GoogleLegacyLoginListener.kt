/*
 * Continues sign-in after the Google Play Games login that SignInProviderLoginListener chains for
 * Google. The result is only logged. The original provider, not the Play Games adapter, goes to
 * AuthV4Impl.processGamerId.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.logger.LoggerImpl

internal class GoogleLegacyLoginListener(
    private val provider: AuthV4ProviderAdapter,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLoginListener(result: ResultAPI) {
        LoggerImpl.d("[AuthV4] connect - Google Legacy Support : $result")
        // 구글 로그인은 실패해도 다음 단계로 진행
        AuthV4Impl.processGamerId(provider, fApiName, listener)
    }
}
