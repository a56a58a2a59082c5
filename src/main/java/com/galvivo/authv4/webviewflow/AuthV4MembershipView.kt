/*
 * Builds the membership login screen on top of AuthV4WebView and interprets the callback URLs that
 * the page opens. createWebView inflates the membership layout, wires the close button to
 * dismiss(), installs a WebViewCallBack built on HiveMembershipSchemeHandler, and sizes the cutout
 * spacer views. URLs whose scheme is hive, c2shub or the constructor's scheme go to
 * handleHiveScheme. For host login it reports credentials to onLogin, and for logout it calls
 * onLogout. Either way it then closes with select set to the URI or loads a redirect. Other hosts
 * and schemes are passed to the base class.
 */
package com.galvivo.authv4.webviewflow

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import com.galvivo.AuthV4
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.webview.HiveSchemeHandler

/**
 * 하이브 멤버쉽 로그인 관리 WebView 구현 클래스
 *
 * @property activity 멤버쉽 activity
 * @property url    멤버쉽 로그인 url
 * @property postData 멤버쉽 로그인 url에 적용할 POST 파라미터
 * @property scheme 멤버쉽 로그인 완료 후 반환 scheme
 * @property onPostWebViewListener 멤버쉽 로그인 성공, 실패, 취소 reponse 콜백
 */
internal class AuthV4MembershipView(
    activity: Activity,
    url: String,
    postData: String,
    scheme: String,
    private val onPostWebViewListener: HiveMembershipListener
) : AuthV4WebView(activity, url, postData, scheme, "", CloseButtonType.TYPE_THEME, onPostWebViewListener) {

    private val schemeHandler = object : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.iL(AuthV4.TAG, "[AuthV4MembershipView] \nschemeEvent: $scheme\n")
            LoggerImpl.iR(AuthV4.TAG, "[AuthV4MembershipView] \nschemeEvent")

            try {
                if (true == scheme.scheme.equals("hive") || true == scheme.scheme.equals("c2shub") || true == scheme.scheme.equals(
                        this@AuthV4MembershipView.scheme)) {
                    return this@AuthV4MembershipView.handleHiveScheme(Uri.parse(scheme.url))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return super.schemeEvent(view, scheme)
        }
    }

    /**
     * Replaces the base layout with the membership layout. View ids are resolved by name at
     * runtime, and each !! lookup throws if the layout lacks that id.
     */
    override fun createWebView(webViewClient: HiveWebViewClient) {
        activity.setContentView(Resource.getLayoutId(activity, "hive_authv4_membership_dialog"))
        webView = activity.findViewById(Resource.getViewId(activity, "hive_authv4_webview"))!!
        // A transparent background lets the layout behind the page show through.
        webView.setBackgroundColor(Color.TRANSPARENT)

        progressBar = activity.findViewById(Resource.getViewId(activity,"hive_authv4_webview_spinner"))
        // The spinner starts hidden, and the safe call tolerates a layout that has no spinner.
        progressBar?.visibility = View.GONE

        val iconCancel: HiveAnimationButton = activity.findViewById(Resource.getViewId(activity, "hive_authv4_close_button"))!!
        // The constructor fixes closeButtonType to TYPE_THEME for this view.
        setButtonType(closeButtonType, iconCancel)
        iconCancel.setOnClickedListener(object: HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                // The close button dismisses without assigning select, unlike the login and logout
                // scheme paths.
                dismiss()
            }
        })

        // Every scheme URL the page opens goes through HiveMembershipSchemeHandler and from there
        // to handleHiveScheme below.
        setWebViewSettings(HiveMembershipWebViewCallback())

        // The cutout listeners are only registered on API 28 and above; on older devices the
        // spacer sizes come from the layout alone.
        onApplyWindowInsets()
    }

    override fun handleHiveScheme(uri: Uri): Boolean {
        LoggerImpl.dL(AuthV4.TAG, "[AuthV4MembershipView] \nhandleHiveScheme: $uri\n")
        // This log line records only the URI length, so query values such as sessionkey stay out
        // of it.
        LoggerImpl.dR(AuthV4.TAG, "[AuthV4MembershipView] \nhandleHiveScheme: ${uri.toString().length}\n")

        // A URI without a host skips this block and goes to the base handler at the end.
        uri.host?.let { host ->
            var close = true
            var redirect: String? = null
            when (host) {
                "login" -> {
                    try {
                        close = uri.getBooleanQueryParameter("close", true)
                        redirect = uri.getQueryParameter("redirect")
                        // onLogin fires only for a non-blank member; uid, sessionkey and the
                        // profile values may each be null.
                        uri.getQueryParameter("member")?.let { member ->
                            if(member.isNotBlank()) {
                                onPostWebViewListener.onLogin(uri.getQueryParameter("uid")
                                    , uri.getQueryParameter("sessionkey")
                                    , member
                                    , uri.getQueryParameter("profile_name")
                                    , uri.getQueryParameter("profile_img"))
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                "logout" -> {
                    // onLogout is called before any parameter is read, so it fires even if parsing
                    // below throws.
                    onPostWebViewListener.onLogout()

                    var logoutRedirect: String? = null
                    try {
                        close = uri.getBooleanQueryParameter("close", true)
                        logoutRedirect = uri.getQueryParameter("redirect")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // For logout the shared redirect variable stays null, so the redirect step
                    // after the when never loads anything for logout.
                    if(close) {
                        select = uri.toString()
                        dismiss()
                    } else if(logoutRedirect != null && logoutRedirect.isNotBlank()) {
                        webView.loadUrl(logoutRedirect)
                    }
                }
                else -> return super.handleHiveScheme(uri)
            }
            // For logout, close is still set here, so the select assignment and dismiss() run a second time
            // after the logout branch has already run them.
            if(close) {
                // select is assigned before dismiss() runs, so it holds the URI that closed the
                // view.
                select = uri.toString()
                dismiss()
            } else if(redirect != null && redirect.isNotBlank()) {
                LoggerImpl.dL("[AuthV4MembershipView] redirect : $redirect")
                LoggerImpl.dR("[AuthV4MembershipView] redirect")
                webView.loadUrl(redirect)
            }
            // Returning true reports that the hive URI was handled here.
            return true
        }

        return super.handleHiveScheme(uri)
    }

    /**
     * An inner class, so it can read the outer scheme and call the outer handleHiveScheme.
     */
    private inner class HiveMembershipSchemeHandler: HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4MembershipView] \nschemeEvent: $scheme\n")

            try {
                // The match is case-sensitive; the third option is the scheme string passed to the
                // constructor.
                if (true == scheme.scheme.equals("hive") || true == scheme.scheme.equals("c2shub") || true == scheme.scheme.equals(
                        this@AuthV4MembershipView.scheme)) {
                    return this@AuthV4MembershipView.handleHiveScheme(Uri.parse(scheme.url))
                }
            } catch (e: Exception) {
                // An exception from parsing or handling is only printed, and the URL then falls
                // through to the base handler.
                e.printStackTrace()
            }

            return super.schemeEvent(view, scheme)
        }
    }

    /**
     * Connects the membership scheme handler to the base class's WebView callback.
     */
    private inner class HiveMembershipWebViewCallback: AuthV4WebView.WebViewCallBack(HiveMembershipSchemeHandler())

    /**
     * Each spacer takes the cutout's safe inset on its side. Example: a notch with safeInsetTop 80
     * px sets the top spacer's height to 80. Without a cutout, the sizes are left unchanged.
     */
    private fun onApplyWindowInsets() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.findViewById<LinearLayout>(Resource.getViewId(activity, "topCutoutLayout"))!!.setOnApplyWindowInsetsListener { v, insets ->
                insets.displayCutout?.let {
                    val layoutParams = v.layoutParams
                    layoutParams.height = it.safeInsetTop
                    v.layoutParams = layoutParams
                }
                // The insets are returned unchanged, so they still reach the other views.
                return@setOnApplyWindowInsetsListener insets
            }
            activity.findViewById<LinearLayout>(Resource.getViewId(activity, "leftCutoutLayout"))!!.setOnApplyWindowInsetsListener { v, insets ->
                    insets.displayCutout?.let {
                    val layoutParams = v.layoutParams
                    layoutParams.width = it.safeInsetLeft
                    v.layoutParams = layoutParams
                }
                return@setOnApplyWindowInsetsListener insets
            }
            activity.findViewById<LinearLayout>(Resource.getViewId(activity, "rightCutoutLayout"))!!.setOnApplyWindowInsetsListener { v, insets ->
                insets.displayCutout?.let {
                    val layoutParams = v.layoutParams
                    layoutParams.width = it.safeInsetRight
                    v.layoutParams = layoutParams
                }
                return@setOnApplyWindowInsetsListener insets
            }
        }
    }

    /**
     * The base listener's callbacks are extended with the login and logout events that
     * handleHiveScheme reports.
     */
    interface HiveMembershipListener: AuthV4WebViewListener {
        /**
         * 멤버쉽 로그인 성공
         *
         * @param uid 로그인 uid
         * @param sessionKey 로그인 세션 키
         * @param member 멤버 정보
         * @param name 프로필 이름
         * @param img 프로필 이미지
         */
        fun onLogin(uid: String?, sessionKey: String?, member: String?, name: String?, img: String?)

        /**
         * 멤버쉽 로그아웃
         */
        fun onLogout()
    }
}
