/*
 * Shows the terms web view inside a HiveUiActivity and reports to the terms listener when the page
 * either fails or finishes, closing the activity in both cases. The view is built in onCreate and
 * gets back presses, and onDestroy always clears AuthImpl.isInProgressTerms.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4TermsView
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle

class AuthImplTermsLifecycle(private val reviewUrl: String, private val listener: AuthDataInterface.AuthShowTermsListener, private val fApiName: String) : OnActivityLifecycle() {
    private lateinit var authV4TermsView: AuthV4TermsView

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        authV4TermsView = AuthV4TermsView(activity, reviewUrl, object : AuthV4WebView.AuthV4WebViewListener {
            // A load error ends the flow with code -5 and AuthV4WebviewDialogError. The second log
            // carries the error code and description but not the failing URL's value.
            override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                val errorString = "[showTerms] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
                LoggerImpl.dL(AuthDataInterface.TAG, errorString)
                LoggerImpl.dR(AuthDataInterface.TAG, "[showTerms] webView Error : errorCode : $errorCode decsription : $description failingURL")
                val error = ResultAPI(-5, ResultAPI.Code.AuthV4WebviewDialogError, errorString)
                LoggerImpl.apiCallbackLog(AuthDataInterface.TAG, fApiName, error.toString())
                listener.onAuthShowTerms(error)
                activity.finish()
            }

            override fun onWebViewFinish(select: String?) {
                val terms = "[showTerms] webView finish: $select"
                LoggerImpl.d(AuthDataInterface.TAG, terms)
                // The finish path ignores the select value apart from logging it and reports a
                // ResultAPI built with no arguments.
                val resultAPI = ResultAPI()
                listener.onAuthShowTerms(resultAPI)
                activity.finish()
            }
        })
        authV4TermsView.show()
    }

    override fun onDestroy(activity: Activity) {
        // The view is dismissed only when isCalledFinish is false; the in-progress flag is cleared
        // either way.
        if (!isCalledFinish) {
            authV4TermsView.dismiss()
        }
        AuthImpl.isInProgressTerms = false

        super.onDestroy(activity)
    }

    override fun onBackPressed(): Boolean {
        return authV4TermsView.onBackPressed()
    }
}
