/*
 * Opens a web page full-screen inside the app, can POST session data to it, and tells a listener
 * when the page is closed. show() starts a coroutine on the main thread and suspends on
 * makePostData, which builds the request body on the IO dispatcher. It then passes the URL, the
 * body, a scheme handler and a chrome client to HiveUi. The scheme handler catches one custom link
 * and opens a share sheet for it. The chrome client answers page file inputs with a picture
 * chooser.
 */
package com.galvivo.platformhelper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import com.galvivo.Const
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.base.HivePicture
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.CookieManager
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.Scheme
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.core.webview.HiveWebView
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.common.HiveUi
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.webview.HiveSchemeHandler
import java.net.URLDecoder
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class InAppWebView(val activity: Activity, val param: PlatformHelper.InAppWebViewParam) {
    private var resultApi: ResultAPI? = null

    // Builds the POST body: session data for whitelisted domains, merged with param.postData.
    private suspend fun makePostData(): String {
        // Starts empty and stays empty unless the session branch fills it, so when that branch is
        // skipped only param.postData can supply a body.
        var postData = ""

        // Moves token refresh and device lookups off the main thread, where show() launches this
        // call.
        withContext(Dispatchers.IO) {
            // Session data goes only to whitelisted URLs that asked for it. Otherwise the else
            // branch clears that URL's cookies and all WebStorage data instead.
            if (HiveWebView.isWhitelistDomain(param.url)
                && param.useUserSession
            ) {
                val jsonObject = JSONObject().putCI()

                val did = HiveLifecycle.did
                val account = HiveLifecycle.account
                val currentToken = account.oauthToken
                // Refreshes the token when isExpire(1800) holds, before its values are read below.
                if (currentToken != null && currentToken.isExpire(1800)) {
                    currentToken.refresh()
                }

                // If any put throws, the remaining keys are skipped and the failure is logged.
                // resultApi is set, but the partly filled object is still serialized into
                // postData.
                kotlin.runCatching {
                    jsonObject.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    jsonObject.put(HiveKeys.KEY_did, did)
                    jsonObject.put(HiveKeys.KEY_sdk_version, Const.HIVE_SDK_VERSION)
                    jsonObject.put(HiveKeys.KEY_os_version, Android.getOSVersion())
                    jsonObject.put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
                    jsonObject.put(HiveKeys.KEY_os, Platform.platform)
                    jsonObject.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
                    jsonObject.put(HiveKeys.KEY_country, Android.getCountry())
                    jsonObject.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())

                    jsonObject.put(HiveKeys.KEY_player_id, account.vid)
                    jsonObject.put(HiveKeys.KEY_player_token, account.vidSession)

                    val oauthToken = account.oauthToken
                    val accessToken = oauthToken?.accessToken
                    // The access token key is added only when the token and its accessToken are
                    // both present. Otherwise the key is simply left out.
                    if (oauthToken != null && accessToken != null) {
                        jsonObject.put(HiveKeys.KEY_X_Access_Token, accessToken)
                    }
                }.onFailure { e ->
                    LoggerImpl.w("InAppWebView() useUserSession Invalid post data. $e")
                    resultApi = ResultAPI(
                        -1, ResultAPI.Code.SocialInvalidParam
                    )
                }
                postData = jsonObject.toString()
            } else {
                CookieManager.removeCookie(param.url)
                WebStorage.getInstance().deleteAllData()
            }

            // The caller's own body is merged last, so it is applied whether or not session data
            // was added.
            val paramPostData = param.postData
            if (paramPostData != null && paramPostData.isNotBlank()) {
                // With no session body, the caller's string is used exactly as given and is not
                // checked as JSON.
                if (postData.isBlank()) {
                    postData = paramPostData
                } else {
                    // Both strings are parsed and every caller key is copied onto the session
                    // object, so the caller wins on clashes. Example: session {"did":"a"} plus
                    // caller {"did":"b","x":1} gives {"did":"b","x":1}. If either string fails to
                    // parse, the session body is kept unchanged.
                    postData = kotlin.runCatching {
                        val jsonObject = JSONObject(paramPostData)
                        val jsonObject1 = JSONObject(postData)
                        jsonObject.keys().forEach { key ->
                            jsonObject1.put(key, jsonObject[key])
                        }
                        jsonObject1.toString()
                    }.onFailure { e ->
                        LoggerImpl.w("InAppWebView() param.PostData Invalid post data. $e")
                    }.getOrDefault(postData)
                }
            }
        }

        return postData
    }

    fun show(listener: PlatformHelper.InAppWebViewListener) {
        LoggerImpl.d("InAppWebView show()")

        // The body must exist before the view is built, so the UI setup waits on the suspending
        // call inside this coroutine.
        CoroutineScope(Dispatchers.Main).launch {
            val postData = makePostData()

            val schemeHandler = InAppWebViewSchemeHandler()

            val chromeClient = InAppWebViewChromeClient()

            // Closing always reports a default ResultAPI() to the caller's listener.
            val closedListener = object: OnClosedListener {
                override fun onClosed() {
                    LoggerImpl.i("InAppWebView show() onClosed")
                    listener.onInAppWebView(ResultAPI())
                }
            }

            val data = HiveFullscreenViewData(param.url, postData, null, schemeHandler, chromeClient)

            HiveUi(activity, data).addOnClosedListener(closedListener).show()
        }
    }

    class InAppWebViewSchemeHandler : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[InAppWebViewClient] schemeEvent: $scheme")
            when {
                scheme.scheme == "hivesocial" && scheme.host == "sharesns" -> {
                    LoggerImpl.d("[InAppWebViewClient] schemeEvent handle \"sharesns\"")
                    val title = scheme.parameter["title"] as String? ?: ""
                    val url = scheme.parameter["url"] as String? ?: run {
                        LoggerImpl.d("[InAppWebViewClient] schemeEvent handle url is null")
                        ""
                    }
                    val decodedUrl = try {
                        URLDecoder.decode(url, Charsets.UTF_8.name())
                    } catch (e: Exception) {
                        LoggerImpl.d("[InAppWebViewClient] schemeEvent handle \"sharesns\"\n exception: ${e.message}")
                        ""
                    }
                    (HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion)?.apply {
                        showUAShare(title, decodedUrl, false, object : Promotion.PromotionShareListener {
                            override fun onPromotionShare(result: ResultAPI) {
                                LoggerImpl.d("[InAppWebViewClient] schemeEvent showUAShare(result: $result)")
                            }
                        })
                    }
                    return true
                }
            }
            return super.schemeEvent(view, scheme)
        }

    }

    class InAppWebViewChromeClient : WebChromeClient() {
        /**
         * Returning true takes ownership of filePathCallback. Each chooser result calls it once,
         * with the picked uri on success and null otherwise, so the WebView's pending file request
         * is always answered.
         */
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {

            LoggerImpl.i("[InAppWebViewChromeClient] Call InAppWebViewChromeClient.onShowFileChooser()")

            HivePicture.getPictureFromChooser(object : HivePicture.ChooserResultListener {
                override fun onChooserResult(result: ResultAPI, uri: Uri?) {
                    LoggerImpl.i("[InAppWebViewChromeClient] HivePicture.onChooserResult()\nResultAPI: $result Uri: $uri")

                    if (result.isSuccess() && uri != null) {
                        // Grants this app's own package read access to the picked uri through the
                        // most recent activity, then passes the uri to the page.
                        HiveActivity.recentActivity.grantUriPermission(
                            HiveActivity.recentActivity.packageName,
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                        filePathCallback?.onReceiveValue(arrayOf(uri))
                    } else {
                        filePathCallback?.onReceiveValue(null)
                    }
                }
            })

            return true
        }
    }
}
