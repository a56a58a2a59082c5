/*
 * Binds an inquiry dialog to its host activity. The dialog is created and shown in onCreate,
 * dismissed in onDestroy unless finish was already called, and given back presses first.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.authv4.webviewflow.AuthV4SocialView
import com.galvivo.ui.OnActivityLifecycle

/** 문의 다이얼로그를 액티비티 라이프사이클에 맞춰 생성하고 종료한다 */
class InquiryLifecycle(
    val apiName: String,
    val listener: AuthV4.AuthV4ShowInquiryListener
): OnActivityLifecycle() {

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // The lateinit field is set only here, so onDestroy and onBackPressed need onCreate to
        // have run first.
        authV4SocialDialog = AuthV4SocialView(activity, AuthV4SocialView.DialogType.INQUIRY,
            InquiryDismissListener(apiName, listener, activity)
        )
        authV4SocialDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if(!isCalledFinish()) {
            authV4SocialDialog.dismiss()
        }
        super.onDestroy(activity)
    }

    override fun onBackPressed(): Boolean {
        return authV4SocialDialog.onBackPressed()
    }

    internal lateinit var authV4SocialDialog: AuthV4SocialView
}
