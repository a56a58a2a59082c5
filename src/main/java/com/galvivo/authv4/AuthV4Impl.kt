package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4DeletePlayerIdListener
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4GetHashedDiListener
import com.galvivo.AuthV4.AuthV4GetProfileListener
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.AuthV4SetupListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.protocol.authv4.Blacklist
import com.galvivo.protocol.authv4.Disconnect
import com.galvivo.protocol.provision.GetMaintenance
import com.galvivo.ui.HiveUiActivity
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

object AuthV4Impl : HiveAuthV4 {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings. Because each
     * context carries its own Job, coroutines launched with it are parented to that Job, not to
     * setupScope's.
     */
    internal val defaultDispatcher: CoroutineContext = Dispatchers.Default + SupervisorJob()
    internal val ioDispatcher: CoroutineContext = Dispatchers.IO + SupervisorJob()

    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    private val setupScope: CoroutineScope = CoroutineScope(defaultDispatcher)

    const val AUTHV4_AGREEMENT_ACTION = "com.galvivo.authv4.AUTHV4_AGREEMENT"

    internal var isAutoSignIn = false

    internal var internalAuthV4SetupListener: AuthV4SetupListener? = null

    internal var isSetup = false
    internal var isInProgressSetup = false
    internal var isInProgressSign = false
    internal var isInProgressTerms = false

    private var isInProgressDeletePlayerId = false

    private var idpList: ArrayList<ProviderType> = arrayListOf()
    private var checkProviderListener: AuthV4CheckProviderListener? = null

    internal var recentCustomSignInAuthKey: String? = null
    internal var recentConflictPlayerInfo: PlayerInfo? = null

    // MARK: - Setup

    fun checkEmulator() {
        // The stored detector name and cause let the analytics log be sent only when the result
        // changes. Nothing stored and nothing detected sends nothing. A first detection stores
        // both values. A repeat with the same name and cause is silent.
        val prefDetector = Property.INSTANCE.getValue("EmulatorDetector", "")
        val prefCause = Property.INSTANCE.getValue("EmulatorCause", "")

        val activity = HiveActivity.getRecentActivity()
        val emulatorDetector = EmulatorDetector(activity)
        try {
            val emulatorResult = emulatorDetector.checkEmulator()
            // Debug aid: with logging on, the cause is copied to the clipboard and the emulator
            // name is toasted on the main thread.
            if (emulatorResult != null && Configuration.useLog) {
                Android.runOnMainThread(Runnable {
                    Android.copyToClipboard(activity, "EmulatorDetector", emulatorResult.cause)
                    Toast.makeText(activity, emulatorResult.emulatorName, Toast.LENGTH_LONG).show()
                })

            }
            if (prefDetector.isEmpty() && emulatorResult != null) {
                Property.INSTANCE.setValue("EmulatorDetector", emulatorResult.emulatorName)
                Property.INSTANCE.setValue("EmulatorCause", emulatorResult.cause)
                AnalyticsImpl.sendClientEmulatorBaseDataLog(emulatorResult.emulatorName, emulatorResult.cause)
            } else if (prefDetector.isNotEmpty() && emulatorResult == null) {
                Property.INSTANCE.setValue("EmulatorCause", "")
                AnalyticsImpl.sendClientEmulatorBaseDataLog(prefDetector, "")
                Property.INSTANCE.setValue("EmulatorDetector", prefDetector)
            } else if (prefDetector.isNotEmpty() && emulatorResult != null) {

                // Same emulator with a new cause only updates and logs the cause. A different
                // emulator replaces both stored values.
                if (prefDetector == emulatorResult.emulatorName) {
                    if (prefCause != emulatorResult.cause) {
                        Property.INSTANCE.setValue("EmulatorCause", emulatorResult.cause)
                        AnalyticsImpl.sendClientEmulatorBaseDataLog(prefDetector, emulatorResult.cause)
                    }
                } else {

                    Property.INSTANCE.setValue("EmulatorDetector", emulatorResult.emulatorName)
                    Property.INSTANCE.setValue("EmulatorCause", emulatorResult.cause)
                    AnalyticsImpl.sendClientEmulatorBaseDataLog(emulatorResult.emulatorName, emulatorResult.cause)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun checkGDPRAgreement(playerInfo: PlayerInfo, callback: () -> Unit) {
        // The agreement UI appears only when the policy applies and has a non-blank URL. Every
        // path, including a failed put, invokes callback exactly once, so the caller always
        // continues.
        AuthV4Network.getPolicy(playerInfo, "GDPR") { result, dto ->
            if (result.isSuccess && dto.response.isPolicy && dto.response.url.isNotBlank()) {
                val data = JSONObject().putCI()
                try {
                    data.put(HiveKeys.KEY_uid, dto.response.idpUserId)
                } catch (e: Exception) {
                    val errorMessage = "[signIn] invalid post data. $e"
                    LoggerImpl.w(AuthV4.TAG, errorMessage)
                    callback.invoke()
                    return@getPolicy
                }
                val postData = data.toString()
                HiveUiActivity.launch(HiveActivity.recentActivity, GdprWebViewLifecycle(dto, postData, callback))
            } else {
                callback.invoke()
            }
        }
    }

    @JvmStatic
    fun checkMaintenance(showDialog: Boolean, listener: AuthV4MaintenanceListener) {
        val apiName = "AuthV4.getMaintenance"
        if (Configuration.useLog) {
            LoggerImpl.apiLog(AuthV4.TAG, apiName, showDialog, listener)
        }
        mainLooperHandler.post {
            if (Configuration.useLog) {
                LoggerImpl.i(AuthV4.TAG, "[Setup : 2. call getMaintenance]")
            }
            AuthV4Network.getMaintenance(false) { resultApi, getMaintenance, list ->
                checkMaintenanceResponse(showDialog, apiName, resultApi, listener, getMaintenance, list)
            }
        }
    }

    private fun checkMaintenanceResponse(showDialog: Boolean, apiName: String, resultApi: ResultAPI, listener: AuthV4MaintenanceListener, getMaintenance: GetMaintenance, list: ArrayList<AuthV4MaintenanceInfo>) {
        // The funnel log is sent for every maintenance response, successful or not.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SERVER_MAINTENANCE_POPUP)

        if (resultApi.isSuccess) {
            // The dialog chain runs only when showDialog is set and the list is non-empty. The
            // listener is then called from the dismiss listener after all entries finish, not
            // here.
            if (showDialog && list.isNotEmpty()) {
                mainLooperHandler.post(createMaintenanceRunnable(0, list, checkMaintenanceDismissListener(apiName, resultApi, listener, list)))
            } else {
                mainLooperHandler.post {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
                    listener.onAuthV4Maintenance(resultApi, list)
                }
            }
        } else {
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
                listener.onAuthV4Maintenance(resultApi, list)
            }
        }
    }

    // Reports the maintenance result once every maintenance popup is dismissed
    private fun checkMaintenanceDismissListener(apiName: String, resultApi: ResultAPI, listener: AuthV4MaintenanceListener, list: ArrayList<AuthV4MaintenanceInfo>): MaintenanceDialog.OnDismissListener {
        return MaintenanceDialog.OnDismissListener {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
            listener.onAuthV4Maintenance(resultApi, list)
        }
    }


    private fun checkBlacklist(showDialog: Boolean, listener: AuthV4MaintenanceListener) {
        val apiName = "getBlacklist"
        if (Configuration.useLog) {
            LoggerImpl.d(AuthV4.TAG, "[Setup : 2. call getBlacklist]")
        }

        // Without a signed-in player, no request is made and the listener gets AuthV4NeedSignIn
        // (-9) with a null list.
        if (AuthV4Account.getPlayerInfo() != null) {
            AuthV4Network.getBlacklist() { result, blacklist, maintenanceInfo ->
                handleBlacklistResult(showDialog, listener, apiName, result, blacklist, maintenanceInfo)
            }
        } else {
            mainLooperHandler.post {
                notifyBlacklistNeedSignIn(apiName, "checkBlacklist: signInHiveId : null", listener)
            }
        }
    }

    private fun notifyBlacklistNeedSignIn(apiName: String, message: String, listener: AuthV4MaintenanceListener) {
        val resultApi = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, message)
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
        listener.onAuthV4Maintenance(resultApi, null)
    }

    private fun notifyBlacklistResult(apiName: String, listener: AuthV4MaintenanceListener, resultApi: ResultAPI) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
        listener.onAuthV4Maintenance(resultApi, null)
    }

    fun createMaintenanceRunnable(index: Int, list: ArrayList<AuthV4MaintenanceInfo>, dismissListener: MaintenanceDialog.OnDismissListener): Runnable {
        // Walks the maintenance entries in order, starting at index 0. Each entry runs its app
        // update flow; success moves on to the next entry, failure shows the maintenance dialog of
        // the entry (MaintenanceLifecycle), whose dismissal moves on likewise. The dismiss listener
        // fires once, after the last entry. Example: with 2 entries, index 1 succeeds, nextIndex is
        // 2, 2 <= 2, so the listener fires. Callers must pass an index below list.size, because
        // list[index] is read directly.
        LoggerImpl.i(AuthV4.TAG, "[Setup : $index. process Maintenance : create Maintenance Runnable]")
        return Runnable {
            val appUpdate = AppUpdate
            val appUpdateType = appUpdate.appUpdateType(list[index])
            appUpdate.launchAppUpdateFlow(appUpdateType) { result ->
                if (result) {
                    val nextIndex = index + 1
                    if (list.size <= nextIndex) {
                        dismissListener.onDismiss { _, _ -> }
                    } else {
                        mainLooperHandler.post(createMaintenanceRunnable(nextIndex, list, dismissListener))
                    }
                } else {
                    HiveUiActivity.launch(HiveActivity.recentActivity, MaintenanceLifecycle(list, index, dismissListener))
                }
            }
        }
    }

    private fun handleBlacklistResult(showDialog: Boolean, listener: AuthV4MaintenanceListener, apiName: String, result: ResultAPI, blacklist: Blacklist, maintenanceInfo: AuthV4MaintenanceInfo?) {
        // Any failure is reported as a generic network error (-5) with a null list. The original
        // result is not passed on.
        if (result.isFailure) {
            mainLooperHandler.post {
                listener.onAuthV4Maintenance(ResultAPI(-5, ResultAPI.Code.AuthV4NetworkError, ""), null)
            }
        } else if (maintenanceInfo != null) {
            // A single maintenance entry is wrapped in a one-element list so the listener gets the
            // same list type as getMaintenance.
            val list = ArrayList<AuthV4MaintenanceInfo>().apply { add(maintenanceInfo) }
            if (showDialog) {
                AuthV4Network.showBlacklistDialog(blacklist.response, result, BlacklistMaintenanceListener(apiName, listener, list))
            } else {
                mainLooperHandler.post {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
                    listener.onAuthV4Maintenance(result, list)
                }
            }
        } else {
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
                listener.onAuthV4Maintenance(result, null)
            }
        }
    }

    private fun getMaintenanceActionType(type: AuthV4MaintenanceActionType): MaintenanceDialog.MaintenanceActionType {
        // Exhaustive when: a new AuthV4MaintenanceActionType value stops compiling until it is
        // mapped here.
        return when (type) {
            AuthV4MaintenanceActionType.UNDEFINED -> MaintenanceDialog.MaintenanceActionType.UNDEFINED
            AuthV4MaintenanceActionType.TIMEOVER -> MaintenanceDialog.MaintenanceActionType.TIMEOVER
            AuthV4MaintenanceActionType.OPEN_URL -> MaintenanceDialog.MaintenanceActionType.OPEN_URL
            AuthV4MaintenanceActionType.EXIT -> MaintenanceDialog.MaintenanceActionType.EXIT
            AuthV4MaintenanceActionType.DONE -> MaintenanceDialog.MaintenanceActionType.DONE
        }
    }

    private fun notifyMaintenanceResult(apiName: String, listener: AuthV4MaintenanceListener, resultApi: ResultAPI) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
        listener.onAuthV4Maintenance(resultApi, null)
    }

    // MARK: - disconnect

    private fun handleDisconnectResult(providerType: ProviderType?, playerInfo: PlayerInfo, customProviderName: String?, apiName: String, listener: AuthV4DisconnectListener?, resultApi: ResultAPI, disconnect: Disconnect) {
        if (resultApi.isSuccess) {
            // The provider is removed from the stored player info before logout. So even when the
            // adapter is missing (-13), the local link is already gone.
            if (providerType != null) {
                playerInfo.providerInfoData.remove(providerType)
                AuthV4Account.writePlayerInfo(playerInfo)
                val providerAdapter = AuthV4ProviderAdapter.getInstance(providerType)
                if (providerAdapter == null) {
                    val errorMessage = "[disconnect] this provider type is invalid. : $providerType"
                    LoggerImpl.w(AuthV4.TAG, errorMessage)
                    isInProgressSign = false
                    onDisconnectFinish(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, errorMessage), apiName, listener)
                } else {
                    providerAdapter.logout {
                        // isInProgressSign is cleared on every path before the listener is called.
                        // For -12 it is cleared only once the blacklist dialog completes.
                        isInProgressSign = false
                        onDisconnectFinish(resultApi, apiName, listener)
                    }
                }
            } else {
                playerInfo.customProviderInfoData.remove(customProviderName)
                AuthV4Account.writePlayerInfo(playerInfo)
                isInProgressSign = false
                onDisconnectFinish(resultApi, apiName, listener)
            }
        } else if (resultApi.errorCode == -12) {
            // Error code -12 means the player is blacklisted; the result reaches the listener only
            // after the dialog is completed.
            AuthV4Network.showBlacklistDialog(disconnect.response, resultApi, DisconnectMaintenanceListener(apiName, listener))
        } else {
            isInProgressSign = false
            onDisconnectFinish(resultApi, apiName, listener)
        }
    }

    // MARK: - getProfile

    private fun notifyGetProfileResult(apiName: String, resultApi: ResultAPI, listener: AuthV4GetProfileListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
        listener.onAuthV4GetProfile(resultApi, null)
    }

    private fun handleGetProfileResult(playerInfo: PlayerInfo, apiName: String, listener: AuthV4GetProfileListener, resultApi: ResultAPI, profileInfoList: ArrayList<ProfileInfo>?) {
        if (resultApi.isSuccess && profileInfoList != null) {
            // Refresh the stored name and image of the signed-in player
            for (profileInfo in profileInfoList) {
                // Only the entry matching the signed-in playerId updates the stored name and
                // image. Storage is written once, then the loop stops.
                if (playerInfo.playerId == profileInfo.playerId) {
                    playerInfo.playerName = profileInfo.playerName
                    playerInfo.playerImageUrl = profileInfo.playerImageUrl
                    AuthV4Account.writePlayerInfo(playerInfo)
                    break
                }
            }
        }
        // The listener gets the full list on failure too, and that list may be null.
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
            listener.onAuthV4GetProfile(resultApi, profileInfoList)
        }
    }

    // MARK: - PlayerInfo

    /**
     * playerId에 해당되는 저장된 PlayerInfo를 삭제
     */
    @JvmStatic
    fun deleteStoredPlayerId(playerId: Long, listener: AuthV4DeletePlayerIdListener?) {
        val apiName = "AuthV4.deleteStoredPlayerId"

        // Only one delete runs at a time; a second call gets AuthV4AlreadyInProgress (-27). The
        // flag is cleared on every completion path.
        if (isInProgressDeletePlayerId) {
            listener?.onAuthV4DeletePlayerId(ResultAPI(-27, ResultAPI.Code.AuthV4AlreadyInProgress, apiName))
            return
        } else {
            isInProgressDeletePlayerId = true
        }

        setupScope.launch(ioDispatcher) {
            val playerInfo = AuthV4Account.getPlayerInfo()
            if (playerInfo != null) {

                // The currently signed-in player cannot be deleted this way. That request is
                // rejected with AuthV4RequestMismatch (-29) and nothing is removed.
                if (playerInfo.playerId == playerId) {
                    isInProgressDeletePlayerId = false
                    mainLooperHandler.post {
                        listener?.onAuthV4DeletePlayerId(ResultAPI(-29, ResultAPI.Code.AuthV4RequestMismatch,"[AuthV4.deleteStoredPlayerId] current login playerId = playerId"))
                    }
                    return@launch
                }

                // While signed in, the server sign-out for playerId must succeed before local data
                // is removed.
                AuthV4Network.signOut(playerInfo, playerId) { result, _ ->
                    handleDeletePlayerIdResult(listener, result, playerId)
                }
                return@launch
            } else {
                // With no signed-in player, only local data is removed. The result is still
                // AuthV4InvalidSession (-1), and this listener runs on the IO coroutine, not the
                // main looper.
                try {
                    AuthV4Account.removePlayerInfoList(playerId)
                    listener?.onAuthV4DeletePlayerId(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidSession, "[AuthV4.deleteStoredPlayerId] playerInfo is null. remove playerId in local"))
                } catch (e: Exception) {
                    listener?.onAuthV4DeletePlayerId(ResultAPI(ResultAPI.Code.Fail, "${e}"))
                }

                isInProgressDeletePlayerId = false
            }
        }

    }

    private fun handleDeletePlayerIdResult(listener: AuthV4DeletePlayerIdListener?, result: ResultAPI, playerId: Long) {
        // InvalidSession counts as success here, so the local entry is removed and the listener
        // gets a default ResultAPI.
        if (result.code == ResultAPI.Code.Success || result.code == ResultAPI.Code.AuthV4InvalidSession) {
            LoggerImpl.d("[signOut] resultApi : $result, remove session data")
            AuthV4Account.removePlayerInfoList(playerId)
            listener?.onAuthV4DeletePlayerId(ResultAPI())
        } else {
            listener?.onAuthV4DeletePlayerId(result)
        }
        isInProgressDeletePlayerId = false
    }

    // MARK: - getAPIPlayerID

    /**
     * APIPlayerId 값 반환
     *
     * @return APIPlayerId 값
     */
    @JvmStatic
    fun getAPIPlayerID(): String? {
        val playerInfo = AuthV4Account.getPlayerInfo()
        // Returns null when no player is signed in.
        return playerInfo?.apiPlayerId
    }

    // MARK: - serviceSetup
    @JvmStatic
    fun serviceSetup(listener: AuthV4SetupListener?) {
        mainLooperHandler.post { setupService() }
    }

    // MARK: - getHashedDi

    fun getHashedDi(inputPlayerId: String, listener: AuthV4GetHashedDiListener) {
        // Before setup completes, the listener gets NotInitialized synchronously on the caller's
        // thread.
        if (!isSetup) {
            listener.onAuthV4GetHashedDi(ResultAPI(ResultAPI.Code.NotInitialized, ResultAPI.Code.NotInitialized.name), null)
            return
        }

        setupScope.launch(ioDispatcher) {
            AuthV4Network.getHashedDi(inputPlayerId) { resultApi, hashedDi ->
                handleHashedDiResult(listener, resultApi, hashedDi)
            }
        }
    }

    private fun handleHashedDiResult(listener: AuthV4GetHashedDiListener, resultApi: ResultAPI, hashedDi: String?) {
        // The listener is always called on the main dispatcher, whatever thread delivered the
        // network result.
        CoroutineScope(Dispatchers.Main).launch {
            listener.onAuthV4GetHashedDi(resultApi, hashedDi)
        }
    }


}
