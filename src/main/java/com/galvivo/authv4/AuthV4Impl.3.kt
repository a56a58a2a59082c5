package com.galvivo.authv4

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.TAG
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.StringUtil
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.protocol.authv4.SignIn
import com.galvivo.protocol.authv4.SignInIdp
import com.galvivo.protocol.authv4.SignInPlayer
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONArray
import org.json.JSONObject

object AuthV4Impl : HiveAuthV4 {

    /**
     * These flags are plain fields with no synchronization, so they are read and written by
     * whichever thread runs these callbacks.
     */
    private var isInProgressSign: Boolean = false
    private var isAutoSignIn: Boolean = false

    private val mainLooperHandler = Handler(Looper.getMainLooper())


    /**
     * Guest sign-in follows the same pattern as the other sign-ins. Error -12 shows the blacklist
     * dialog, -9 signs out, and any other failure resets account memory before reporting.
     */
    private fun internalSignInGuest(fApiName: String, recaptchaToken: String?, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(TAG, "internalSignInGuest")

        AuthV4Network.signIn(recaptchaToken) { callResultApi: ResultAPI, call: SignIn, responsePlayerInfo: AuthV4.PlayerInfo?, loginType: String? ->
            when {
                callResultApi.isSuccess && responsePlayerInfo != null -> {
                    AuthV4Account.writePlayerInfo(responsePlayerInfo)
                    if (loginType != null) {
                        // The token is stored only when the server returned a login type. Player
                        // info is stored either way.
                        AuthV4Account.writeToken(responsePlayerInfo.accessToken, loginType)
                    }
                    onSignInFinish(ResultAPI(), responsePlayerInfo, fApiName, listener)
                }

                callResultApi.errorCode == -12 -> {  // -12 일 경우, Blacklist 관련 처리 수행
                    AuthV4Network.showBlacklistDialog(call.response, callResultApi, GuestBlacklistCallback(fApiName, callResultApi, responsePlayerInfo, listener))
                }

                callResultApi.errorCode == -9 -> { // -9 일 경우, signOut 처리 수행
                    // The in-progress flag is cleared before signOut starts, so the failed sign-in
                    // is no longer marked as running while the sign-out proceeds.
                    isInProgressSign = false
                    signOut(GuestSignOutCallback(listener, callResultApi))
                }

                else -> {
                    AuthV4Account.memoryReset()
                    onSignInFinish(callResultApi, responsePlayerInfo, fApiName, listener)
                }
            }
        }
    }


    private fun internalSignInPlayer(playerInfo: AuthV4.PlayerInfo?, fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(TAG, "internalSignInPlayer")

        if (playerInfo == null) {
            onSignInFinish(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidSavedPlayerInfo, "invalid param (not exist saved player info."), null, fApiName, listener)
            return
        }

        // Offline mode: reuse the last signed-in player if it matches
        val lastSignInFinishedPlayerId = Property.INSTANCE.getValue("authv4.sign_in_finish")
        // The saved player is reused offline only when all three hold: no network, offline mode is
        // configured, and the id last recorded by a finished sign-in equals this player's id in
        // string form. Otherwise the server is contacted.
        if (!HiveLifecycle.networkAvailable && Configuration.isOfflineMode && lastSignInFinishedPlayerId == playerInfo.playerId.toString()) {
            LoggerImpl.i(TAG, "[onSignInFinish. Activate Offline Mode.")
            AuthV4Account.writePlayerInfo(playerInfo)

            AuthV4Account.loadToken()

            isInProgressSign = false
            // The offline reuse path marks the session as an automatic sign-in.
            isAutoSignIn = true
            HiveLifecycle.onSignIn(AuthV4Account.toHiveAccount())

            // The listener is posted to the main looper, so it runs on the main thread whatever
            // thread called this.
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(TAG, fApiName, ResultAPI().toString())
                listener.onAuthV4SignIn(ResultAPI(), playerInfo)
            }
            return
        } else {
            // The recorded id is cleared before the network sign-in, so if that sign-in fails, a
            // later offline attempt cannot match until another sign-in finishes.
            Property.INSTANCE.setValue("authv4.sign_in_finish", "")
            Property.INSTANCE.writeProperties()
        }

        AuthV4Network.signInPlayer(playerInfo) { callResultApi: ResultAPI, call: SignInPlayer, responsePlayerInfo: AuthV4.PlayerInfo, loginType: String? ->
            when {
                callResultApi.isSuccess -> {
                    AuthV4Account.writePlayerInfo(responsePlayerInfo)
                    if (loginType != null) {
                        AuthV4Account.writeToken(responsePlayerInfo.accessToken, loginType)
                    }

                    // 서버로 부터 받은 idp list 를 업데이트한다.
                    AuthV4Account.playerInfo?.let {
                        // getInstance is called only for its side effect, once per provider type
                        // in the stored player info. The returned adapter is discarded.
                        it.providerInfoData.keys.forEach { providerType ->
                            AuthV4ProviderAdapter.getInstance(providerType)
                        }
                    }


                    onSignInFinish(callResultApi, playerInfo, fApiName, listener)
                }

                callResultApi.errorCode == -12 -> {  // -12 일 경우, Blacklist 관련 처리 수행
                    AuthV4Network.showBlacklistDialog(call.response, callResultApi, PlayerBlacklistCallback(playerInfo, fApiName, listener))
                }

                callResultApi.errorCode == -9 -> { // -9 일 경우, signOut 처리 수행
                    isInProgressSign = false
                    signOut(PlayerSignOutCallback(listener, callResultApi))
                }

                else -> {
                    AuthV4Account.memoryReset()
                    onSignInFinish(callResultApi, playerInfo, fApiName, listener)
                }
            }
        }
    }


    internal fun internalSignInProvider(provider: AuthV4ProviderAdapter, player: String?, fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(TAG, "internalSignInProvider")

        AuthV4Network.signInIdp(provider, player) { callResultApi: ResultAPI, call: SignInIdp, responsePlayerInfo: AuthV4.PlayerInfo?, loginType: String? ->
            when {
                callResultApi.isSuccess && responsePlayerInfo != null -> {
                    AuthV4Account.writePlayerInfo(responsePlayerInfo)
                    if (loginType != null) {
                        AuthV4Account.writeToken(responsePlayerInfo.accessToken, loginType)
                    }

                    // The sign-in result is reported only after the profile upload calls back.
                    uploadProfile(responsePlayerInfo, provider) {
                        onSignInFinish(callResultApi, responsePlayerInfo, fApiName, listener)
                    }
                }

                callResultApi.errorCode == -12 -> {  // -12 일 경우, Blacklist 관련 처리 수행
                    // Blacklist - logout을 해서 client hive 계정 등 provider에 logout을 해야한다.
                    provider.logout(ProviderLogoutCallback())

                    AuthV4Network.showBlacklistDialog(call.response, callResultApi, ProviderBlacklistCallback(responsePlayerInfo, fApiName, listener))
                }

                callResultApi.errorCode == -9 -> { // -9 일 경우, signOut 처리 수행
                    isInProgressSign = false
                    signOut(ProviderSignOutCallback(listener, callResultApi))
                }

                else -> {
                    // Unlike the guest and player paths, a failed provider sign-in does not reset
                    // account memory before reporting.
                    onSignInFinish(callResultApi, responsePlayerInfo, fApiName, listener)
                }
            }
        }
    }


    private fun internalShowProfile(fApiName: String, activity: Activity, playerInfo: AuthV4.PlayerInfo, targetPlayerId: Long, listener: AuthV4.AuthV4ShowProfileListener) {
        val did = HiveLifecycle.did

        val playerId = playerInfo.playerId
        val playerToken = playerInfo.playerToken
        // This is null when the player has no HIVE provider entry.
        val providerUserId = (playerInfo.providerInfoData[AuthV4.ProviderType.HIVE] as AuthV4.ProviderInfo?)?.providerUserId
        val userToken = AuthV4ProviderHive.getUserToken()


        val postData = JSONObject()

        // If any field cannot be added, the error is posted to the listener on the main thread and
        // no UI is launched.
        try {
            put(postData, HiveKeys.KEY_appid, ConfigurationImpl.appId)
            put(postData, HiveKeys.KEY_did, did)
            put(postData, HiveKeys.KEY_sdk_version, "4.25.8.0")
            put(postData, HiveKeys.KEY_os_version, Android.getOSVersion())
            put(postData, HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
            put(postData, HiveKeys.KEY_os, Platform.getPlatform())
            put(postData, HiveKeys.KEY_device_model, Android.getDeviceModel())
            put(postData, HiveKeys.KEY_country, Android.getCountry())
            put(postData, HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
            put(postData, HiveKeys.KEY_player_id, playerId)
            put(postData, HiveKeys.KEY_authorization, playerToken)
            put(postData, HiveKeys.KEY_user_id, providerUserId)
            put(postData, HiveKeys.KEY_session_key, userToken)  // userToken
            put(postData, HiveKeys.KEY_is_ingame, "Y")
            put(postData, HiveKeys.KEY_is_gpg_emulator, Android.isGPGEmulator())
        } catch (ex: Exception) {
            val resultMsg = "[showProfile] invalid post data. $ex"
            LoggerImpl.w(TAG, resultMsg)
            val resultApi = ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, resultMsg)
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
                listener.onAuthV4ShowProfile(resultApi)
            }

            return
        }


        val postDataArg = postData.toString()

        val intent = Intent().apply {
            putExtra("hive_ui_clear_background", true)
        }


        val launchCallback = ShowProfileLaunchCallback(targetPlayerId, postDataArg, playerInfo, fApiName, listener)
        HiveUiActivity.launch(activity, intent, launchCallback)
    }


    private fun isRecaptchaEnable(): Boolean {
        val metaData = Configuration.getMetaData()
        if (metaData != null) {
            try {
                // This returns true only when the top-level is_recaptcha is "1" and some list
                // entry has recaptcha_type "v3_app" with its own is_recaptcha "1". For example,
                // {"is_recaptcha":"1","recaptcha_info_list":[{"recaptcha_type":"v3_app","is_recaptcha":"1"}]}
                // gives true. Non-object entries are skipped, and any exception yields false.
                val isRecaptchaEnable = metaData.optString("is_recaptcha") == "1"
                if (isRecaptchaEnable) {
                    val recaptcha_info_list = metaData.optJSONArray("recaptcha_info_list")
                    if (recaptcha_info_list != null) {
                        for (i in 0 until recaptcha_info_list.length()) {
                            val obj = recaptcha_info_list.optJSONObject(i) ?: continue
                            val recaptcha_type = obj.optString("recaptcha_type")
                            val is_recaptcha = obj.optString("is_recaptcha")
                            if (recaptcha_type == "v3_app" && is_recaptcha == "1") {
                                LoggerImpl.d(TAG, "isRecaptchaEnable: true")
                                return true
                            }
                        }
                    }
                }
            } catch (ex: Throwable) {
                LoggerImpl.w(TAG, "isRecaptchaEnable exception: $ex")
            }
        }

        LoggerImpl.d(TAG, "isRecaptchaEnable: false")
        return false
    }


    private fun internalSignOut(fApiName: String, listener: AuthV4.AuthV4SignOutListener) {
        // Local player info, token and the recorded sign-in id are removed before provider logout.
        // They are gone even if a provider logout later fails.
        AuthV4Account.removePlayerInfo()
        AuthV4Account.removeToken()

        // Reset Sign In Player Id
        Property.INSTANCE.setValue("authv4.sign_in_finish", "")
        Property.INSTANCE.writeProperties()

        AuthV4ProviderAdapter.allLogout(SignOutAllLogoutCallback(fApiName, listener))
    }

    /**
     * The listener may be null. The result is still logged on the main thread.
     */
    private fun internalStorePlayerId(result: ResultAPI, fApiName: String, listener: AuthV4.AuthV4StorePlayerIdListener?) {
        LoggerImpl.i(TAG, "internalStorePlayerId - \nresult: $result")

        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(TAG, fApiName, result.toString())
            listener?.onAuthV4StorePlayerId(result)
        }
    }


    internal fun onAgreementFail(resultAPI: ResultAPI) {
        LoggerImpl.i(TAG, "[Setup 6. Agreement Fail, Skip all processes remained]")
        // When agreement is determined by the base account, setup failure is not reported from
        // here.
        if (!ConfigurationImpl.isAgreementDetermineBaseAccount) {
            onSetupFail(resultAPI)
        }
    }

    private fun onAgreementFinish(agreementJsonArray: JSONArray, cont: CancellableContinuation<Boolean>) {
        LoggerImpl.i(TAG, "[Setup. save privacy list (age_gate_u13) & initialize 3rd party tracker]")

        // Agreement 단계에서, applicationTracker 3rd-party 별 init Method 를 호출하도록 한다.
        HiveLifecycle.onAgreement()

        // Check UserCountry Agreement List.
        val targetCountry = ConfigurationImpl.getHiveCountry()
        var targetSchemeUri: String? = null
        // Only the first entry with type "terms" and the current Hive country is used. If none
        // matches, the scheme step is skipped entirely.
        for (i in 0 until agreementJsonArray.length()) {
            val item = agreementJsonArray.optJSONObject(i)
            if (item != null) {
                val type = item.optString("type")
                val country = item.optString("country")
                val scheme = item.optString("scheme")

                if (type == "terms" && country == targetCountry) {
                    targetSchemeUri = scheme
                    break
                }
            }
        }


        if (targetSchemeUri != null && !targetSchemeUri.isNullOrBlank()) {
            try {
                val encodeValue = Uri.parse(targetSchemeUri).getQueryParameter("agreement") ?: throw Exception("onAgreementFinish, Query Parameter 'agreement' is empty.")
                val decodeValue = StringUtil.toBase64Decode(encodeValue.toByteArray(Charsets.UTF_8), 4)?.toString(Charsets.UTF_8)
                if (decodeValue != null) {
                    val agreementJson = JSONObject(decodeValue)
                    LoggerImpl.dL(TAG, "[Setup. Agreement Scheme ($targetCountry) ] : \n${agreementJson.toString(4)}\n")
                    LoggerImpl.dR(TAG, "[Setup. Agreement Scheme ($targetCountry) ]")

                    val item = agreementJson.optJSONObject("item")

                    // Check U13
                    if (item?.optInt("age_gate_u13") == 1) {
                        ConfigurationImpl.setAgeGateU13(true)
                    }

                    // Set PrivacyList.
                    val privacyList = item?.optJSONObject("privacy_list")
                    if (privacyList != null) {
                        // Each privacy key missing from the list defaults to false.
                        Android.hwIds.put("androidId", privacyList.optBoolean("androidId", false))
                        Android.hwIds.put("imei", privacyList.optBoolean("imei", false))
                        Android.hwIds.put("advertisingId", privacyList.optBoolean("advertisingId", false))
                        Android.hwIds.put("isLimitAdTracking", privacyList.optBoolean("isLimitAdTracking", false))
                        Android.hwIds.put("vendorId", privacyList.optBoolean("vendorId", false))
                        Android.hwIds.put("deviceToken", privacyList.optBoolean("deviceToken", false))
                        Android.hwIds.put("deviceModel", privacyList.optBoolean("deviceModel", false))
                        Android.hwIds.put("mdn", privacyList.optBoolean("mdn", false))
                        Android.hwIds.put("mcc", privacyList.optBoolean("mcc", false))
                        Android.hwIds.put("mnc", privacyList.optBoolean("mnc", false))
                        LoggerImpl.dL(TAG, "Setup. save privacy list : \n${Android.hwIds}")
                        LoggerImpl.dR(TAG, "Setup. save privacy list")
                    }
                }
                else {
                    throw Exception("onAgreementFinish, Query Parameter 'agreement' is empty.")
                }
            }
            catch (ex: Exception) {
                val resultMessage = "[Setup. onAgreementFinish exception]\n" +
                        "    Target Scheme : $targetSchemeUri\n" +
                        "    $ex"
                LoggerImpl.w(TAG, "$resultMessage\n")
            }
        }

        // The continuation is resumed only while active, so a cancelled or already completed
        // continuation is not resumed again. Every path through this method, including parse
        // failures, reaches this point with true.
        if (cont.isActive) {
            cont.resumeWith(Result.success(true))
        }
    }

    private fun onAgreementNotShowFinish(cont: CancellableContinuation<Boolean>) {
        val agreementData = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
        // Missing, blank or malformed stored data becomes an empty array. No terms entry can match
        // then, but the continuation is still resumed.
        val originalDataArray = if (agreementData.isNullOrBlank()) JSONArray()
            else try { JSONArray(agreementData) } catch (ex: Exception) { JSONArray() }

        onAgreementFinish(originalDataArray, cont)
    }

}
