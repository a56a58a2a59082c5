/*
 * Builds and sends the promotion server requests and turns their JSON answers into the model
 * classes nested here. Most request methods call setBasePostBody first, which sets the OAuth token
 * and the user and game objects from putPromotionBasePostData. They then set their own promotion
 * object and hand the finished protocol, sometimes with parsed extras, to a callback. cpi,
 * navigation and increaseCount send flat parameters instead, and cpi, navigation and bannerList
 * return the request result directly. The shared additionalInfo string is read by both navigation
 * and the base post data, so it should be set before those requests are built.
 */
package com.galvivo.promotion

import android.text.TextUtils
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.HiveKeys.*
import com.galvivo.core.Platform
import com.galvivo.core.Product
import com.galvivo.core.configuration.HiveInterfaceType
import com.galvivo.core.optBooleanOrNull
import com.galvivo.core.optStringOrNull
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.promotionv2.Banner
import com.galvivo.protocol.promotionv2.Cpi
import com.galvivo.protocol.promotionv2.IncreaseCount
import com.galvivo.protocol.promotionv2.Init
import com.galvivo.protocol.promotionv2.Login
import com.galvivo.protocol.promotionv2.MoreGames
import com.galvivo.protocol.promotionv2.MoreGamesClick
import com.galvivo.protocol.promotionv2.NewsLogClickBanner
import com.galvivo.protocol.promotionv2.NewsLogOpenBanner
import com.galvivo.protocol.promotionv2.Review
import com.galvivo.protocol.promotionv2.ReviewClick
import com.galvivo.protocol.promotionv2.UaSenderInfo
import com.galvivo.protocol.promotionv2.UaUser
import com.galvivo.protocol.promotionv2.VideoClose
import com.galvivo.protocol.promotionv2.VideoEnd
import com.galvivo.protocol.promotionv2.newsv2.BannerList
import com.galvivo.protocol.promotionv2.newsv2.Navigation
import com.galvivo.standalone.HiveLifecycle
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PromotionNetwork {
    /**
     * Used in putPromotionBasePostData as the vid when the account vid is null or blank, so the
     * user object always carries a vid string.
     */
    val notDefinedVidValue = "-703"
    /**
     * Sent as additionalinfo in navigation and in the game object of every base post body; it is
     * read each time a request is built, so a change takes effect on the next request.
     */
    var additionalInfo: String = ""
    /**
     * The news menus of the last navigation answer that are in use now (see requestNavigation).
     */
    var menus = ArrayList<Menu>()
    /**
     * The callback gets the protocol object, the response count and the webview infos parsed from
     * the response array. An array entry that is not a JSON object is skipped, so the list can be
     * shorter than the array or empty.
     */
    fun init(
        contentKey: String?,
        webViewType: Promotion.PromotionWebviewType,
        forced: Boolean,
        forPreDownload: Boolean = false,
        argDeeplinkJsonObj: JSONObject? = null,
        callback: (Init, Int, ArrayList<WebViewInfo>) -> Unit
    ) {
        // setBasePostBody runs before the promotion object is set; it only fills the promotion key
        // with a placeholder while that key is still null.
        Protocol<Init>().apply {
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, JSONObject().apply {
                try {
                    put(KEY_content_key, contentKey)
                    put(KEY_pid, 0)
                    put(KEY_type_webview, webViewType.value)
                    // The server gets a string flag, not a boolean: forced = true sends "on" and
                    // false sends "off".
                    put(KEY_forced, if (forced) "on" else "off")
                    put(KEY_is_image_download, forPreDownload)
                    put(KEY_deeplink, argDeeplinkJsonObj)
                    // The saved "don't show again" pids and open info are read at request time, so
                    // anything a dialog stored before this call is included.
                    put(KEY_dont_show_again_click_pid, PromotionDialog.getDontShowAgainPidListFromType(webViewType.value, contentKey))
                    put(KEY_pid_open_info, PromotionDialog.getPidOpenInfo())
                    // The cross promotion flag is only added for BANNER, BANNER_DETAIL and SPOT;
                    // other webview types send no such key.
                    when (webViewType) {
                        Promotion.PromotionWebviewType.BANNER,
                        Promotion.PromotionWebviewType.BANNER_DETAIL,
                        Promotion.PromotionWebviewType.SPOT -> {
                            put(KEY_show_cross_promotion, Configuration.crossPromotionBannerShowing)
                        }
                        else -> {}
                    }
                } catch (e: Exception) {
                    LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] init Exception: $e")
                }
            })
        }.request {
            val webviewInfos = ArrayList<WebViewInfo>()
            // A missing array leaves the list empty, and the callback still runs.
            it.response.webViewInfoJsonArray?.let { array ->
                for (i in 0 until array.length()) {
                    array.optJSONObject(i)?.let { jsonObj ->
                        webviewInfos.add(WebViewInfo(jsonObj))
                    }
                }
            }
            callback(it, it.response.count, webviewInfos)
        }
    }
    /**
     * Sends only the base post body, so the review answer depends on the user and game data alone.
     */
    fun review(callback: (Review) -> Unit) {
        Protocol<Review>().apply {
            setBasePostBody()
        }.request {
            callback(it)
        }
    }
    fun reviewClick(userSelected: String, callback: (ReviewClick) -> Unit) {
        Protocol<ReviewClick>().apply {
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, JSONObject().apply {
                try {
                    put(KEY_type_button, userSelected)
                } catch (e: Exception) {
                    LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] reviewClick Exception: $e")
                }
            })
        }.request {
            callback(it)
        }
        // Runs right after request is called and outside its callback, so the analytics event is
        // sent whatever the server answers.
        AnalyticsImpl.sendReviewClick(userSelected)
    }
    /**
     * Like review, it sends only the base post body and passes the protocol straight to the
     * callback.
     */
    fun moreGames(callback: (MoreGames) -> Unit) {
        Protocol<MoreGames>().apply {
            setBasePostBody()
        }.request {
            callback(it)
        }
    }
    /**
     * Same request shape as reviewClick, with the button choice as type_button, but no analytics
     * event is sent here.
     */
    fun moreGamesClick(userSelected: String, callback: (MoreGamesClick) -> Unit) {
        Protocol<MoreGamesClick>().apply {
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, JSONObject().apply {
                try {
                    put(KEY_type_button, userSelected)
                } catch (e: Exception) {
                    LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] moreGamesClick Exception: $e")
                }
            })
        }.request {
            callback(it)
        }
    }
    /**
     * Sends only the pid of the finished video in the promotion object.
     */
    fun videoEnd(pid: Int, callback: (VideoEnd) -> Unit) {
        Protocol<VideoEnd>().apply {
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, JSONObject().apply {
                try {
                    put(KEY_pid, pid)
                } catch (e: Exception) {
                    LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] moreGamesClick Exception: $e")
                }
            })
        }.request {
            callback(it)
        }
    }
    /**
     * type, message and runtime go in next to the pid, so the server gets why and after how long
     * the video was closed.
     */
    fun videoClose(pid: Int, type: String, errorMessage: String, runtime: Int, callback: (VideoClose) -> Unit) {
        Protocol<VideoClose>().apply {
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, JSONObject().apply {
                try {
                    put(KEY_pid, pid)
                    put(KEY_type_video_close, type)
                    put(KEY_message, errorMessage)
                    put(KEY_runtime, runtime)
                } catch (e: Exception) {
                    LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] moreGamesClick Exception: $e")
                }
            })
        }.request {
            callback(it)
        }
    }
    /**
     * On success the callback gets AppInvitationData built from the response content. On error, or
     * when that parsing throws, it gets null.
     */
    fun uaUser(inviteUserInfo: String?, callback: (UaUser, Promotion.AppInvitationData?) -> Unit) {
        Protocol<UaUser>().apply {
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, JSONObject().apply {
                try {
                    // The invite info key is left out entirely for null, empty or whitespace-only
                    // input, rather than sent blank.
                    if (!inviteUserInfo.isNullOrBlank()) {
                        put(KEY_invite_user_info, inviteUserInfo)
                    }
                } catch (e: Throwable) {
                    LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] moreGamesClick Exception: $e")
                }
            })
        }.request {
            if(it.response.isSuccess) {
                // success
                var appInvitationData: Promotion.AppInvitationData? = null
                try {
                    // The content object is turned back into a string because AppInvitationData is
                    // built from a JSON string.
                    appInvitationData = it.response.contentJSONObject.toString().let { response ->
                        Promotion.AppInvitationData(response)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] uaUser Exception: $e")
                }

                callback(it, appInvitationData)
            } else {
                // error
                callback(it, null)
            }
        }
    }
    /**
     * Unlike the other base-body requests, this one adds appindex and receiver_vid as top-level
     * parameters and no promotion object.
     */
    fun uaSenderInfo(callback: (UaSenderInfo, Promotion.AppInvitationSenderInfo) -> Unit) {
        Protocol<UaSenderInfo>().apply {
            setBasePostBody()
            setParam("appindex", Configuration.appindex)
            setParam("receiver_vid", HiveLifecycle.account.vid)
        }.request {
            // result_code is always read from the content. When a "result" object is present, its
            // sender_vid is passed as well. A failed response or any parse error, such as a
            // missing result_code, gives AppInvitationSenderInfo(-1).
            val appInvitationSenderInfo = if(it.response.isSuccess) {
                try {
                    // 유입 데이터 있음
                    if (it.response.contentJSONObject.has("result")) {
                        Promotion.AppInvitationSenderInfo(
                            it.response.contentJSONObject.getInt("result_code"),
                            it.response.contentJSONObject.getJSONObject("result").getString("sender_vid")
                        )
                    } else {
                        // 유입 데이터 없음
                        Promotion.AppInvitationSenderInfo(it.response.contentJSONObject.getInt("result_code"))
                    }
                } catch (e: Exception) {
                    LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] uaSenderInfo Exception: $e")
                    Promotion.AppInvitationSenderInfo(-1)
                }
            } else {
                // error
                Promotion.AppInvitationSenderInfo(-1)
            }

            callback(it, appInvitationSenderInfo)
        }
    }
    /**
     * Logs that a banner was opened; newsLogClickAPI sends the same fields for a click.
     */
    fun newsLogOpenAPI(webviewInfo: WebViewInfo, callback: (NewsLogOpenBanner) -> Unit) {
        Protocol<NewsLogOpenBanner>().apply {
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, JSONObject().apply {
                try {
                    put(KEY_pid, webviewInfo.pid)
                    // Gives null when the webview info has no banner detail.
                    put(KEY_bucket_number, webviewInfo.bannerDetail?.bucketNumber)
                    // Absent group data is sent as an explicit JSON null value instead of a Kotlin
                    // null.
                    put(KEY_group_id, webviewInfo.groupId ?: JSONObject.NULL)
                    put(KEY_is_adv_group, webviewInfo.isAdvGroup ?: JSONObject.NULL)
                } catch (e: Exception) {
                    LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] newsLogOpenAPI Exception: $e")
                }
            })
        }.request {
            callback(it)
        }
    }
    /**
     * Same payload as newsLogOpenAPI, sent as a click log.
     */
    fun newsLogClickAPI(webviewInfo: WebViewInfo, callback: (NewsLogClickBanner) -> Unit) {
        Protocol<NewsLogClickBanner>().apply {
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, JSONObject().apply {
                try {
                    put(KEY_pid, webviewInfo.pid)
                    put(KEY_bucket_number, webviewInfo.bannerDetail?.bucketNumber)
                    put(KEY_group_id, webviewInfo.groupId ?: JSONObject.NULL)
                    put(KEY_is_adv_group, webviewInfo.isAdvGroup ?: JSONObject.NULL)
                } catch (e: Exception) {
                    LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] newsLogClickAPI Exception: $e")
                }
            })
        }.request {
            callback(it)
        }
    }
    /**
     * For callers that only have a pid: no bucket number is sent, and group_id and is_adv_group
     * are always JSON null.
     */
    fun newsLogClickAPI(pid: Int, callback: (NewsLogClickBanner) -> Unit) {
        Protocol<NewsLogClickBanner>().apply {
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, JSONObject().apply {
                try {
                    put(KEY_pid, pid)
                    put(KEY_group_id, JSONObject.NULL)
                    put(KEY_is_adv_group, JSONObject.NULL)
                } catch (e: Exception) {
                    LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] newsLogClickAPI Exception: $e")
                }
            })
        }.request {
            callback(it)
        }
    }
    /**
     * Suspends until the request returns and gives back the Cpi protocol; it does not use
     * setBasePostBody, so every field is a flat parameter.
     */
    suspend fun cpi(authType: String?, account: HiveLifecycle.HiveAccount?, isAgreementDetermineBaseAccount: Boolean): Cpi {
        return Protocol<Cpi>().apply {
            try {
                // The token is set only when an account with a token is passed, so a null account
                // sends the vid, player token and uid as null values.
                account?.oauthToken?.let { setOauthToken(it) }
                setParam(KEY_appid, Configuration.appId)
                setParam(KEY_did, HiveLifecycle.getDid())
                setParam(KEY_vid_type, authType)
                setParam(KEY_vid, account?.vid)
                setParam(KEY_player_token, account?.vidSession)
                setParam(KEY_uid, account?.uid)
                setParam(KEY_device, Android.deviceModel)
                setParam(KEY_os_version, Android.OSVersion)
                setParam(KEY_referrer, AnalyticsReferrerSender.getReferrer())
                setParam(KEY_game_language, Configuration.gameLanguage)
                setParam(KEY_device_language, Android.languageCode)
                setParam(KEY_hive_country, Configuration.hiveCountry)
                setParam(KEY_advertising_id, Android.advertisingId)
                setParam(KEY_is_limit_ad_tracking, if(Android.isLimitAdTracking) 1 else 0)
                // true sends "account" and false sends "device", the same mapping login uses.
                setParam(KEY_agreement_determine_base, if (isAgreementDetermineBaseAccount) "account" else "device")
                // A separate try, so a failure while reading the deferred link is logged on its
                // own, after all the parameters above are already set.
                try {
                    // The deferred link is added only when it is non-empty; otherwise the request
                    // goes out without it.
                    if(!TextUtils.isEmpty(PromotionImpl.getDeferredDeeplinkInfo())) {
                        LoggerImpl.dL("CPI action, defer : ${PromotionImpl.getDeferredDeeplinkInfo()}")
                        LoggerImpl.dR("CPI action, defer")
                        setParam(KEY_deferred_link, PromotionImpl.getDeferredDeeplinkInfo())
                    } else {
                        LoggerImpl.w("CPI action, defer empty")
                    }
                } catch(e:Exception) {
                    LoggerImpl.w("CPI action, exception: $e")
                }
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] cpi Exception: $e")
            }
        }.request()
    }
    /**
     * Fire-and-forget: the callback is empty, so the caller never sees the result.
     */
    fun login(isAgreementDetermineBaseAccount: Boolean) {
        Protocol<Login>().apply {
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, JSONObject().apply {
                // This put is not inside a try, unlike the other promotion objects in this file.
                put(KEY_agreement_determine_base, if (isAgreementDetermineBaseAccount) "account" else "device")
            })
        }.request {}
    }
    /**
     * Builds a flat parameter request from the current account and configuration and returns the
     * result of request() directly.
     */
    fun navigation(): Navigation {
        return Protocol<Navigation>().apply {
            try {
                val account = HiveLifecycle.account
                account.oauthToken?.let { setOauthToken(it) }
                setParam(KEY_appid, Configuration.appId)
                setParam(KEY_game_language, Configuration.gameLanguage)
                setParam(KEY_language, Android.languageCode)
                setParam(KEY_hive_country, Configuration.hiveCountry)
                setParam(KEY_device_country, Android.country)
                setParam(KEY_server_id, Configuration.serverId)
                setParam(KEY_analytics_id, Configuration.analyticsId)
                setParam(KEY_sdk_version, Configuration.sdkVersion)
                setParam(KEY_app_version, Product.buildVersion)
                // Both the version and its display value get Product.buildVersion here, while the
                // base post data uses Android.appVersion.
                setParam(KEY_app_version_display, Product.buildVersion)
                setParam(KEY_age_gate_u13, Configuration.ageGateU13)
                // Lowercasing with Locale.US keeps the theme value the same on devices whose
                // default locale changes letter case, such as Turkish.
                setParam(KEY_hive_theme, Configuration.hiveTheme.value.lowercase(Locale.US))
                setParam(KEY_timezone, Configuration.timezone)
                setParam(KEY_did, account.did)
                setParam(KEY_vid, account.vid)
                setParam(KEY_vid_type, account.vidType)
                setParam(KEY_player_token, account.vidSession)
                setParam(KEY_uid, account.uid)
                // Reads the object's shared additionalInfo at build time.
                setParam(KEY_additionalinfo, additionalInfo)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] navigation Exception: $e")
            }
        }.request()
    }
    /**
     * Returns the request result directly instead of using a callback, with the campaign and
     * banner types in the promotion object.
     */
    fun bannerList(campaignType: String, bannerType: String): BannerList {
        return Protocol<BannerList>().apply {
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion,
                JSONObject()
                    .apply {
                        try {
                            put(KEY_type_camp, campaignType)
                            put(KEY_type_banner, bannerType)
                        } catch (e: Exception) {
                            LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] bannerList Exception: $e")
                        }
                    }
            )
        }.request()
    }
    /**
     * The callback always runs. The banner list is filled only when the response succeeds, so a
     * failure gives an empty list next to the protocol object.
     */
    fun banner(typeCamp: String, typeBanner: String, callback: (Banner, ArrayList<Promotion.PromotionBanner>) -> Unit) {
        Protocol<Banner>().apply {
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, JSONObject().apply {
                try {
                    put(KEY_type_camp, typeCamp)
                    put(KEY_type_banner, typeBanner)
                } catch(e: Exception) {
                    LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] banner Exception: $e")
                }
            })
        }.request {
            val arrayList = ArrayList<Promotion.PromotionBanner>()

            if(it.response.isSuccess) {
                it.response.bannerJsonArray?.let { array ->
                    for (i in 0 until array.length()) {
                        // Entries that are not JSON objects are skipped.
                        array.optJSONObject(i)?.let { jsonObj ->
                            arrayList.add(Promotion.PromotionBanner(jsonObj))
                        }
                    }
                }
            }

            callback(it, arrayList)
        }
    }
    /**
     * Sends the recorded badge clicks as a click_info array, one entry per key of the stored badge
     * data.
     */
    fun badge(callback: (com.galvivo.protocol.promotionv2.Badge) -> Unit) {
        Protocol<com.galvivo.protocol.promotionv2.Badge>().apply {
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, JSONObject().apply {
                try {
                    val jsonArray = JSONArray()
                    // With no stored data, the array stays empty and an empty click_info is still
                    // sent.
                    PromotionBadgeManager.getTimeContentsRequested().let { badgeData ->
                        badgeData?.let { data ->
                            val keys = data.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                val itemJsonObj = data.optJSONObject(key)
                                itemJsonObj?.let { item ->
                                    if (item.optString("type_webview") == "news" || item.optString("type_webview") == "notice") {
                                        // The item object read from the stored data has these
                                        // fields added to it directly before it goes into the
                                        // array.
                                        item.put(KEY_dashboard_nav_id, key)
                                        item.put(KEY_content_key, "")
                                    } else {
                                        item.put(KEY_dashboard_nav_id, "")
                                        item.put(KEY_content_key, key)
                                    }
                                    jsonArray.put(item)
                                }
                            }
                        }
                    }
                    put("click_info", jsonArray)
                } catch (e: Exception) {
                    LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] badge Exception: $e")
                }
            })
        }.request {
            callback(it)
        }
    }
    /**
     * Counts one use of the given feature on the server; the result is only logged.
     */
    fun increaseCount(supportType: IncreaseCountSupportType) {
        Protocol<IncreaseCount>().apply {
            val account = HiveLifecycle.account
            // apply is inline, so this return leaves increaseCount itself and request is never
            // called unless the interface type is V4.
            if (Configuration.hiveInterfaceType != HiveInterfaceType.V4) {
                LoggerImpl.d("[${PromotionNetwork::class.simpleName}] increaseCount, request cancelled. (HiveSDK is not v4)")
                return
            }
            try {
                setParam(KEY_api_name, supportType.value)
                setParam(KEY_appid, Configuration.appId)
                // vid and did are added only when they have content, so a guest without a vid
                // sends neither key.
                if (!account.vid.isNullOrBlank()) { setParam(KEY_vid, account.vid) }
                if (HiveLifecycle.getDid()?.isNotEmpty() == true) { setParam(KEY_did, HiveLifecycle.getDid()) }
                account.oauthToken?.let { setOauthToken(it) }
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] increaseCount Exception: $e")
            }
        }.request {
            if (it.response.isSuccess) {
                LoggerImpl.d("[${PromotionNetwork::class.simpleName}] increaseCount, success")
            } else {
                LoggerImpl.d("[${PromotionNetwork::class.simpleName}] increaseCount, failed : ${it.response}")
            }
        }
    }
    /**
     * Fills the receiver with the user and game objects plus a null promotion object, then returns
     * the same receiver so the call can be chained.
     */
    internal fun JSONObject.putPromotionBasePostData(): JSONObject {
        LoggerImpl.d("[${PromotionNetwork::class.simpleName}] putPromotionBasePostData")

        try {
            val account = HiveLifecycle.account
            // A null or blank vid becomes notDefinedVidValue. For example, vid "" is sent as that
            // value, and a real vid is sent unchanged. The elvis operator is needed because the
            // property is read again and is not smart cast.
            val vid: String = if(!account.vid.isNullOrBlank()) {
                account.vid ?: notDefinedVidValue
            } else {
                notDefinedVidValue
            }
            val vidType: String? = account.vidType
            val vidSession = account.vidSession
            val did = HiveLifecycle.getDid()
            // The display size of the most recent activity gives the width and height, which are
            // sent as strings.
            val displaySize = Android.getDisplaySize(HiveActivity.recentActivity)

            val jsonObjectUser = JSONObject().putCI()

            // user
            jsonObjectUser.apply {
                put(KEY_vid, vid)
                put(KEY_vid_type, vidType)
                put(KEY_player_token, vidSession)
                put(KEY_uid, account.uid)
                put(KEY_world, Configuration.serverId)
                put(KEY_did, did)
                // mac is always sent as an explicit JSON null.
                put(KEY_mac, JSONObject.NULL)
                put(KEY_advertising_id, Android.advertisingId)
                put(KEY_is_limit_ad_tracking, if(Android.isLimitAdTracking) 1 else 0)
                put(KEY_language, Configuration.gameLanguage)
                put(KEY_country, Android.country)
                put(KEY_width, displaySize.x.toString())
                put(KEY_height, displaySize.y.toString())
                put(KEY_device, Android.deviceModel)
                put(KEY_os_version, Android.OSVersion)

            }
            // game
            val jsonObjectGame = JSONObject()
            jsonObjectGame.apply {
                put(KEY_appid, Configuration.appId)
                put(KEY_app_version, Android.appVersion)
                put(KEY_app_version_display, Android.appVersion)
                put(KEY_app_versioncode, Android.appVersionCode)
                put(KEY_lib_version, JSONObject.NULL)
                put(KEY_sdk_version, Configuration.sdkVersion)
                put(KEY_additionalinfo, PromotionNetwork.additionalInfo)
            }

            put(HiveKeys.KEY_user, jsonObjectUser)
            put(HiveKeys.KEY_game, jsonObjectGame)
            // The placeholder promotion value is replaced by each request that sets its own
            // promotion object after setBasePostBody.
            put(HiveKeys.KEY_promotion, JSONObject.NULL)
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] putPromotionBasePostData Exception : $e")
        }

        return this
    }
    /**
     * The extension above needs PromotionNetwork as its receiver scope, so this plain function
     * lets callers holding only a JSONObject fill it.
     */
    fun putPromotionBasePostData(jsonObject: JSONObject): JSONObject = jsonObject.putPromotionBasePostData()

    /**
     * Sends the timing of an image preload (counts, elapsed time) as a promotion image download log.
     */
    fun sendAgentApiLog(logData: Map<String, Any>) {
        // Any exception while building the log object makes runCatching fail, so nothing is sent
        // and nothing is thrown to the caller.
        runCatching {
            JSONObject().apply {
                put(KEY_category.value, "hive_promotion_image_download_log")
                put(KEY_networkType.value, Platform.readNetworkType())
                // The caller's entries are put after category and network type, so an entry with
                // the same key string replaces them.
                logData.forEach { (key, value) -> put(key, value) }
            }
        }.onSuccess { AnalyticsImpl.sendAnalyticsHiveLog(it) }
    }

    /**
     * Shared first step for most requests. It attaches the account token when there is one, copies
     * the user and game objects from a freshly built base body, and sets a null promotion
     * placeholder only if no promotion value is set yet.
     */
    private fun Protocol<*>.setBasePostBody(): Protocol<*> {
        LoggerImpl.d("[${PromotionNetwork::class.simpleName}] setBasePostBody")

        HiveLifecycle.account.oauthToken?.let { setOauthToken(it) }

        val basePostData = JSONObject().putPromotionBasePostData()

        // optJSONObject gives null if putPromotionBasePostData failed before adding the user
        // object.
        setParam(HiveKeys.KEY_user, basePostData.optJSONObject(HiveKeys.KEY_user.value))
        setParam(HiveKeys.KEY_game, basePostData.optJSONObject(HiveKeys.KEY_game.value))
        if (isNull(HiveKeys.KEY_promotion)) { setParam(HiveKeys.KEY_promotion, JSONObject.NULL) }

        return this
    }
    /**
     * Its value is sent as api_name in increaseCount; NEWS sends "news".
     */
    enum class IncreaseCountSupportType(val value: String) { NEWS("news") }
    /**
     * Parses a badge entry of a webview info. The three fields are read in order with throwing
     * getters, so a missing key leaves it and the later fields at their defaults. For example, a
     * missing "startdate" keeps typeBadge but leaves startDate and expire at -1.
     */
    class Badge internal constructor(private val jsonObj: JSONObject) {
        var typeBadge = ""
        var startDate = -1
        var expire = -1
        init {
            try {
                typeBadge     = jsonObj.getString("type_badge")
                startDate     = jsonObj.getInt("startdate")
                expire        = jsonObj.getInt("expire_second")
            } catch(e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] Badge Exception: $e")
            }
        }
        /**
         * Prints the original JSON with an indent of four spaces, not the parsed fields.
         */
        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }
    /**
     * Parses the banner detail of a webview info. Its bucketNumber feeds the news open and click
     * logs.
     */
    class BannerDetail internal constructor(private val jsonObj: JSONObject) {
        var rawdata: String? = null
        var bucketNumber = 0
        var imageUrl: String? = null
        var interworkUrl: String? = null
        var bannerLink: String? = null
        var typeLink: String? = null
        var eventPeriod: EventPeriod? = null
        init {
            // Set before the try, so the raw JSON is kept even when the reads below fail.
            rawdata = jsonObj.toString()
            try {
                // optInt gives 0 when bucket_number is missing, so the logs then send 0.
                bucketNumber = jsonObj.optInt("bucket_number")
                // The string reads throw a JSONException when a key is missing, which stops the
                // reads after it. For example, a missing "image" leaves all the link fields null
                // and event_period unparsed.
                imageUrl = jsonObj.getString("image")
                interworkUrl = jsonObj.getString("interwork_url")
                bannerLink = jsonObj.getString("link")
                typeLink = jsonObj.getString("type_link")
                jsonObj.optJSONObject("event_period")?.let { eventPeriodObj ->
                    eventPeriod = EventPeriod(eventPeriodObj)
                }
            } catch (e: JSONException) { e.printStackTrace() }
        }
        override fun toString(): String {
            return jsonObj.toString(4)
        }
        /**
         * Text, message and time are only read when visiable is exactly "y"; any other value, or a
         * missing key, leaves all three null.
         */
        class EventPeriod internal constructor(jsonObj: JSONObject) {
            var visiable: String = "n"
            var periodText: String? = null
            var message: String? = null
            var time: String? = null
            init {
                try {
                    visiable = jsonObj.optString("visiable", "n")
                    if ("y" == visiable) {
                        // The null fallback keeps periodText null when "text" is absent, whereas
                        // message and time get the empty string that optString returns.
                        periodText = jsonObj.optString("text", null)
                        message = jsonObj.optString("message")
                        time = jsonObj.optString("time")
                    }
                } catch (e: JSONException) { e.printStackTrace() }
            }
        }
    }
    /**
     * Parses one navigation menu. Every read uses the opt getters, so missing keys give 0, 0L or
     * "" and never throw, and icon and contents stay null unless they are JSON objects.
     */
    class Menu internal constructor(private val jsonObject: JSONObject) {
        var id = 0
        var order = 0
        var title = ""
        var promotionType = ""
        var bannerType = ""
        var lastBannerUpdated = 0
        /** When the menu comes into use, in milliseconds; 0 means always. */
        var lastUseAt = 0L
        var icon: Icon? = null
        var contents: Contents? = null
        init {
            id       = jsonObject.optInt("id")
            order    = jsonObject.optInt("order")
            title    = jsonObject.optString("title")
            promotionType = jsonObject.optString("promotion_type")
            bannerType = jsonObject.optString("banner_type")
            lastBannerUpdated = jsonObject.optInt("last_banner_updated")
            // Read as a long so millisecond values fit.
            lastUseAt = jsonObject.optLong("last_use_at")
            jsonObject.optJSONObject("icon")?.let { iconObj ->
                icon = Icon(iconObj)
            }
            jsonObject.optJSONObject("contents")?.let { contentsObj ->
                contents = Contents(contentsObj)
            }
        }
        override fun toString(): String {
            return jsonObject.toString(4)
        }
        /**
         * Reads area, link and accept as strings, with "" for any missing key.
         */
        class Contents internal constructor(private val jsonObject: JSONObject) {
            var area = ""
            var link = ""
            var accept = ""
            init {
                area = jsonObject.optString("area")
                link = jsonObject.optString("link")
                accept = jsonObject.optString("accept")
            }
            override fun toString(): String {
                return jsonObject.toString(4)
            }
        }
        /**
         * Holds three icon strings, each "" when its key is missing.
         */
        class Icon internal constructor(private val jsonObject: JSONObject) {
            var onLightDark = ""
            var offLight = ""
            var offDark = ""
            init {
                onLightDark = jsonObject.optString("on_light_dark")
                offLight = jsonObject.optString("off_light")
                offDark = jsonObject.optString("off_dark")
            }
            override fun toString(): String {
                return jsonObject.toString(4)
            }
        }
    }
    /**
     * Parses a webview's appearance. type is read with a throwing getter before the colors, so a
     * missing type skips the color reads. The fields then keep their initial values, which equal
     * the optString fallbacks, so the colors come out the same either way.
     */
    class ViewAppearance internal constructor(private val jsonObj: JSONObject) {
        var type = ""
        var frameColor = "#ff9030"
        var navbarColor = "#ba9d81"
        var navbarButtonInactiveColor = "#f9f9f9"
        init {
            try {
                type     = jsonObj.getString("type")
                frameColor  = jsonObj.optString("frame_color", "#ff9030")
                navbarColor = jsonObj.optString("navbar_color", "#ba9d81")
                navbarButtonInactiveColor = jsonObj.optString("navbar_button_inactive_color", "#f9f9f9")
            } catch(e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[${PromotionNetwork::class.simpleName}] ViewAppearance Exception: $e")
            }
        }
        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }
    /**
     * use is 0 when the key is missing or not a number.
     */
    class WebBanner internal constructor(private val jsonObj: JSONObject) {
        var use = 0
        init {
            use = jsonObj.optInt("use")
        }
        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }
    /**
     * Parses one entry of the init response. It is also passed whole to newsLogOpenAPI and
     * newsLogClickAPI, which read its pid, banner detail bucket number, group id and adv group
     * flag.
     */
    class WebViewInfo(private val jsonObj: JSONObject) {
        var url = ""
        /**
         * Holds the same JSONObject that was passed in, for callers that need fields not parsed
         * here.
         */
        var originJson = jsonObj
        var typeWebView = ""
        var contentKey = ""
        var style = ""
        var pid = 0
        var state = 0
        var badge: Badge? = null
        var appearance: ViewAppearance? = null
        var bannerDetail: BannerDetail? = null
        var webBanner: WebBanner? = null
        var groupId: String? = null
        var isAdvGroup: Boolean? = null
        init {
            url  = jsonObj.optString("url")
            typeWebView = jsonObj.optString("type_webview")
            contentKey = jsonObj.optString("content_key")
            pid  = jsonObj.optInt("pid")
            state = jsonObj.optInt("state")
            style = jsonObj.optString("style")
            // Each nested model is built only when its key holds a JSON object; otherwise the
            // field stays null.
            jsonObj.optJSONObject("badge")?.let { badgeObj ->
                badge = Badge(badgeObj)
            }
            jsonObj.optJSONObject("appearance")?.let { appearanceObj ->
                appearance = ViewAppearance(appearanceObj)
            }
            jsonObj.optJSONObject("banner_detail")?.let { bannerDetailObj ->
                bannerDetail = BannerDetail(bannerDetailObj)
            }
            jsonObj.optJSONObject("web_banner")?.let { webBannerObj ->
                webBanner = WebBanner(webBannerObj)
            }
            // These helpers keep an absent key as null rather than "" or false, and the news log
            // methods then send JSON null for it.
            groupId = jsonObj.optStringOrNull("group_id")
            isAdvGroup = jsonObj.optBooleanOrNull("is_adv_group")
        }
        /**
         * Prints the source JSON with an indent of four spaces.
         */
        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }
}
