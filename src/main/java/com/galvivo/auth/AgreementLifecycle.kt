/*
 * Hosts the agreement web view within an activity lifecycle: onCreate builds it with the given
 * agreements and shows it, back presses go to it, and onDestroy dismisses it unless isCalledFinish
 * is set.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle

import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.webviewflow.AuthV4AgreementView
import com.galvivo.ui.OnActivityLifecycle

import java.util.ArrayList

internal class AgreementLifecycle(private val agreementArrayList: ArrayList<AuthV4Impl.Agreement>): OnActivityLifecycle() {
    /**
     * Assigned only in onCreate, so a back press or onDestroy before onCreate would throw for an
     * uninitialized lateinit.
     */
    lateinit var authV4AgreementView: AuthV4AgreementView
    override fun onBackPressed(): Boolean {
        return authV4AgreementView.onBackPressed()
    }
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        authV4AgreementView = AuthV4AgreementView(activity, agreementArrayList, AgreementDialogListener(activity))
        authV4AgreementView.show()
    }

    override fun onDestroy(activity: Activity) {
        if(!isCalledFinish) authV4AgreementView.dismiss()
        super.onDestroy(activity)
    }
}
