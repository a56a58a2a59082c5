/*
 * Signs a player in over the network using a PKCE-style exchange. It builds a SignInPlayer request
 * from app, device, language and agreement data plus a code challenge derived from a locally
 * generated verifier, then sends it. On success it rebuilds the player's provider maps from the
 * response data array. It then trades the returned authorization code and the matching verifier
 * for tokens through AuthV4Network.oauthToken. The callback runs once at the end with the final
 * result, the raw response, the updated playerInfo and a token string.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.Const
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.Crypto
import com.galvivo.core.HiveKeys.*
import com.galvivo.core.Platform
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.SignInPlayer
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun signInPlayer(
    playerInfo: AuthV4.PlayerInfo,
    callback: (ResultAPI, SignInPlayer, AuthV4.PlayerInfo, accessToken: String?) -> Unit,
) {
    val signInPlayer = Protocol<SignInPlayer>()

    val did = HiveLifecycle.getDid()

    val agreedData = Property.INSTANCE.getValue("authv4.agreement_agreed_data")?.run {
        try {
            if (isBlank())
                null
            else
                JSONArray(this)
        } catch (e: Exception) {
            LoggerImpl.w( "agreed data parse exception: $e")
            null
        }
    }

    // The verifier never goes into the sign-in request; only its S256 challenge does. The same
    // verifier is passed to oauthToken later, so both calls must use this one pair.
    val codeVerifier = Crypto.generateCodeVerifier()
    val codeChallenge = Crypto.generateCodeChallenge(codeVerifier)

    // An exception while filling params or headers is only logged, and the request is still sent
    // with whatever was set before the failure.
    try {
        signInPlayer.setParam(KEY_appid, ConfigurationImpl.getAppId())
        signInPlayer.setParam(KEY_did, did)
        signInPlayer.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
        signInPlayer.setParam(KEY_os_version, Android.OSVersion)
        signInPlayer.setParam(KEY_os_api_level, Android.OSVersionCode)
        signInPlayer.setParam(KEY_os, Platform.platform)
        signInPlayer.setParam(KEY_device_model, Android.deviceModel)
        signInPlayer.setParam(KEY_country, Android.country)
        signInPlayer.setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
        signInPlayer.setParam(KEY_player_id, playerInfo.playerId)
        signInPlayer.setParam(KEY_agreement, agreedData ?: JSONObject.NULL)

        signInPlayer.setHeader(KEY_Authorization, playerInfo.playerToken)
        signInPlayer.setOauthToken(AuthV4Account)
        signInPlayer.setParam(KEY_client_id, Configuration.primaryClientId)

        signInPlayer.setParam(KEY_code_challenge, codeChallenge)
        signInPlayer.setParam(KEY_code_challenge_method, "S256")
    } catch (e: Exception) {
        LoggerImpl.w( "[AuthV4Network] authSignInPlayer Exception: $e")
    }

    val playerResponse = signInPlayer.request() as SignInPlayer
    // apiResponse starts as the sign-in result and is replaced only when the token call fails or
    // parsing throws.
    var apiResponse = with(AuthV4Network) { playerResponse.response.toResultAPI() }


    var accessToken: String? = null
    if (playerResponse.response.isSuccess) {
        try {
            // The maps are replaced only when data is non-null, which drops entries from earlier
            // sign-ins. A null data leaves the old maps untouched, but the token exchange below
            // still runs.
            playerResponse.response.data?.run {
                // load provider info data
                playerInfo.providerInfoData = HashMap()
                playerInfo.customProviderInfoData = HashMap()

                val count = length()
                for (i in 0 until count) {
                    // Each entry has its own try block, so a malformed entry (missing key or wrong
                    // type) is logged and skipped without aborting the loop.
                    try {
                        val info = getJSONObject(i)

                        val infoPlayerId = info.getLong("player_id")
                        val infoIdpUserId = info.getString("idp_user_id")
                        val infoIdpId = info.getString("idp_id")

                        val providerType = ProviderType.getProviderType(infoIdpId)
                        // An entry is kept only if it belongs to this player, is neither GUEST nor
                        // AUTO, and carries a real user id. For example, an idp_user_id of "" or
                        // "-1" is skipped.
                        if (playerInfo.playerId != infoPlayerId) {
                            // Not player info
                            continue
                        }

                        if (providerType == ProviderType.GUEST) {
                            // Guest, ignore
                            continue
                        }

                        if (providerType == ProviderType.AUTO) {
                            // Auto, ignore
                            continue
                        }

                        if (infoIdpUserId.isBlank() || "-1" == infoIdpUserId) {
                            // No UID
                            continue
                        }

                        // Known idp ids are keyed by ProviderType, while unknown non-blank ids are
                        // keyed by the raw id string. When a key repeats, the later entry
                        // overwrites the earlier one.
                        if (providerType != null) {
                            playerInfo.providerInfoData[providerType] =
                                ProviderInfo(providerType, infoIdpUserId)
                        } else if (infoIdpId.isNotBlank()) {
                            playerInfo.customProviderInfoData[infoIdpId] =
                                ProviderInfo(infoIdpId, infoIdpUserId)
                        }
                    } catch (e: Exception) {
                        LoggerImpl.wL("invalid provider info. : ${toString(4)}error: ${e.message}")
                        LoggerImpl.wR("invalid provider info.error: ${e.message}")
                    }
                }
            }

            // issue token
            val authorizationCode = playerResponse.response.authorizationCode
            val tokenResponse = AuthV4Network.oauthToken(authorizationCode, codeVerifier)
            val apiToken = with(AuthV4Network) { tokenResponse.toResultAPI() }
            if (apiToken.isSuccess) {
                playerInfo.accessToken = tokenResponse.accessToken
                // playerInfo receives the access token, while the callback's accessToken argument
                // receives the refresh token.
                accessToken = tokenResponse.refreshToken
            } else {
                LoggerImpl.w( "[AuthV4Network] signInPlayer - oauth/token failed: $apiToken")
                apiResponse = apiToken
            }
        } catch (e: Exception) {
            // Any exception during parsing or the token exchange turns the result into
            // AuthV4InvalidResponseData with code -8, and the token argument is cleared.
            val message = "ResponseAuthSignInPlayer Exception: $e\n$signInPlayer"
            LoggerImpl.wL(message)
            LoggerImpl.wR( "ResponseAuthSignInPlayer Exception: $e")
            apiResponse = ResultAPI(
                -8,
                ResultAPI.Code.AuthV4InvalidResponseData,
                "invalid player data: $message"
            )

            accessToken = null
        }
    }

    callback.invoke(apiResponse, playerResponse, playerInfo, accessToken)
}
