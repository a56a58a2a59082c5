/*
 * Builds, sends and reads the server requests behind the sign-in flow: identity-provider lookups,
 * the provision calls (metadata, agreement, integration, maintenance, blocked country and notice
 * popups), profile reads and uploads, account connect and disconnect, policy, player deletion,
 * token exchange and sign-out. Every request follows one path. A Protocol is created for the
 * endpoint, and its params and headers are filled inside a try that only logs failures. The
 * request is then sent, either with a callback or by suspending. The response is turned into a
 * ResultAPI by the shared code-band mapping, and any extra data is parsed from it. State shared
 * across calls lives in the noticePopupSettleBillReqResult map and in the Property store: stored
 * agreement data is read by several requests, and the metadata and integration responses are
 * cached there, where an offline retry of the same call reads them back.
 */
package com.galvivo.authv4

import android.util.Base64
import com.galvivo.AuthV4
import com.galvivo.Const
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.configuration.ModuleChecker
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys.*
import com.galvivo.core.Platform
import com.galvivo.core.Result
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.AuthIdp
import com.galvivo.protocol.authv4.AuthIdpToken
import com.galvivo.protocol.authv4.AuthV4.AuthV4Response
import com.galvivo.protocol.authv4.Blacklist
import com.galvivo.protocol.authv4.Connect
import com.galvivo.protocol.authv4.CustomAuthConnect
import com.galvivo.protocol.authv4.CustomAuthSignInIdp
import com.galvivo.protocol.authv4.Disconnect
import com.galvivo.protocol.authv4.GetIdpUid
import com.galvivo.protocol.authv4.GetPolicy
import com.galvivo.protocol.authv4.Idp
import com.galvivo.protocol.authv4.IsGamerId
import com.galvivo.protocol.authv4.OauthToken
import com.galvivo.protocol.authv4.PlayerDelete
import com.galvivo.protocol.authv4.SelectIdp
import com.galvivo.protocol.authv4.SignIn
import com.galvivo.protocol.authv4.SignInIdp
import com.galvivo.protocol.authv4.SignInPlayer
import com.galvivo.protocol.authv4.SignOut
import com.galvivo.protocol.membership.Membership
import com.galvivo.protocol.profileapi.GetPlayer
import com.galvivo.protocol.profileapi.ProfileApi.ProfileApiResponse
import com.galvivo.protocol.profileapi.Upload
import com.galvivo.protocol.profileapi.UploadFile
import com.galvivo.protocol.provision.AddDownload
import com.galvivo.protocol.provision.AddSetInfo
import com.galvivo.protocol.provision.AgreementDetermineBasePlayer
import com.galvivo.protocol.provision.GetAgreement
import com.galvivo.protocol.provision.GetBlockedCountry
import com.galvivo.protocol.provision.GetMaintenance
import com.galvivo.protocol.provision.Integration
import com.galvivo.protocol.provision.MetadataInitInteraction
import com.galvivo.protocol.provision.NoticePopupSettleBill
import com.galvivo.protocol.provision.Provision.ProvisionResponse
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import java.util.ArrayList
import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton apart from the notice-popup flag map and the latch holder; every helper
 * reads device, app and configuration values at call time rather than caching them, so a changed
 * configuration is seen by the next request.
 */
object AuthV4Network {
    /**
     * Used only by the callback form of getMetadataInitInteraction, which needs a dispatcher to
     * run the suspend version from non-suspend callers.
     */
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    // 네트워크 호출에 대한 결과를 저장한다. (공지사항 팝업에 대한 것만 중복 호출을 방지한다.)
    val noticePopupSettleBillReqResult: MutableMap<Int, Boolean> = mutableMapOf(
        1 to false,
        2 to false,
        3 to false,
        4 to false
    )

    // 서버 result_code 를 천 단위 구간별로 ResultAPI 로 변환한다.
    private fun toResultAPI(coreResult: Result, resultCode: Int, resultMsg: String?): ResultAPI {
        // Checks the transport result before the server code, so a request that never got a
        // response maps to -5 AuthV4NetworkError with the transport message, whatever resultCode
        // holds (usually a default). Only when the transport succeeded does the server result_code
        // decide the outcome.
        if (coreResult.isFailure) {
            // 네트워크 자체의 오류
            return ResultAPI(
                -5,
                ResultAPI.Code.AuthV4NetworkError,
                coreResult.message
            )
        }

        // Label carried by every mapped result. For example, resultMsg "conflict" with 1002 gives
        // "conflict(1002)"; a null message is rendered by the string template as "null(1002)".
        val codeName = "$resultMsg($resultCode)"
        // Integer division picks the thousand band before the exact code is matched. For example,
        // 2403 / 1000 = 2, and in band 2 it matches 2400/2403, giving -13 AuthV4InvalidParam.
        // Division truncates toward zero, so negative codes from -1 to -999 fall into band 0.
        // Bands 3 and 5, codes of 10000 and above, and codes of -1000 and below all reach the
        // final else branch.
        return when (resultCode / 1000) {
            0 -> {
                when (resultCode) {
                    // Only an exact 0 is success in band 0; any code from 1 to 999, or a small
                    // negative code, is reported as a server response error.
                    0 -> {
                        ResultAPI(0, ResultAPI.Code.Success, codeName)
                    }
                    else -> {
                        ResultAPI(
                            -8,
                            ResultAPI.Code.AuthV4ServerResponseError,
                            codeName
                        )
                    }
                }
            }
            // Band 1 has two specific codes: 1002 becomes a player conflict with -11, which
            // customAuthConnect checks to build the conflicting player, and 1006 becomes a refused
            // guest sign-out. Every other code from 1000 to 1999 becomes AuthV4AlreadyAuthorized.
            1 -> {
                when (resultCode) {
                    1002 -> {
                        ResultAPI(
                            -11,
                            ResultAPI.Code.AuthV4ConflictPlayer,
                            codeName
                        )
                    }
                    1006 -> {
                        ResultAPI(
                            -8,
                            ResultAPI.Code.AuthV4SignOutNotAllowGuestLogout,
                            codeName
                        )
                    }
                    else -> {
                        // A positive 20 is used here, unlike the negative values of the error
                        // branches; for example, 1001 yields ResultAPI(20,
                        // AuthV4AlreadyAuthorized, "msg(1001)").
                        ResultAPI(
                            20,
                            ResultAPI.Code.AuthV4AlreadyAuthorized,
                            codeName
                        )
                    }
                }
            }
            // Band 2 mixes outcomes. 2004 is plain success, and 2300 (RefundUser) and 2100
            // (RealNameVerification) carry 0 with their own codes. The 2400-2405 group is invalid
            // parameters, and anything else in 2000-2999 is treated as a blacklisted user.
            2 -> {
                when (resultCode) {
                    2004 -> {
                        ResultAPI(
                            0,
                            ResultAPI.Code.Success,
                            codeName
                        )
                    }
                    // Carries 0 with a distinct code, so callers can tell a refund case apart from
                    // plain success by the code, not by the number.
                    2300 -> {
                        ResultAPI(
                            0,
                            ResultAPI.Code.RefundUser,
                            codeName
                        )
                    }
                    // 2400 and 2403 map to -13 while 2401, 2402, 2404 and 2405 map to -1, all with
                    // the same AuthV4InvalidParam code; only the number separates the two groups.
                    2400, 2403 -> {
                        ResultAPI(
                            -13,
                            ResultAPI.Code.AuthV4InvalidParam,
                            codeName
                        )
                    }
                    2401 -> {
                        ResultAPI(
                            -1,
                            ResultAPI.Code.AuthV4InvalidParam,
                            codeName
                        )
                    }
                    2100 -> {
                        ResultAPI(
                            0,
                            ResultAPI.Code.RealNameVerification,
                            codeName
                        )
                    }
                    2402, 2404, 2405 -> {
                        ResultAPI(
                            -1,
                            ResultAPI.Code.AuthV4InvalidParam,
                            codeName
                        )
                    }
                    else -> {
                        // Fallback of band 2: for example, 2001 or 2999 becomes -12
                        // AuthV4UserInBlacklist.
                        ResultAPI(
                            -12,
                            ResultAPI.Code.AuthV4UserInBlacklist,
                            codeName
                        )
                    }
                }
            }
            // In band 4 only 4002 is singled out, as an invalid certification with -1; the rest of
            // 4000-4999 is a generic server response error.
            4 -> {
                when (resultCode) {
                    4002 -> {
                        ResultAPI(
                            -1,
                            ResultAPI.Code.AuthV4InvalidCertification,
                            codeName
                        )
                    }
                    else -> {
                        ResultAPI(
                            -8,
                            ResultAPI.Code.AuthV4ServerResponseError,
                            codeName
                        )
                    }
                }
            }
            // In band 6 only 6003 gets its own AuthV4ServiceShutdown code, and both branches keep
            // -8.
            6 -> {
                when (resultCode) {
                    6003 -> {
                        ResultAPI(
                            -8,
                            ResultAPI.Code.AuthV4ServiceShutdown,
                            codeName
                        )
                    }
                    else -> {
                        ResultAPI(
                            -8,
                            ResultAPI.Code.AuthV4ServerResponseError,
                            codeName
                        )
                    }
                }
            }
            // The whole 7000-7999 band means an invalid session (-9), the same number signOut uses
            // when it has no player or token to send.
            7 -> {
                ResultAPI(
                    -9,
                    ResultAPI.Code.AuthV4InvalidSession,
                    codeName
                )
            }
            // 8005 is the only success in band 8; for example, 8001 becomes -8
            // AuthV4ServerResponseError.
            8 -> {
                when (resultCode) {
                    8005 -> {
                        ResultAPI(
                            0,
                            ResultAPI.Code.Success,
                            codeName
                        )
                    }
                    else -> {
                        ResultAPI(
                            -8,
                            ResultAPI.Code.AuthV4ServerResponseError,
                            codeName
                        )
                    }
                }
            }
            // 9001 is the only success in band 9; every other 9xxx code is a generic server
            // response error.
            9 -> {
                when (resultCode) {
                    9001 -> {
                        ResultAPI(
                            0,
                            ResultAPI.Code.Success,
                            codeName
                        )
                    }
                    else -> {
                        ResultAPI(
                            -8,
                            ResultAPI.Code.AuthV4ServerResponseError,
                            codeName
                        )
                    }
                }
            }
            else -> {
                // Reached by bands 3 and 5 and by any code outside -999..9999; for example, 3001
                // or 12000 becomes -8 AuthV4ServerResponseError.
                ResultAPI(
                    -8,
                    ResultAPI.Code.AuthV4ServerResponseError,
                    codeName
                )
            }
        }
    }

    /**
     * The same mapping for a response passed as an argument, as the network helpers in the files
     * beside this one call it; an OauthTokenResponse is an AuthV4Response.
     */
    @JvmName("toResultAPIOf")
    internal fun toResultAPI(response: AuthV4Response): ResultAPI {
        // Delegates to the three-argument mapping. The JvmName keeps this overload apart from the
        // AuthV4Response extension below, which compiles to a method with the same JVM signature.
        return toResultAPI(response.result, response.resultCode, response.resultMsg)
    }

    /**
     * Each response type exposes result, resultCode and resultMsg, so these extensions all feed
     * the same mapping; as members of this object they are in scope inside its methods, such as
     * the request callbacks below.
     */
    internal fun AuthV4Response.toResultAPI(): ResultAPI {
        return toResultAPI(result, resultCode, resultMsg)
    }

    internal fun Membership.MembershipResponse.toResultAPI(): ResultAPI {
        return toResultAPI(result, resultCode, resultMsg)
    }

    internal fun ProvisionResponse.toResultAPI(): ResultAPI {
        return toResultAPI(result, resultCode, resultMsg)
    }

    internal fun ProfileApiResponse.toResultAPI(): ResultAPI {
        return toResultAPI(result, resultCode, resultMsg)
    }

    /**
     * Shared body of the two public overloads. A null or blank idpId, idpUserId or authKey is left
     * out of the request instead of being sent empty. The callback reports success only when
     * transport and server both succeeded and the response has a non-blank signature and url;
     * signature and url are passed along in every case.
     */
    private fun isGamerId(idpId: String?, idpUserId: String?, authKey: String?, callback: (resultAPI: ResultAPI, isSuccess: Boolean, signature: String, url: String) -> Unit) {
        val protocol = Protocol<IsGamerId>()

        protocol.apply {
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_hive_country, ConfigurationImpl.hiveCountry)

                idpId?.let { if (it.isNotBlank()) setParam(KEY_idp_id, it) }
                idpUserId?.let { if (it.isNotBlank()) setParam(KEY_idp_user_id, it) }
                authKey?.let { if (it.isNotBlank()) setParam(KEY_custom_auth_key, it) }
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] isGamerId Exception: $e")
            }
        }.request {
            // Starts from the code-band mapping; isSuccess stays false unless the checks below
            // pass, so a failed mapping reaches the callback unchanged.
            var resultAPI = it.response.toResultAPI()
            var isSuccess = false
            if (it.response.result.isSuccess && it.response.isSuccess) {
                if (!it.response.signature.isBlank() && !it.response.url.isBlank()) {
                    isSuccess = true
                } else {
                    // Example: result_code 0 but an empty url; the mapping said success, yet the
                    // response is unusable, so the result is replaced by -8
                    // AuthV4InvalidResponseData and isSuccess stays false.
                    resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData)
                }
            }

            callback.invoke(resultAPI, isSuccess, it.response.signature, it.response.url)
        }
    }

    /**
     * Provider variant: sends the provider type value and its user id, with no custom auth key.
     */
    internal fun isGamerId(provider: AuthV4ProviderAdapter, callback: (resultAPI: ResultAPI, isSuccess: Boolean, signature: String, url: String) -> Unit) {
        isGamerId(provider.idpType.value, provider.userId, null, callback)
    }

    /**
     * Custom-auth variant: sends only the key, so no idp id or idp user id is in the request.
     */
    internal fun isGamerId(authKey: String, callback: (resultAPI: ResultAPI, isSuccess: Boolean, signature: String, url: String) -> Unit) {
        isGamerId(null, null, authKey, callback)
    }

    /**
     * Asks whether the device or player is blocked. Device and locale fields are always sent; the
     * player fields are sent only when a player is known. The callback receives the mapped result,
     * the whole protocol and any block notice built from the response.
     */
    internal fun blacklist(playerInfo: AuthV4.PlayerInfo?, callback: (resultAPI: ResultAPI, response: Blacklist, blacklistMaintenanceInfo: AuthV4.AuthV4MaintenanceInfo?) -> Unit) {
        val protocol = Protocol<Blacklist>()
        val did = HiveLifecycle.getDid()

        protocol.apply {
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                setParam(KEY_os_version, Android.OSVersion)
                setParam(KEY_os_api_level, Android.OSVersionCode)
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.deviceModel)
                setParam(KEY_country, Android.country)
                setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)

                // Without playerInfo the request goes out unauthenticated: no player id, no
                // Authorization header and no OAuth token.
                playerInfo?.let {
                    setParam(KEY_player_id, it.playerId)
                    setHeader(KEY_Authorization, it.playerToken)
                    setOauthToken(AuthV4Account)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] blacklist Exception: $e")
            }
        }.request {
            // The block notice is extracted whatever the mapped result is, so a caller may get
            // notice data next to a blacklist error code such as -12.
            val blacklistMaintenanceInfo = it.response.getBlacklistData()
            callback.invoke(it.response.toResultAPI(), it, blacklistMaintenanceInfo)
        }
    }

    /**
     * Turns the block fields of a response into a maintenance notice when setBlacklistData()
     * reports true. An action value that findValue does not know falls back to EXIT, and the two
     * date slots are left empty.
     */
    internal fun AuthV4Response.getBlacklistData(): AuthV4.AuthV4MaintenanceInfo? {
        //Blacklist 발생
        return if (setBlacklistData()) {
            AuthV4.AuthV4MaintenanceInfo(
                blockTitle,
                blockMsg,
                blockButton,
                AuthV4.AuthV4MaintenanceActionType.findValue(blockAction) ?: AuthV4.AuthV4MaintenanceActionType.EXIT,
                blockUrl,
                remainingTime,
                "",
                "",
                blockCustomerButton,
                blockCustomerLink
            )
        } else {
            // Null tells callers such as showBlacklistDialog that there is no notice to show.
            null
        }
    }

    /**
     * Resolves the given provider user ids to player ids for one provider type. The request is
     * authenticated with the player's token and OAuth token. The callback receives a map from
     * idp_user_id to player_id, which is empty whenever the mapped result is not success.
     */
    internal fun getIdpUid(playerInfo: AuthV4.PlayerInfo, providerType: AuthV4.ProviderType, providerUserIds: String, callback: (resultAPI: ResultAPI, response: GetIdpUid, result: HashMap<String, Long>) -> Unit) {
        val protocol = Protocol<GetIdpUid>()
        val did = HiveLifecycle.getDid()

        protocol.apply {
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                setParam(KEY_os_version, Android.OSVersion)
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.deviceModel)
                setParam(KEY_country, Android.country)
                setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                setParam(KEY_player_id, playerInfo.playerId)
                setParam(KEY_idp_id, providerType.value)
                setParam(KEY_idp_user_id, providerUserIds)
                setHeader(KEY_Authorization, playerInfo.playerToken)
                setOauthToken(AuthV4Account)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getIdpUid Exception: $e")
            }
        }.request {
            // Each array element is parsed on its own, so one bad entry costs only that entry.
            // Example: [{"idp_user_id":"a","player_id":5},{"idp_user_id":"b"}] gives {a=5},
            // because getLong throws for the second and the error is logged. A repeated
            // idp_user_id keeps the later player_id.
            var resultAPI = it.response.toResultAPI()
            val mapIdpFromProviderUid = HashMap<String, Long>()
            if (resultAPI.isSuccess) {
                try {
                    LoggerImpl.d("ResponseProviderFriendsList  Enter isSuccess")
                    it.response.data?.let { dataArray ->
                        for (idx in 0 until dataArray.length()) {
                            try {
                                val jsonObj = dataArray.getJSONObject(idx)
                                LoggerImpl.dL(AuthV4.TAG, "Put Before Map<String, Long> UID-PID . : $jsonObj")
                                mapIdpFromProviderUid[jsonObj.getString("idp_user_id")] = jsonObj.getLong("player_id")
                            } catch (e: Exception) {
                                LoggerImpl.wL(AuthV4.TAG, "Fail?? Put Map<String, Long> UID-PID . : $dataArray")
                                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
                            }
                        }
                    } ?: LoggerImpl.w("ResponseProviderFriendsList  data NULL ......")
                } catch (e: Exception) {
                    // The per-element catch handles every parse error inside the loop, so this
                    // outer catch sees only failures around it; only then is the result turned
                    // into -8 AuthV4InvalidResponseData while the partly filled map is still
                    // returned.
                    val errMsg = "ResponseProviderFriendsList Exception: $e\n${it.response}"
                    LoggerImpl.wL(errMsg)
                    LoggerImpl.wR(null, "ResponseProviderFriendsList Exception: $e")
                    resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid ProviderFriendsList data: $errMsg")
                } finally {
                    LoggerImpl.d(AuthV4.TAG, "mapIdpFromProviderUid finally Result ::::: $mapIdpFromProviderUid")
                }
            }
            callback.invoke(resultAPI, it, mapIdpFromProviderUid)
        }
    }

    /**
     * Singleton slot for one nullable CountDownLatch; every reader shares the same value, so
     * assigning a new latch replaces it for all of them.
     */
    object GetIdpUidCountDown {
        var loopLatch: CountDownLatch? = null
    }

    /**
     * Builds one maintenance notice per JSON object in the array. The opt* getters turn missing
     * fields into 0 or empty strings, and an unknown action becomes DONE (blacklist notices use
     * EXIT instead). Non-object elements are skipped, and an exception on one element drops only
     * that element, so the result can be shorter than the array and is empty for an empty array.
     */
    internal fun ProvisionResponse.getMaintenanceInfoList(maintenanceInfoJSONArray: JSONArray): ArrayList<AuthV4.AuthV4MaintenanceInfo> {
        val maintenanceList = arrayListOf<AuthV4.AuthV4MaintenanceInfo>()
        for (idx in 0 until maintenanceInfoJSONArray.length()) {
            try {
                maintenanceInfoJSONArray.optJSONObject(idx)?.let { jsonObject ->
                    val type: Int = jsonObject.optInt("type")
                    val title: String = jsonObject.optString("title")
                    val message: String = jsonObject.optString("message")
                    val button: String = jsonObject.optString("button")
                    val action: AuthV4.AuthV4MaintenanceActionType = AuthV4.AuthV4MaintenanceActionType.findValue(jsonObject.optInt("action"))
                        ?: AuthV4.AuthV4MaintenanceActionType.DONE
                    val url: String = jsonObject.optString("url")
                    val remainingTime: Int = jsonObject.optInt("remaining_time")
                    val startDate: String = jsonObject.optString("start_date")
                    val endDate: String = jsonObject.optString("end_date")

                    // An absent or JSON-null button_list, or an empty array, selects the
                    // constructor without extra buttons. If any button element is not an object,
                    // getJSONObject throws and the whole notice is dropped through the outer
                    // catch.
                    val buttonList: JSONArray? = if (jsonObject.isNull("button_list")) null else jsonObject.optJSONArray("button_list")
                    if (buttonList != null && buttonList.length() >= 1) {
                        val extraButtonList = arrayListOf<AuthV4.AuthV4MaintenanceExtraButton>()
                        for (extraButtonIdx in 0 until buttonList.length()) {
                            val extraButtonObject = buttonList.getJSONObject(extraButtonIdx)
                            if (extraButtonObject != null) {
                                val extraButtonModel = AuthV4.AuthV4MaintenanceExtraButton(
                                    AuthV4.AuthV4MaintenanceActionType.findValue(extraButtonObject.optInt("action")) ?: AuthV4.AuthV4MaintenanceActionType.DONE,
                                    extraButtonObject.optString("url"),
                                    extraButtonObject.optString("button")
                                )
                                extraButtonList.add(extraButtonModel)
                            }
                        }
                        // Extra buttons keep their array order; each takes action, url and button
                        // text with the same DONE fallback as the main action.
                        maintenanceList.add(AuthV4.AuthV4MaintenanceInfo(type, title, message, button, action, url, remainingTime, startDate, endDate, extraButtonList))
                    } else {
                        maintenanceList.add(AuthV4.AuthV4MaintenanceInfo(type, title, message, button, action, url, remainingTime, startDate, endDate))
                    }
                }
            } catch (e: Exception) {
                LoggerImpl.w("ResponseProvisionMaintenance data exception: $e")
            }
        }

        return maintenanceList
    }

    /**
     * Fetches the identity providers enabled for this app. The request carries the locally stored
     * agreement data, and the call suspends until the response arrives. It returns the mapped
     * result, the raw protocol, and the provider types the client recognizes, in server order.
     */
    internal suspend fun idp(): Triple<ResultAPI, Idp, ArrayList<AuthV4.ProviderType>> {
        val protocol = Protocol<Idp>()
        val did = HiveLifecycle.getDid()

        val agreementAgreedData = Property.INSTANCE.getValue("authv4.agreement_agreed_data")

        // Stored agreement text is parsed as a JSON array; blank, missing or non-array text (for
        // example "{}", which the JSONArray constructor rejects) leaves null, which is sent as
        // JSONObject.NULL.
        val agreementJsonData: Any? = try {
            if (agreementAgreedData.isNullOrBlank()) null else JSONArray(agreementAgreedData)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
            null
        }

        protocol.apply {
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                setParam(KEY_os_version, Android.OSVersion)
                setParam(KEY_os_api_level, Android.OSVersionCode)
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.deviceModel)
                setParam(KEY_country, Android.country)
                setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                setParam(KEY_agreement, agreementJsonData ?: JSONObject.NULL)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] idp Exception: $e")
            }
        }

        val response = protocol.request()

        val providerList = ArrayList<AuthV4.ProviderType>()

        // The provider list depends on the response's own isSuccess flag, not on the mapped
        // result. Entries whose idp_id getProviderType does not know are skipped silently, while
        // malformed entries are logged.
        if (response.response.isSuccess) {
            response.response.data?.let { dataArray ->
                for (idx in 0 until dataArray.length()) {
                    try {
                        val jsonObj = dataArray.getJSONObject(idx)
                        val idpId = jsonObj.getString("idp_id")
                        AuthV4.ProviderType.getProviderType(idpId)?.let {
                            providerList.add(it)
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w("invalid provider info. : $dataArray")
                    }
                }
            }
        }

        return Triple(response.response.toResultAPI(), response, providerList)
    }

    /**
     * Groups the provision-server calls. Several of them return the maintenance notices parsed
     * from their response next to the mapped result.
     */
    object Provision {
        // 내부 Provision 서버에 설정된 메타 데이터를 제공한다.
        internal suspend fun getMetadataInitInteraction(forceReload: Boolean = false): Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
            // Loads the provision metadata. On success, the metadata is cached in Property and
            // also stored in Configuration.metaData. In offline mode, a lost connection falls back
            // to that cache unless forceReload is set. Returns the result, the protocol and the
            // maintenance notices.
            val protocol = Protocol<MetadataInitInteraction>()
            val currentTimeMillis = System.currentTimeMillis()
            // The timestamp is local wall-clock time: UTC millis plus the zone offset for now.
            // Example: at UTC+9 the offset is 32,400,000 ms, so timezone_offset is sent as 32400
            // and timestamp as (now + 32,400,000) / 1000 seconds.
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timestamp = currentTimeMillis + offset

            protocol.apply {
                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)

                    // The same app version value fills both the version and the display-version
                    // keys.
                    setParam(KEY_app_version, Android.appVersion)
                    setParam(KEY_app_version_display, Android.appVersion)
                    setParam(KEY_os, Platform.platform)
                    setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)

                    setParam(KEY_country, Android.country)
                    setParam(KEY_device_country, Android.country)
                    setParam(KEY_os_version, Android.OSVersion)

                    setParam(KEY_timestamp, timestamp / 1000)
                    setParam(KEY_timezone_offset, offset / 1000)
                    setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                    setParam(KEY_game_language, Configuration.gameLanguage)
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] getMetadataInitInteraction Exception: $e")
                }
            }

            val response = protocol.request()

            var resultAPI = response.response.toResultAPI()
            var getMaintenanceList = ArrayList<AuthV4.AuthV4MaintenanceInfo>()

            // 오프라인 모드에서 Network 실패 시 Property key:authv4.provision_metadata 값을 읽어와서 response에 집어 넣는다.
            if ((response.response.result.code == Result.Code.NotConnected) && (Configuration.isOfflineMode && !forceReload)) {
                // Taken only when the transport reported NotConnected, offline mode is on and
                // forceReload is false. The cached JSON becomes the response data, and the result
                // is reset to a default ResultAPI. runCatching swallows a parse failure, and a
                // missing cache key skips the block; either way the network error result is kept.
                runCatching {
                    Property.INSTANCE.getValue("authv4.provision_metadata")?.let {
                        val previousMetaData = JSONObject(it)
                        LoggerImpl.d("[AuthV4Network] getMetadataInitInteraction Activate Offline Mode.")
                        resultAPI = ResultAPI()
                        response.response.data = previousMetaData
                    }
                }
            }

            // On success the notices are parsed and the data object is written to
            // "authv4.provision_metadata", which is the cache the offline branch above reads. In
            // the offline case this rewrites the same cached value.
            if (resultAPI.isSuccess) {
                try {
                    response.response.maintenanceInfoJSONArray?.let { arrayData ->
                        getMaintenanceList = response.response.getMaintenanceInfoList(arrayData)
                    }

                    response.response.dataJSONObject?.let {
                        Property.INSTANCE.setValue("authv4.provision_metadata", it.toString())
                        Property.INSTANCE.writeProperties()
                        Configuration.metaData = it
                    }

                } catch (e: Exception) {
                    val errMsg = "ResponseProvisionGetMetaData maintenance Exception: $e, \n${response.response}"
                    LoggerImpl.wL(errMsg)
                    LoggerImpl.wR("ResponseProvisionGetMetaData maintenance Exception: $e")
                    // Any exception here turns an otherwise successful result into -8
                    // AuthV4InvalidResponseData, with the full response text in the message.
                    resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid GetMetaData data: $errMsg")
                }
            }

            return Triple(resultAPI, response, getMaintenanceList)
        }

        internal fun getMetadataInitInteraction(forceReload: Boolean = false, callback: (resultAPI: ResultAPI, response: MetadataInitInteraction) -> Unit) {
            // Runs the suspend version in a new scope on the IO dispatcher. The callback is
            // invoked on that coroutine, so it runs off the main thread, and the maintenance list
            // is dropped. The Job is not returned, so callers cannot cancel it.
            CoroutineScope(ioDispatcher).launch {
                val result = getMetadataInitInteraction(forceReload)
                callback.invoke(result.first, result.second)
            }
        }

        /**
         * Fetches the agreement state for this device, sending the stored agreement data and a
         * flag saying whether a phone number is available. Returns the result, the protocol and
         * any maintenance notices.
         */
        internal suspend fun getAgreement(): Triple<ResultAPI, GetAgreement, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
            val protocol = Protocol<GetAgreement>()
            val did = HiveLifecycle.getDid()

            val agreementAgreedData = Property.INSTANCE.getValue("authv4.agreement_agreed_data")

            val agreementJsonData: Any? = try {
                if (agreementAgreedData.isNullOrBlank()) null else JSONArray(agreementAgreedData)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getAgreement agreed data parse exception: $e")
                null
            }

            protocol.apply {
                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                    setParam(KEY_did, did)
                    // The flag is true only when the internal lookup returns a non-blank number; a
                    // null lookup gives false. The number itself is read through
                    // mobileDeviceNumber below.
                    setParam(KEY_is_exist_mdn, Android.internalGetMobileDeviceNumber()?.isNotBlank() ?: false)
                    setParam(KEY_mdn, Android.mobileDeviceNumber)
                    setParam(KEY_agreement, agreementJsonData ?: JSONObject.NULL)
                    setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                    setParam(KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] getAgreement Exception: $e")
                }
            }

            val response = protocol.request()
            var resultAPI = response.response.toResultAPI()
            var getMaintenanceList = ArrayList<AuthV4.AuthV4MaintenanceInfo>()
            // The notices are parsed only after a successful mapping, so on failure the list is
            // empty.
            if (resultAPI.isSuccess) {
                try {
                    response.response.maintenanceInfoJSONArray?.let { arrayData ->
                        getMaintenanceList = response.response.getMaintenanceInfoList(arrayData)
                    }
                } catch (e: Exception) {
                    val errMsg = "[AuthV4Network] getAgreement response Exception: $e, \n${response.response}"
                    LoggerImpl.wL(errMsg)
                    LoggerImpl.wR("[AuthV4Network] getAgreement response Exception: $e")
                    resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid GetAgreement data: $errMsg")
                }
            }

            return Triple(resultAPI, response, getMaintenanceList)
        }

        /**
         * Sends the main start-up integration request. It carries device identity, ad and Android
         * ids, the stored agreement data and an optional download node. On success the response
         * data is cached, and in offline mode a lost connection falls back to that cache. Returns
         * the result, the protocol and the maintenance notices.
         */
        internal suspend fun integration(): Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
            val protocol = Protocol<Integration>()
            val did = HiveLifecycle.getDid()
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val osVersionCode = Android.OSVersionCode

            // 로그인 전 동의 발송 여부
            val isSentAgreement = Property.INSTANCE.getValue("authv4.agreement_is_sent_before_login", "false").toBoolean()

            // The Property default "false" means an unset key counts as not yet sent, and only the
            // text "true" (in any case) counts as sent. Once the agreement has been sent before
            // login, it is not sent again here and the agreement key carries JSON null.
            val agreementJsonData: Any? = if (isSentAgreement) {
                null
            } else {
                val agreementAgreedData = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
                try {
                    if (agreementAgreedData.isNullOrBlank()) null else JSONArray(agreementAgreedData)
                } catch (e: Exception) {
                    LoggerImpl.w("agreed data parse exception: $e")
                    null
                }
            }

            val referrer = AnalyticsReferrerSender.getReferrer()
            /**
             * Verifier 체크에서 실패할 경우 referrer & module_version 정보를 가져오지 않음.
             */
            var downloadJsonData: JSONObject? = JSONObject()

            if (AuthV4Verifier.checkDownload(false)) {
                try {
                    downloadJsonData?.apply {
                        put(KEY_referrer, referrer) // referrer 따로 빼면 download 노드가 data.referrer 가 아닌 data.download.referrer 형태가 된다.
                        put(KEY_is_hack, AuthV4Verifier.isRooting)
                        put(KEY_emulator, AuthV4Verifier.emulator)

                        // Version details travel as a nested module_version object; ModuleChecker
                        // appends further module entries to the same object.
                        put(KEY_module_version, JSONObject().apply {
                            put(KEY_hivev4, Const.HIVE_SDK_VERSION)
                            put(KEY_interface_version, Configuration.interfaceVersion)
                            put(KEY_build_time, Configuration.sdkBuildTime)
                            put(KEY_track, Configuration.trackVersion)
                            ModuleChecker.includeJsonDataHiveModuleVersionInfo(this)
                        })
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    downloadJsonData = null
                }
            } else {
                downloadJsonData = null
            }

            protocol.apply {
                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                    setParam(KEY_did, did)
                    setParam(KEY_app_version, Android.appVersion)
                    setParam(KEY_app_version_display, Android.appVersion)
                    setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                    setParam(KEY_os, Platform.platform)
                    setParam(KEY_os_version, Android.OSVersion)
                    // An API level of 0 is sent as JSON null here, while the other requests in
                    // this object send the raw number.
                    setParam(KEY_os_api_level, if (osVersionCode == 0) JSONObject.NULL else osVersionCode)
                    setParam(KEY_device_model, Android.deviceModel)
                    setParam(KEY_advertising_id, Android.advertisingId)
                    setParam(KEY_is_limit_ad_tracking, Android.isLimitAdTracking)
                    setParam(KEY_android_id, Android.androidId)
                    setParam(KEY_mdn, Android.mobileDeviceNumber)
                    setParam(KEY_timezone_offset, offset / 1000)

                    setParam(KEY_agreement, agreementJsonData ?: JSONObject.NULL)

                    /**
                     * 메인 download 노드는 검증 성공/실패와 관계 없이 항상 값이 넘어가야 함. 실패 시 JSONObject.NULL, 성공 시 downloadJsonData
                     */
                    setParam(KEY_download, downloadJsonData ?: JSONObject.NULL)

                    setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)

                    setParam(KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] integration Exception: $e")
                }
            }

            val response = protocol.request()

            var resultAPI = response.response.toResultAPI()

            var getMaintenanceList = ArrayList<AuthV4.AuthV4MaintenanceInfo>()

            // 오프라인 모드에서 Network 실패 시 Property key:authv4.provision_integration_data 값을 읽어와서 response에 집어 넣는다.
            if ((response.response.result.code == Result.Code.NotConnected) && Configuration.isOfflineMode) {
                // Same offline fallback as the metadata call, but with no forceReload guard. It
                // reads "authv4.provision_integration_data", and a missing or unparsable cache
                // keeps the network error.
                runCatching {
                    Property.INSTANCE.getValue("authv4.provision_integration_data")?.let {
                        val integrationData = JSONObject(it)
                        LoggerImpl.d("[AuthV4Network] integration Activate Offline Mode.")

                        resultAPI = ResultAPI()
                        response.response.data = integrationData // 넣어야 하는 데이터가 data 에 해당한다.
                    }
                }
            }

            // On success the data object is cached under the key the offline branch reads, and it
            // is written to storage at once with writeProperties.
            if (resultAPI.isSuccess) {

                try {
                    response.response.maintenanceInfoJSONArray?.let { arrayData ->
                        getMaintenanceList = response.response.getMaintenanceInfoList(arrayData)
                    }
                    response.response.dataJSONObject?.let {
                        Property.INSTANCE.setValue("authv4.provision_integration_data", it.toString())
                        Property.INSTANCE.writeProperties()
                    }
                } catch (e: Exception) {
                    val errMsg = "[AuthV4Network] integration response Exception: $e, \n${response.response}"
                    LoggerImpl.wL(errMsg)
                    LoggerImpl.wR("[AuthV4Network] integration response Exception: $e")
                    resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid integration data: $errMsg")
                }
            }

            return Triple(resultAPI, response, getMaintenanceList)
        }

        /**
         * Only prepares the download-report request and returns the Protocol unsent; the caller
         * must send it. An exception while setting params leaves the keys set before the failure
         * and logs the error.
         */
        internal fun addDownload(): Protocol<AddDownload> {
            val protocol = Protocol<AddDownload>()
            val did = HiveLifecycle.getDid()
            val referrer = AnalyticsReferrerSender.getReferrer()

            return protocol.apply {
                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                    setParam(KEY_did, did)
                    setParam(KEY_app_version, Android.appVersion)
                    setParam(KEY_app_version_display, Android.appVersion)
                    setParam(KEY_os, Platform.platform)
                    setParam(KEY_os_version, Android.OSVersion)
                    setParam(KEY_os_api_level, Android.OSVersionCode)
                    setParam(KEY_device_model, Android.deviceModel)
                    setParam(KEY_country, Android.country)
                    setParam(KEY_language, Android.language)
                    setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                    setParam(KEY_referrer, referrer)
                    setParam(KEY_module_version, JSONObject().apply {
                        put(KEY_hivev4, Const.HIVE_SDK_VERSION)
                        put(KEY_interface_version, Configuration.interfaceVersion)
                        put(KEY_build_time, Configuration.sdkBuildTime)
                        put(KEY_track, Configuration.trackVersion)
                        ModuleChecker.includeJsonDataHiveModuleVersionInfo(this)
                    })
                    setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] addDownload Exception: $e")
                }
            }
        }

        /**
         * Sends the player's agreement data after sign-in. The device and download keys are
         * explicitly JSON null, and only the mapped result is returned.
         */
        internal suspend fun addSetInfo(playerInfo: AuthV4.PlayerInfo): ResultAPI {
            val protocol = Protocol<AddSetInfo>()
            val did = HiveLifecycle.getDid()

            val agreementAgreedData = Property.INSTANCE.getValue("authv4.agreement_agreed_data")

            val agreementJsonData: Any? = try {
                if (agreementAgreedData.isNullOrBlank()) null else JSONArray(agreementAgreedData)
            } catch (e: Exception) {
                LoggerImpl.w("agreed data parse exception: $e")
                null
            }

            protocol.apply {
                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                    setParam(KEY_did, did)
                    setParam(KEY_player_id, playerInfo.playerId)

                    setParam(KEY_device, JSONObject.NULL)
                    setParam(KEY_download, JSONObject.NULL)
                    setParam(KEY_agreement, agreementJsonData ?: JSONObject.NULL)

                    setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                    setParam(KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] addSetInfo Exception: $e")
                }
            }

            val response = protocol.request()

            return response.response.toResultAPI()
        }

        /**
         * Authenticated with the player's token and OAuth token. It sends the stored agreement
         * data (JSON null when absent or unparsable) and returns the mapped result with the
         * protocol.
         */
        internal suspend fun agreementDetermineBasePlayer(playerInfo: AuthV4.PlayerInfo): Pair<ResultAPI, AgreementDetermineBasePlayer> {
            val protocol = Protocol<AgreementDetermineBasePlayer>()
            val did = HiveLifecycle.getDid()

            val agreementAgreedData = Property.INSTANCE.getValue("authv4.agreement_agreed_data")

            val agreementJsonData: Any? = try {
                if (agreementAgreedData.isNullOrBlank()) null else JSONArray(agreementAgreedData)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] agreementDetermineBasePlayer agreed data parse exception: $e")
                null
            }

            protocol.apply {
                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                    setParam(KEY_did, did)

                    setParam(KEY_agreement, agreementJsonData ?: JSONObject.NULL)
                    setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                    setParam(KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
                    setParam(KEY_player_id, playerInfo.playerId)
                    setHeader(KEY_Authorization, playerInfo.playerToken)
                    setOauthToken(AuthV4Account)
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] agreementDetermineBasePlayer Exception: $e")
                }
            }

            val response = protocol.request()

            return Pair(response.response.toResultAPI(), response)
        }

        /**
         * Callback form of the maintenance check. It sends the server id, the locale fields and
         * the local timestamp pair (computed as in the metadata call), and reports the result, the
         * protocol and the parsed notices.
         */
        internal fun getMaintenance(callback: (resultAPI: ResultAPI, response: GetMaintenance, getMaintenanceList: ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit) {
            val protocol = Protocol<GetMaintenance>()
            val did = HiveLifecycle.getDid()
            val currentTimeMillis = System.currentTimeMillis()
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timestamp = currentTimeMillis + offset

            protocol.apply {
                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                    setParam(KEY_app_version, Android.appVersion)
                    setParam(KEY_app_version_display, Android.appVersion)
                    setParam(KEY_did, did)
                    setParam(KEY_server_id, ConfigurationImpl.serverId)
                    setParam(KEY_country, Android.country)
                    setParam(KEY_language, Android.language)
                    setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                    setParam(KEY_timestamp, timestamp / 1000)
                    setParam(KEY_timezone_offset, offset / 1000)

                    setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] getMaintenance Exception: $e")
                }
            }.request {
                // The notices are parsed only on a successful mapping; a parse failure downgrades
                // the result to -8 AuthV4InvalidResponseData while still invoking the callback.
                var resultAPI = it.response.toResultAPI()
                var getMaintenanceList = ArrayList<AuthV4.AuthV4MaintenanceInfo>()
                if (resultAPI.isSuccess) {
                    try {
                        it.response.maintenanceInfoJSONArray?.let { arrayData ->
                            getMaintenanceList = it.response.getMaintenanceInfoList(arrayData)
                        }
                    } catch (e: Exception) {
                        val errMsg = "ResponseProvisionMaintenance Exception: $e, \n$this"
                        LoggerImpl.w(errMsg)
                        resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid Maintenance data: $errMsg")
                    }
                }

                callback.invoke(resultAPI, it, getMaintenanceList)
            }
        }

        /**
         * Minimal request: app id, local timestamp pair and certification key. Notices returned on
         * success describe the block shown to the user.
         */
        internal suspend fun getBlockedCountry(): Triple<ResultAPI, GetBlockedCountry, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
            val protocol = Protocol<GetBlockedCountry>()
            val currentTimeMillis = System.currentTimeMillis()

            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timestamp = currentTimeMillis + offset

            protocol.apply {
                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                    setParam(KEY_timestamp, timestamp / 1000)
                    setParam(KEY_timezone_offset, offset / 1000)
                    setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)

                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] getMaintenance Exception: $e")
                }
            }

            val response = protocol.request()
            var resultAPI = response.response.toResultAPI()
            var getMaintenanceList = ArrayList<AuthV4.AuthV4MaintenanceInfo>()

            if (resultAPI.isSuccess) {
                try {
                    response.response.maintenanceInfoJSONArray?.let { arrayData ->
                        getMaintenanceList = response.response.getMaintenanceInfoList(arrayData)
                    }
                } catch (e: Exception) {
                    val errMsg = "ResponseProvisionGetBlockedCountry Exception: $e, \n${response.response}"
                    LoggerImpl.wL(errMsg)
                    LoggerImpl.wR("ResponseProvisionGetBlockedCountry Exception: $e")
                    resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid GetBlockedCountry data: $errMsg")
                }
            }

            return Triple(resultAPI, response, getMaintenanceList)
        }

        /**
         * Reports that a notice popup of types 1-4 was settled, at most once per type per process
         * run. The call is synchronous: the response is read before this function returns, so the
         * calling thread waits.
         */
        internal fun noticePopupSettleBill(noticeType: Int): ResultAPI {
            // A type outside 1..4 is neither sent nor recorded; a default ResultAPI is returned.
            if (noticeType !in 1..4) {
                LoggerImpl.d("[AuthV4Network] noticePopupSettleBill, out of range value(noticeType:$noticeType")
                return ResultAPI()
            }

            // getValue cannot throw here because the range check guarantees the key exists. A type
            // already marked true returns a default ResultAPI without a request.
            if (noticePopupSettleBillReqResult.getValue(noticeType)) {
                LoggerImpl.d("[AuthV4Network] noticePopupSettleBill, already requested(noticeType:$noticeType")
                return ResultAPI()
            }

            val protocol = Protocol<NoticePopupSettleBill>()
            // Network retries are turned off for this one request.
            protocol.retryNetwork = false

            val playerInfo = AuthV4Account.readPlayerInfo()
            // Sends "0" when no device id is available, whether it is null or empty.
            val did = if (HiveLifecycle.getDid().isNullOrEmpty()) "0" else HiveLifecycle.getDid()

            val currentTimeMillis = System.currentTimeMillis()
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timestamp = currentTimeMillis + offset

            protocol.apply {
                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)

                    // A player id of 0 is sent when no player info is stored.
                    playerInfo?.let {
                        setParam(KEY_player_id, playerInfo.playerId)
                    } ?: setParam(KEY_player_id, 0)

                    setParam(KEY_did, did)

                    setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                    setParam(KEY_notice_type, noticeType)

                    setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                    setParam(KEY_interface_version, Configuration.interfaceVersion)
                    setParam(KEY_app_version, Android.appVersion)
                    setParam(KEY_app_version_display, Android.appVersion)
                    setParam(KEY_server_id, ConfigurationImpl.serverId)
                    setParam(KEY_hive_country, ConfigurationImpl.hiveCountry)
                    setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                    setParam(KEY_timestamp, timestamp / 1000)
                    setParam(KEY_timezone_offset, offset / 1000)
                    setParam(KEY_analytics_id, Configuration.analyticsId)
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] noticePopupSettleBill Exception: $e")
                }
            }

            val response = protocol.request()

            val result = response.response.toResultAPI()

            // The type is marked only after success, so a failed report can be sent again on a
            // later call.
            if (result.isSuccess) {
                noticePopupSettleBillReqResult[noticeType] = true
                LoggerImpl.d("[AuthV4Network] noticePopupSettleBill, noticeType($noticeType) set true")
            }

            return result
        }
    }

    object ProfileApi {
        /**
         * Looks up profile names and images for the given player ids. The callback gets null when
         * the response's isSuccess is false, and otherwise a list that may be empty. The mapped
         * result is computed separately from the list.
         */
        internal fun getPlayer(playerIdList: ArrayList<Long>, callback: (resultAPI: ResultAPI, pildata: ArrayList<AuthV4.ProfileInfo>?) -> Unit) {
            val protocol = Protocol<GetPlayer>()
            val listPlayerId = JSONArray()

            try {
                for (playerId in playerIdList) {
                    listPlayerId.put(playerId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            protocol.apply {
                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                    setParam(KEY_country, Android.country)
                    setParam(KEY_player_id, listPlayerId)
                } catch (e: Exception) {
                    LoggerImpl.w("[ProfileNetwork] getPlayer Exception: $e")
                }
            }.request {
                var list: ArrayList<AuthV4.ProfileInfo>? = null

                if (it.response.isSuccess) {
                    val profileList = arrayListOf<AuthV4.ProfileInfo>()
                    list = profileList
                    it.response.data?.let { array ->
                        for (idx in 0 until array.length()) {
                            // An entry without player_id makes getLong throw, so that profile is
                            // skipped and logged. A missing name or image becomes an empty string
                            // through optString.
                            val profileInfo = AuthV4.ProfileInfo()
                                try {
                                    val jsonObject = array.getJSONObject(idx)
                                    profileInfo.playerId = jsonObject.getLong("player_id")

                                    profileInfo.playerName =
                                        jsonObject.optString("profile_name")

                                    profileInfo.playerImageUrl =
                                        jsonObject.optString("profile_img")

                                    profileList.add(profileInfo)

                                } catch (e: Exception) {
                                    LoggerImpl.w("invalid profile info. : $array")
                                }
                        }
                    }
                }

                callback.invoke(it.response.toResultAPI(), list)
            }
        }

        /**
         * Updates the player's profile with an image URL and a name for the given provider;
         * authenticated with the player's token and OAuth token.
         */
        internal fun upload(playerInfo: AuthV4.PlayerInfo, providerName: String, profileImageUrl: String, profileName: String, callback: (resultAPI: ResultAPI, response: Upload) -> Unit) {
            val protocol = Protocol<Upload>()
            val did = HiveLifecycle.getDid()

            protocol.apply {
                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                    setParam(KEY_did, did)
                    setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                    setParam(KEY_os_version, Android.OSVersion)
                    setParam(KEY_os_api_level, Android.OSVersionCode)
                    setParam(KEY_os, Platform.platform)
                    setParam(KEY_device_model, Android.deviceModel)
                    setParam(KEY_country, Android.country)
                    setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                    setParam(KEY_player_id, playerInfo.playerId)
                    setParam(KEY_idp_id, providerName)
                    setParam(KEY_profile_img, profileImageUrl)
                    setParam(KEY_profile_name, profileName)
                    setHeader(KEY_Authorization, playerInfo.playerToken)
                    setOauthToken(AuthV4Account)
                } catch (e: Exception) {
                    LoggerImpl.w("[ProfileNetwork] upload Exception: $e")
                }
            }.request {
                callback.invoke(it.response.toResultAPI(), it)
            }
        }

        internal fun uploadFile(playerInfo: AuthV4.PlayerInfo, providerName: String, profileImageData: ByteArray, profileName: String, callback: (resultAPI: ResultAPI, response: UploadFile) -> Unit) {
            val protocol = Protocol<UploadFile>()
            val did = HiveLifecycle.getDid()
            // CRLF alone, without NO_WRAP, makes Android's Base64 break the output into lines
            // every 76 characters ending in "\r\n", so the sent image text contains line breaks.
            val imageDataBase64 = Base64.encodeToString(profileImageData, Base64.CRLF)

            protocol.apply {
                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                    setParam(KEY_did, did)
                    setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                    setParam(KEY_os_version, Android.OSVersion)
                    setParam(KEY_os_api_level, Android.OSVersionCode)
                    setParam(KEY_os, Platform.platform)
                    setParam(KEY_device_model, Android.deviceModel)
                    setParam(KEY_country, Android.country)
                    setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                    setParam(KEY_player_id, playerInfo.playerId)
                    setParam(KEY_idp_id, providerName)
                    setParam(KEY_image_data, imageDataBase64)
                    setParam(KEY_profile_name, profileName)
                    setHeader(KEY_Authorization, playerInfo.playerToken)
                    setOauthToken(AuthV4Account)
                } catch (e: Exception) {
                    LoggerImpl.w("[ProfileNetwork] uploadFile Exception: $e")
                }
            }.request {
                callback.invoke(it.response.toResultAPI(), it)
            }
        }
    }

    /**
     * Links a custom-auth key to the signed-in player. When the server reports a player conflict
     * (1002), the callback also gets the conflicting player, built from the response data, and
     * that player's custom auth key. In every other case those two arguments are null.
     */
    internal fun customAuthConnect(playerInfo: AuthV4.PlayerInfo, authKey: String, callback: (resultAPI: ResultAPI, response: CustomAuthConnect, conflictPlayer: AuthV4.PlayerInfo?, customAuthKey: String?) -> Unit) {
        val protocol = Protocol<CustomAuthConnect>()
        val did = HiveLifecycle.getDid()

        protocol.apply {
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                setParam(KEY_os_version, Android.OSVersion)
                setParam(KEY_os_api_level, Android.OSVersionCode)
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.deviceModel)
                setParam(KEY_hive_country, ConfigurationImpl.hiveCountry)
                setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                setParam(KEY_player_id, playerInfo.playerId)
                setParam(KEY_custom_auth_key, authKey)
                setHeader(KEY_Authorization, playerInfo.playerToken)
                setOauthToken(AuthV4Account)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] customAuthConnect Exception: $e")
            }
        }.request {
            var resultAPI = it.response.toResultAPI()
            var conflictPlayer: AuthV4.PlayerInfo? = null
            var customAuthKey: String? = null

            // 충돌 플레이어 정보를 응답 data 에서 구성한다.
            if (resultAPI.code == ResultAPI.Code.AuthV4ConflictPlayer) {
                // All of custom_auth_key, player_id, idp_user_id and idp_id are required, and any
                // missing one throws. A known idp_id goes into providerInfoData; an unknown
                // non-blank one goes into customProviderInfoData; a blank one adds no provider.
                // Example: data without player_id sets customAuthKey first, then throws, giving -8
                // AuthV4ConflictPlayerHandlingFail with a null conflictPlayer but the key still
                // set.
                try {
                    it.response.data?.let { data ->
                        val info = AuthV4.PlayerInfo()
                        customAuthKey = data.getString("custom_auth_key")
                        info.playerId = data.getLong("player_id")
                        val idpUserId = data.getString("idp_user_id")
                        val idpId = data.getString("idp_id")
                        val providerType = AuthV4.ProviderType.getProviderType(idpId)
                        if (providerType != null) {
                            info.providerInfoData[providerType] = AuthV4.ProviderInfo(providerType, idpUserId)
                        } else if (idpId.isNotBlank()) {
                            info.customProviderInfoData[idpId] = AuthV4.ProviderInfo(idpId, idpUserId)
                        }
                        conflictPlayer = info
                    }
                } catch (e: Exception) {
                    val errMsg = "ResponseCustomAuthConnect Exception: $e\n$it"
                    LoggerImpl.w(errMsg)
                    LoggerImpl.wR("ResponseCustomAuthConnect Exception: $e")
                    conflictPlayer = null
                    resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4ConflictPlayerHandlingFail, "invalid CONFLICT_PLAYER data: $errMsg")
                }
            }

            callback.invoke(resultAPI, it, conflictPlayer, customAuthKey)
        }
    }

    /**
     * Removes one provider link from the player, identified by provider name, provider user id and
     * provider app id; authenticated with the player's token and OAuth token.
     */
    internal fun disconnect(playerInfo: AuthV4.PlayerInfo, providerInfo: AuthV4.ProviderInfo, callback: (resultAPI: ResultAPI, response: Disconnect) -> Unit) {
        val protocol = Protocol<Disconnect>()
        val did = HiveLifecycle.getDid()

        protocol.apply {
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                setParam(KEY_os_version, Android.OSVersion)
                setParam(KEY_os_api_level, Android.OSVersionCode)
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.deviceModel)
                setParam(KEY_country, Android.country)
                setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                setParam(KEY_idp_id, providerInfo.providerName)
                setParam(KEY_idp_user_id, providerInfo.providerUserId)
                setParam(KEY_player_id, playerInfo.playerId)
                setParam(KEY_idp_appid, providerInfo.providerAppId)
                setHeader(KEY_Authorization, playerInfo.playerToken)
                setOauthToken(AuthV4Account)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] disconnect Exception: $e")
            }
        }.request {
            callback.invoke(it.response.toResultAPI(), it)
        }
    }

    /**
     * Signs in through a provider token. The idp id sent is the SIGNIN_APPLE value. The callback
     * gets a PlayerInfo only when transport and server both succeeded and the content has a "data"
     * key; otherwise playerId is 0 and the strings are empty.
     */
    internal fun getAuthIdp(idpType: AuthV4.ProviderType, userId: String, token: String, player: String, callback: (resultAPI: ResultAPI, playerId: Long, idpUserId: String, idpId: String, playerInfo: AuthV4.PlayerInfo?) -> Unit) {
        val protocol = Protocol<AuthIdp>()

        protocol.apply {
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_did, HiveLifecycle.getDid())
                setParam(KEY_sdk_version, Configuration.sdkVersion)
                setParam(KEY_os_version, Android.OSVersion)
                setParam(KEY_os, Platform.platform)
                setParam(KEY_country, Android.country)
                setParam(KEY_gameLanguage, ConfigurationImpl.hiveLanguage)
                setParam(KEY_idp_user_id, userId)
                setParam(KEY_idp_id, AuthV4.ProviderType.SIGNIN_APPLE.value)
                setParam(KEY_idp_token, token)
                setParam(KEY_player, player)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getAuthIdp Exception: $e")
            }
        }.request {
            val resultAPI = it.response.toResultAPI()
            var playerId = 0L
            var idpUserId = ""
            var idpId = ""
            var playerInfo: AuthV4.PlayerInfo? = null

            if (it.response.result.isSuccess && it.response.isSuccess && it.response.contentJSONObject.has("data")) {
                val info = AuthV4.PlayerInfo()
                playerInfo = info
                try {
                    LoggerImpl.i("[AuthV4Network] getAuthIdp, response - set playerId userId idpId")
                    // The three fields are read in order, so an exception leaves the ones read so
                    // far set. PlayerInfo stays non-null even when filling it fails.
                    it.response.data?.let { data ->
                        playerId = data.getLong(KEY_player_id.value)
                        idpUserId = data.getString(KEY_idp_user_id.value)
                        idpId = data.getString(KEY_idp_id.value)
                    }

                    info.playerId = playerId
                    // The player token comes from the response's Authorization header. If the
                    // header is missing, the throw skips the did and provider fields, leaving only
                    // the player id in the returned info.
                    info.playerToken = it.response.header["Authorization"] as String?
                        ?: throw Exception("player token is empty")
                    info.did = HiveLifecycle.getDid() ?: ""

                    val providerType = AuthV4.ProviderType.getProviderType(idpId)
                    if (providerType != null) {
                        info.providerInfoData[providerType] = AuthV4.ProviderInfo(providerType, idpUserId)
                    } else {
                        info.customProviderInfoData[idpId] = AuthV4.ProviderInfo(idpId, idpUserId)
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] getAuthIdp response Exception: $e")
                }
            }

            callback.invoke(resultAPI, playerId, idpUserId, idpId, playerInfo)
        }
    }

    /**
     * Exchanges a provider authorization code for the provider user id and token. A null
     * redirectUri is passed through as is, and missing response values reach the callback as empty
     * strings.
     */
    fun getAuthIdpToken(idpType: AuthV4.ProviderType, code: String, redirectUri: String?, callback: (resultAPI: ResultAPI, idpUserId: String, idpToken: String) -> Unit) {
        val protocol = Protocol<AuthIdpToken>()

        protocol.apply {
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_did, HiveLifecycle.getDid())
                setParam(KEY_sdk_version, Configuration.sdkVersion)
                setParam(KEY_os_version, Android.OSVersion)
                setParam(KEY_os, Platform.platform)
                setParam(KEY_country, Android.country)
                setParam(KEY_gameLanguage, ConfigurationImpl.hiveLanguage)
                setParam(KEY_idp_code, code)
                setParam(KEY_idp_id, idpType.value)
                setParam(KEY_redirect_uri, redirectUri)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getAuthIdpToken Exception: $e")
            }
        }.request {
            val resultAPI = it.response.toResultAPI()
            val idpUserId = it.response.idpUserId ?: ""
            val idpToken = it.response.idpToken ?: ""
            LoggerImpl.dL("[AuthV4Network] getAuthIdpToken : $resultAPI\n    $idpUserId")
            LoggerImpl.dR("[AuthV4Network] getAuthIdpToken : $resultAPI")
            callback.invoke(resultAPI, idpUserId, idpToken)
        }
    }

    /**
     * Fetches the policy of the given type for the signed-in player; authenticated with the
     * player's token and OAuth token.
     */
    internal fun getPolicy(playerInfo: AuthV4.PlayerInfo, policyType: String, callback: (resultAPI: ResultAPI, response: GetPolicy) -> Unit) {
        val protocol = Protocol<GetPolicy>()

        protocol.apply {
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_player_id, playerInfo.playerId)
                setParam(KEY_policy_type, policyType)
                setHeader(KEY_Authorization, playerInfo.playerToken)
                setOauthToken(AuthV4Account)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getPolicy Exception: $e")
            }
        }.request {
            callback.invoke(it.response.toResultAPI(), it)
        }
    }

    /**
     * Param setting here is not inside a try, so an exception while filling params reaches the
     * caller and no request is sent. The app id is read from Configuration.
     */
    internal fun playerDelete(playerInfo: AuthV4.PlayerInfo, callback: (resultAPI: ResultAPI, response: PlayerDelete) -> Unit) {
        val protocol = Protocol<PlayerDelete>()

        protocol.apply {
            setParam(KEY_appid, Configuration.appId)
            setParam(KEY_did, HiveLifecycle.getDid())
            setParam(KEY_player_id, playerInfo.playerId)
            setHeader(KEY_Authorization, playerInfo.playerToken)
            setOauthToken(AuthV4Account)
        }.request {
            callback.invoke(it.response.toResultAPI(), it)
        }
    }

    /**
     * Resolves a conflict by picking the player that keeps the provider link. The top-level
     * player_id is the current player, and a nested player object holds the conflicting player's
     * id with the provider pair. The callback returns the playerInfo passed in, not data from the
     * response.
     */
    internal fun selectIdp(playerInfo: AuthV4.PlayerInfo, conflictPlayer: AuthV4.PlayerInfo, providerInfo: AuthV4.ProviderInfo, callback: (resultAPI: ResultAPI, response: SelectIdp, playerInfo: AuthV4.PlayerInfo) -> Unit) {
        val protocol = Protocol<SelectIdp>()
        val did = HiveLifecycle.getDid()

        protocol.apply {
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                setParam(KEY_os_version, Android.OSVersion)
                setParam(KEY_os_api_level, Android.OSVersionCode)
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.deviceModel)
                setParam(KEY_country, Android.country)
                setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                setParam(KEY_idp_id, providerInfo.providerName)
                setParam(KEY_idp_user_id, providerInfo.providerUserId)
                setParam(KEY_player_id, playerInfo.playerId)
                setParam(KEY_player, JSONObject().apply {
                    put(KEY_player_id, conflictPlayer.playerId)
                    put(KEY_idp_id, providerInfo.providerName)
                    put(KEY_idp_user_id, providerInfo.providerUserId)
                })
                setHeader(KEY_Authorization, playerInfo.playerToken)
                setOauthToken(AuthV4Account)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] selectIdp Exception: $e")
            }
        }.request {
            callback.invoke(it.response.toResultAPI(), it, playerInfo)
        }
    }

    /**
     * Authorization-code grant with a PKCE code verifier, sent with the primary client id.
     * Automatic OAuth-token refresh is turned off for this request. Param errors are not caught.
     * Returns the raw response for the caller to map with toResultAPI.
     */
    internal suspend fun oauthToken(authorizationCode: String, codeVerifier: String): OauthToken.OauthTokenResponse {
        val did = HiveLifecycle.getDid()
        val primaryClientId = Configuration.primaryClientId
        val protocol = Protocol<OauthToken>()
        protocol.autoRefreshOauthToken = false
        protocol.setParam(KEY_appid, ConfigurationImpl.appId)
        protocol.setParam(KEY_grant_type, "authorization_code")
        protocol.setParam(KEY_idp_code, authorizationCode)
        protocol.setParam(KEY_code_verifier, codeVerifier)
        protocol.setParam(KEY_did, did)
        protocol.setParam(KEY_client_id, primaryClientId)
        return protocol.request().response
    }

    //로그아웃
    internal fun signOut(playerInfo: AuthV4.PlayerInfo?, callback: (resultAPI: ResultAPI, response: SignOut?) -> Unit) {
        // Exactly one callback is made per call: a null player or an empty token returns -9
        // AuthV4InvalidSession at once with a null response and no request; otherwise the mapped
        // server result and the protocol are returned.
        val protocol = Protocol<SignOut>()
        val did = HiveLifecycle.getDid()

        playerInfo?.let { playerInfo ->
            if (playerInfo.playerToken.isEmpty()) {
                LoggerImpl.d("[AuthV4Network] signOut, playerToken is empty")
                callback(ResultAPI(-9, ResultAPI.Code.AuthV4InvalidSession, "playerToken is empty"), null)
            } else {
                protocol.apply {
                    try {
                        setParam(KEY_appid, ConfigurationImpl.appId)
                        setParam(KEY_did, did)
                        setParam(KEY_player_id, playerInfo.playerId)
                        setHeader(KEY_Authorization, playerInfo.playerToken)
                        setOauthToken(AuthV4Account)
                    } catch (e: Exception) {
                        LoggerImpl.w("[AuthV4Network] signOut Exception: $e")
                    }
                }.request { signOut ->
                    callback(signOut.response.toResultAPI(), signOut)
                }
            }
        } ?: run {
            // playerInfo is null
            LoggerImpl.d("[AuthV4Network] signOut, playerInfo is null")

            callback(ResultAPI(-9, ResultAPI.Code.AuthV4InvalidSession, "playerInfo is null"), null)
        }
    }

    /**
     * Builds the JSON body for the gamer-id web view from device, locale and app fields plus the
     * signature. The idp user id is added only when it is non-blank, and the os value is a fixed
     * literal rather than Platform.platform.
     */
    internal fun getGamerIdWebViewPostData(idpUserId: String?, signature: String): JSONObject {
        return JSONObject().putCI().apply {
            val did = HiveLifecycle.getDid()
            put(KEY_appid, ConfigurationImpl.appId)
            put(KEY_did, did)
            put(KEY_sdk_version, Const.HIVE_SDK_VERSION)
            put(KEY_os_version, Android.OSVersion)
            put(KEY_os, "A")
            put(KEY_device_model, Android.deviceModel)
            put(KEY_hive_country, ConfigurationImpl.hiveCountry)
            put(KEY_game_language, ConfigurationImpl.hiveLanguage)
            if(!idpUserId.isNullOrBlank()){
                put(KEY_idp_user_id, idpUserId)
            }
            put(KEY_signature, signature)
        }
    }


    /**
     * Shows the blacklist notice of [response] in a hosting activity; the listener gets the
     * dialog's outcome (BlacklistDialogLifecycle). Without blacklist data, the listener is called at
     * once with a default result and null info, and no dialog is shown.
     */
    internal fun showBlacklistDialog(response: AuthV4Response, resultApi: ResultAPI, listener: AuthV4.AuthV4MaintenanceListener) {
        // getBlacklistData decides the path. When notice data exists, the dialog model combines it
        // with the response's HTML block message and the BLACKLIST type, and it is launched over
        // the most recent activity together with the given result.
        response.getBlacklistData()?.let {
            val model = AuthV4Impl.getMaintenanceModel(it, response.blockHtmlMsg, MaintenanceDialog.MaintenanceDialogType.BLACKLIST)
            HiveUiActivity.launch(HiveActivity.recentActivity, BlacklistDialogLifecycle(model, it, listener, resultApi))
        } ?: listener.onAuthV4Maintenance(ResultAPI(), null)
    }
}
