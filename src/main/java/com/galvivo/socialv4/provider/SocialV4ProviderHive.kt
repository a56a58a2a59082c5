package com.galvivo.socialv4.provider

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.galvivo.Const
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.base.Android
import com.galvivo.base.HivePicture
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.Scheme
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.core.webview.HiveWebView
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.protocol.UrlManager
import com.galvivo.socialv4.SocialV4Impl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.common.HiveUi
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.common.view.HiveCustomViewBanner
import com.galvivo.webview.HiveSchemeHandler
import java.net.URLDecoder
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

internal object SocialV4ProviderHive : SocialV4ProviderAdapter(SocialV4.ProviderType.HIVE) {

    /**
     * Returns the enum constant name of the provider type passed to the adapter, i.e. "HIVE".
     */
    override fun getServiceName(): String {
        return providerType.name
    }

    /**
     * Reports connected unconditionally; no account state is consulted.
     */
    override fun isConnected(): Boolean {
        return true
    }

    override fun disconnect() {

    }

    override fun isAuthorized(listener: SocialV4RequestListener): Int {
        return 0
    }

    override fun showCommunity(viewType: SocialV4.ViewType, url: String?, listener: ShowCommunityListener) {
        // Launched in a fresh scope on Dispatchers.Main, so the method returns at once and every
        // result arrives later through the listener; return@Run ends the coroutine early.
        CoroutineScope(Dispatchers.Main).launch Run@{
            val playerInfo = HiveLifecycle.account
            // A player counts as signed in only with a non-null vid whose vidType is exactly "v4";
            // otherwise the listener gets -6 / SocialNeedSignIn and no view opens.
            if (playerInfo.vid == null || playerInfo.vidType != "v4") {
                LoggerImpl.d("[SocialV4ProviderHive] PlayerInfo is null. Need signIn")
                listener.onShowCommunity(ResultAPI(-6, ResultAPI.Code.SocialNeedSignIn))
                return@Run
            }

            val activity = HiveActivity.recentActivity
            // A non-empty caller URL wins; null or "" falls back to getCommunityUrl, which may
            // itself return null.
            val startUrl = if (url.isNullOrEmpty()) getCommunityUrl() else url

            // Catches a null from getCommunityUrl, for example when configuration metadata is
            // absent or a configured URL key is missing.
            if (startUrl.isNullOrEmpty()) {
                LoggerImpl.d(SocialV4Impl.TAG, "showCommunity() Invalid Url.")
                listener.onShowCommunity(ResultAPI(-1, ResultAPI.Code.SocialInvalidParam))
                return@Run
            }

            // Session fields are only sent to domains that HiveWebView.isWhitelistDomain accepts;
            // any other start URL still opens but with an empty post body.
            val postData = HiveWebView.isWhitelistDomain(startUrl).let {
                if (it.not()) {
                    ""
                } else {
                    val jsonObject = JSONObject().putCI()
                    val did = HiveLifecycle.did

                    // Suspends this coroutine, not the main thread, until the token check and any
                    // refresh finish, so the body below is assembled only afterwards.
                    withContext(Dispatchers.IO) {
                        /**
                         * 엔트리 토큰이 1800초 이상 지났는지 여부
                         * true 인 경우: access 토큰 갱신
                         * false 인 경우: 기존 토큰 사용
                         */
                        playerInfo.oauthToken?.let { token ->
                            if (token.isExpire(1800)) {
                                token.refresh()
                            }
                        }
                    }

                    try {
                        jsonObject.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                            .put(HiveKeys.KEY_did, did)
                            .put(HiveKeys.KEY_sdk_version, Const.HIVE_SDK_VERSION)
                            .put(HiveKeys.KEY_os_version, Android.getOSVersion())
                            .put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
                            .put(HiveKeys.KEY_os, Platform.platform)
                            .put(HiveKeys.KEY_device_model, Android.deviceModel)
                            .put(HiveKeys.KEY_country, Android.country)
                            .put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                            .put(HiveKeys.KEY_player_id, playerInfo.vid)
                            .put(HiveKeys.KEY_player_token, playerInfo.vidSession)

                        // The access token field is added only when both the OAuth token and its
                        // accessToken are non-null; otherwise it is simply left out.
                        playerInfo.oauthToken?.let { token ->
                            token.accessToken?.let { accessToken ->
                                jsonObject.put(HiveKeys.KEY_X_Access_Token, accessToken)
                            }
                        }

                    } catch (e: Exception) {
                        LoggerImpl.w(SocialV4Impl.TAG, "showCommunity() Invalid post data. ${e.message}")
                        listener.onShowCommunity(ResultAPI(-1, ResultAPI.Code.SocialInvalidParam))
                        // Because let is inline, this label exits the whole coroutine, so a failed
                        // put reports SocialInvalidParam and shows no view.
                        return@Run
                    }
                    jsonObject.toString()
                }
            }

            val schemeHandler = SocialV4SchemeHandler()
            val chromeClient = SocialV4ChromeClient()

            // Shared by both view types; closing the view reports a default ResultAPI, the only
            // result the listener gets on the successful path.
            val closedListener = object: OnClosedListener {
                override fun onClosed() {
                    LoggerImpl.i(SocialV4Impl.TAG, "showCommunity() onClosed")
                    listener.onShowCommunity(ResultAPI())
                }
            }

            when (viewType) {
                SocialV4.ViewType.FullScreen -> {
                    val viewData = HiveFullscreenViewData(
                        startUrl,
                        postData,
                        HiveLifecycle.account.oauthToken,
                        schemeHandler,
                        chromeClient
                    )

                    HiveUi(activity, viewData)
                        .addOnClosedListener(closedListener)
                        .show()
                }

                SocialV4.ViewType.Frame -> {
                    // Unlike the fullscreen data, the framed banner also takes a ViewAppearance
                    // built from three colour strings; the remaining arguments match the
                    // fullscreen case.
                    val viewData = HiveCustomViewBannerData(
                        HiveCustomViewBanner.ViewAppearance(
                            "#2A84D8",
                            "#000000",
                            "#61676d"
                        ),
                        startUrl,
                        postData,
                        HiveLifecycle.account.oauthToken,
                        schemeHandler,
                        chromeClient
                    )

                    HiveUi(activity, viewData)
                        .addOnClosedListener(closedListener)
                        .show()
                }
            }
        }
    }

    /**
     * Returns null when configuration metadata is missing, even though a default URL exists for
     * the fallback branch. Flags match only "1", "true" or "TRUE", so "True" counts as off, and
     * "community" is checked before "custom_community".
     */
    private fun getCommunityUrl(): String? {
        val metaData = Configuration.metaData

        return metaData?.let {
            try {
                val communityFlag = metaData.opt("community") as? String
                val customCommunityFlag = metaData.opt("custom_community") as? String

                LoggerImpl.d("[SocialV4ProviderHive] Community communityFlag {$communityFlag}, customCommunityFlag {$customCommunityFlag}")

                return@let if (communityFlag == "1" || communityFlag == "true" || communityFlag == "TRUE") {
                    // Community 사용 시
                    metaData.getString("community_url")

                } else if (customCommunityFlag == "1" || customCommunityFlag == "true" || customCommunityFlag == "TRUE") {
                    // Custom Community 사용 시
                    metaData.getString("custom_community_url")

                } else {
                    // 기본 Community 사용 시
                    Configuration.hiveCommunityUrl.let { communityUrl ->
                        (if (communityUrl.isNullOrBlank()) {
                            // Reached when neither flag is on and Configuration.hiveCommunityUrl
                            // is null or blank.
                            UrlManager.CommunityWeb.view
                        } else {
                            communityUrl
                        })
                    }
                }

            } catch (e: JSONException) {
                // getString throws JSONException when the chosen community_url or
                // custom_community_url key is missing; that case ends here as null.
                LoggerImpl.d("[SocialV4ProviderHive] getCommunityUrl exception ${e.message}")
                null
            }
        }
    }

    class SocialV4ChromeClient : WebChromeClient() {
        /**
         * Returning true tells WebView that this client owns filePathCallback. It is answered once
         * from the chooser result: with the single URI on success, or with null on failure or
         * cancel, which lets the page open the picker again.
         */
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
            LoggerImpl.i("[SocialV4ChromeClient] Call SocialV4ChromeClient.onShowFileChooser()")

            HivePicture.getPictureFromChooser(object : HivePicture.ChooserResultListener {
                override fun onChooserResult(result: ResultAPI, uri: Uri?) {
                    LoggerImpl.i("[SocialV4ChromeClient] HivePicture.onChooserResult()\nResultAPI: $result Uri: $uri")
                    if (result.isSuccess && uri != null) {
                        // Grants the app's own package read access to the picked URI before the
                        // WebView receives it.
                        HiveActivity.recentActivity.grantUriPermission(HiveActivity.recentActivity.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        filePathCallback?.onReceiveValue(arrayOf(uri))
                    } else {
                        filePathCallback?.onReceiveValue(null)
                    }
                }
            })

            return true
        }
    }

    class SocialV4SchemeHandler : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[SocialV4WebViewClient] schemeEvent: $scheme")

            if (scheme.scheme == "hivesocial" && scheme.host == "sharesns") {
                LoggerImpl.d("[SocialV4WebViewClient] schemeEvent handle \"sharesns\"")

                val title = scheme.parameter["title"] as? String ?: ""
                // The url parameter is URL-decoded as UTF-8; a missing, non-string or undecodable
                // value becomes "" and sharing still proceeds, as does a missing title.
                val url: String = (scheme.parameter["url"] as? String)?.let { urlParam ->
                    return@let try {
                        URLDecoder.decode(urlParam, Charsets.UTF_8.name())
                    } catch (e: Exception) {
                        LoggerImpl.d("[SocialV4WebViewClient] schemeEvent handle \"sharesns\"\n exception: ${e.message}")
                        ""
                    }
                } ?: run {
                    LoggerImpl.d("[SocialV4WebViewClient] schemeEvent handle url is null")
                    ""
                }

                // The promotion module is looked up by class name; if it is not registered,
                // nothing is shared but the event still counts as handled.
                val hivePromotion = HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion
                hivePromotion?.showUAShare(title, url, false, object : Promotion.PromotionShareListener {
                    // The share result is only logged; nothing is reported back to the page.
                    override fun onPromotionShare(result: ResultAPI) {
                        LoggerImpl.d("[SocialV4WebViewClient] schemeEvent showUAShare(result: $result)")
                    }
                })

                return true
            }

            return super.schemeEvent(view, scheme)
        }
    }

}
