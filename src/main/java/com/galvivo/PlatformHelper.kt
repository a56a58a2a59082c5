package com.galvivo

import com.galvivo.logger.LoggerImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.platformhelper.PlatformShare
import org.json.JSONObject

/**
 * PlatformHelper 모듈<P/>
 *
 * 여러 플랫폼의 기능들을 사용할 수 있도록 구성 된 모듈 입니다.<P/>
 */
public object PlatformHelper {

    @JvmStatic
    public val TAG: String = PlatformHelper::class.java.simpleName

    /**
     * 다운로드한 인앱 업데이트를 설치합니다.
     */
    @JvmStatic
    public fun completeUpdate(
        completeState: Int = 1,
    ) {
        PlatformHelperImpl.completeUpdate(
            completeState = completeState
        )
    }

    /**
     * 유저에게 요청한 권한의 결과를 전달받는 콜백.
     * <P/>
     * [granted] : 권한을 허용한 목록.<P/>
     * [denied] : 권한을 거부한 목록.<P/>
     */
    public interface RequestUserPermissionsListener {
        public fun onRequestUserPermissions(
            result: ResultAPI,
            granted: List<String>,
            denied: List<String>,
        )
    }

    /**
     * 기능을 제공받는 유저에게 권한을 요청합니다.
     * @param requests 권한 리스트
     * @param listener 권한 요청 결과 콜백
     */
    @JvmStatic
    public fun requestUserPermissions(
        requests: List<String>,
        listener: RequestUserPermissionsListener,
    ) {
        LoggerImpl.apiCalledLog(TAG, "")
        PlatformHelperImpl.requestUserPermissions(
            requests = requests,
            listListener = listener,
        )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 공유 결과 콜백.
     */
    public interface PlatformHelperListener {
        public fun onShare(isSuccess: Boolean?)
    }

    /**
     * 플랫폼 공유 기능을 실행합니다.
     * @param platformShare 공유할 데이터
     * @param listener 공유 결과 콜백
     */
    @JvmStatic
    public fun share(
        platformShare: PlatformShare,
        listener: PlatformHelperListener,
    ) {
        LoggerImpl.apiCalledLog(TAG, "")
        PlatformHelperImpl.share(
            platformShare = platformShare,
            listener = listener,
        )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    public interface InAppBrowserListener {
        public fun onInAppBrowser(
            result: ResultAPI,
        )
    }

    /**
     * showInAppBrowser 함수를 사용하기 위한 Parameter<P/>
     * @property url InAPpBrowser로 열 url
     * @property navigationColor ActionBar 색상
     * @property urlBarHiding 디바이스를 변경 했을 시 URLBar Hiding 여부
     * @property autoRedirectToExternalBrowser Browser 리다이렉트 기능
     */
    public class InAppBrowserParam private constructor(
        public val url: String,
        public val navigationColor: String?,
        public val urlBarHiding: Boolean,
        public val autoRedirectToExternalBrowser: Boolean,
    ) {

        override fun toString(): String {
            // autoRedirectToExternalBrowser is left out of this string, so the call log in
            // showInAppBrowser does not show it.
            return "[url = $url, navigationColor = $navigationColor, enableUrlBarHiding = $urlBarHiding]"
        }

        public companion object {
            /**
             * Any parse failure in the source string is swallowed by runCatching, so malformed
             * JSON yields null instead of throwing. A missing "url" becomes an empty string,
             * because optString never returns null.
             */
            public fun createFromJson(source: String): InAppBrowserParam? {
                kotlin.runCatching {
                    val json = JSONObject(source)
                    return InAppBrowserParam(
                        url = json.optString("url"),
                        navigationColor = json.optString("navigationColor")
                            .ifBlank { null },
                        urlBarHiding = json.optBoolean("urlBarHiding", true),
                        autoRedirectToExternalBrowser = json.optBoolean(
                            "autoRedirectToExternalBrowser",
                            true,
                        ),
                    )
                }
                // This is reached only when JSONObject construction or the constructor throws; the
                // successful path returns from inside the runCatching block.
                return null
            }
        }

        /**
         * The defaults here match createFromJson: URL bar hiding and external redirect are on and
         * the navigation color is null, so both ways of building give the same result for unset
         * fields.
         */
        public class Builder(private var url: String) {
            private var navigationColor: String? = null
            private var urlBarHiding = true
            private var autoRedirectToExternalBrowser = true
            public fun build(): InAppBrowserParam {
                return InAppBrowserParam(
                    url = url,
                    navigationColor = navigationColor,
                    urlBarHiding = urlBarHiding,
                    autoRedirectToExternalBrowser = autoRedirectToExternalBrowser
                )
            }

            /**
             * Unlike createFromJson, a blank color is stored as given and is not turned into null.
             */
            public fun setNavigationColor(color: String): Builder {
                this.navigationColor = color
                return this
            }

            public fun setUrlBarHiding(enable: Boolean): Builder {
                urlBarHiding = enable
                return this
            }

            public fun setAutoRedirectToExternalBrowser(enable: Boolean): Builder {
                this.autoRedirectToExternalBrowser = enable
                return this
            }
        }
    }

    /**
     * InAppBrowser로 웹페이지를 표시합니다.
     * @param param 표시할 웹페이지의 정보
     * @param listener 결과 콜백
     */
    @JvmStatic
    public fun showInAppBrowser(
        param: InAppBrowserParam,
        listener: InAppBrowserListener,
    ) {
        // The call log records the parameter's toString output, which lists url, navigationColor
        // and urlBarHiding.
        LoggerImpl.apiCalledLog(TAG, param.toString())
        PlatformHelperImpl.showInAppBrowser(
            param = param,
            listener = listener,
        )
        LoggerImpl.apiReturnLog(TAG, "")
    }


    public interface InAppWebViewListener {
        public fun onInAppWebView(
            result: ResultAPI,
        )
    }

    /**
     * showInAppWebView 함수를 사용하기 위한 Parameter<P/>
     * @property url WebView를 열 url
     * @property useUserSession 유저 발급 Token 지급 여부
     * @property postData post 방식 데이터
     */
    public class InAppWebViewParam private constructor(
        public val url: String,
        public val useUserSession: Boolean = false,
        public val postData: String?,
    ) {
        override fun toString(): String {
            // postData is written into the call log in full by showInAppWebView.
            return "[url = $url, useUserSession = $useUserSession, postData = $postData]"
        }

        public companion object {
            /**
             * A blank or missing "postData" becomes null, and useUserSession defaults to false
             * when absent. Any JSON parse failure returns null instead of throwing.
             */
            public fun createFromJson(source: String): InAppWebViewParam? {
                kotlin.runCatching {
                    val json = JSONObject(source)
                    return InAppWebViewParam(
                        url = json.optString("url"),
                        useUserSession = json.optBoolean("useUserSession", false),
                        postData = json.optString("postData").ifBlank { null },
                    )
                }
                return null
            }
        }

        public class Builder(private var url: String) {
            private var postData: String? = null
            private var useUserSession = false
            public fun build(): InAppWebViewParam {
                return InAppWebViewParam(
                    url = url,
                    useUserSession = useUserSession,
                    postData = postData
                )
            }

            /**
             * Any string, blank included, is kept as given; only createFromJson maps blank to
             * null.
             */
            public fun setPostData(postData: String?): Builder {
                this.postData = postData
                return this
            }

            public fun setUseUserSession(enable: Boolean): Builder {
                this.useUserSession = enable
                return this
            }
        }
    }

    /**
     * 웹페이지 표시<P/>
     * @param param HiveSDK WebView에서 표시할 웹페이지의 정보
     * @param listener 결과 콜백
     */
    @JvmStatic
    public fun showInAppWebView(
        param: InAppWebViewParam,
        listener: InAppWebViewListener,
    ) {
        LoggerImpl.apiCalledLog(TAG, param.toString())
        PlatformHelperImpl.showInAppWebView(
            param = param,
            listener = listener,
        )
        LoggerImpl.apiReturnLog(TAG, "")
    }
}
