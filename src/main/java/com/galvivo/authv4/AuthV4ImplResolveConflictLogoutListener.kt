/*
 * Handles the end of the conflicting provider's logout during conflict resolution. It clears the
 * conflict state held on AuthV4Impl, builds a Success ResultAPI with code 0, and delivers it to
 * the resolve-conflict listener on the main thread. The incoming logout result is only logged, so
 * the listener receives success whatever that result holds.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.logger.LoggerImpl

/**
 * 충돌 해소 중 충돌 프로바이더 로그아웃이 끝나면 충돌 상태를 초기화하고,
 * 메인 스레드에서 [AuthV4.AuthV4ResolveConflictListener] 로 성공 결과를 전달한다.
 */
internal class AuthV4ImplResolveConflictLogoutListener(
    private val conflictProviderType: AuthV4.ProviderType,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ResolveConflictListener,
) : AuthV4ProviderAdapter.ProviderLogoutListener {

    override fun onProviderLogoutListener(result: ResultAPI) {
        LoggerImpl.w(AuthV4.TAG, "$conflictProviderType logout: $result")
        // Cleared before the callback is posted, so by the time the listener runs there is no
        // leftover conflict player, custom sign-in key or in-progress sign flag.
        AuthV4Impl.recentConflictPlayerInfo = null
        AuthV4Impl.recentCustomSignInAuthKey = null
        AuthV4Impl.isInProgressSign = false

        val message = "[resolveConflict] $conflictProviderType Success"
        LoggerImpl.w(AuthV4.TAG, message)
        val resultAPI = ResultAPI(
            0,
            ResultAPI.Code.Success,
            message
        )

        val apiName = fApiName
        val finalListener = listener

        Android.runOnMainThread {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultAPI.toString())
            finalListener.onAuthV4ResolveConflict(resultAPI)
        }
    }
}
