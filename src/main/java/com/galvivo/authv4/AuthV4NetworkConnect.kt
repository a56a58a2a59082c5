/*
 * Sends the AuthV4 connect request that links a provider account to the current player, and passes
 * the outcome to a callback. Device, app and provider fields go into a Connect protocol, with the
 * player token as the Authorization header. When the provider is Google and legacy support is on,
 * it first suspends for a Play Games player-id lookup. A conflict response is rebuilt into the
 * other player's PlayerInfo, which is passed as the callback's third argument.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.Const
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderGooglePlayGames
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys.*
import com.galvivo.core.Platform
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.Connect
import com.galvivo.standalone.HiveLifecycle

import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun authV4NetworkConnect(
  provider: AuthV4ProviderAdapter,
  playerInfo: AuthV4.PlayerInfo,
  callback: (ResultAPI, Connect, AuthV4.PlayerInfo?) -> Unit
) {
  // The cast of request() to Connect below depends on this factory.
  Protocol(::Connect).also {
    val did = HiveLifecycle.getDid()

    // Failures while setting fields or during the lookup are only logged, and the request is still
    // sent with whatever was set before the failure.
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

      it.setParam(KEY_idp_id, provider.idpType.value)
      it.setParam(KEY_idp_user_id, provider.userId)
      it.setParam(KEY_idp_token, provider.userToken)
      it.setParam(KEY_idp_code, provider.userCode)
      it.setParam(KEY_player_id, playerInfo.playerId)
      it.setParam(KEY_idp_appid, provider.idpAppId)

      it.setHeader(KEY_Authorization, playerInfo.playerToken)

      it.setOauthToken(AuthV4Account)

      // The coroutine suspends until ConnectCallback resumes the continuation, so the request
      // waits for that lookup to finish.
      if (provider.idpType == AuthV4.ProviderType.GOOGLE &&
        Configuration.googleLegacySupport) {
          // GooglePlayGames pid 요청을 추가한다.
          suspendCancellableCoroutine<Boolean> { continuation ->
            AuthV4ProviderGooglePlayGames.getPlayerId(ConnectCallback(it, continuation))
          }
      }
    } catch (e: Exception) {
      LoggerImpl.w("[AuthV4Network] connect Exception: $e")
    }

    val ret = it.request() as Connect

    var resultAPI = AuthV4Network.toResultAPI(ret.response)
    var conflictPlayerInfo:AuthV4.PlayerInfo? = null

    // If a conflict response carries no data, conflictPlayerInfo stays null but the conflict code
    // is still returned.
    if (resultAPI.code == ResultAPI.Code.AuthV4ConflictPlayer) {
      try {
        ret.response.data?.let {
          val newPlayerInfo = AuthV4.PlayerInfo()
          newPlayerInfo.playerId = it.getLong("player_id")
          val idpUserId = it.getString("idp_user_id")
          val idpType = it.getString("idp_id")
          // A known idp_id goes to providerInfoData and an unknown non-blank one goes to
          // customProviderInfoData. A blank one adds no provider but keeps the player id.
          ProviderType.getProviderType(idpType)?.also { type ->
            newPlayerInfo.providerInfoData[type] = ProviderInfo(type, idpUserId)
          } ?: run {
            if (idpType.isNotBlank()) {
              newPlayerInfo.customProviderInfoData[idpType] = ProviderInfo(idpType, idpUserId)
            }
          }
          conflictPlayerInfo = newPlayerInfo
        }
      } catch (e: Exception) {
        // A missing or mistyped field makes the result AuthV4ConflictPlayerHandlingFail with code
        // -8, and no conflict player is returned.
        LoggerImpl.w("ResponseAuthConnect Exception: $e\n$ret")
        LoggerImpl.wR("ResponseAuthConnect Exception: $e")
        conflictPlayerInfo = null
        resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4ConflictPlayerHandlingFail,
          "invalid CONFLICT_PLAYER data: ResponseAuthConnect Exception: $e\n$ret")
      }
    }

    callback(resultAPI, ret, conflictPlayerInfo)
    return
  }
}
