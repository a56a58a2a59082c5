package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import org.json.JSONArray
import org.json.JSONObject

object AuthV4Impl : HiveAuthV4 {
    //================================================== member vars

    var isSetup = false
    private var isInProgressTerms = false
    /**
     * Shared by every sign-in entry point and signOut, so a pending sign-in blocks sign-out and
     * the other way round. Each entry point sets it only after its precondition checks pass.
     */
    private var isInProgressSign = false
    /**
     * Early-failure results are posted here, so for those paths the listener runs on the main
     * thread after the call returns.
     */
    private val mainLooperHandler = Handler(Looper.getMainLooper())

    //================================================== member functions

    override fun showInquiry(listener: AuthV4.AuthV4ShowInquiryListener?) {
        // Read on entry, while the caller's frame is still on the stack. The callbacks below run
        // later on other stacks and reuse this value for their log lines.
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo

        // A null listener ends the call with only a log line. No result is delivered anywhere.
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showInquiry] AuthV4ShowInquiryListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showInquiry] Need AuthV4 setup first.")
            val resultApi = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showInquiry] Need AuthV4 setup first.")
            mainLooperHandler.post {
                LoggerImpl.d(AuthV4.TAG, "[$fApiName] $resultApi")
                listener.onAuthV4ShowInquiry(resultApi)
            }
            return
        }

        val hiveProviderInfo = playerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)
        val membershipSession = AuthV4ProviderHive.membershipSession
        // a HIVE account without a membership session has to fetch one first
        if (playerInfo != null && hiveProviderInfo != null && membershipSession.isNullOrBlank()) {
            // A failed fetch passes its own result to the listener unchanged. A successful fetch
            // continues with the same logged API name.
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(playerInfo) { resultApi: ResultAPI ->
                if (resultApi.isSuccess) {
                    internalShowInquiry(fApiName, listener)
                } else {
                    LoggerImpl.d(AuthV4.TAG, "[$fApiName] $resultApi")
                    listener.onAuthV4ShowInquiry(resultApi)
                }
            }
            return
        }

        internalShowInquiry(fApiName, listener)
    }

    override fun showMyInquiry(listener: AuthV4.AuthV4ShowMyInquiryListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showMyInquiry] AuthV4ShowMyInquiryListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showMyInquiry] Need AuthV4 setup first.")
            val resultApi = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showMyInquiry] Need AuthV4 setup first.")
            mainLooperHandler.post {
                LoggerImpl.d(AuthV4.TAG, "[$fApiName] $resultApi")
                listener.onAuthV4ShowMyInquiry(resultApi)
            }
            return
        }

        val hiveProviderInfo = playerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)
        val membershipSession = AuthV4ProviderHive.membershipSession
        // a HIVE account without a membership session has to fetch one first
        if (playerInfo != null && hiveProviderInfo != null && membershipSession.isNullOrBlank()) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(playerInfo) { resultApi: ResultAPI ->
                if (resultApi.isSuccess) {
                    internalShowMyInquiry(fApiName, listener)
                } else {
                    LoggerImpl.d(AuthV4.TAG, "[$fApiName] $resultApi")
                    listener.onAuthV4ShowMyInquiry(resultApi)
                }
            }
            return
        }

        internalShowMyInquiry(fApiName, listener)
    }

    override fun showProfile(playerId: Long, listener: AuthV4.AuthV4ShowProfileListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showProfile] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showProfile] Need AuthV4 setup first")
            val resultApi = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showProfile] Need AuthV4 setup first")
            mainLooperHandler.post {
                LoggerImpl.d(AuthV4.TAG, "[$fApiName] $resultApi")
                listener.onAuthV4ShowProfile(resultApi)
            }
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[connect] Need sign in first.")
            val resultApi = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[connect] Need sign in first.")
            mainLooperHandler.post {
                LoggerImpl.d(AuthV4.TAG, "[$fApiName] $resultApi")
                listener.onAuthV4ShowProfile(resultApi)
            }
            return
        }

        // Checked after the sign-in check, so a signed-out caller gets NeedSignIn even when the id
        // is also invalid.
        if (playerId <= 0L) {
            val message = "[showProfile] invalid player id - $playerId"
            LoggerImpl.w(AuthV4.TAG, message)
            val resultApi = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidParamPlayerID, message)
            mainLooperHandler.post {
                LoggerImpl.d(AuthV4.TAG, "[$fApiName] $resultApi")
                listener.onAuthV4ShowProfile(resultApi)
            }
            return
        }

        // Here the fetch is triggered by a blank userToken rather than a blank membershipSession,
        // as in the inquiry calls. Accounts without HIVE provider info skip the fetch.
        val hiveProviderInfo = playerInfo.providerInfoData[AuthV4.ProviderType.HIVE]
        val userToken = AuthV4ProviderHive.userToken
        // a HIVE account without a user token has to fetch the membership session first
        if (hiveProviderInfo != null && userToken.isNullOrBlank()) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(playerInfo) { resultApi: ResultAPI ->
                if (resultApi.isSuccess) {
                    // recentActivity is read when the fetch completes, not when showProfile was
                    // called, so the profile opens on whichever activity is most recent at that
                    // moment.
                    internalShowProfile(fApiName, HiveActivity.recentActivity, playerInfo, playerId, listener)
                } else {
                    LoggerImpl.d(AuthV4.TAG, "[$fApiName] $resultApi")
                    listener.onAuthV4ShowProfile(resultApi)
                }
            }
            return
        }

        internalShowProfile(fApiName, HiveActivity.recentActivity, playerInfo, playerId, listener)
    }

    fun showSignIn(listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showSignIn] AuthV4SignInListener is null")
            return
        }

        when {
            // The branches are tested in order, so an uninitialized module reports NotInitialized
            // even when a sign-in is already in progress.
            !isSetup -> {
                LoggerImpl.w(AuthV4.TAG, "[showSignIn] Need AuthV4 setup first")
                onSignInFinish(
                    ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showSignIn] Need AuthV4 setup first"),
                    null, fApiName, listener
                )
            }
            isInProgressSign -> {
                LoggerImpl.w(AuthV4.TAG, "[showSignIn] Sign is already in progress")
                onSignInFinish(
                    ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[showSignIn] Sign is already in progress"),
                    null, fApiName, listener
                )
            }
            // Sign-in only proceeds when both the stored session and the in-memory player are
            // absent. If either one exists, the call falls through to the SessionExist branch.
            AuthV4Account.readPlayerInfo() == null && AuthV4Account.playerInfo == null -> {
                isInProgressSign = true
                val did = HiveLifecycle.did
                val postData = JSONObject().putCI()

                val agreedData = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
                // A blank or malformed stored value is logged and treated as no agreement rather
                // than failing sign-in.
                val agreement: JSONArray? = try {
                    if (!agreedData.isNullOrBlank()) JSONArray(agreedData) else null
                } catch (e: Exception) {
                    LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
                    null
                }

                try {
                    postData.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    postData.put(HiveKeys.KEY_did, did)
                    postData.put(HiveKeys.KEY_sdk_version, "4.25.8.0")
                    postData.put(HiveKeys.KEY_os_version, Android.OSVersion)
                    // The API level is sent as a string, not a JSON number.
                    postData.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
                    postData.put(HiveKeys.KEY_os, Platform.platform)
                    postData.put(HiveKeys.KEY_device_model, Android.deviceModel)
                    postData.put(HiveKeys.KEY_country, Android.country)
                    postData.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                    // org.json drops a key when its value is null. Using JSONObject.NULL keeps the
                    // agreement key in the request as an explicit null when the property is
                    // missing, blank or not a valid JSON array.
                    postData.put(HiveKeys.KEY_agreement, agreement ?: JSONObject.NULL)
                } catch (e: Exception) {
                    val message = "[showSignIn] invalid post data. $e"
                    LoggerImpl.w(AuthV4.TAG, message)
                    onSignInFinish(
                        ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, message),
                        null, fApiName, listener
                    )
                    return
                }

                // Serialized once here, so the sign-in UI gets a fixed string instead of the
                // mutable JSONObject.
                val postDataString = postData.toString()
                HiveUiActivity.launch(HiveActivity.recentActivity, SignInActivityLifecycle(postDataString, fApiName, listener))
            }
            else -> {
                LoggerImpl.w(AuthV4.TAG, "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first.")
                onSignInFinish(
                    ResultAPI(-8, ResultAPI.Code.AuthV4SessionExist, "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first."),
                    null, fApiName, listener
                )
            }
        }
    }

    fun showTerms(listener: AuthV4.AuthV4ShowTermsListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showTerms] AuthV4ShowTermsListener is null")
            return
        }

        when {
            !isSetup -> {
                LoggerImpl.w(AuthV4.TAG, "[showTerms] Need AuthV4 setup first.")
                val resultApi = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showTerms] Need AuthV4 setup first.")
                mainLooperHandler.post {
                    LoggerImpl.d(AuthV4.TAG, "[$fApiName] $resultApi")
                    listener.onAuthV4ShowTerms(resultApi)
                }
            }
            // This result is delivered synchronously on the calling thread. The not-initialized
            // result above is posted to the main looper instead.
            isInProgressTerms -> {
                LoggerImpl.w(AuthV4.TAG, "[showTerms] is in progress.")
                listener.onAuthV4ShowTerms(ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[showTerms] is in progress."))
            }
            else -> {
                // Set before the UI launches and cleared when the terms activity is destroyed, so
                // further calls report InProgress until then.
                isInProgressTerms = true
                val reviewUrl = Property.INSTANCE.getValue("authv4.agreement_review_url") ?: ""
                LoggerImpl.d(AuthV4.TAG, "[showTerms] reviewUrl: $reviewUrl")
                HiveUiActivity.launch(HiveActivity.recentActivity, TermsActivityLifecycle(reviewUrl, listener, fApiName))
            }
        }
    }

    /**
     * Locks the AuthV4Impl object, so the check-then-set of isInProgressSign in the synchronized
     * entry points cannot interleave between them.
     */
    @Synchronized
    fun signIn(providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4SignInListener?) {
        signIn(providerType, null, listener)
    }

    @Synchronized
    fun signInWithAuthKey(authKey: String?, listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[signInWithAuthKey] AuthV4SignInListener is null")
            return
        }

        when {
            !isSetup -> {
                LoggerImpl.w(AuthV4.TAG, "[signInWithAuthKey] Need AuthV4 setup first")
                onSignInFinish(
                    ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[signInWithAuthKey] Need AuthV4 setup first"),
                    null, fApiName, listener
                )
            }
            isInProgressSign -> {
                LoggerImpl.w(AuthV4.TAG, "[signInWithAuthKey] Sign is already in progress")
                onSignInFinish(
                    ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[signInWithAuthKey] Sign is already in progress"),
                    null, fApiName, listener
                )
            }
            authKey.isNullOrBlank() -> {
                val message = "[signInWithAuthKey] this AUTH KEY is invalid. : $authKey"
                LoggerImpl.wL(AuthV4.TAG, message)
                LoggerImpl.wR(AuthV4.TAG, "[signInWithAuthKey] this AUTH KEY is invalid.")
                onSignInFinish(
                    ResultAPI(-1, ResultAPI.Code.AuthV4InvalidParam, message),
                    null, fApiName, listener
                )
            }
            // Only the stored session is checked here, not the in-memory playerInfo. A conflict
            // here reports code -1, while showSignIn reports -8.
            AuthV4Account.readPlayerInfo() != null -> {
                LoggerImpl.w(AuthV4.TAG, "[signInWithAuthKey] Exist remain session. please SignOut first.")
                onSignInFinish(
                    ResultAPI(-1, ResultAPI.Code.AuthV4SessionExist, "[signInWithAuthKey] Exist remain session. please SignOut first."),
                    null, fApiName, listener
                )
            }
            else -> {
                isInProgressSign = true
                // authKey is non-null here because the isNullOrBlank branch above caught null.
                processGamerId(authKey, fApiName, listener)
            }
        }
    }

    @Synchronized
    fun signInWithStoredPlayerId(playerId: Long, listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[signInWithStoredPlayerId] AuthV4SignInListener is null")
            return
        }

        when {
            !isSetup -> {
                LoggerImpl.w(AuthV4.TAG, "[signInWithStoredPlayerId] Need AuthV4 setup first")
                onSignInFinish(
                    ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[signInWithStoredPlayerId] Need AuthV4 setup first"),
                    null, fApiName, listener
                )
            }
            isInProgressSign -> {
                LoggerImpl.w(AuthV4.TAG, "[signInWithStoredPlayerId] Sign is already in progress")
                onSignInFinish(
                    ResultAPI(-3, ResultAPI.Code.AuthV4InProgress,"[signInWithStoredPlayerId] Sign is already in progress"),
                    null, fApiName, listener
                )
            }
            AuthV4Account.readPlayerInfo() != null -> {
                LoggerImpl.w(AuthV4.TAG,"[signInWithStoredPlayerId] Exist remain session. please SignOut first.")
                onSignInFinish(
                    ResultAPI(-1, ResultAPI.Code.AuthV4SessionExist,"[signInWithStoredPlayerId] Exist remain session. please SignOut first."),
                    null, fApiName, listener
                )
            }
            else -> {
                // The flag is set only when a stored session is found for playerId. A miss leaves
                // it unchanged and reports SessionNotExist.
                val playerInfo: AuthV4.PlayerInfo? = AuthV4Account.readPlayerInfoList(playerId)
                if (playerInfo != null) {
                    isInProgressSign = true

                    internalSignInPlayer(playerInfo, fApiName, listener)
                } else {
                    LoggerImpl.w(AuthV4.TAG, "[signInWithStoredPlayerId] Not exist saved session.")
                    onSignInFinish(
                        ResultAPI(-1, ResultAPI.Code.AuthV4SessionNotExist, "[signInWithStoredPlayerId] Not exist saved session."),
                        null, fApiName, listener
                    )
                }
            }
        }
    }

    @Synchronized
    fun signOut(listener: AuthV4.AuthV4SignOutListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[signOut] AuthV4SignOutListener is null")
            return
        }

        when {
            !isSetup -> {
                LoggerImpl.w(AuthV4.TAG, "[signOut] Need AuthV4 setup first")
                onSignOutFinish(
                    ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[signOut] Need AuthV4 setup first"),
                    fApiName, listener
                )
            }
            isInProgressSign -> {
                LoggerImpl.w(AuthV4.TAG, "[signOut] Sign is already in progress")
                onSignOutFinish(
                    ResultAPI(-3, ResultAPI.Code.AuthV4InProgress,"[signOut] Sign is already in progress"),
                    fApiName, listener
                )
            }
            else -> {
                isInProgressSign = true
                val currentPlayerInfo = AuthV4Account.readPlayerInfo()
                // A player counts as current only if a stored session exists and its playerId is
                // in accountPlayerIdList. Otherwise the network sign-out is used, and the stored
                // player it receives may be null.
                val isCurrentPlayer = currentPlayerInfo != null &&
                        AuthV4Account.accountPlayerIdList.contains(currentPlayerInfo.playerId)
                if (isCurrentPlayer) {
                    LoggerImpl.d("[signOut] isCurrentPlayer : $isCurrentPlayer")
                    internalSignOut(fApiName, listener)
                } else {
                    // Read again rather than reusing currentPlayerInfo. When no stored session
                    // exists, this passes null to the network sign-out.
                    val playerInfo = AuthV4Account.readPlayerInfo()
                    AuthV4Network.signOut(playerInfo) { resultApi: ResultAPI, _ ->
                        onSignOutFinish(resultApi, fApiName, listener)
                    }
                }
            }
        }
    }

    /**
     * There is no null-listener guard here. The listener is passed on as given, possibly null.
     */
    fun storeCurrentPlayerId(listener: AuthV4.AuthV4StorePlayerIdListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        when {
            !isSetup -> {
                LoggerImpl.w(AuthV4.TAG, "[storeCurrentPlayerId] Need AuthV4 setup first")
                internalStorePlayerId(
                    ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized,"[storeCurrentPlayerId] Need AuthV4 setup first"),
                    fApiName, listener
                )
            }

            // Both the stored session and the in-memory player must exist before the current
            // player can be saved.
            AuthV4Account.readPlayerInfo() == null || AuthV4Account.playerInfo == null -> {
                LoggerImpl.w(AuthV4.TAG, "[storeCurrentPlayerId] Need sign in first.")
                internalStorePlayerId(
                    ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[storeCurrentPlayerId] Need sign in first."),
                    fApiName, listener
                )
            }
            // At most 50 stored ids are allowed. With 49 stored, the write goes ahead and the list
            // reaches 50. With 50 stored, the call is rejected, even if the current player's id is
            // already among them.
            AuthV4Account.accountPlayerIdList.size >= 50 -> {
                LoggerImpl.w(AuthV4.TAG, "[storeCurrentPlayerId] Can't save session more than 50.")
                internalStorePlayerId(
                    ResultAPI(-9, ResultAPI.Code.AuthV4SessionProcessingFail, "[storeCurrentPlayerId] Can't save session more than 50."),
                    fApiName, listener
                )
            }
            // The write happens inside this condition, so it only runs once every earlier branch
            // has failed. Moving this branch above the setup, sign-in or size checks would save
            // the session even when the call is then rejected.
            !AuthV4Account.writePlayerInfoList() -> {
                LoggerImpl.w(AuthV4.TAG, "[storeCurrentPlayerId] Save session failed.")
                internalStorePlayerId(
                    ResultAPI(-8, ResultAPI.Code.AuthV4SessionProcessingFail, "[storeCurrentPlayerId] Save session failed."),
                    fApiName, listener
                )
            }
            else -> internalStorePlayerId(ResultAPI(), fApiName, listener)
        }
    }
}
