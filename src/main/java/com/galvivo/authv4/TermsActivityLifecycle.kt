/*
 * Shows a terms page at reviewUrl in an activity and notifies an AuthV4ShowTermsListener when the
 * page closes. A load error sends code -5 with AuthV4WebviewDialogError, posted through
 * AuthV4Impl.mainLooperHandler. A finish sends a default ResultAPI() directly, whatever select
 * holds. Each callback then finishes the activity, and onDestroy clears
 * AuthV4Impl.isInProgressTerms.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4TermsView
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle

internal class TermsActivityLifecycle(
    private val reviewUrl: String,
    private val listener: AuthV4.AuthV4ShowTermsListener,
    private val fApiName: String
) : OnActivityLifecycle() {
    /**
     * Assigned in onCreate and used by onDestroy and onBackPressed.
     */
    lateinit var authV4TermsView: AuthV4TermsView

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        authV4TermsView = AuthV4TermsView(
            activity,
            reviewUrl,
            object : AuthV4WebView.AuthV4WebViewListener {
                override fun onReceivedError(
                    errorCode: Int, description: String?, failingUrl: String?
                ) {
                    val message =
                        "[showTerms] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
                    LoggerImpl.dL(AuthV4.TAG, message)
                    // The dR line ends with the word failingURL but leaves out the URL value
                    // itself, which goes only to dL.
                    LoggerImpl.dR(
                        AuthV4.TAG,
                        "[showTerms] webView Error : errorCode : $errorCode decsription : $description failingURL"
                    )
                    val result = ResultAPI(
                        -5,
                        ResultAPI.Code.AuthV4WebviewDialogError,
                        message
                    )
                    // The listener call is queued on mainLooperHandler here, whereas
                    // onWebViewFinish calls the listener inline.
                    AuthV4Impl.mainLooperHandler.post {
                        LoggerImpl.apiCallbackLog(
                            AuthV4.TAG,
                            fApiName,
                            "$result"
                        )
                        listener.onAuthV4ShowTerms(result)
                    }
                    activity.finish()
                }

                override fun onWebViewFinish(select: String?) {
                    val message = "[showTerms] webView finish: $select"
                    LoggerImpl.d(AuthV4.TAG, message)
                    // select is only logged and never affects the outcome; every finish reports
                    // the default ResultAPI().
                    val result = ResultAPI()
                    listener.onAuthV4ShowTerms(result)
                    activity.finish()
                }
            })
        authV4TermsView.show()
    }

    override fun onDestroy(activity: Activity) {
        // The terms view is dismissed only when isCalledFinish() returns false.
        if (!isCalledFinish()) {
            authV4TermsView.dismiss()
        }
        // Reset on every destroy, whether or not isCalledFinish() returned true, and before the
        // superclass onDestroy runs.
        AuthV4Impl.isInProgressTerms = false
        super.onDestroy(activity)
    }

    /**
     * Back presses are delegated to the terms view, and its boolean is returned unchanged.
     */
    override fun onBackPressed(): Boolean {
        return authV4TermsView.onBackPressed()
    }
}
