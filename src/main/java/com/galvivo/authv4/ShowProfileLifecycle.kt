/*
 * Hosts the profile web page within an activity's lifecycle. onCreate builds and shows the web
 * view, back presses go to it, and onDestroy dismisses it when isCalledFinish is false. Both web
 * view outcomes finish the activity. An error reports a failure result. A normal close reports
 * success at once for another player's profile, or triggers a fresh profile fetch for the
 * signed-in player's own profile.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.ui.OnActivityLifecycle

internal class ShowProfileLifecycle(
    private val targetPlayerId: Long,
    private val postData: String,
    private val playerInfo: AuthV4.PlayerInfo,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowProfileListener
) : OnActivityLifecycle() {

    /**
     * This is set only in onCreate. onBackPressed and onDestroy read it, so calling either before
     * onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var authV4WebView: AuthV4WebView

    override fun onBackPressed(): Boolean {
        return authV4WebView.onBackPressed()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        authV4WebView = AuthV4WebView(
            activity,
            "${UrlManager.ProfileWeb.view}/${targetPlayerId}",
            postData, "", "",
            AuthV4WebView.CloseButtonType.TYPE_THEME,
            object : AuthV4WebView.AuthV4WebViewListener {
                override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                    val message = "[showProfile] webView Error : " +
                            "errorCode : $errorCode decsription : $description failingURL : $failingUrl"

                    LoggerImpl.dL(AuthV4.TAG, message)
                    // The remote log copy keeps the error code and description but omits the
                    // failing URL value.
                    LoggerImpl.dR(AuthV4.TAG,
                        "[showProfile] webView Error : " +
                                "errorCode : $errorCode decsription : $description failingURL")

                    // Error results carry code -5 and AuthV4WebviewDialogError, with the full
                    // local message that includes the failing URL.
                    val resultAPI = ResultAPI(-5, ResultAPI.Code.AuthV4WebviewDialogError, message)

                    AuthV4Impl.mainLooperHandler.post {
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultAPI.toString())
                        listener.onAuthV4ShowProfile(resultAPI)
                    }

                    activity.finish()
                }

                override fun onWebViewFinish(select: String?) {
                    val message = "[showProfile] webView finish: $select"
                    LoggerImpl.d(AuthV4.TAG, message)

                    // When the viewed profile belongs to the signed-in player, the callback comes
                    // from ProfileGetListener after a fresh profile fetch, not from this branch.
                    var resultAPI: ResultAPI
                    // 설정 변경 시 신 프로필 조회
                    if (playerInfo.playerId == targetPlayerId) {
                        
                        // 설정을 변경한 프로필의 playerId만 요청.
                        val profileList = ArrayList<Long>()
                        profileList.add(targetPlayerId)
                        AuthV4Impl.getProfile(profileList, ProfileGetListener(message, fApiName, listener))
                    } else {
                        // Another player's profile needs no refresh, so success is reported
                        // directly with the finish message as its text.
                        resultAPI = ResultAPI(0, ResultAPI.Code.Success, message)
                        AuthV4Impl.mainLooperHandler.post {
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultAPI.toString())
                            listener.onAuthV4ShowProfile(resultAPI)
                        }
                    }

                    activity.finish()
                }
            }
        )

        authV4WebView.show()
    }

    override fun onDestroy(activity: Activity) {
        // Dismiss is skipped when isCalledFinish is true.
        if (!this.isCalledFinish) {
            authV4WebView.dismiss()
        }
        super.onDestroy(activity)
    }
}
