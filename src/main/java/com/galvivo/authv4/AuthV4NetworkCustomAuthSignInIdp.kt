/*
 * Signs in with a custom auth key and then exchanges the returned authorization code for OAuth
 * tokens. The callback receives the result, the raw response, the player, the refresh token and
 * the sign-in idp id. Each call makes a fresh PKCE code verifier; only its S256 challenge goes
 * into the sign-in request, and the verifier itself is sent later with the code. A successful
 * response becomes a PlayerInfo built from the player id, the Authorization header and the linked
 * provider list. A missing field or a failed token exchange sets the player to null and replaces
 * the result.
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
import com.galvivo.protocol.authv4.CustomAuthSignInIdp
import com.galvivo.standalone.HiveLifecycle

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun authV4NetworkCustomAuthSignInIdp(
  authKey: String,
  player: String,
  callback: (ResultAPI, CustomAuthSignInIdp, AuthV4.PlayerInfo?, String?, String?) -> Unit
) {
  Protocol(AuthV4NetworkCustomAuthSignInIdpInvoke).also {
    val did = HiveLifecycle.getDid()
    // Stored agreement data is sent as a JSON array. Absent, blank or unparsable data is sent as
    // JSONObject.NULL instead.
    val agreed = Property.INSTANCE.getValue("authv4.agreement_agreed_data")?.let { it2 ->
      try {
        if (it2.isNotBlank())
          JSONArray(it2)
        else
          null
      } catch (exception: Exception) {
        LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $exception")
        null
      }
    }
    val codeVerifier = Crypto.generateCodeVerifier()
    val codeChallenge = Crypto.generateCodeChallenge(codeVerifier)

    // Exceptions while setting parameters are only logged, and the request still goes out.
    try {
      it.setParam(KEY_appid, ConfigurationImpl.appId)
      it.setParam(KEY_did, did)
      it.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
      it.setParam(KEY_os_version, Android.OSVersion)
      it.setParam(KEY_os_api_level, Android.OSVersionCode)
      it.setParam(KEY_os, Platform.platform)
      it.setParam(KEY_device_model, Android.deviceModel)
      it.setParam(KEY_country, Android.country)
      it.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
      it.setParam(KEY_custom_auth_key, authKey)
      it.setParam(KEY_agreement, agreed ?: JSONObject.NULL)
      it.setParam(KEY_player, player)

      it.setParam(KEY_client_id, Configuration.primaryClientId)
      it.setParam(KEY_code_challenge, codeChallenge)
      it.setParam(KEY_code_challenge_method, "S256")
    } catch (e: Exception) {
      LoggerImpl.w("[AuthV4Network] customAuthSignIn Exception: $e")
    }

    val response = it.request() as CustomAuthSignInIdp
    var resultAPI: ResultAPI = AuthV4Network.toResultAPI(response.response)
    var newPlayerInfo: AuthV4.PlayerInfo? = null

    var newRefreshToken: String? = null
    var signInIdpId: String? = null

    // On a server failure the callback gets a null player, a null token and a null idp id.
    if (!response.response.isSuccess) {
      callback(resultAPI, response, newPlayerInfo, newRefreshToken, signInIdpId)
      return
    } else {
      // oauth/token 을 호출해서 accessToken 을 리턴한다.
      try {
        newPlayerInfo = AuthV4.PlayerInfo()

        // A null data object or a missing Authorization header throws, and the catch below turns
        // it into AuthV4InvalidResponseData with code -8.
        response.response.data?.also { data ->
          newPlayerInfo.playerId = data.getLong("player_id")
        } ?: throw Exception("player id is empty")

        response.response.header["Authorization"]?.also { authorization ->
          newPlayerInfo.playerToken = authorization
        } ?: throw Exception("player token is empty")

        newPlayerInfo.did = HiveLifecycle.getDid() ?: ""

        val idpUserId = response.response.data?.getString("idp_user_id")
          ?: throw Exception("invalid provider user id.")
        val idpId = response.response.data?.getString("idp_id")
          ?: throw Exception("invalid provider type.")
        // This is recorded before the remaining steps, so it still reaches the callback when a
        // later token or parsing failure sets the player to null.
        signInIdpId = idpId

        ProviderType.getProviderType(idpId)?.also { type ->
          newPlayerInfo.providerInfoData[type] = ProviderInfo(type, idpUserId)
        } ?: run {
          newPlayerInfo.customProviderInfoData[idpId] = ProviderInfo(idpId, idpUserId)
        }

        val userList = response.response.list

        if (userList != null) {
          var providerUserId: String
          var providerId: String

          // Each linked account is added unless it is GUEST or AUTO, or its user id is blank or
          // "-1". A malformed entry is logged along with the whole list and skipped, without
          // failing the sign-in.
          for (index in 0 until userList.length()) {
            try {
              val userData = userList.getJSONObject(index)
              providerUserId = userData.getString("idp_user_id")
              providerId = userData.getString("idp_id")

              val providerType = ProviderType.getProviderType(providerId)
              if (providerType == ProviderType.GUEST || providerType == ProviderType.AUTO) {
                continue
              }
              if (!providerUserId.isNullOrBlank() && "-1" != providerUserId) {
                providerType?.also { providerTypeData ->
                  newPlayerInfo.providerInfoData[providerTypeData] =
                    ProviderInfo(providerTypeData, providerUserId)
                } ?: run {
                  if (providerId.isNotBlank()) {
                    newPlayerInfo.customProviderInfoData[providerId] =
                      ProviderInfo(providerId, providerUserId)
                  }
                }
              }
            } catch (exception: Exception) {
              val message = "invalid provider info. : ${userList.toString(4)}"
              LoggerImpl.w(message)
            }
          }
        }

        // accessToken 발급요청.
        val oauthTokenResponse = AuthV4Network.oauthToken(response.response.authorizationCode, codeVerifier)

        // The token exchange pairs the sign-in authorization code with the verifier whose
        // challenge was sent earlier. If it fails, it replaces resultAPI and drops the player, so
        // no refresh token is returned.
        val oauthTokenResultApi = AuthV4Network.toResultAPI(oauthTokenResponse)

        if (oauthTokenResultApi.isSuccess) {
          newPlayerInfo.accessToken = oauthTokenResponse.accessToken
          newRefreshToken = oauthTokenResponse.refreshToken
        } else {
          newPlayerInfo = null
          resultAPI = oauthTokenResultApi
          LoggerImpl.w("[AuthV4Network] signInIdp - oauth/token failed: $resultAPI")
        }


      } catch (e: Exception) {
        val message = "ResponseCustomAuthSignIn Exception: $e\n$response"
        LoggerImpl.w(message)
        newPlayerInfo = null
        resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData,
          "invalid player data. $message")
      }
      // This is reached both on success and after a caught exception, so the callback runs exactly
      // once on this path.
      callback(resultAPI, response, newPlayerInfo, newRefreshToken, signInIdpId)
      return
    }

  }
}
