/*
 * Receives the agreement view's deny and finish callbacks, passes each outcome to AuthImpl's
 * listeners, and then finishes the hosting activity.
 */
package com.galvivo.auth

import android.app.Activity

import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.webviewflow.AuthV4AgreementView

internal class AgreementDialogListener(private val activity: Activity) : AuthV4AgreementView.AuthV4AgreementDialogListener {
    override fun onAgreementDeny(resultAPI: ResultAPI) {
        // Deny only notifies the after-agreement listener with 0 and false, and nothing is passed
        // to onAgreementUiResult.
        AuthImpl.internalAfterAgreementListener?.onAgreementUIFinish(0, false)
        activity.finish()
    }

    override fun onAgreementFinish(agreementList: java.util.ArrayList<AuthV4Impl.Agreement>, jsMessage: String) {
        AuthImpl.onAgreementUiResult(agreementList)
        AuthImpl.userAgreeListener?.onUserAgreeResult(1000)
        activity.finish()
    }
}
