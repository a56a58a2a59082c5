/*
 * Hosts the conflict-selection web page inside an activity and turns the page's outcome into one
 * sign-in result. onCreate builds an AuthV4WebView for UrlManager.AuthV4.viewSelectIdp with
 * postData and shows it. Its listener handles three cases: a load error, a blank finish, or a
 * finish URI whose action query parameter picks success or cancel. Every outcome goes to
 * AuthV4Impl.onSignInFinish or AuthV4Impl.selectConflict, and the activity is then finished.
 * Cancel paths also try to log out conflictProviderType and clear AuthV4Impl's recent conflict
 * player info and custom sign-in key. onDestroy and onBackPressed act on the web view built in
 * onCreate.
 */
package com.galvivo.authv4

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.ui.OnActivityLifecycle

/**
 * postData is passed to the selection page as given. conflictProviderType names the provider whose
 * adapter is logged out on cancel. fApiName tags every log line and the sign-in result callback.
 */
internal class ConflictSelectionActivityLifecycle(
    private val postData: String,
    private val conflictProviderType: AuthV4.ProviderType,
    private val listener: AuthV4.AuthV4SignInListener,
    private val fApiName: String
) : OnActivityLifecycle() {
    /**
     * Assigned only in onCreate, but read by onDestroy and onBackPressed, so calling either of
     * those before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var authV4WebView: AuthV4WebView

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        authV4WebView = AuthV4WebView(
            activity,
            UrlManager.AuthV4.viewSelectIdp,
            postData,
            "hive",
            "selectidp",
            AuthV4WebView.CloseButtonType.TYPE_NORMAL,
            object : AuthV4WebView.AuthV4WebViewListener {
                // Load failure reports code -5 with AuthV4WebviewDialogError to the sign-in
                // listener and closes the activity. This path does no provider logout and leaves
                // the recent conflict values as they are.
                override fun onReceivedError(
                    errorCode: Int, description: String?, failingUrl: String?
                ) {
                    val message =
                        "[selectLogin] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
                    // The full message including failingUrl goes only to dL; the dR line carries
                    // the same text without the URL.
                    LoggerImpl.dL(AuthV4.TAG, message)
                    LoggerImpl.dR(
                        AuthV4.TAG,
                        "[selectLogin] webView Error : errorCode : $errorCode decsription : $description"
                    )
                    val result = ResultAPI(
                        -5,
                        ResultAPI.Code.AuthV4WebviewDialogError,
                        message
                    )
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$result")
                    AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
                    activity.finish()
                }

                // Handles the page's finishing URI. Null or blank means the user left without
                // choosing; any other value is parsed for its action query parameter.
                override fun onWebViewFinish(scheme: String?) {
                    LoggerImpl.dL(AuthV4.TAG, "selectLogin scheme: $scheme")
                    LoggerImpl.dR(AuthV4.TAG, "selectLogin scheme")
                    if (scheme.isNullOrBlank()) {
                        // The ?: run block executes whenever this safe-call chain yields null, for
                        // example when getInstance has no adapter for conflictProviderType.
                        // Otherwise the cancel result is sent from inside the logout callback.
                        AuthV4ProviderAdapter.getInstance(conflictProviderType)?.logout(
                            object :
                                AuthV4ProviderAdapter.ProviderLogoutListener {
                                override fun onProviderLogoutListener(result: ResultAPI) {
                                    LoggerImpl.w(
                                        AuthV4.TAG,
                                        "$conflictProviderType logout: $result"
                                    )
                                    LoggerImpl.w(AuthV4.TAG, "$conflictProviderType logout")
                                    // Both recent conflict values are cleared before the cancel is
                                    // reported. This happens on all four cancel paths in this
                                    // file, but not on the -5 or -8 error paths.
                                    AuthV4Impl.recentConflictPlayerInfo = null
                                    AuthV4Impl.recentCustomSignInAuthKey = null

                                    val message =
                                        "[selectLogin] webView select error (canceled), $conflictProviderType logout"
                                    LoggerImpl.w(AuthV4.TAG, message)
                                    val cancelResult = ResultAPI(
                                        -6,
                                        ResultAPI.Code.AuthV4CancelDialog,
                                        message
                                    )
                                    // A cancel ends the flow with code -6 and AuthV4CancelDialog,
                                    // with null as the second argument to onSignInFinish.
                                    AuthV4Impl.onSignInFinish(
                                        cancelResult,
                                        null,
                                        fApiName,
                                        listener
                                    )
                                }
                            })
                            ?: run {
                                // When there is no adapter, the state is cleared the same way and
                                // the same -6 result is sent. It is reported immediately, and its
                                // message does not mention logout.
                                LoggerImpl.w(AuthV4.TAG, "$conflictProviderType canceled")
                                AuthV4Impl.recentConflictPlayerInfo = null
                                AuthV4Impl.recentCustomSignInAuthKey = null

                                val message =
                                    "[selectLogin] webView select error (canceled)"
                                LoggerImpl.w(AuthV4.TAG, message)
                                val cancelResult = ResultAPI(
                                    -6,
                                    ResultAPI.Code.AuthV4CancelDialog,
                                    message
                                )
                                AuthV4Impl.onSignInFinish(
                                    cancelResult,
                                    null,
                                    fApiName,
                                    listener
                                )
                            }
                    } else {
                        // Any exception thrown inside this block becomes code -8 with
                        // AuthV4InvalidSigninSelection in the catch below. This includes a missing
                        // playerid, a non-numeric playerid, or Uri refusing a query read on a
                        // non-hierarchical URI.
                        try {
                            val uri: Uri = Uri.parse(scheme)
                            val action = uri.getQueryParameter("action")
                            // For example, a URI ending in ?action=success&playerid=42 calls
                            // selectConflict(42L, listener). With playerid=abc instead, toLong
                            // throws NumberFormatException, which is caught below.
                            if (action == "success") {
                                val playerId: String = uri.getQueryParameter("playerid")
                                    ?: throw Exception("select player id is empty.")
                                // isInProgressSign is cleared just before handing off to
                                // selectConflict. In this file it is touched only on this success
                                // path.
                                AuthV4Impl.isInProgressSign = false
                                AuthV4Impl.selectConflict(playerId.toLong(), listener)
                            } else if (action == "cancel") {
                                // Follows the same logout-then-cancel sequence as the blank-scheme
                                // branch. When there is no adapter, the message reports an invalid
                                // provider type, but the result is still -6 AuthV4CancelDialog.
                                AuthV4ProviderAdapter.getInstance(conflictProviderType)
                                    ?.logout(object :
                                        AuthV4ProviderAdapter.ProviderLogoutListener {
                                        override fun onProviderLogoutListener(result: ResultAPI) {
                                            LoggerImpl.w(
                                                AuthV4.TAG,
                                                "$conflictProviderType logout: $result"
                                            )
                                            LoggerImpl.w(
                                                AuthV4.TAG,
                                                "$conflictProviderType logout"
                                            )
                                            AuthV4Impl.recentConflictPlayerInfo = null
                                            AuthV4Impl.recentCustomSignInAuthKey = null

                                            val message =
                                                "[selectLogin] webView scheme canceled"
                                            LoggerImpl.w(AuthV4.TAG, message)
                                            val cancelResult = ResultAPI(
                                                -6,
                                                ResultAPI.Code.AuthV4CancelDialog,
                                                message
                                            )
                                            AuthV4Impl.onSignInFinish(
                                                cancelResult,
                                                null,
                                                fApiName,
                                                listener
                                            )
                                        }
                                    })
                                    ?: run {
                                        LoggerImpl.w(
                                            AuthV4.TAG,
                                            "$conflictProviderType canceled"
                                        )
                                        AuthV4Impl.recentConflictPlayerInfo = null
                                        AuthV4Impl.recentCustomSignInAuthKey = null

                                        val message =
                                            "[selectLogin] this provider type is invalid. : $conflictProviderType"
                                        LoggerImpl.w(AuthV4.TAG, message)
                                        val cancelResult = ResultAPI(
                                            -6,
                                            ResultAPI.Code.AuthV4CancelDialog,
                                            message
                                        )
                                        AuthV4Impl.onSignInFinish(
                                            cancelResult,
                                            null,
                                            fApiName,
                                            listener
                                        )
                                    }

                            } else {
                                // Any action other than success or cancel, including a missing one
                                // that reads as null, is reported as -8. This path neither logs
                                // out nor clears the conflict values.
                                val message =
                                    "[selectLogin] webView scheme (action) parse error: $action"
                                LoggerImpl.w(AuthV4.TAG, message)
                                val errorResult = ResultAPI(
                                    -8,
                                    ResultAPI.Code.AuthV4InvalidSigninSelection,
                                    message
                                )
                                AuthV4Impl.onSignInFinish(
                                    errorResult,
                                    null,
                                    fApiName,
                                    listener
                                )
                            }
                        } catch (e: Exception) {
                            // This message embeds the whole scheme, so the full text goes only to
                            // wL, while the wR line omits it.
                            val message = "[selectLogin] webView scheme parse error: $scheme"
                            LoggerImpl.wL(AuthV4.TAG, message)
                            LoggerImpl.wR(AuthV4.TAG, "[selectLogin] webView scheme parse error")
                            val errorResult = ResultAPI(
                                -8,
                                ResultAPI.Code.AuthV4InvalidSigninSelection,
                                message
                            )
                            AuthV4Impl.onSignInFinish(
                                errorResult,
                                null,
                                fApiName,
                                listener
                            )
                        }
                    }
                    // Runs after whichever branch above has returned, so the activity closes
                    // whether or not the provider logout listener has already been called.
                    activity.finish()
                }
            })
        authV4WebView.show()
    }

    /**
     * The web view is dismissed here only when isCalledFinish() returns false. The superclass
     * onDestroy is called either way.
     */
    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish()) {
            authV4WebView.dismiss()
        }
        super.onDestroy(activity)
    }

    /**
     * Back handling is left entirely to the web view, and its boolean is returned unchanged.
     */
    override fun onBackPressed(): Boolean {
        return authV4WebView.onBackPressed()
    }
}
