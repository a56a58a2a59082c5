/*
 * Completes a show-profile call when a profile fetch returns, reporting the caller-supplied log
 * message as the result text.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import java.util.ArrayList

/** 프로필 조회 결과와 관계없이 메인 스레드에서 성공 결과를 전달한다 */
internal class ProfileGetListener(
    val logMsg: String,
    val apiName: String,
    val listener: AuthV4.AuthV4ShowProfileListener
):
    AuthV4.AuthV4GetProfileListener {
    override fun onAuthV4GetProfile(
        result: ResultAPI,
        profileInfoList: ArrayList<AuthV4.ProfileInfo>?
    ) {
        // The fetch result only reaches the log, and the profile list is never read, so neither
        // changes what the caller receives.
        LoggerImpl.d(AuthV4.TAG, "[showProfile] getProfile me: $result")
        val resultApi = ResultAPI(0, ResultAPI.Code.Success, logMsg)

        // The callback is posted, not called inline, so it runs on the main looper after this
        // method returns.
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
            listener.onAuthV4ShowProfile(resultApi)
        }
    }
}
