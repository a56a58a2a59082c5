/*
 * Signs a player in through an identity provider by sending one sign-in request and, on success,
 * turning the response into a player record. The request carries device and app details, the
 * provider's id, user id, token and code, any stored consent data, and a PKCE challenge. A success
 * response yields the player id, the token from the Authorization header, and the primary and
 * linked providers. The authorization code from that response is then exchanged, with the matching
 * code verifier, for an access token and a refresh token. The callback always gets the raw request
 * object, even when the player info is null.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.Const
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderGooglePlayGames
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.Crypto
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.SignInIdp
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * 프로토콜을 호출하고 성공하고 player id 와 provider 정보를 추출한다.
 */
internal suspend fun signInIdp(
    provider: AuthV4ProviderAdapter, player: String,
    callback: (ResultAPI, SignInIdp, AuthV4.PlayerInfo?, String?) -> Unit
) {
    // The request object is filled in below and then sent once; its response is read after the
    // request returns.
    val protocol = Protocol { SignInIdp() }
    val did = HiveLifecycle.getDid()

    //저장된 동의 데이터가 있으면 agreement 로 전달한다.
    var agreedData: Any? = null
    // Consent is stored as a JSON array string; if it is blank or cannot be parsed, agreedData
    // stays null and the agreement is sent as JSONObject.NULL.
    Property.INSTANCE.getValue("authv4.agreement_agreed_data")?.let {
        if (it.isNotBlank()) {
            try {
                agreedData = JSONArray(it)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
            }
        }
    }

    //PKCE code_verifier, code_challenge
    val codeVerifier = Crypto.generateCodeVerifier()
    // The verifier stays local to this call and is sent only in the token exchange, so the
    // challenge below and that exchange must use the same pair.
    val codeChallenge = Crypto.generateCodeChallenge(codeVerifier)

    // If any setParam throws, the rest of this block is skipped and the error is only logged, and
    // the request below still goes out with the params set so far.
    try {
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        protocol.setParam(HiveKeys.KEY_did, did)
        protocol.setParam(HiveKeys.KEY_sdk_version, Const.HIVE_SDK_VERSION)
        protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
        protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
        protocol.setParam(HiveKeys.KEY_os, Platform.platform)
        protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
        protocol.setParam(HiveKeys.KEY_country, Android.country)
        protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)

        protocol.setParam(HiveKeys.KEY_idp_id, provider.idpType.value)
        protocol.setParam(HiveKeys.KEY_idp_user_id, provider.userId)
        protocol.setParam(HiveKeys.KEY_idp_token, provider.userToken)
        protocol.setParam(HiveKeys.KEY_idp_code, provider.userCode)
        protocol.setParam(HiveKeys.KEY_idp_appid, provider.idpAppId)

        protocol.setParam(HiveKeys.KEY_agreement, agreedData ?: JSONObject.NULL)
        protocol.setParam(HiveKeys.KEY_player, player)

        //Google Play Games 지원시 필요한 값이다.
        if (provider.idpType == AuthV4.ProviderType.GOOGLE && Configuration.googleLegacySupport) {
            // Suspends until the callback built from protocol and continuation resumes it; the
            // Boolean it resumes with is ignored.
            suspendCancellableCoroutine<Boolean> { continuation ->
                AuthV4ProviderGooglePlayGames.getPlayerId(AuthV4NetworkSignInIdpCallback(protocol, continuation))
            }
        }

        //email 정보를 추출했는지에 대한 정보이다.
        protocol.setParam(HiveKeys.KEY_is_email, if (provider.idpGetEmailState) "Y" else "N")

        //PKCE
        protocol.setParam(HiveKeys.KEY_client_id, Configuration.primaryClientId)
        protocol.setParam(HiveKeys.KEY_code_challenge, codeChallenge)
        // Tells the server how the challenge was derived from the verifier.
        protocol.setParam(HiveKeys.KEY_code_challenge_method, "S256")
    } catch (e: Exception) {
        LoggerImpl.w("[AuthV4Network] signInIdp Exception: $e")
    }

    val idp = protocol.request() as SignInIdp
    // This is the sign-in result. It is replaced by the token-exchange error or by an invalid-data
    // error further down.
    var resultAPI = AuthV4Network.toResultAPI(idp.response)
    var refreshToken: String? = null
    var playerInfo: AuthV4.PlayerInfo? = null

    // On a failed response no player info is built, so the callback gets null player info and a
    // null refresh token.
    if (idp.response.isSuccess) {
        try {
            // Each required field below throws when it is missing, and org.json getters also throw
            // on an absent key, so any gap lands in the catch at the end.
            playerInfo = AuthV4.PlayerInfo()

            //1. get player id
            val playerId = idp.response.data?.getLong("player_id") ?: throw Exception("player id is empty")
            playerInfo.playerId = playerId

            //2. get player token
            val playerToken = idp.response.header["Authorization"] as String? ?: throw Exception("player token is empty")
            playerInfo.playerToken = playerToken

            //3. get did
            playerInfo.did = HiveLifecycle.getDid() ?: ""

            //4. get provider
            val userId = idp.response.data?.getString("idp_user_id") ?: throw Exception("invalid provider user id.")
            val idpId = idp.response.data?.getString("idp_id") ?: throw Exception("invalid provider type.")
            // optString gives an empty string for a missing key, and the elvis handles null data,
            // so a missing email is never an error.
            val idpEmail = idp.response.data?.optString("idp_email") ?: ""

            // An id with no known provider type is kept in the custom map under its raw id string.
            val primaryProviderType = AuthV4.ProviderType.getProviderType(idpId)
            if (primaryProviderType != null) {
                val provider = AuthV4.ProviderInfo(primaryProviderType, userId)
                provider.providerEmail = idpEmail
                playerInfo.providerInfoData[primaryProviderType] = provider
            } else {
                playerInfo.customProviderInfoData[idpId] = AuthV4.ProviderInfo(idpId, userId)
            }

            //5. get provider info data list
            val list = idp.response.list
            // Linked providers may repeat the primary one. An entry of the same type overwrites
            // the earlier one in the map, and the last entry of a type wins.
            if (list != null) {
                list.let {
                    for (index in 0 until it.length()) {
                        try {
                            val obj = it.getJSONObject(index)
                            val providerUserId = obj.getString("idp_user_id")
                            val providerType = obj.getString("idp_id")
                            val authV4ProviderType = AuthV4.ProviderType.getProviderType(providerType)
                            // Entries are skipped for GUEST or AUTO types and for a blank or "-1"
                            // user id. For example, {"idp_id": "...", "idp_user_id": "-1"} adds
                            // nothing.
                            if (authV4ProviderType == AuthV4.ProviderType.GUEST) {
                                continue
                            }
                            if (authV4ProviderType == AuthV4.ProviderType.AUTO) {
                                continue
                            }
                            if (providerUserId.isBlank()) {
                                continue
                            }
                            if ("-1" == providerUserId) {
                                continue
                            }
                            if (authV4ProviderType != null) {
                                val info = AuthV4.ProviderInfo(authV4ProviderType, providerUserId)
                                // The response has only one idp_email, so only the entry matching
                                // the primary type gets it.
                                if (authV4ProviderType == primaryProviderType) {
                                    info.providerEmail = idpEmail
                                }
                                playerInfo.providerInfoData[authV4ProviderType] = info
                            } else {
                                if (providerType.isNotBlank()) {
                                    // Unknown types with a blank id are dropped, because they
                                    // would have no usable key.
                                    playerInfo.customProviderInfoData[providerType] = AuthV4.ProviderInfo(providerType, providerUserId)
                                }
                            }
                        } catch (e: Exception) {
                            // A bad entry is logged with the whole list and the loop goes on to
                            // the next one.
                            LoggerImpl.w("invalid provider info. : ${it.toString(4)}")
                        }
                    }
                }
            }

            //6. get access token, refresh token
            val authorizationCode = idp.response.authorizationCode
            // Sends the authorization code from the sign-in response with the verifier made at the
            // start; the server checks it against the challenge sent earlier.
            val resToken =
                AuthV4Network.oauthToken(
                    authorizationCode = authorizationCode,
                    codeVerifier = codeVerifier
                )

            val resApi = AuthV4Network.toResultAPI(resToken)
            if (resApi.isSuccess) {
                playerInfo.accessToken = resToken.accessToken
                refreshToken = resToken.refreshToken

            } else {
                LoggerImpl.w("[AuthV4Network] signInIdp - oauth/token failed: $resultAPI")
                // A failed token exchange throws away the player info already built, and the
                // caller sees the token error instead of the sign-in success.
                playerInfo = null
                resultAPI = resApi
                refreshToken = null
            }


        } catch (e: Exception) {
            val errorMsg = "ResponseAuthSignInIdp Exception: $e\n$idp"
            LoggerImpl.wL(errorMsg)
            LoggerImpl.wR("ResponseAuthSignInIdp Exception: $e")
            playerInfo = null
            // Any failure in steps 1–6 replaces the result with AuthV4InvalidResponseData (-8) and
            // clears the player info; the refresh token is assigned only after every earlier step
            // has succeeded.
            resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid player data. $errorMsg")
        }
    }

    // This is reached on every path once the request returns, so the caller gets exactly one
    // callback per completed request.
    callback(resultAPI, idp, playerInfo, refreshToken)
}
