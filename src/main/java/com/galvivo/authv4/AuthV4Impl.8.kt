package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4AdultConfirmListener
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4SetupListener
import com.galvivo.AuthV4.AuthV4ShowChatbotInquiryListener
import com.galvivo.AuthV4.AuthV4ShowDeviceManagementListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.auth.AdultConfirmView
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.putCI
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.authv4.DeviceManagement
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * This singleton holds the sign-in state for every caller. isInProgressSign is the one guard
 * against overlapping conflict or sign flows, so each path that sets it must eventually clear it.
 */
object AuthV4Impl : HiveAuthV4 {
    private var checkProviderListener: AuthV4CheckProviderListener? = null
    private var isSetup = false
    private var isInProgressSign = false

    private var recentConflictPlayerInfo: AuthV4.PlayerInfo? = null
    private var recentCustomSignInAuthKey: String? = null

    private val setupScope = CoroutineScope(defaultDispatcher)
    /**
     * Error results go through this handler, so listeners run on the main thread, and only after
     * the public method has returned.
     */
    private val mainLooperHandler = Handler(Looper.getMainLooper())

    /**
     * AuthV4 setup 을 setup 전용 코루틴 스코프에서 시작합니다.
     * Starts the AuthV4 setup on the setup coroutine scope.
     */
    fun setup(setupListener: AuthV4SetupListener?) {
        // Returns at once. Setup runs later on setupScope, so a caller that checks state right
        // after this call may still find isSetup false.
        setupScope.launch {
            setupAction(setupListener)
        }
    }

    /**
     * 성인 인증 화면을 노출하기 위해 사용됩니다.
     * Use it to expose the adult confirmation screen.
     */
    fun showAdultConfirm(listener: AuthV4AdultConfirmListener?) {
        // The caller's method name is taken at entry. Callbacks run later from the handler or a
        // view, where the stack no longer shows the original caller.
        val callMethodName = LoggerImpl.getCallMethodName(2)

        // Null Pointer exception
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showAdultConfirm] AuthV4AdultConfirmListener is null")
            return
        }

        when {
            // The checks run in a fixed order (setup, then in-progress, then signed in), and only
            // the first failing condition is reported.
            !isSetup -> {
                LoggerImpl.w(AuthV4.TAG, "[showAdultConfirm] need setup first")
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthV4NotInitialized,
                    "[showAdultConfirm] need setup first"
                ).let { error ->
                    mainLooperHandler.post {
                        listener.onAuthV4AdultConfirm(callMethodName, error)
                    }
                }
                return
            }
            isInProgressSign -> {
                LoggerImpl.w(AuthV4.TAG, "[selectConflict] Sign is already in progress.")
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthV4InProgress,
                    "[selectConflict] Sign is already in progress."
                ).let { error ->
                    mainLooperHandler.post {
                        listener.onAuthV4AdultConfirm(callMethodName, error)
                    }
                }
                return
            }
            AuthV4Account.playerInfo == null -> {
                LoggerImpl.w(AuthV4.TAG, "[selectConflict] Need sign in first.")
                ResultAPI(
                    -9,
                    ResultAPI.Code.AuthV4NeedSignIn,
                    "[selectConflict] Need sign in first."
                ).let { error ->
                    mainLooperHandler.post {
                        listener.onAuthV4AdultConfirm(callMethodName, error)
                    }
                }
                return
            }
            else -> {
                // On success the view's own fApiName is ignored. The listener gets the name
                // captured at entry, and it is called directly rather than posted.
                AdultConfirmView(
                    HiveActivity.getRecentActivity(),
                    object : AuthV4AdultConfirmListener {
                        override fun onAuthV4AdultConfirm(
                            fApiName: String?,
                            resultAPI: ResultAPI?
                        ) {
                            listener.onAuthV4AdultConfirm(callMethodName, resultAPI)
                        }
                    }).show()
            }
        }
    }

    /**
     * 여러 소셜의 아이디 중 선택하여 로그인할 수 있도록 선택 화면을 노출합니다.
     * If you choose one of the IDs, log in with the social ID.
     */
    fun showConflictSelection(
        currentPlayerData: Map<String, Any>?,
        conflictPlayerData: Map<String, Any>?,
        listener: AuthV4SignInListener?
    ) {
        // The player and conflict state is read once here. Later changes to the recent fields do
        // not affect this call.
        val callMethodName = LoggerImpl.getCallMethodName(2)
        val currentPlayerInfo = AuthV4Account.playerInfo
        val conflictPlayerInfo = recentConflictPlayerInfo
        val customSignInAuthKey = recentCustomSignInAuthKey

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showConflictSelection] AuthV4SignInListener is null")
            return
        }

        when {
            !isSetup -> {
                LoggerImpl.w(AuthV4.TAG, "[showConflictSelection] Need AuthV4 setup first")
                onSignInFinish(
                    ResultAPI(
                        -7,
                        ResultAPI.Code.AuthV4NotInitialized,
                        "[showConflictSelection] Need AuthV4 setup first"
                    ), null, callMethodName, listener
                )
                return
            }
            isInProgressSign -> {
                LoggerImpl.w(AuthV4.TAG, "[showConflictSelection] Sign is already in progress")
                onSignInFinish(
                    ResultAPI(
                        -3,
                        ResultAPI.Code.AuthV4InProgress,
                        "[showConflictSelection] Sign is already in progress"
                    ), null, callMethodName, listener
                )
                return
            }
            currentPlayerInfo == null -> {
                LoggerImpl.w(AuthV4.TAG, "[showConflictSelection] Need sign in first.")
                onSignInFinish(
                    ResultAPI(
                        -9,
                        ResultAPI.Code.AuthV4NeedSignIn,
                        "[showConflictSelection] Need sign in first."
                    ), null, callMethodName, listener
                )
                return
            }
            conflictPlayerInfo == null -> {
                LoggerImpl.w(AuthV4.TAG, "[showConflictSelection] Conflict PlayerInfo is null.")
                onSignInFinish(
                    ResultAPI(
                        -1,
                        ResultAPI.Code.AuthV4InvalidConflictInfo,
                        "[showConflictSelection] Conflict PlayerInfo is null."
                    ), null, callMethodName, listener
                )
                return
            }
            (currentPlayerData == null) && (conflictPlayerData == null) -> {
                LoggerImpl.w(AuthV4.TAG, "[showConflictSelection] currentPlayerData, conflictPlayerData is null.")
                onSignInFinish(
                    ResultAPI(
                        -1,
                        ResultAPI.Code.AuthV4InvalidConflictInfo,
                        "[showConflictSelection] currentPlayerData, conflictPlayerData is null."
                    ), null, callMethodName, listener
                )
                return
            }
        }

        // A null or blank custom auth key selects the standard provider map; any other key selects
        // the custom map. Only the first value is used. If that map is empty, the result is null,
        // which is reported as AuthV4InvalidConflictInfo.
        val providerInfo = when {
            ((customSignInAuthKey == null) || customSignInAuthKey.isBlank()) -> {
                conflictPlayerInfo.providerInfoData.values.iterator().let { iterator ->
                    if (iterator.hasNext()) iterator.next() else null
                }
            }
            else -> conflictPlayerInfo.customProviderInfoData.values.iterator().let { iterator ->
                if (iterator.hasNext()) iterator.next() else null
            }
        }

        if (providerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[showConflictSelection] Conflict ProviderInfo is null. ")
            onSignInFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "[showConflictSelection] Conflict ProviderInfo is null. "
                ),
                null,
                callMethodName,
                listener
            )
            return
        } else {
            val providerType: AuthV4.ProviderType = providerInfo.providerType
            isInProgressSign = true
            val didString: String = HiveLifecycle.getDid()

            val jsonParams: JSONObject = JSONObject().putCI()
            var jsonCurrentPlayer: JSONObject? = null
            var jsonConflictPlayer: JSONObject? = null
            try {
                if (currentPlayerData != null) {
                    // "player_id" must be a boxed Long. An Int value, or a missing key, throws
                    // here. The exception is caught below and reported as AuthV4JsonException.
                    val playerIdFromData: Long = (currentPlayerData["player_id"] as Long)
                    // Each map goes into whichever slot matches its player id, and a map matching
                    // neither player is dropped. If both maps carry the same id, the
                    // conflictPlayerData block runs second and overwrites the slot.
                    if (currentPlayerInfo.playerId == playerIdFromData) {
                        jsonCurrentPlayer = Android.mapToJSON(currentPlayerData) as JSONObject
                    } else if (conflictPlayerInfo.playerId == playerIdFromData) {
                        jsonConflictPlayer = Android.mapToJSON(currentPlayerData) as JSONObject
                    }
                }

                if (conflictPlayerData != null) {
                    val playerIdFromData: Long = (conflictPlayerData["player_id"] as Long)
                    if (currentPlayerInfo.playerId == playerIdFromData) {
                        jsonCurrentPlayer = Android.mapToJSON(conflictPlayerData) as JSONObject
                    } else if (conflictPlayerInfo.playerId == playerIdFromData) {
                        jsonConflictPlayer = Android.mapToJSON(conflictPlayerData) as JSONObject
                    }
                }

                jsonParams.put(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                jsonParams.put(HiveKeys.KEY_did, didString)
                jsonParams.put(HiveKeys.KEY_sdk_version, "4.25.8.0")
                jsonParams.put(HiveKeys.KEY_os_version, Android.getOSVersion())
                jsonParams.put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
                jsonParams.put(HiveKeys.KEY_os, Platform.getPlatform())
                jsonParams.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
                jsonParams.put(HiveKeys.KEY_country, Android.getCountry())
                jsonParams.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())

                // The view is chosen from the filled slots. Both filled gives "bs", only the
                // conflict slot gives "switch", and only the current slot gives "bind". Neither
                // filled throws, and the throw becomes AuthV4JsonException.
                when {
                    (jsonCurrentPlayer != null) && (jsonConflictPlayer != null) -> {
                        jsonParams.put(HiveKeys.KEY_view_id, "bs")
                    }
                    (jsonCurrentPlayer == null) && (jsonConflictPlayer != null) -> {
                        // switch
                        jsonParams.put(HiveKeys.KEY_view_id, "switch")
                    }
                    (jsonCurrentPlayer != null) && (jsonConflictPlayer == null) -> {
                        // bind
                        jsonParams.put(HiveKeys.KEY_view_id, "bind")
                    }
                    else -> {
                        throw Exception("currentPlayerData and conflictPlayerData are invalid.")
                    }
                }

                // The array order is the current player first, then the conflict player, skipping
                // whichever is absent.
                val jsonArray: JSONArray = JSONArray()

                jsonCurrentPlayer?.let {
                    jsonArray.put(it)
                }

                jsonConflictPlayer?.let {
                    jsonArray.put(it)
                }

                jsonParams.put(HiveKeys.KEY_data, jsonArray)
            } catch (e: Exception) {
                // The stack trace is printed only when Configuration.useLog is on. The warning log
                // and the listener result happen either way.
                if (Configuration.useLog) {
                    e.printStackTrace()
                }
                val message = "[selectLogin] invalid post data: $e"
                LoggerImpl.w(AuthV4.TAG, message)
                onSignInFinish(
                    ResultAPI(
                        -1,
                        ResultAPI.Code.AuthV4JsonException,
                        message
                    ), null, callMethodName, listener
                )
                return
            }

            HiveUiActivity.launch(
                HiveActivity.getRecentActivity(),
                object : AuthV4ProviderHiveListener {
                    override fun onAuthV4ProviderHive(
                        fApiName: String?,
                        resultAPI: ResultAPI?,
                        map: ResultAccount.ProviderAuthorizeData?
                    ) {
                        // An explicit failure clears the in-progress flag and reports the error
                        // with no player info.
                        if ((resultAPI != null) && resultAPI.isFailed()) {
                            isInProgressSign = false
                            onSignInFinish(resultAPI, null, callMethodName, listener)
                            return
                        } else if (map is ResultAccount.CenterAuthorizeData) {
                            // The flag is cleared before the center login starts, so new sign
                            // calls are accepted while loginWithCenterAuthorizeData is still
                            // running.
                            isInProgressSign = false

                            AuthV4ProviderHive.loginWithCenterAuthorizeData(
                                providerType,
                                map,
                                object : AuthV4ProviderHiveListener {
                                    override fun onAuthV4ProviderHive(
                                        fApiName: String?,
                                        resultAPI: ResultAPI?,
                                        map: ResultAccount.ProviderAuthorizeData?
                                    ) {
                                        // AuthV4Account.playerInfo is read when this callback
                                        // fires, not the snapshot taken at entry.
                                        onSignInFinish(
                                            resultAPI,
                                            AuthV4Account.playerInfo,
                                            callMethodName,
                                            listener
                                        )
                                    }
                                })
                            return
                        }
                    }
                }
            )
        }
    }

    /**
     * 프로바이더 확인 리스너를 설정합니다.
     * Sets the listener used to check providers.
     */
    fun setCheckProviderListener(checkProviderListener: AuthV4CheckProviderListener?) {
        this.checkProviderListener = checkProviderListener
    }

    /**
    Facebook 로그인 시 필요한 퍼미션을 설정합니다.
    Sets the permissions required for Facebook sign in.
     */
    fun setFacebookPermission(permission: MutableList<String>?){
        // A null list is ignored, so the previously set Facebook permissions stay in effect.
        permission?.let {
            com.galvivo.core.Configuration.setFacebookPermissionList(permission)
        }
    }

    /**
     * 로그인 완료 후 발생하는 충돌이 있는 서버 플레이어 정보를 설정합니다.
     * You need to set up this PlayerInfo call to handle conflicts.
     */
    fun setRecentConflictPlayerInfo(playerInfo: AuthV4.PlayerInfo) {
        recentConflictPlayerInfo = playerInfo
    }

    /**
     * Unlike setCheckProviderListener, which stores null and so clears the listener, this method
     * rejects null and keeps the existing one.
     */
    fun setProviderChangedListener(listener: AuthV4CheckProviderListener?) {
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[setProviderChangedListener] AuthV4SignInListener is null")
            return
        }
        this.checkProviderListener = listener
    }

    /**
     * 연동을 결정을 전달합니다.
     * Forward conflicting decisions.
     */
    fun selectConflict(selectedPlayerId: Long, listener: AuthV4SignInListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        val currentPlayerInfo = AuthV4Account.playerInfo
        val conflictPlayerInfo = recentConflictPlayerInfo
        val customSignInAuthKey = recentCustomSignInAuthKey

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[selectConflict] AuthV4SignInListener is null.")
            return
        }

        when {
            !isSetup -> {
                LoggerImpl.w(AuthV4.TAG, "[selectConflict] Need AuthV4 setup first.")
                onSignInFinish(
                    ResultAPI(
                        -7,
                        ResultAPI.Code.AuthV4NotInitialized,
                        "[selectConflict] Need AuthV4 setup first."
                    ), null, callMethodName, listener
                )
                return
            }
            isInProgressSign -> {
                LoggerImpl.w(AuthV4.TAG, "[selectConflict] Sign is already in progress.")
                onSignInFinish(
                    ResultAPI(
                        -3,
                        ResultAPI.Code.AuthV4InProgress,
                        "[selectConflict] Sign is already in progress."
                    ), null, callMethodName, listener
                )
                return
            }
            currentPlayerInfo == null -> {
                LoggerImpl.w(AuthV4.TAG, "[selectConflict] Need sign in first.")
                onSignInFinish(
                    ResultAPI(
                        -9,
                        ResultAPI.Code.AuthV4NeedSignIn,
                        "[selectConflict] Need sign in first."
                    ), null, callMethodName, listener
                )
                return
            }
            (conflictPlayerInfo == null) || conflictPlayerInfo.isGuest -> {
                LoggerImpl.w(AuthV4.TAG, "[selectConflict] Conflict PlayerInfo is null.")
                onSignInFinish(
                    ResultAPI(
                        -1,
                        ResultAPI.Code.AuthV4InvalidConflictInfo,
                        "[selectConflict] Conflict PlayerInfo is null."
                    ), null, callMethodName, listener
                )
                return
            }
        }

        val providerInfo = when {
            ((customSignInAuthKey == null) || customSignInAuthKey.isBlank()) -> {
                conflictPlayerInfo.providerInfoData.values.iterator().let { iterator ->
                    if (iterator.hasNext()) iterator.next() else null
                }
            }
            else -> conflictPlayerInfo.customProviderInfoData.values.iterator().let { iterator ->
                if (iterator.hasNext()) iterator.next() else null
            }
        }

        if (providerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[selectConflict] Conflict ProviderInfo is null. ")
            onSignInFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "[selectConflict] Conflict ProviderInfo is null. "
                ), null, callMethodName, listener
            )
            return
        }

        // The flag is set only after every validation has passed. An early return above leaves it
        // untouched.
        isInProgressSign = true

        // Only an id equal to the current player's selects bind. Any other id selects switch, even
        // one that matches neither player. For example, with current 100 and conflict 200, passing
        // 100 binds, while 200 or 300 switches.
        val hasSameSocialId = (currentPlayerInfo.playerId == selectedPlayerId)
        if (hasSameSocialId) {
            internalSelectConflictBind(currentPlayerInfo, conflictPlayerInfo, providerInfo, callMethodName, listener)
        } else {
            internalSelectConflictSwitch(currentPlayerInfo, providerInfo, customSignInAuthKey, callMethodName, listener)
        }
    }

    /**
     * 챗봇 화면을 노출하기 위해 사용됩니다.
     * Use it to expose the chatbot inquiry.
     */
    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4ShowChatbotInquiryListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        val currentPlayerInfo = AuthV4Account.playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showChatbotInquiry] AuthV4ShowChatbotInquiryListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showChatbotInquiry] Need AuthV4 setup first.")
            ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[showChatbotInquiry] Need AuthV4 setup first."
            ).let { error ->
                mainLooperHandler.post {
                    listener.onAuthV4ShowChatbotInquiry(callMethodName, error)
                }
            }
            return
        }

        // A membership session is fetched only when the current player has a HIVE provider entry
        // and the stored session is null or blank. With no signed-in player, the expression is
        // false and the inquiry opens directly.
        val isNeedHiveMembershipSession = (currentPlayerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE) != null) &&
            AuthV4ProviderHive.getMembershipSession().isNullOrBlank()
        if (isNeedHiveMembershipSession) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(currentPlayerInfo) { resultAPI ->
                if (resultAPI.isSuccess()) {
                    internalShowChatbotInquiry(callMethodName, additionalInfo, listener)
                } else {
                    // The numeric code here is the enum's own value, not a fixed negative number
                    // like the other errors.
                    ResultAPI(
                        ResultAPI.Code.AuthV4GetMembershipSessionFail.value,
                        ResultAPI.Code.AuthV4GetMembershipSessionFail,
                        "[showChatbotInquiry] getMembershipSessionFromPlayerInfo fail. ${resultAPI.getMessage()}"
                    ).let { error ->
                        mainLooperHandler.post {
                            listener.onAuthV4ShowChatbotInquiry(callMethodName, error)
                        }
                    }
                }
            }
        } else {
            internalShowChatbotInquiry(callMethodName, additionalInfo, listener)
        }
    }

    /**
     * 기기를 관리하기 위한 화면을 노출하기 위해 사용됩니다.
     * Use to display a screen to manage your device.
     */
    fun showDeviceManagement(listener: AuthV4ShowDeviceManagementListener) {
        // This method has no setup or sign-in check, and results reach the listener directly from
        // the module callback without main-thread posting.
        LoggerImpl.i("[showDeviceManagement] show")
        // isRealNameCert is true when the U13 age gate is on, or when there is no player, or when
        // the player is a guest. For example, a signed-in non-guest with the gate off gives false,
        // and no player at all gives true.
        val isRealNameCert = com.galvivo.core.Configuration.getAgeGateU13() || (AuthV4Account.playerInfo?.isGuest == false).not()
        val hiveDeviceManagement: DeviceManagement? =
            HiveModuleManager.getHiveModule(DeviceManagement::class.java.name) as? DeviceManagement
        // The module is looked up by the DeviceManagement class name. When it is not registered,
        // the listener gets -13 CommonLibraryMissing instead.
        hiveDeviceManagement?.show(HiveActivity.getRecentActivity(), HiveLifecycle.getAccount(), isRealNameCert) { resultAPI ->
            listener.onAuthV4ShowDeviceManagement(resultAPI)
        } ?: kotlin.run {
            listener.onAuthV4ShowDeviceManagement(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HiveDeviceManagement"
                )
            )
        }
    }

}
