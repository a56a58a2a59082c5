/*
 * Extends WebView so that every GET or POST load first checks the target URL against a configured
 * domain whitelist, then switches JavaScript and mixed content on or off to match. postUrl and
 * loadUrl run that check at once, then rewrite the request on a background coroutine: they add a
 * theme value, and for whitelisted hosts only, an access token fetched on the IO dispatcher. The
 * real load is issued on the Main dispatcher. postUrlCI and loadUrlCI add CI fields to a JSON body
 * and route into postUrl, or into loadUrl when no body results. The WebSettings JavaScript flag is
 * shared state: blacklistDomain reloads the page when scripts go from blocked to allowed.
 */
package com.galvivo.core.webview

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebSettings
import android.webkit.WebView
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.OauthToken
import com.galvivo.core.put
import com.galvivo.core.putCI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * webView를 load(post/get)할때, blacklist 도메인이면 javascript 실행하지 않도록 변경한다.
 */
@SuppressLint("SetJavaScriptEnabled")
open class HiveWebView : WebView {

    /**
     * Read once, when the view is built; while null, no access token is requested or attached to
     * any request.
     */
    var oauthToken: OauthToken? = OauthToken.currentOauthToken

    /**
     * supportHiveTheme 이 true 이면 POST 데이터에 hive_theme 값을 추가한다.
     */
    inner class RequestOptions(var supportHiveTheme: Boolean = true)

    /**
     * Only postUrl consults supportHiveTheme; loadUrl adds the theme query parameter to every http
     * or https URL regardless.
     */
    var requestOptions = RequestOptions()

    constructor(context: Context) : super(context) {
        /**
         * All three constructors repeat this same setup, so any change here must be made in each
         * of them.
         */
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.domStorageEnabled = true
        settings.defaultTextEncodingName = Charsets.UTF_8.name()

        settings.textZoom = 100

        /**
         * Must run after the settings above, because it may turn loadWithOverviewMode and
         * useWideViewPort back off.
         */
        setInitialScaleWhenDifferentDensity()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.domStorageEnabled = true
        settings.defaultTextEncodingName = Charsets.UTF_8.name()

        settings.textZoom = 100

        setInitialScaleWhenDifferentDensity()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.domStorageEnabled = true
        settings.defaultTextEncodingName = Charsets.UTF_8.name()

        settings.textZoom = 100

        setInitialScaleWhenDifferentDensity()
    }

    private fun setInitialScaleWhenDifferentDensity() {
        kotlin.runCatching {
            val density = context.resources.displayMetrics.density
            val densityDpi = context.resources.displayMetrics.densityDpi
            // When the WebView scale differs from the display density, sets the initial scale as a
            // percentage of the 160 dpi baseline; for example, densityDpi 480 gives 100 * 3.0 =
            // 300. Errors are logged, never thrown.
            if (Math.abs(density - scale) > 0.0001f) {
                settings.loadWithOverviewMode = false
                settings.useWideViewPort = false
                setInitialScale((100 * (densityDpi / 160.0f)).toInt())
            }
        }.exceptionOrNull()?.let { e ->
            Logger.w("[HiveWebView] Failed setWebViewScale.\nmessage: ${e.message}")
        }
    }

    @OptIn(DelicateCoroutinesApi::class)
    override fun postUrl(url: String, postData: ByteArray) {
        Logger.d("[HiveWebView - POST] url: $url\ndata: ${String(postData)}")
        // The whitelist check and the JavaScript toggle happen synchronously, so the settings
        // already match the URL before the delayed load starts.
        val isWhitelistDomain = isWhitelistDomain(url)
        blacklistDomain(!isWhitelistDomain)

        // postUrl returns before the page loads; the real POST waits for the token fetch and is
        // not tied to the view's lifecycle.
        CoroutineScope(Dispatchers.Default).launch {
            val newPostData = kotlin.runCatching {
                // If the body is not a JSON object, or any step below throws (including the token
                // fetch), getOrElse sends the original bytes unchanged, with neither theme nor
                // token.
                val jsonObject = JSONObject(String(postData))

                if (requestOptions.supportHiveTheme) {
                    // The theme goes into the body for every domain; only the token below is
                    // limited to whitelisted hosts.
                    jsonObject.put(HiveKeys.KEY_hive_theme.value, Configuration.hiveTheme.lowerCaseValue)
                }
                val token = oauthToken
                if (token == null) {
                    // NO-OP
                } else {
                    val accessToken = withContext(Dispatchers.IO) {
                        token.requestAccessToken()
                    }
                    if (accessToken != null) {
                        // 화이트리스트 도메인에만 access token 을 추가한다.
                        if (isWhitelistDomain) {
                            jsonObject.put(HiveKeys.KEY_X_Access_Token, accessToken)
                        }
                    }
                }
                jsonObject.toString().toByteArray()
            }.getOrElse {
                Logger.d("[HiveWebView - POST] postData is not json-string")
                // post data 가 json string 이 아니면 access token 을 붙이지 않는다.
                postData
            }

            withContext(Dispatchers.Main) {
                // Calls super so the request does not re-enter this override and run the rewrite a
                // second time.
                super.postUrl(url, newPostData)
            }
        }
    }

    @OptIn(DelicateCoroutinesApi::class)
    override fun loadUrl(url: String) {
        Logger.d("[HiveWebView - GET] $url")
        val isWhitelistDomain = isWhitelistDomain(url)
        blacklistDomain(!isWhitelistDomain)

        // baseUrl starts as the given URL; only http and https URLs get the theme query parameter
        // appended, so other schemes load as given.
        val uri = Uri.parse(url)
        var baseUrl = url
        val additionalHttpHeaders = mutableMapOf<String, String>()
        CoroutineScope(Dispatchers.Default).launch {
            // On failure the load still proceeds, with whatever URL and headers were set before
            // the exception.
            runCatching {
                if (uri.scheme == "http" || uri.scheme == "https") {
                    val builder = uri.buildUpon()
                    builder.appendQueryParameter(HiveKeys.KEY_hive_theme.value, Configuration.hiveTheme.lowerCaseValue)
                    baseUrl = builder.build().toString()
                }

                val token = oauthToken
                if (token == null) {
                    // NO-OP
                } else {
                    val accessToken = withContext(Dispatchers.IO) {
                        token.requestAccessToken()
                    }
                    if (accessToken != null) {
                        // 화이트리스트 도메인에만 access token 을 헤더에 추가한다.
                        if (isWhitelistDomain) {
                            // For GET the token travels as an HTTP header, not as a query
                            // parameter.
                            additionalHttpHeaders[HiveKeys.KEY_X_Access_Token.value] = accessToken
                        }
                    }
                }
            }.onFailure {
                Logger.d("[HiveWebView - GET] Exception: $it")
            }

            withContext(Dispatchers.Main) {
                // The two-argument loadUrl overload is not overridden here, so this call does not
                // recurse.
                super.loadUrl(baseUrl, additionalHttpHeaders)
            }
        }
    }

    /**
     * 공통 식별자(CI)를 요청 데이터에 추가해서 요청한다.
     * */
    fun loadUrlCI(url: String) {
        // Passing null makes postUrlCI build a fresh JSON body, so this normally turns into a
        // POST; a GET happens only if building that body throws.
        postUrlCI(url, null)
    }

    /**
     * 공통 식별자(CI)를 요청 데이터에 추가해서 요청한다.
     * 추가에 실패하면 기존 postData 로 요청하고, postData 가 없으면 GET 으로 요청한다.
     * */
    fun postUrlCI(url: String, postData: ByteArray?) {
        var newPostData = postData
        try {
            // A body that is not valid JSON throws here, leaving newPostData as the original
            // bytes; a null body that fails stays null and falls back to GET.
            val jsonObject = postData?.let {
                JSONObject(String(it)).putCI()
            } ?: run {
                JSONObject().putCI()
            }
            newPostData = jsonObject.toString().toByteArray()
        } catch (e: Exception) {
            Logger.w(e.toString())
        }
        if (newPostData != null) {
            // Both routes go through the overrides above, so the whitelist, theme and token
            // handling still apply.
            postUrl(url, newPostData)
        } else {
            loadUrl(url)
        }
    }

    /**
     * 화이트 리스트 도메인 여부
     */
    companion object {
        /**
         * Schemes other than http and https count as whitelisted, so JavaScript stays enabled for
         * them; an empty configuration rejects every web URL.
         */
        fun isWhitelistDomain(inputUrl: String): Boolean {
            try {
                val inputUri = Uri.parse(inputUrl)
                Logger.d("[HiveWebView - isWhitelistDomain] input protocol / domain : ${inputUri.scheme} / ${inputUri.host}")

                // only http or https is checked.
                if (inputUri.scheme != "http" && inputUri.scheme != "https") {
                    return true
                }

                val whiteListDomains = Configuration.whiteListDomains
                if (whiteListDomains.isNullOrBlank()) {
                    Logger.w("[HiveWebView - isWhitelistDomain] whiteList is empty.")
                    return false
                } else {
                    Logger.d("[HiveWebView - isWhitelistDomain] domain checking...")
                    // The configuration is a JSON array of objects with protocol and domain
                    // fields; malformed JSON is caught by the outer handler and yields false.
                    val whiteDomainList = JSONArray(whiteListDomains)
                    for (i in 0 until whiteDomainList.length()) {
                        // Entries that are not JSON objects are skipped, and an error in one entry
                        // only skips that entry.
                        val whiteDomainJson = whiteDomainList.optJSONObject(i) ?: continue
                        try {
                            val whiteProtocol = whiteDomainJson.optString("protocol")
                            val whiteDomain = whiteDomainJson.optString("domain")

                            // A blank protocol, or the literal text "null", matches any scheme,
                            // while a blank domain matches nothing.
                            val matchedProtocol = if (whiteProtocol.isBlank() || whiteProtocol == "null") {
                                true
                            } else {
                                whiteProtocol == inputUri.scheme
                            }
                            val matchedDomain = if (whiteDomain.isBlank() || whiteDomain == "null") {
                                false
                            } else {
                                // Matches the host exactly or as a subdomain: "example.com"
                                // accepts "a.example.com" but not "badexample.com", because of the
                                // leading dot.
                                inputUri.host == whiteDomain || inputUri.host?.endsWith(".$whiteDomain", true) == true
                            }
                            if (matchedProtocol && matchedDomain) {
                                return true
                            }
                        } catch (ex: Exception) {
                            Logger.w("[HiveWebView - isWhitelistDomain] whiteDomainJson Exception: $ex")
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.w("[HiveWebView - isWhitelistDomain] Exception: $e")
            }

            // Reached when no entry matched or parsing failed.
            Logger.w("[HiveWebView - isWhitelistDomain] inputDomain was invalid: $inputUrl")

            return false
        }
    }

    /**
     * allowBlockingLocalhost : true -> javascript 비활성화, false -> javascript 활성화
     */
    fun blacklistDomain(allowBlockingLocalhost: Boolean) {
        Logger.w("[HiveWebView - blacklistDomain($allowBlockingLocalhost)")
        // Captured before the change so that reload runs only when scripts go from disabled to
        // enabled, and the current page then runs with JavaScript.
        val beforeBlocked = !settings.javaScriptEnabled
        if (allowBlockingLocalhost) {
            settings.javaScriptEnabled = false
            // Untrusted pages also never load mixed content, while trusted pages use compatibility
            // mode.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        } else {
            settings.javaScriptEnabled = true
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            if (beforeBlocked) {
                reload()
            }
        }
    }
}
