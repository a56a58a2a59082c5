/*
 * Shows the provider-selection web page in an activity and starts sign-in with whichever provider
 * the page returns. onCreate builds an AuthV4WebView for UrlManager.AuthV4.viewIdp with postData.
 * Its listener maps a load error to code -5, a null or blank finish URI to -6 cancel, and an
 * unreadable or unknown idp to -8, each through AuthV4Impl.onSignInFinish. A recognised provider
 * clears AuthV4Impl.isInProgressSign and calls AuthV4Impl.signIn; for LINE that call is delayed.
 * Each callback ends by finishing the activity.
 */
package com.galvivo.authv4

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.ui.OnActivityLifecycle

internal class SignInActivityLifecycle (
    private val postData: String,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
): OnActivityLifecycle() {
    /**
     * Set only in onCreate, and read later by onDestroy and onBackPressed.
     */
    lateinit var authV4WebView: AuthV4WebView

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        authV4WebView = AuthV4WebView(
            activity,
            UrlManager.AuthV4.viewIdp,
            postData,
            "hive",
            "signin",
            AuthV4WebView.CloseButtonType.TYPE_NORMAL,
            object : AuthV4WebView.AuthV4WebViewListener {
                // A load failure ends the flow with -5 AuthV4WebviewDialogError. The failing URL
                // appears in the dL line but not in the dR line.
                override fun onReceivedError(
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    val message =
                        "[showSignIn] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
                    LoggerImpl.dL(AuthV4.TAG, message)
                    LoggerImpl.dR(
                        AuthV4.TAG,
                        "[showSignIn] webView Error : errorCode : $errorCode decsription : $description"
                    )
                    val result = ResultAPI(
                        -5,
                        ResultAPI.Code.AuthV4WebviewDialogError,
                        message
                    )
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$result")
                    AuthV4Impl.onSignInFinish(
                        result,
                        null,
                        fApiName,
                        listener
                    )
                    activity.finish()
                }

                override fun onWebViewFinish(select: String?) {
                    LoggerImpl.d(AuthV4.TAG, "showSignIn scheme: $select")
                    // A null or blank select value falls through to the else branch and is treated
                    // as a user cancel.
                    if (select.isNullOrBlank() == false) {
                        try {
                            val uri: Uri = Uri.parse(select)
                            // idp is required and t is optional. For example, ...?idp=X&t=Y passes
                            // Y as issuerCompanyId, while leaving out t passes null to signIn.
                            val idp = uri.getQueryParameter("idp") ?: throw Exception("idp is null")
                            val issuerCompanyId: String? = uri.getQueryParameter("t")

                            // If getProviderType cannot map idp, it returns null. That null is
                            // turned into an exception, so the catch reports -8
                            // AuthV4NotSupportedProviderType.
                            val providerType = AuthV4.ProviderType.getProviderType(idp)
                            LoggerImpl.d(AuthV4.TAG, "showSignIn providerType: $providerType")
                            if (providerType == null) throw Exception("provider type is null")
                            when (providerType) {
                                AuthV4.ProviderType.LINE -> {
                                    // The flag is cleared at once, before the delayed signIn is
                                    // posted.
                                    AuthV4Impl.isInProgressSign = false
                                    // LINE sign-in is started on the main thread after a 500 ms delay
                                    Handler(Looper.getMainLooper()).also {
                                        it.postDelayed(
                                            {
                                                AuthV4Impl.signIn(
                                                    providerType,
                                                    issuerCompanyId,
                                                    listener
                                                )
                                            },
                                            500
                                        )
                                    }
                                }
                                else -> {
                                    // Every provider other than LINE signs in immediately on the
                                    // thread running this callback.
                                    AuthV4Impl.isInProgressSign = false
                                    AuthV4Impl.signIn(providerType, issuerCompanyId, listener)
                                }
                            }
                        } catch (e: Exception) {
                            // The exception text is appended so the log and the result show which
                            // step failed, such as idp is null or provider type is null.
                            val message = "[showSignIn] webView scheme parse error: $select Exception: $e"
                            LoggerImpl.w(AuthV4.TAG, message)
                            val errorResult = ResultAPI(
                                -8,
                                ResultAPI.Code.AuthV4NotSupportedProviderType,
                                message
                            )
                            AuthV4Impl.onSignInFinish(
                                errorResult,
                                null,
                                fApiName,
                                listener
                            )
                        }
                    } else {
                        LoggerImpl.w(AuthV4.TAG, "[showSignIn] webView select error (canceled)")
                        val cancelResult = ResultAPI(
                            -6,
                            ResultAPI.Code.AuthV4CancelDialog,
                            "[showSignIn] webView select error (canceled)"
                        )
                        AuthV4Impl.onSignInFinish(
                            cancelResult,
                            null,
                            fApiName,
                            listener
                        )
                    }
                    // This runs right after the delayed call is scheduled, so for LINE the signIn
                    // call happens after finish has already been requested.
                    activity.finish()
                }
            })
        authV4WebView.show()
    }

    /**
     * The web view is dismissed only when isCalledFinish() returns false; the superclass onDestroy
     * always runs.
     */
    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish()) {
            authV4WebView.dismiss()
        }
        super.onDestroy(activity)
    }

    /**
     * Returns whatever the web view reports for the back press.
     */
    override fun onBackPressed(): Boolean {
        return authV4WebView.onBackPressed()
    }
}
