/*
 * Performs sign-in over the network: it builds a request from app, device and stored agreement
 * data plus a PKCE challenge. On success it reads the player id and the Authorization header. It
 * then trades the returned authorization code, with the locally kept verifier, for OAuth tokens.
 * Both the early failure return and the normal end report through the callback.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.Const
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.Crypto
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.SignIn
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AuthV4Network.signIn(
    recaptchaToken: String?,
    callback: (ResultAPI, SignIn, AuthV4.PlayerInfo?, String?) -> Unit,
) {
    val request = Protocol(SignInRequestProvider)
    val did = HiveLifecycle.getDid()

    val agreedDataJson = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
    // A missing or blank stored value gives null, and malformed JSON is logged and also gives
    // null, so the request then sends JSONObject.NULL.
    val agreedDataArray = if (!agreedDataJson.isNullOrBlank()) {
        try { JSONArray(agreedDataJson) } catch (e: Exception) {
            LoggerImpl.w("agreed data parse exception: $e")
            null
        }
    } else null

    // The verifier never leaves this function until the token exchange below; only its derived
    // challenge, marked S256, goes into the sign-in request.
    val codeVerifier = Crypto.generateCodeVerifier()
    val codeChallenge = Crypto.generateCodeChallenge(codeVerifier)
    // If any setParam throws, it is only logged, and the request still goes out with the
    // parameters set before it.
    try {
        val hiveConfiguration = ConfigurationImpl

        request.setParam(HiveKeys.KEY_appid, hiveConfiguration.appId)
        request.setParam(HiveKeys.KEY_did, did)
        request.setParam(HiveKeys.KEY_sdk_version, Const.HIVE_SDK_VERSION)
        request.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
        request.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
        request.setParam(HiveKeys.KEY_os, Platform.platform)
        request.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
        request.setParam(HiveKeys.KEY_country, Android.country)
        request.setParam(HiveKeys.KEY_game_language, hiveConfiguration.hiveLanguage)
        // agreed data가 없으면 JSONObject.NULL로 전송
        request.setParam(HiveKeys.KEY_agreement, agreedDataArray ?: JSONObject.NULL)
        request.setParam(HiveKeys.KEY_recaptcha_token, recaptchaToken)
        request.setParam(HiveKeys.KEY_client_id, Configuration.primaryClientId)
        request.setParam(HiveKeys.KEY_code_challenge, codeChallenge)
        request.setParam(HiveKeys.KEY_code_challenge_method, "S256")
    } catch (e: Exception) {
        LoggerImpl.w("[AuthV4Network] agreement Exception: $e")
    }

    val response = request.request() as SignIn
    var resultApi = AuthV4Network.toResultAPI(response.response)
    // A server failure skips parsing and reports the result with no player info and no refresh
    // token.
    if (!response.response.isSuccess) {
        callback(resultApi, response, null, null)
        return
    }

    var info: AuthV4.PlayerInfo? = null
    var refreshToken: String? = null
    try {
        // ResponseAuthSignIn
        val playerInfo = AuthV4.PlayerInfo()
        // Missing data, a missing player_id or a missing Authorization header all throw and are
        // handled by the catch below.
        val data = response.response.data ?: throw Exception("player id is empty")
        playerInfo.playerId = data.getLong("player_id")

        val token = response.response.header["Authorization"] as String?
            ?: throw Exception("player token is empty")
        playerInfo.playerToken = token

        // An absent did is stored as an empty string, not null.
        playerInfo.did = HiveLifecycle.getDid() ?: ""

        val authCode = response.response.authorizationCode
        // Player info is returned only when this exchange succeeds; otherwise the token result
        // replaces the sign-in result and info stays null.
        val oauthToken = AuthV4Network.oauthToken(authCode, codeVerifier)
        val tokenResultApi = AuthV4Network.toResultAPI(oauthToken)
        if (tokenResultApi.isSuccess) {
            playerInfo.accessToken = oauthToken.accessToken
            refreshToken = oauthToken.refreshToken
            info = playerInfo
        } else {
            LoggerImpl.w("[AuthV4Network] signIn - oauth/token failed: $resultApi")
            resultApi = tokenResultApi
        }
    } catch (e: Exception) {
        val errorMessage = "ResponseAuthSignIn Exception: $e\n${response}"
        LoggerImpl.wL(errorMessage)
        LoggerImpl.wR("ResponseAuthSignIn Exception: $e")
        // Any exception while parsing or exchanging turns an otherwise successful sign-in into
        // this -8 invalid-data result, with no player info.
        resultApi = ResultAPI(
            -8,
            ResultAPI.Code.AuthV4InvalidResponseData,
            "invalid player data. $errorMessage"
        )
    }

    callback(resultApi, response, info, refreshToken)
}
