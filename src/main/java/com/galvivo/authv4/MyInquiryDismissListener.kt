/*
 * When the my-inquiry dialog is dismissed, its result reaches only the log; the listener receives
 * a new default ResultAPI, and then the activity is finished.
 */
package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4SocialView
import com.galvivo.logger.LoggerImpl

/** 내 문의 다이얼로그가 닫히면 API 결과를 전달하고 액티비티를 종료한다 */
class MyInquiryDismissListener(
    val apiName: String,
    val listener: AuthV4.AuthV4ShowMyInquiryListener,
    val activity: Activity
):
    AuthV4SocialView.DismissListener {
    override fun onDismiss(result: ResultAPI) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
        listener.onAuthV4ShowMyInquiry(ResultAPI())
        activity.finish()
    }
}
