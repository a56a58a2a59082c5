/*
 * Runs the account side of the SDK as one singleton: the setup steps (metadata, blocked country,
 * provisioning, IdP list, agreements, maintenance), sign-in by provider, guest, stored player or
 * auth key, connecting and disconnecting providers, conflict handling, sign-out, and the terms,
 * inquiry, profile and device pages. Most public entry points first check shared flags such as
 * isSetup and isInProgressSign and answer a failed check with a ResultAPI. Otherwise they set
 * isInProgressSign where a sign operation starts and hand off to AuthV4Network requests, provider
 * adapters or HiveUiActivity pages. Those callbacks end in the onXxxFinish methods, which clear
 * the flag where needed and post the listener call through mainLooperHandler. Fields such as
 * recentConflictPlayerInfo, recentCustomSignInAuthKey and idpList carry state from one call to a
 * later one, so the conflict methods only work after a connect or sign-in has stored a conflict.
 */
package com.galvivo.authv4

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.widget.Toast
import androidx.core.net.toUri
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4AdultConfirmListener
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4ConnectListener
import com.galvivo.AuthV4.AuthV4DeletePlayerIdListener
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4GetHashedDiListener
import com.galvivo.AuthV4.AuthV4GetProfileListener
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.AuthV4PlayerIdListListener
import com.galvivo.AuthV4.AuthV4ProviderFriendsListener
import com.galvivo.AuthV4.AuthV4SetupListener
import com.galvivo.AuthV4.AuthV4ShowChatbotInquiryListener
import com.galvivo.AuthV4.AuthV4ShowDeviceManagementListener
import com.galvivo.AuthV4.AuthV4ShowInquiryListener
import com.galvivo.AuthV4.AuthV4ShowMyInquiryListener
import com.galvivo.AuthV4.AuthV4ShowProfileListener
import com.galvivo.AuthV4.AuthV4ShowTermsListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.AuthV4.TAG
import com.galvivo.Const
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.AdultConfirmView
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.StringUtil
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.logger.LoggerImpl.apiCallbackLog
import com.galvivo.logger.LoggerImpl.d
import com.galvivo.logger.LoggerImpl.i
import com.galvivo.logger.LoggerImpl.iL
import com.galvivo.logger.LoggerImpl.iR
import com.galvivo.logger.LoggerImpl.w
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.module.interfaces.authv4.AdultConfirm
import com.galvivo.module.interfaces.authv4.DeviceManagement
import com.galvivo.module.interfaces.authv4.GoogleRecaptcha
import com.galvivo.permission.PermissionImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.authv4.Blacklist
import com.galvivo.protocol.authv4.Disconnect
import com.galvivo.protocol.authv4.GetPolicy
import com.galvivo.protocol.authv4.Idp
import com.galvivo.protocol.authv4.SignIn
import com.galvivo.protocol.authv4.SignInIdp
import com.galvivo.protocol.authv4.SignInPlayer
import com.galvivo.protocol.authv4.SignOut
import com.galvivo.protocol.provision.AddDownload
import com.galvivo.protocol.provision.GetAgreement
import com.galvivo.protocol.provision.GetMaintenance
import com.galvivo.protocol.provision.Integration
import com.galvivo.protocol.provision.MetadataInitInteraction
import com.galvivo.push.PushImpl
import com.galvivo.social.HiveGraph
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

object AuthV4Impl : HiveAuthV4 {

    /**
     * Each context carries its own SupervisorJob, so a failing child launched on it does not
     * cancel its siblings. Every CoroutineScope(ioDispatcher) or CoroutineScope(defaultDispatcher)
     * built below shares that one job.
     */
    internal val defaultDispatcher: CoroutineContext = Dispatchers.Default + SupervisorJob()
    internal val ioDispatcher: CoroutineContext = Dispatchers.IO + SupervisorJob()

    /**
     * Listener callbacks posted through this handler run on the main thread, after the current
     * call has returned.
     */
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    /**
     * Scope used only by setup(); it shares defaultDispatcher and therefore its SupervisorJob.
     */
    internal val setupScope: CoroutineScope = CoroutineScope(defaultDispatcher)

    /**
     * Set from the setup result in onSetupFinish and by the offline branch of
     * internalSignInPlayer; cleared by onSignOutFinish and memoryReset.
     */
    internal var isAutoSignIn = false

    /**
     * onSetupFail and onSetupFinish post their results to this listener; while it is null those
     * results are dropped.
     */
    internal var internalAuthV4SetupListener: AuthV4SetupListener? = null

    /**
     * While false, nearly every public method answers with AuthV4NotInitialized (-7). In this
     * object only a successful onSetupFinish sets it.
     */
    internal var isSetup = false
    internal var isInProgressSetup = false
    /**
     * Guard against overlapping sign operations: sign-in, connect, disconnect, the conflict
     * methods, sign-out and player delete refuse with AuthV4InProgress (-3) while it is true.
     * Every path that sets it has to clear it before, or as, the listener hears the outcome, or
     * later sign calls stay blocked.
     */
    internal var isInProgressSign = false
    /**
     * Set by showTerms when the terms page opens and checked there, so a second terms page is
     * refused while one is open.
     */
    internal var isInProgressTerms = false

    /**
     * Kept apart from isInProgressSign, so deleting a stored player can run while a sign operation
     * is in flight, and only one delete runs at a time.
     */
    private var isInProgressDeletePlayerId = false

    /**
     * Provider types from the IdP list request in setup; processSignInType fails setup with -8
     * when this is empty and no player is stored.
     */
    internal var idpList: ArrayList<ProviderType> = arrayListOf()
    /**
     * Written by setCheckProviderListener and setProviderChangedListener.
     */
    internal var checkProviderListener: AuthV4CheckProviderListener? = null

    /**
     * Auth key paired with the last conflict for custom sign-in; when it is not blank, a switch
     * signs in with it instead of the provider.
     */
    internal var recentCustomSignInAuthKey: String? = null
    /**
     * Conflicting player from the last connect or custom connect that ended in
     * AuthV4ConflictPlayer. resolveConflict, selectConflict and showConflictSelection read it; a
     * successful bind, a switch, resolveConflict and memoryReset clear it.
     */
    internal var recentConflictPlayerInfo: PlayerInfo? = null

    /**
     * Runs the emulator detector on the recent activity and keeps the saved EmulatorDetector and
     * EmulatorCause properties in step with the result, sending an analytics log only when the
     * stored state changes.
     */
    fun checkEmulator() {
        val prefDetector = Property.INSTANCE.getValue("EmulatorDetector", "")
        val prefCause = Property.INSTANCE.getValue("EmulatorCause", "")

        val activity = HiveActivity.recentActivity
        val emulatorDetector = EmulatorDetector(activity)
        try {
            // A null result means the detector found no emulator on this run.
            val emulatorResult = emulatorDetector.checkEmulator()
            // With logging on, the cause is copied to the clipboard and the emulator name shown in
            // a toast, both on the main thread.
            if (emulatorResult != null && ConfigurationImpl.useLog) {
                Android.runOnMainThread(Runnable {
                    Android.copyToClipboard(activity, "EmulatorDetector", emulatorResult.cause)
                    Toast.makeText(activity, emulatorResult.emulatorName, Toast.LENGTH_LONG).show()
                })

            }
            // Four cases follow: nothing saved but an emulator found stores and logs it; something
            // saved but nothing found now logs the old name with an empty cause and clears both;
            // same name found again logs only when the cause changed; a different name replaces
            // the saved one and logs it. Nothing saved and nothing found does nothing.
            if (prefDetector.isEmpty() && emulatorResult != null) {
                Property.INSTANCE.setValue("EmulatorDetector", emulatorResult.emulatorName)
                Property.INSTANCE.setValue("EmulatorCause", emulatorResult.cause)
                AnalyticsImpl.sendClientEmulatorBaseDataLog(emulatorResult.emulatorName, emulatorResult.cause)
            } else if (prefDetector.isNotEmpty() && emulatorResult == null) {
                Property.INSTANCE.setValue("EmulatorCause", "")
                AnalyticsImpl.sendClientEmulatorBaseDataLog(prefDetector, "")
                Property.INSTANCE.setValue("EmulatorDetector", "")
            } else if (prefDetector.isNotEmpty() && emulatorResult != null) {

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
            // Detection and storage failures are only printed; no caller is told and the saved
            // values stay as they were.
            e.printStackTrace()
        }

    }

    /**
     * Asks the server for the GDPR policy of the player. When the policy applies and has a URL,
     * the GDPR web page opens with the IdP user id as post data and the callback is handed to
     * GdprWebViewLifecycle; in every other case the callback runs here directly.
     */
    fun checkGDPRAgreement(playerInfo: PlayerInfo, callback: () -> Unit) {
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
                // The page opens over HiveActivity.recentActivity, so it needs an activity to have
                // been recorded.
                HiveUiActivity.launch(HiveActivity.recentActivity, GdprWebViewLifecycle(dto, postData, callback))
            } else {
                callback.invoke()
            }
        }
    }

    /**
     * Delivers a maintenance check. The funnel log is sent on every call first. With showDialog
     * and at least one entry, the entries run as a dialog chain starting at index 0 and
     * MaintenanceDismissListener reports after it; otherwise the result and list go straight to
     * the listener on the main looper, and failures always take that route.
     */
    private fun checkMaintenanceResponse(showDialog: Boolean, apiName: String, resultApi: ResultAPI, listener: AuthV4MaintenanceListener, getMaintenance: GetMaintenance, list: ArrayList<AuthV4MaintenanceInfo>) {
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SERVER_MAINTENANCE_POPUP)

        if (resultApi.isSuccess) {
            // An empty list is reported directly even when showDialog is true, since
            // createMaintenanceRunnable reads list[index] and needs at least one entry.
            if (showDialog && list.isNotEmpty()) {
                mainLooperHandler.post(createMaintenanceRunnable(0, list, MaintenanceDismissListener(apiName, resultApi, listener, list)))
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

    /**
     * Builds the AuthV4NeedSignIn (-9) result checkBlacklist gives when no player is signed in;
     * the caller posts this to the main looper.
     */
    private fun notifyBlacklistNeedSignIn(apiName: String, message: String, listener: AuthV4MaintenanceListener) {
        val resultApi = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, message)
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
        listener.onAuthV4Maintenance(resultApi, null)
    }

    /**
     * Logs and forwards a prepared result with no maintenance list; the caller posts it to the
     * main looper.
     */
    private fun notifyBlacklistResult(apiName: String, listener: AuthV4MaintenanceListener, resultApi: ResultAPI) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
        listener.onAuthV4Maintenance(resultApi, null)
    }

    internal fun createMaintenanceRunnable(index: Int, list: ArrayList<AuthV4MaintenanceInfo>, dismissListener: MaintenanceDialog.OnDismissListener): Runnable {
        // Walks the maintenance entries in order, starting at index 0. An entry that asks for an
        // app update runs its update flow; success moves on to the next entry. Any other entry, and
        // an update that did not run, is shown as the maintenance dialog, whose dismissal moves on
        // to the next entry (MaintenanceFinishListener) or ends the chain with its button action.
        // The dismiss listener fires once, after the last entry. Callers must pass an index below
        // list.size, because list[index] is read directly.
        LoggerImpl.i(AuthV4.TAG, "[Setup : $index. process Maintenance : create Maintenance Runnable]")
        return Runnable {
            val appUpdate = AppUpdate
            // appUpdateType maps one maintenance entry to an update flow type, and -1 is the value
            // that sends the entry to the maintenance page below.
            val appUpdateType = appUpdate.appUpdateType(list[index])
            if (appUpdateType == -1) {
                // The page owns the chain from here: MaintenanceLifecycle gets the whole list,
                // this index and the dismiss listener.
                HiveUiActivity.launch(HiveActivity.recentActivity, MaintenanceLifecycle(list, index, dismissListener))
                return@Runnable
            }
            appUpdate.launchAppUpdateFlow(appUpdateType) { result ->
                if (result) {
                    val nextIndex = index + 1
                    // Example: a list of 2, the update at index 1 succeeds, nextIndex 2 is not
                    // below size 2, so the chain ends and dismissListener gets a
                    // NoOpDialogInterface because no dialog was shown for this step.
                    if (list.size <= nextIndex) {
                        dismissListener.onDismiss(NoOpDialogInterface())
                    } else {
                        // Posting, rather than running the next entry inline, starts it from the
                        // main looper after the update callback has returned.
                        mainLooperHandler.post(createMaintenanceRunnable(nextIndex, list, dismissListener))
                    }
                } else {
                    // A failed or declined update falls back to the maintenance page for the same
                    // entry, not the next one.
                    HiveUiActivity.launch(HiveActivity.recentActivity, MaintenanceLifecycle(list, index, dismissListener))
                }
            }
        }
    }

    /**
     * Maps a blacklist check to the listener. A failed request becomes a fresh AuthV4NetworkError
     * (-5) with an empty message and no list, so the server's own code is not passed on. A success
     * with maintenance info becomes a one-entry list, shown as the blacklist dialog or passed
     * straight on; a success without info reports the result with null.
     */
    private fun handleBlacklistResult(showDialog: Boolean, listener: AuthV4MaintenanceListener, apiName: String, result: ResultAPI, blacklist: Blacklist, maintenanceInfo: AuthV4MaintenanceInfo?) {
        if (result.isFailure) {
            mainLooperHandler.post {
                listener.onAuthV4Maintenance(ResultAPI(-5, ResultAPI.Code.AuthV4NetworkError, ""), null)
            }
        } else if (maintenanceInfo != null) {
            val list = ArrayList<AuthV4MaintenanceInfo>().apply { add(maintenanceInfo) }
            if (showDialog) {
                // BlacklistMaintenanceListener gets the list so it can report it once the dialog
                // closes.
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

    /**
     * One-to-one mapping from the public action enum to the dialog enum. The when has no else
     * branch, so a new public value stops compilation until a case is added here.
     */
    private fun getMaintenanceActionType(type: AuthV4MaintenanceActionType): MaintenanceDialog.MaintenanceActionType {
        return when (type) {
            AuthV4MaintenanceActionType.UNDEFINED -> MaintenanceDialog.MaintenanceActionType.UNDEFINED
            AuthV4MaintenanceActionType.TIMEOVER -> MaintenanceDialog.MaintenanceActionType.TIMEOVER
            AuthV4MaintenanceActionType.OPEN_URL -> MaintenanceDialog.MaintenanceActionType.OPEN_URL
            AuthV4MaintenanceActionType.EXIT -> MaintenanceDialog.MaintenanceActionType.EXIT
            AuthV4MaintenanceActionType.DONE -> MaintenanceDialog.MaintenanceActionType.DONE
        }
    }

    /**
     * Logs and forwards a result with no maintenance list; checkMaintenance posts it to the main
     * looper.
     */
    private fun notifyMaintenanceResult(apiName: String, listener: AuthV4MaintenanceListener, resultApi: ResultAPI) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
        listener.onAuthV4Maintenance(resultApi, null)
    }

    // MARK: - disconnect

    private fun handleDisconnectResult(providerType: ProviderType?, playerInfo: PlayerInfo, customProviderName: String?, apiName: String, listener: AuthV4DisconnectListener?, resultApi: ResultAPI, disconnect: Disconnect) {
        // On success the provider entry is removed from the stored player and saved first. A
        // built-in provider (providerType not null) is then logged out and
        // DisconnectLogoutListener finishes; a custom provider finishes at once. A -12 result
        // shows the blacklist dialog and leaves isInProgressSign set for
        // DisconnectMaintenanceListener; other failures clear the flag and report.
        if (resultApi.isSuccess) {
            if (providerType != null) {
                // playerInfo is the instance read when disconnect started, so it is written back
                // as it was then, minus this provider.
                playerInfo.providerInfoData.remove(providerType)
                AuthV4Account.writePlayerInfo(playerInfo)
                val providerAdapter = AuthV4ProviderAdapter.getInstance(providerType)
                // A missing adapter is reported as CommonLibraryMissing (-13), although the server
                // disconnect and the local removal have already been saved.
                if (providerAdapter == null) {
                    val errorMessage = "[disconnect] this provider type is invalid. : $providerType"
                    LoggerImpl.w(AuthV4.TAG, errorMessage)
                    isInProgressSign = false
                    onDisconnectFinish(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, errorMessage), apiName, listener)
                } else {
                    providerAdapter.logout(DisconnectLogoutListener(resultApi, apiName, listener))
                }
            } else {
                // customProviderName is the raw name passed to disconnect, which is also the key
                // of customProviderInfoData.
                playerInfo.customProviderInfoData.remove(customProviderName)
                AuthV4Account.writePlayerInfo(playerInfo)
                isInProgressSign = false
                onDisconnectFinish(resultApi, apiName, listener)
            }
        } else if (resultApi.errorCode == -12) {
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

    /**
     * Updates the stored player from a profile response, then reports the server result and list
     * unchanged. A failure or a null list leaves the stored player alone and still reaches the
     * listener.
     */
    private fun handleGetProfileResult(playerInfo: PlayerInfo, apiName: String, listener: AuthV4GetProfileListener, resultApi: ResultAPI, profileInfoList: ArrayList<ProfileInfo>?) {
        if (resultApi.isSuccess && profileInfoList != null) {
            // Refresh the stored name and image of the signed-in player
            for (profileInfo in profileInfoList) {
                // Only the first entry whose playerId equals the signed-in player's is applied;
                // the other profiles are just passed on.
                if (playerInfo.playerId == profileInfo.playerId) {
                    playerInfo.playerName = profileInfo.playerName
                    playerInfo.playerImageUrl = profileInfo.playerImageUrl
                    AuthV4Account.writePlayerInfo(playerInfo)
                    break
                }
            }
        }
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
            listener.onAuthV4GetProfile(resultApi, profileInfoList)
        }
    }

    // MARK: - PlayerInfo

    private fun handleDeletePlayerIdResult(listener: AuthV4DeletePlayerIdListener?, result: ResultAPI, playerId: Long) {
        // AuthV4InvalidSession is handled like Success: the stored entry is removed and the
        // listener gets a plain success result instead of the session error.
        if (result.code == ResultAPI.Code.Success || result.code == ResultAPI.Code.AuthV4InvalidSession) {
            LoggerImpl.d("[signOut] resultApi : $result, remove session data")
            AuthV4Account.removePlayerInfoList(playerId)
            listener?.onAuthV4DeletePlayerId(ResultAPI())
        } else {
            listener?.onAuthV4DeletePlayerId(result)
        }
        // Cleared after the listener call, so a listener that calls deleteStoredPlayerId again
        // from inside its callback is refused with AuthV4InProgress.
        isInProgressDeletePlayerId = false
    }

    // MARK: - getAPIPlayerID

    // MARK: - getHashedDi

    // Reports a failed friends list request without friend data.
    private fun providerFriendsListCallbackOne(
        fApiName: String,
        result: ResultAPI,
        listener: AuthV4ProviderFriendsListener,
        providerType: ProviderType
    ) {
        apiCallbackLog(TAG, fApiName, "$result")
        listener.onGetProviderFriendsList(result, providerType, null)
    }

    // Reports a failed friends list request without friend data.
    private fun providerFriendsListCallbackTwo(
        fApiName: String,
        result: ResultAPI,
        listener: AuthV4ProviderFriendsListener,
        providerType: ProviderType
    ) {
        apiCallbackLog(TAG, fApiName, "$result")
        listener.onGetProviderFriendsList(result, providerType, null)
    }

    // Reports a failed friends list request without friend data.
    private fun providerFriendsListCallbackThree(
        fApiName: String,
        result: ResultAPI,
        listener: AuthV4ProviderFriendsListener,
        providerType: ProviderType
    ) {
        apiCallbackLog(TAG, fApiName, "$result")
        listener.onGetProviderFriendsList(result, providerType, null)
    }

    // Waits for the uid list, then resolves the IdP uids one request at a time
    // and reports the merged result once every request has finished.
    @Suppress("DEPRECATION")
    private fun loadProviderFriendsList(
        latchFriends: CountDownLatch,
        mUids: Ref.ObjectRef<*>,
        playerInfo: PlayerInfo,
        providerType: ProviderType,
        listener: AuthV4ProviderFriendsListener,
        fApiName: String
    ) {
        try {
            w(TAG, " Wait Get Profiles..")
            // Blocks this worker thread until GetProviderFriendsListListener counts latchFriends
            // down; an interrupt is printed and the method goes on with whatever uids are present.
            latchFriends.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        @Suppress("UNCHECKED_CAST")
        if ((mUids.element as ArrayList<String>).isEmpty()) {
            w(TAG, " Get Profile mUids is empty")
            return
        }
        // Filled by the getIdpUid callbacks; the loop below waits for each callback before sending
        // the next request, so one request runs at a time.
        val playerGetIdps: HashMap<String, Long> = HashMap()
        // One count per element of the uid list; each callback counts it down once, so the final
        // await passes after the last response. Example: three chunks give a count of 3 and three
        // requests in a row.
        val latch: CountDownLatch =
            CountDownLatch((mUids.element as ArrayList<String>).size)
        // loopLatch is shared through AuthV4Network.GetIdpUidCountDown. It is given a fresh count
        // of one before each request, so the await in the loop blocks until that request's
        // callback.
        AuthV4Network.GetIdpUidCountDown.loopLatch = CountDownLatch(1)
        for (index in (mUids.element as ArrayList<String>).indices) {
            iL(TAG, " RUN Intenal playerGetIdpUid $index")
            iR(TAG, " RUN Intenal playerGetIdpUid")
            @Suppress("UNCHECKED_CAST")
            AuthV4Network.getIdpUid(
                playerInfo,
                providerType,
                (mUids.element as ArrayList<String>)[index]
            ) { result, _, idps ->
                i(TAG, " playerGetIdpUid Done will countdown latch")
                // putAll lets a later response overwrite an earlier entry with the same key.
                if (idps.isNotEmpty()) {
                    playerGetIdps.putAll(idps)
                }
                apiCallbackLog(TAG, fApiName, "$result")
                // Both latches are counted down in the callback: latch tracks all requests,
                // loopLatch releases the loop for the next one.
                latch.countDown()
                AuthV4Network.GetIdpUidCountDown.loopLatch?.countDown()
            }
            try {
                // Waits for the callback of the request just sent; an interrupt lets the loop go
                // on without waiting.
                AuthV4Network.GetIdpUidCountDown.loopLatch?.await()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            if (index < (mUids.element as ArrayList<String>).size) {
                AuthV4Network.GetIdpUidCountDown.loopLatch = CountDownLatch(1)
            }
        }
        try {
            w(TAG, " playerGetIdpUid aWait Global? Latch ")
            // Normally already at zero because each loop step waited for its own callback.
            latch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        // Reported as success whatever the individual results were; these are only logged per
        // request. The listener runs on this worker thread, not on the main looper.
        listener.onGetProviderFriendsList(ResultAPI(), providerType, playerGetIdps)
    }

    // getStoredPlayerIdList callback
    private fun storedPlayerIdListCallback(uids: ArrayList<*>?, listener: AuthV4PlayerIdListListener?) {
        // Reports the stored id list with a success result.
        d(TAG, "getStoredPlayerIdList = $uids")
        if (listener != null) {
            // Unchecked cast: the elements are taken to be Long player ids.
            @Suppress("UNCHECKED_CAST")
            listener.onAuthV4GetPlayerIdList(ResultAPI(), uids as ArrayList<Long>)
        }
    }

    /**
     * Sends the connect request for an adapter that has already logged in, then branches on the
     * result. Success stores the adapter's provider info in the player, uploads its profile and
     * finishes; a blacklisted user logs the provider out and shows the blacklist dialog; a
     * conflict stores the conflicting player for the conflict methods; anything else finishes.
     * isInProgressSign is cleared before every finish except on the blacklist branch, where
     * ConnectMaintenanceListener takes over.
     */
    @Suppress("DEPRECATION")
    internal fun internalConnect(
        localPlayerInfo: PlayerInfo,
        provider: AuthV4ProviderAdapter,
        fApiName: String,
        listener: AuthV4ConnectListener
    ) {
        i(TAG, "[internalConnect]")

        // The request is a suspend call; it runs on the IO dispatcher and calls back there.
        CoroutineScope(ioDispatcher).launch {
            authV4NetworkConnect(provider, localPlayerInfo) { result, connect, conflictPlayerInfo ->
                if (result.code === ResultAPI.Code.Success) {
                    // myProviderInfo is the info the adapter holds after its login; it becomes the
                    // player's entry for this provider type.
                    localPlayerInfo.providerInfoData[provider.idpType] =
                        provider.myProviderInfo
                    AuthV4Account.writePlayerInfo(localPlayerInfo)

                    // The flag is cleared only in the upload callback, so no new sign operation
                    // starts while the profile is being uploaded.
                    uploadProfile(localPlayerInfo, provider) {
                        isInProgressSign = false

                        onConnectFinish(result, conflictPlayerInfo, fApiName, listener)
                    }
                } else if (result.code === ResultAPI.Code.AuthV4UserInBlacklist) {
                    // The provider is logged out so the blacklisted account does not stay signed
                    // in with that provider locally.
                    provider.logout(BlacklistLogoutListener())
                    AuthV4Network.showBlacklistDialog(
                        connect.response,
                        result,
                        ConnectMaintenanceListener(conflictPlayerInfo, fApiName, listener)
                    )
                } else if (result.code == ResultAPI.Code.AuthV4ConflictPlayer) {
                    // Kept so a later resolveConflict, selectConflict or showConflictSelection can
                    // act on the conflicting player.
                    recentConflictPlayerInfo = conflictPlayerInfo

                    isInProgressSign = false

                    onConnectFinish(result, conflictPlayerInfo, fApiName, listener)
                } else {
                    isInProgressSign = false

                    onConnectFinish(result, conflictPlayerInfo, fApiName, listener)
                }
            }
        }
    }

    /**
     * Custom counterpart of internalConnect: no adapter is involved, the server checks the auth
     * key. Success stores a ProviderInfo keyed by the response idpId with idpUserId as its name; a
     * conflict also keeps the auth key the server returned, so a later switch signs in with that
     * key instead of a provider.
     */
    private fun internalCustomConnect(
        localPlayerInfo: PlayerInfo,
        authKey: String,
        fApiName: String,
        listener: AuthV4ConnectListener
    ) {
        i(TAG, "[internalCustomConnect]")

        AuthV4Network.customAuthConnect(localPlayerInfo, authKey) { result, connect, conflictPlayerInfo, conflictAuthKey ->
            if (result.code === ResultAPI.Code.Success) {
                val customProviderName = connect.response.idpUserId
                val customProviderType = connect.response.idpId
                // Requires the stored player to have a non-null customProviderInfoData; !! throws
                // otherwise.
                localPlayerInfo.customProviderInfoData!![customProviderType] =
                    AuthV4.ProviderInfo(customProviderType, customProviderName)
                AuthV4Account.writePlayerInfo(localPlayerInfo)

                isInProgressSign = false

                onConnectFinish(result, conflictPlayerInfo, fApiName, listener)
            } else if (result.code === ResultAPI.Code.AuthV4UserInBlacklist) {
                AuthV4Network.showBlacklistDialog(
                    connect.response,
                    result,
                    CustomConnectMaintenanceListener(conflictPlayerInfo, fApiName, listener)
                )
            } else if (result.code == ResultAPI.Code.AuthV4ConflictPlayer) {
                recentConflictPlayerInfo = conflictPlayerInfo
                // Paired with recentConflictPlayerInfo; the conflict methods pick custom providers
                // of the conflicting player whenever this is not blank.
                recentCustomSignInAuthKey = conflictAuthKey

                isInProgressSign = false

                onConnectFinish(result, conflictPlayerInfo, fApiName, listener)
            } else {
                isInProgressSign = false

                onConnectFinish(result, conflictPlayerInfo, fApiName, listener)
            }
        }
    }

    /**
     * Signs in with an auth key through the custom IdP request. Success saves the player, stores a
     * token when one came back, uploads a profile under the returned IdP name with empty extra
     * fields and then finishes. -12 shows the blacklist dialog, -9 signs out first and reports
     * through SignOutResultListener, and any other outcome finishes with the result.
     */
    fun internalCustomSignInProvider(
        authKey: String,
        player: String,
        fApiName: String,
        listener: AuthV4SignInListener
    ) {
        i(TAG, "internalCustomSignInProvider")
        // The request is a suspend call; it runs on the IO dispatcher and calls back there.
        CoroutineScope(ioDispatcher).launch {
            authV4NetworkCustomAuthSignInIdp(authKey, player) { result, customAuthSignInIdp, playerInfo, accessToken, mIdpName ->
                if (result.isSuccess && playerInfo != null && mIdpName != null) {

                    // Saved before the profile upload, so the player is stored even if the upload
                    // fails.
                    AuthV4Account.writePlayerInfo(playerInfo)
                    if (accessToken != null) {
                        AuthV4Account.writeToken(playerInfo.accessToken, accessToken)
                    }
                    AuthV4Network.ProfileApi.upload(
                        playerInfo,
                        mIdpName,
                        "",
                        ""
                    ) { prfResult, _ ->
                        d("[$mIdpName] uploadProfile: $prfResult")
                        // The upload result only goes to the debug log; sign-in completes either
                        // way with the original sign-in result.
                        onSignInFinish(result, playerInfo, fApiName, listener)
                    }
                } else if (result.errorCode == -12) {
                    AuthV4Network.showBlacklistDialog(
                        customAuthSignInIdp.response,
                        result,
                        CustomSignInMaintenanceListener(playerInfo, fApiName, listener)
                    )
                } else if (result.errorCode == -9) {

                    // Must be cleared before signOut, which otherwise answers AuthV4InProgress and
                    // performs no sign-out.
                    isInProgressSign = false
                    signOut(SignOutResultListener(listener, result))
                } else {
                    onSignInFinish(result, playerInfo, fApiName, listener)
                }
            }
        }
    }

    /**
     * Binds the conflicting provider to the current player. The server selects the IdP; on success
     * the provider entry is added to the returned player (custom map keyed by providerName for
     * CUSTOM, provider map otherwise), saved, and the conflict state cleared before the profile
     * upload and finish. -12 shows the blacklist dialog; other failures finish with the result and
     * keep the conflict state for another try.
     */
    private fun internalSelectConflictBind(
        localPlayerInfo: PlayerInfo,
        localRecentConflictPlayerInfo: PlayerInfo,
        conflictProviderInfo: ProviderInfo,
        fApiName: String,
        listener: AuthV4SignInListener
    ) {
        i(TAG, "internalSelectConflictBind")

        AuthV4Network.selectIdp(
            localPlayerInfo,
            localRecentConflictPlayerInfo,
            conflictProviderInfo
        ) { result, selectIdp, playerInfo ->
            if (result.isSuccess) {
                // CUSTOM entries live in a separate map keyed by provider name, since several
                // custom providers can share the CUSTOM type.
                if (conflictProviderInfo.providerType == ProviderType.CUSTOM) {
                    playerInfo.customProviderInfoData!![conflictProviderInfo.providerName] =  conflictProviderInfo
                } else {
                    playerInfo.providerInfoData[conflictProviderInfo.providerType] = conflictProviderInfo
                }
                AuthV4Account.writePlayerInfo(playerInfo)

                // Cleared only after a successful bind, so a failed bind leaves the conflict
                // available for resolveConflict or another selection.
                recentConflictPlayerInfo = null
                recentCustomSignInAuthKey = null

                val provider =
                    AuthV4ProviderAdapter.getInstance(conflictProviderInfo.providerType)
                // No adapter for the type, which includes custom providers, skips the profile
                // upload and finishes straight away.
                if (provider != null) {
                    uploadProfile(playerInfo, provider) {
                        onSignInFinish(result, playerInfo, fApiName, listener)
                    }
                } else {
                    onSignInFinish(result, playerInfo, fApiName, listener)
                }

            } else if (result.errorCode == -12) {
                AuthV4Network.showBlacklistDialog(
                    selectIdp.response,
                    result,
                    SelectConflictBindMaintenanceListener(fApiName, listener)
                )
            } else {
                onSignInFinish(result, playerInfo, fApiName, listener)
            }
        }
    }

    /**
     * Switches to the conflicting account: every provider of the current player except the
     * conflicting provider's type is logged out, the conflict state is cleared, and sign-in starts
     * again, by auth key when a custom conflict stored one, otherwise through the conflicting
     * provider. isInProgressSign stays set from selectConflict and is cleared by the sign-in's own
     * finish.
     */
    private fun internalSelectConflictSwitch(
        localPlayerInfo: PlayerInfo,
        conflictProviderInfo: ProviderInfo,
        customSignInAuthKey: String?,
        fApiName: String,
        listener: AuthV4SignInListener
    ) {
        i(TAG, "internalSelectConflictSwitch")

        for (providerType: ProviderType in localPlayerInfo.providerInfoData.keys) {
            // The conflicting provider's type is skipped, so it stays logged in for the sign-in
            // below.
            if (providerType == conflictProviderInfo.providerType) {
                continue
            }
            val provider =
                AuthV4ProviderAdapter.getInstance(providerType)
            // Sign-in below starts right after these logout calls return; their results go to
            // ConflictSwitchLogoutListener and are not waited for.
            provider?.logout(ConflictSwitchLogoutListener())
        }

        // The key was copied into customSignInAuthKey by the caller, so clearing the field here
        // does not affect the branch below.
        recentConflictPlayerInfo = null
        recentCustomSignInAuthKey = null

        if (!customSignInAuthKey.isNullOrBlank()) {
            // player is passed empty, as in the other custom sign-in calls.
            internalCustomSignInProvider(customSignInAuthKey, "", fApiName, listener)
        } else {
            signInProvider(fApiName, conflictProviderInfo.providerType, listener)
        }
    }

    /**
     * Opens the chatbot inquiry page over a cleared background. When a membership session is held
     * it is first added to HiveGraph default data under "peppermint"; without one the page opens
     * with no such entry.
     */
    private fun internalShowChatbotInquiry(
        fApiName: String,
        additionalInfo: String,
        listener: AuthV4ShowChatbotInquiryListener
    ) {
        AuthV4ProviderHive.getMembershipSession()?.let {
            HiveGraph.addDefaultData("peppermint", it)
        }
        val ui = Intent().apply {
            // The same extra flag is set for every page this object opens over a cleared
            // background.
            putExtra("hive_ui_clear_background", true)
        }
        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            ui,
            ChatbotInquiryLifecycle(additionalInfo, fApiName, listener)
        )
    }

    /**
     * Same steps as internalShowChatbotInquiry for the inquiry page, without additional info.
     */
    private fun internalShowInquiry(fApiName: String, listener: AuthV4ShowInquiryListener) {
        AuthV4ProviderHive.getMembershipSession()?.let {
            HiveGraph.addDefaultData("peppermint", it)
        }
        val ui = Intent().apply {
            putExtra("hive_ui_clear_background", true)
        }
        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            ui,
            InquiryLifecycle(fApiName, listener)
        )
    }

    /**
     * Same steps as internalShowInquiry for the page listing the user's own inquiries.
     */
    private fun internalShowMyInquiry(fApiName: String, listener: AuthV4ShowMyInquiryListener) {
        AuthV4ProviderHive.getMembershipSession()?.let {
            HiveGraph.addDefaultData("peppermint", it)
        }
        val ui = Intent().apply {
            putExtra("hive_ui_clear_background", true)
        }
        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            ui,
            MyInquiryLifecycle(fApiName, listener)
        )
    }

    /**
     * Guest sign-in request with an optional recaptcha token. Success saves the returned player
     * and reports a fresh success result; -12 shows the blacklist dialog; -9 clears the flag and
     * signs out, reporting through SignInGuestSignOutListener; any other outcome clears
     * AuthV4Account's memory state and finishes with the failure.
     */
    private fun internalSignInGuest(fApiName: String, recaptchaToken: String?, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(TAG, "internalSignInGuest")

        // The request is a suspend call; it runs on the IO dispatcher and calls back there.
        CoroutineScope(ioDispatcher).launch {
            AuthV4Network.signIn(recaptchaToken) { callResultApi: ResultAPI, call: SignIn, responsePlayerInfo: AuthV4.PlayerInfo?, loginType: String? ->
                when {
                    // A success without player info falls to the else branch and is treated as a
                    // failure.
                    callResultApi.isSuccess && responsePlayerInfo != null -> {
                        AuthV4Account.writePlayerInfo(responsePlayerInfo)
                        if (loginType != null) {
                            // The token is stored only when the server returned a refresh token. Player
                            // info is stored either way.
                            AuthV4Account.writeToken(responsePlayerInfo.accessToken, loginType)
                        }
                        onSignInFinish(ResultAPI(), responsePlayerInfo, fApiName, listener)
                    }

                    callResultApi.errorCode == -12 -> {  // -12 일 경우, Blacklist 관련 처리 수행
                        AuthV4Network.showBlacklistDialog(call.response, callResultApi, SignInGuestMaintenanceListener(fApiName, callResultApi, responsePlayerInfo, listener))
                    }

                    callResultApi.errorCode == -9 -> { // -9 일 경우, signOut 처리 수행
                        // Cleared first because signOut refuses to run while a sign operation is
                        // in progress.
                        isInProgressSign = false
                        signOut(SignInGuestSignOutListener(listener, callResultApi))
                    }

                    else -> {
                        // The in-memory account state is reset before the failure is reported, so
                        // the listener does not see a half-filled account.
                        AuthV4Account.memoryReset()
                        onSignInFinish(callResultApi, responsePlayerInfo, fApiName, listener)
                    }
                }
            }
        }
    }

    /**
     * Signs in again as a stored player (AUTO or a stored id). Offline, with offline mode on and
     * the same player id recorded by the last finished sign-in, it completes locally without a
     * request. Otherwise the record is cleared and the player sign-in request runs, branching like
     * the guest sign-in.
     */
    private fun internalSignInPlayer(playerInfo: AuthV4.PlayerInfo?, fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(TAG, "internalSignInPlayer")

        // A null player is reported as AuthV4InvalidSavedPlayerInfo through onSignInFinish, which
        // also clears isInProgressSign.
        if (playerInfo == null) {
            onSignInFinish(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidSavedPlayerInfo, "invalid param (not exist saved player info."), null, fApiName, listener)
            return
        }

        // Offline mode: reuse the last signed-in player if it matches
        val lastSignInFinishedPlayerId = Property.INSTANCE.getValue("authv4.sign_in_finish")
        if (!HiveLifecycle.networkAvailable && Configuration.isOfflineMode && lastSignInFinishedPlayerId == playerInfo.playerId.toString()) {
            LoggerImpl.i(TAG, "[onSignInFinish. Activate Offline Mode.")
            AuthV4Account.writePlayerInfo(playerInfo)

            // The saved token is loaded from storage because no request will provide one.
            AuthV4Account.loadToken()

            // This branch bypasses onSignInFinish and its post sign-in steps, so it clears the
            // flag, sets isAutoSignIn and informs HiveLifecycle itself.
            isInProgressSign = false
            isAutoSignIn = true
            HiveLifecycle.onSignIn(AuthV4Account.toHiveAccount())

            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(TAG, fApiName, ResultAPI().toString())
                listener.onAuthV4SignIn(ResultAPI(), playerInfo)
            }
            return
        } else {
            // Cleared before the request, so the offline shortcut stays unavailable until a later
            // sign-in records an id again.
            Property.INSTANCE.setValue("authv4.sign_in_finish", "")
            Property.INSTANCE.writeProperties()
        }

        // The request is a suspend call; it runs on the IO dispatcher and calls back there.
        CoroutineScope(ioDispatcher).launch {
            signInPlayer(playerInfo) { callResultApi: ResultAPI, call: SignInPlayer, responsePlayerInfo: AuthV4.PlayerInfo, loginType: String? ->
                when {
                    callResultApi.isSuccess -> {
                        AuthV4Account.writePlayerInfo(responsePlayerInfo)
                        if (loginType != null) {
                            AuthV4Account.writeToken(responsePlayerInfo.accessToken, loginType)
                        }

                        // 서버로 부터 받은 idp list 를 업데이트한다.
                        AuthV4Account.playerInfo?.let {
                            // The adapter of each provider the stored player has is looked up; the
                            // returned instances are discarded.
                            it.providerInfoData.keys.forEach { providerType ->
                                AuthV4ProviderAdapter.getInstance(providerType)
                            }
                        }

                        onSignInFinish(callResultApi, playerInfo, fApiName, listener)
                    }

                    callResultApi.errorCode == -12 -> {  // -12 일 경우, Blacklist 관련 처리 수행
                        // SignInPlayerMaintenanceListener gets the original stored player, not the
                        // response player.
                        AuthV4Network.showBlacklistDialog(call.response, callResultApi, SignInPlayerMaintenanceListener(playerInfo, fApiName, listener))
                    }

                    callResultApi.errorCode == -9 -> { // -9 일 경우, signOut 처리 수행
                        isInProgressSign = false
                        signOut(SignInPlayerSignOutListener(listener, callResultApi))
                    }

                    else -> {
                        // Same reset as the guest path before the failure reaches the listener.
                        AuthV4Account.memoryReset()
                        onSignInFinish(callResultApi, playerInfo, fApiName, listener)
                    }
                }
            }
        }
    }

    /**
     * Sends the IdP sign-in for an adapter that has already logged in. Success saves the player,
     * stores the token when a login type came back, uploads the provider profile and then
     * finishes; -12 logs the provider out before the blacklist dialog; -9 clears the flag and
     * signs out; other outcomes finish with the result. A null player string is sent as empty.
     */
    internal fun internalSignInProvider(provider: AuthV4ProviderAdapter, player: String?, fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(TAG, "internalSignInProvider")

        // The request is a suspend call; it runs on the IO dispatcher and calls back there.
        CoroutineScope(ioDispatcher).launch {
            signInIdp(provider, player.orEmpty()) { callResultApi: ResultAPI, call: SignInIdp, responsePlayerInfo: AuthV4.PlayerInfo?, loginType: String? ->
                when {
                    // A success without player info is handled by the else branch like a failure.
                    callResultApi.isSuccess && responsePlayerInfo != null -> {
                        AuthV4Account.writePlayerInfo(responsePlayerInfo)
                        if (loginType != null) {
                            AuthV4Account.writeToken(responsePlayerInfo.accessToken, loginType)
                        }

                        uploadProfile(responsePlayerInfo, provider) {
                            onSignInFinish(callResultApi, responsePlayerInfo, fApiName, listener)
                        }
                    }

                    callResultApi.errorCode == -12 -> {  // -12 일 경우, Blacklist 관련 처리 수행
                        // Blacklist - logout을 해서 client hive 계정 등 provider에 logout을 해야한다.
                        provider.logout(SignInProviderLogoutListener())

                        // responsePlayerInfo may be null here; it is passed to the maintenance
                        // listener as it came back.
                        AuthV4Network.showBlacklistDialog(call.response, callResultApi, SignInProviderMaintenanceListener(responsePlayerInfo, fApiName, listener))
                    }

                    callResultApi.errorCode == -9 -> { // -9 일 경우, signOut 처리 수행
                        // Cleared first so the following signOut is not refused as in progress.
                        isInProgressSign = false
                        signOut(SignInProviderSignOutListener(listener, callResultApi))
                    }

                    else -> {
                        onSignInFinish(callResultApi, responsePlayerInfo, fApiName, listener)
                    }
                }
            }
        }
    }

    /**
     * Builds the profile page's post data from device, app and session values, including the HIVE
     * provider user id and the stored user token when present, and opens ShowProfileLifecycle for
     * targetPlayerId. A JSON failure is posted as AuthV4JsonException (-1) and no page opens.
     */
    private fun internalShowProfile(fApiName: String, activity: Activity, playerInfo: AuthV4.PlayerInfo, targetPlayerId: Long, listener: AuthV4.AuthV4ShowProfileListener) {
        val did = HiveLifecycle.getDid()

        val playerId = playerInfo.playerId
        val playerToken = playerInfo.playerToken
        // Null when the player has no HIVE provider; the key is then put with a null value.
        val providerUserId = (playerInfo.providerInfoData[AuthV4.ProviderType.HIVE] as AuthV4.ProviderInfo?)?.providerUserId
        val userToken = AuthV4ProviderHive.userToken

        val postData = JSONObject()

        try {
            put(postData, HiveKeys.KEY_appid, ConfigurationImpl.appId)
            put(postData, HiveKeys.KEY_did, did)
            put(postData, HiveKeys.KEY_sdk_version, Const.HIVE_SDK_VERSION)
            put(postData, HiveKeys.KEY_os_version, Android.OSVersion)
            put(postData, HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            put(postData, HiveKeys.KEY_os, Platform.platform)
            put(postData, HiveKeys.KEY_device_model, Android.deviceModel)
            put(postData, HiveKeys.KEY_country, Android.country)
            put(postData, HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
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

        // Serialized once here; the lifecycle receives the string, not the JSON object.
        val postDataArg = postData.toString()

        val intent = Intent().apply {
            putExtra("hive_ui_clear_background", true)
        }

        val launchCallback = ShowProfileLifecycle(targetPlayerId, postDataArg, playerInfo, fApiName, listener)
        HiveUiActivity.launch(activity, intent, launchCallback)
    }

    /**
     * True only when configuration metadata has is_recaptcha "1" and an entry in
     * recaptcha_info_list with recaptcha_type "v3_app" and its own is_recaptcha "1". Example:
     * is_recaptcha "1" with entries for "v2" and then "v3_app" with "1" returns true at the second
     * entry. Missing metadata, a missing list, no matching entry or any exception gives false.
     */
    private fun isRecaptchaEnable(): Boolean {
        val metaData = Configuration.metaData
        if (metaData != null) {
            try {
                val isRecaptchaEnable = metaData.optString("is_recaptcha") == "1"
                if (isRecaptchaEnable) {
                    val recaptcha_info_list = metaData.optJSONArray("recaptcha_info_list")
                    if (recaptcha_info_list != null) {
                        for (i in 0 until recaptcha_info_list.length()) {
                            // Entries that are not JSON objects are skipped.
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

    /**
     * Local sign-out: removes the current player and token, clears the finished sign-in record
     * that enables offline sign-in, then logs out every provider; SignOutLogoutListener finishes
     * and reports.
     */
    private fun internalSignOut(fApiName: String, listener: AuthV4.AuthV4SignOutListener) {
        AuthV4Account.removePlayerInfo()
        AuthV4Account.removeToken()

        // Reset Sign In Player Id
        Property.INSTANCE.setValue("authv4.sign_in_finish", "")
        Property.INSTANCE.writeProperties()

        // Provider logout runs after the local data is gone, so a slow provider logout cannot
        // bring back the removed player.
        AuthV4ProviderAdapter.allLogout(SignOutLogoutListener(fApiName, listener))
    }

    /**
     * Reports a storeCurrentPlayerId result on the main looper; the listener may be null.
     */
    private fun internalStorePlayerId(result: ResultAPI, fApiName: String, listener: AuthV4.AuthV4StorePlayerIdListener?) {
        LoggerImpl.i(TAG, "internalStorePlayerId - \nresult: $result")

        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(TAG, fApiName, result.toString())
            listener?.onAuthV4StorePlayerId(result)
        }
    }

    /**
     * Fails setup only when isAgreementDetermineBaseAccount is false; when it is true, nothing is
     * reported from here.
     */
    internal fun onAgreementFail(resultAPI: ResultAPI) {
        LoggerImpl.i(TAG, "[Setup 6. Agreement Fail, Skip all processes remained]")
        if (!ConfigurationImpl.isAgreementDetermineBaseAccount) {
            onSetupFail(resultAPI)
        }
    }

    /**
     * Applies the agreed terms for the configured country and resumes the setup continuation with
     * true. It takes the first "terms" entry whose country equals ConfigurationImpl.hiveCountry,
     * reads the agreement query parameter of its scheme, Base64-decodes it to JSON, and from its
     * item sets the under-13 age gate and the privacy flags in Android.hwIds. Any failure along
     * that chain is only logged.
     */
    private fun onAgreementFinish(agreementJsonArray: JSONArray, cont: CancellableContinuation<Boolean>) {
        LoggerImpl.i(TAG, "[Setup. save privacy list (age_gate_u13) & initialize 3rd party tracker]")

        // Agreement 단계에서, applicationTracker 3rd-party 별 init Method 를 호출하도록 한다.
        HiveLifecycle.onAgreement()

        // Check UserCountry Agreement List.
        val targetCountry = ConfigurationImpl.hiveCountry
        var targetSchemeUri: String? = null
        for (i in 0 until agreementJsonArray.length()) {
            val item = agreementJsonArray.optJSONObject(i)
            if (item != null) {
                val type = item.optString("type")
                val country = item.optString("country")
                val scheme = item.optString("scheme")

                // Example: entries for terms in KR and terms in US with the configured country US
                // pick the second; with no match targetSchemeUri stays null and only the resume
                // below runs.
                if (type == "terms" && country == targetCountry) {
                    targetSchemeUri = scheme
                    break
                }
            }
        }

        if (targetSchemeUri != null && !targetSchemeUri.isNullOrBlank()) {
            try {
                // A scheme without the agreement parameter throws into the catch below and is only
                // logged.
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
                        // Each key missing from privacy_list is written as false.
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

        // isActive is false once the continuation was resumed or cancelled; the check keeps a
        // second resume from throwing.
        if (cont.isActive) {
            cont.resumeWith(Result.success(true))
        }
    }

    /**
     * Used when no agreement page is shown: the saved agreed data, or an empty array when none is
     * saved or it does not parse, is applied as if just agreed.
     */
    private fun onAgreementNotShowFinish(cont: CancellableContinuation<Boolean>) {
        val agreementData = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
        val originalDataArray = if (agreementData.isNullOrBlank()) JSONArray()
            else try { JSONArray(agreementData) } catch (ex: Exception) { JSONArray() }

        onAgreementFinish(originalDataArray, cont)
    }

    /**
     * Merges the agreements returned by the agreement page into the saved agreed data, applies
     * push consent carried in their schemes, then finishes like onAgreementNotShowFinish with the
     * merged array. Entries with neither type nor scheme are ignored. A null list skips the merge
     * but still sets agreement_agreed_ever and resumes.
     */
    fun onAgreementUiResult(agreementList: ArrayList<Agreement>?, cont: CancellableContinuation<Boolean>) {
        LoggerImpl.d(AuthV4.TAG, "[Setup. on agreement result & finish}")

        var agreementJsonArray = JSONArray()

        // Starts from the saved array; an unparsable value is replaced by an empty array, which
        // then drops the old entries when written back.
        val savedAgreedArrString = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
        if (!savedAgreedArrString.isNullOrBlank()) {
            try {
                agreementJsonArray = JSONArray(savedAgreedArrString)
            } catch (e: Exception) {
                agreementJsonArray = JSONArray()
            }
        }

        if (agreementList != null) {
            try {
                var isAgreedInList: Boolean = false
                agreementList.forEach { agreement ->
                    LoggerImpl.dL(AuthV4.TAG, "[onAgreementResult] $agreement")
                    if (agreement.type.isNullOrBlank() && agreement.scheme.isNullOrBlank()) {
                        // entries without type and scheme are skipped
                    } else {
                        isAgreedInList = true
                        val agreeObj = JSONObject()
                        agreeObj.put(HiveKeys.KEY_type, agreement.type)
                        agreeObj.put(HiveKeys.KEY_scheme, agreement.scheme)
                        agreeObj.put(HiveKeys.KEY_app_version, Android.appVersion)
                        agreeObj.put(HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
                        agreeObj.put(HiveKeys.KEY_country, agreement.country)
                        agreeObj.put(HiveKeys.KEY_language, Android.language)
                        agreeObj.put(HiveKeys.KEY_game_language, ConfigurationImpl.HiveLanguage)

                        var inserted = false
                        // replace a saved entry of the same type ("terms" also needs the same country), otherwise append
                        val prevJsonObjList = agreementJsonArray
                        // Example: saved entries terms/KR and privacy, new terms for US and a new
                        // privacy. The terms entry finds no same-country match and is appended;
                        // privacy replaces the saved one at index 1.
                        for (index in 0 until prevJsonObjList.length()) {
                            val prevJO = prevJsonObjList.optJSONObject(index) ?: continue
                            val prevType = prevJO.optString("type")
                            if (prevType != agreement .type) {
                                continue
                            }

                            if ("terms" != agreement.type) {
                                prevJsonObjList.put(index, agreeObj)
                                inserted = true
                                break
                            } else {
                                val prevCountry = prevJO.optString("country")
                                if (prevCountry == agreement.country) {
                                    prevJsonObjList.put(index, agreeObj)
                                    inserted = true
                                    break
                                }
                            }

                        }

                        // Nothing of the same type (or, for terms, the same country) was found, so
                        // the entry is appended.
                        if (!inserted) {
                            agreementJsonArray.put(agreeObj)
                        }

                        // apply the push consent carried in the scheme's "agreement" parameter
                        try {
                            val scheme = agreement.scheme
                            val uri: Uri = Uri.parse(scheme)
                            val agreeStr = uri.getQueryParameter("agreement")
                            val agreementJson = if (agreeStr == null) null
                                            else StringUtil.toBase64Decode(agreeStr.toByteArray())?.let { String(it) }?.let {
                                                JSONObject(it)
                                            }

                            agreementJson?.let {
                                val item = it.optJSONObject("item")
                                item?.let {
                                    // Push consent is applied only when the item has a push key;
                                    // night_push defaults to false.
                                    if (it.has("push"))  {
                                        val pushUsable = it.optBoolean("push", false)
                                        val cloudPushUsable = it.optBoolean("night_push", false)
                                        // agreement.show is passed along with the consent values.
                                        PushImpl.onAgreement(agreement.show, Push.RemotePush(pushUsable, cloudPushUsable))
                                    }
                                }
                            }
                        } catch (e: java.lang.Exception) {
                            // A bad scheme only skips the push step; the entry was already merged
                            // above.
                            LoggerImpl.i(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST scheme parsing failed. - $e")
                        }
                    }
                }

                // Written only when at least one entry was processed; writing also resets the
                // sent-player list and marks the data as not sent before login.
                if (agreementJsonArray.length() > 0 && isAgreedInList) {
                    Property.INSTANCE.setValue("authv4.agreement_agreed_data", agreementJsonArray.toString())
                    Property.INSTANCE.setValue("authv4.agreement_sent_player_list", "")
                    Property.INSTANCE.setValue("authv4.agreement_is_sent_before_login", "false")
                    Property.INSTANCE.writeProperties()
                    LoggerImpl.d(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST added.")
                } else {
                    LoggerImpl.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST in onAgreementResult, agreement JsonArray length is ZERO")
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST exception in onAgreementResult: $e")
            }
        }

        // Set on every call, even when agreementList is null or nothing was merged.
        Property.INSTANCE.setValue("authv4.agreement_agreed_ever", "true")
        Property.INSTANCE.writeProperties()

        // Uses the merged array, or the saved one when nothing was merged.
        onAgreementFinish(agreementJsonArray, cont)
    }

    /**
     * Posts the check-provider result and provider info to the main looper; the listener may be
     * null.
     */
    fun onCheckProviderFinish(result: ResultAPI, providerInfo: AuthV4.ProviderInfo?, fApiName: String, listener: AuthV4.AuthV4CheckProviderListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onConnectFinish - \nresult: $result\n" +
                "providerInfo: $providerInfo")
        LoggerImpl.iL(AuthV4.TAG, "onConnectFinish")
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onDeviceProviderInfo(result, providerInfo)
        }
    }

    /**
     * On success with a signed-in player, refreshes that player's profile through getProfile and
     * only then reports the connect result; the profile result only goes to the debug log. Every
     * other case posts the connect result at once.
     */
    fun onConnectFinish(connectResult: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?, fApiName: String, listener: AuthV4.AuthV4ConnectListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onConnectFinish - \nresult: $connectResult\n" +
                            "conflictPlayer: $conflictPlayer")
        LoggerImpl.iR(AuthV4.TAG, "onConnectFinish - \nresult: $connectResult\n" +
                            "conflictPlayer: ${conflictPlayer?.playerId}")

        val playerInfo = AuthV4Account.playerInfo

        // playerInfo here is the in-memory player after the connect, so the profile refresh also
        // updates its stored name and image.
        if (connectResult.isSuccess() && playerInfo != null) {
            // fetch the signed-in player's profile before reporting the connect result
            ArrayList<Long>().run {
                add(playerInfo.playerId)
                getProfile(this, object : AuthV4.AuthV4GetProfileListener {
                    override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) {
                        LoggerImpl.d(AuthV4.TAG, "[onConnectFinish] getProfile(${playerInfo.playerId}) result: $result")
                        // getProfile already calls back on the main looper; this posts the connect
                        // callback once more after it.
                        mainLooperHandler.post {
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, connectResult.toString())
                            listener?.onAuthV4Connect(connectResult, conflictPlayer)
                        }
                    }
                })
            }
        } else {
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, connectResult.toString())
                listener?.onAuthV4Connect(connectResult, conflictPlayer)
            }
        }
    }

    /**
     * Posts the disconnect result to the main looper; isInProgressSign is left to the caller.
     */
    fun onDisconnectFinish(result: ResultAPI, fApiName: String, listener: AuthV4.AuthV4DisconnectListener?) {
        LoggerImpl.i(AuthV4.TAG, "onDisconnectFinish - \nresult: $result")
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onAuthV4Disconnect(result)
        }
    }

    //setup
    internal fun onMaintenanceFail(buttonActionType: MaintenanceDialog.MaintenanceActionType) {
        // Turns the maintenance page's button action into a setup failure. Example: EXIT gives -17
        // AuthV4MaintenanceActionExit_DoExit; DONE gives 0 AuthV4MaintenanceActionDone, which is
        // still reported through onSetupFail with isAutoSignIn false; UNDEFINED falls into the -17
        // default code.
        LoggerImpl.i(AuthV4.TAG, "[Setup 3, 5 or 10. Maintenance Fail, Skip all processes remained]")
        val resultAPI = when(buttonActionType) {
            MaintenanceDialog.MaintenanceActionType.TIMEOVER -> {
                ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit, "")
            }
            MaintenanceDialog.MaintenanceActionType.OPEN_URL -> {
                ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit, "")
            }
            MaintenanceDialog.MaintenanceActionType.EXIT -> {
                ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, "")
            }
            MaintenanceDialog.MaintenanceActionType.DONE -> {
                ResultAPI(0, ResultAPI.Code.AuthV4MaintenanceActionDone, "")
            }
            else -> {
                ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit, "")
            }
        }

        onSetupFail(resultAPI)
    }

    /**
     * Reports a failed setup with isAutoSignIn false and no did or IdP list. The four -17 DoExit
     * codes also clear the in-memory sign state first; other codes, including DONE, leave it.
     * isSetup is not changed here.
     */
    private fun onSetupFail(resultApi: ResultAPI) {
        when(resultApi.code) {
            ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit -> {
                // Clears isAutoSignIn, isInProgressSign and the conflict player before the app
                // hears of the exit.
                memoryReset()
            }
            else -> {
                // ResultAPI.Code.AuthV4MaintenanceActionDone
                // other error
            }
        }

        mainLooperHandler.post {
            internalAuthV4SetupListener?.onAuthV4Setup(resultApi, false, null,  null)
        }
    }

    /**
     * Final setup report. Only a successful result commits isAutoSignIn, sets isSetup and tells
     * HiveLifecycle; a failure still posts the same values to the setup listener with isSetup left
     * as it was.
     */
    private fun onSetupFinish(resultAPI: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<AuthV4.ProviderType>?) {
        val finishLog = """
            [Setup. onSetupFinish]
            resultAPI : $resultAPI
            isAutoSignIn : $isAutoSignIn
            did : $did
            providerList: ${providerTypeList?.toString()}
        """.trimIndent()
        LoggerImpl.i(AuthV4.TAG, finishLog)

        printLogRefSDKVersion()

        if (resultAPI.isSuccess()) {
            // this is needed because the parameter isAutoSignIn shadows the field.
            this.isAutoSignIn = isAutoSignIn
            isSetup = true
            HiveLifecycle.onSetupFinished()
        }

        mainLooperHandler.post {
            internalAuthV4SetupListener?.onAuthV4Setup(resultAPI, isAutoSignIn, did, providerTypeList)
        }
    }

    /**
     * Common end of every sign-in path. A success with a player hands over to the post sign-in
     * steps on defaultDispatcher. Any failure clears isInProgressSign; AuthV4NeedSignIn also signs
     * out first and reports through OnSignInFinishSignOutListener, other failures are posted
     * straight to the listener.
     */
    fun onSignInFinish(signInResult: ResultAPI, playerInfo: AuthV4.PlayerInfo?, fApiName: String, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onSignInFinish - \nresult: $signInResult\n" +
                "playerInfo: $playerInfo")
        LoggerImpl.iR(AuthV4.TAG, "onSignInFinish - \nresult: $signInResult\n" +
                            "playerInfo: ${playerInfo?.playerId}")

        printLogRefSDKVersion()

        if (signInResult.isSuccess() && playerInfo != null) {
            // The post sign-in steps (agreement, identity, device, profile, GDPR) run before the
            // listener hears of the sign-in; they clear isInProgressSign first (OnSignInFinish.kt).
            CoroutineScope(defaultDispatcher).launch {
                // Inside launch, this is the new CoroutineScope, so the call resolves to a
                // CoroutineScope extension with a different parameter order, not to this method.
                this.onSignInFinish(playerInfo, listener, signInResult, fApiName)
            }
        } else {
            if (signInResult.code == ResultAPI.Code.AuthV4NeedSignIn) {
                // Cleared first because signOut refuses while a sign operation is in progress.
                isInProgressSign = false
                // sign out first, then report the original sign-in result
                signOut(OnSignInFinishSignOutListener(fApiName, listener, signInResult, playerInfo))

            } else {
                isInProgressSign = false
                mainLooperHandler.post {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, signInResult.toString())
                    listener?.onAuthV4SignIn(signInResult, playerInfo)
                }
            }
        }
    }

    /**
     * Only a successful result clears isAutoSignIn and tells HiveLifecycle of the sign-out;
     * isInProgressSign is not changed here.
     */
    fun onSignOutFinish(result: ResultAPI, fApiName: String, listener: AuthV4.AuthV4SignOutListener?) {
        LoggerImpl.i(AuthV4.TAG, "onSignOutFinish - \nresult: $result")

        if (result.isSuccess()) {
            isAutoSignIn = false
            HiveLifecycle.onSignOut()
        }

        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onAuthV4SignOut(result)
        }
    }

    /**
     * Turns the agreement response into Agreement objects and decides whether to open the
     * agreement page. The review URL is saved when present. Entries without a type are dropped
     * with a warning, view_mode falls back to OPTION and version to -1. The page opens with every
     * entry that is shown with a URL or carries a scheme; when none qualifies, or the response
     * failed or had no array, the saved data is applied instead. The continuation is resumed on
     * those paths or by AgreementLifecycle.
     */
    internal fun processAgreement(
        responseProvisionGetAgreement: GetAgreement.GetAgreementResponse,
        cont: CancellableContinuation<Boolean>
    ) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. process Agreement]")

        // Saved only when present; showTerms reads this value later.
        if (responseProvisionGetAgreement.reviewUrl.isNotBlank()) {
            Property.INSTANCE.setValue("authv4.agreement_review_url", responseProvisionGetAgreement.reviewUrl)
            Property.INSTANCE.writeProperties()
        }

        val prevAgreementEverypageRead = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
        val prevAgreementEverpageReadEver =
            Property.INSTANCE.getValue("authv4.agreement_agreed_ever")?.toBoolean() ?: false

        if (prevAgreementEverypageRead.isNullOrBlank() || !prevAgreementEverpageReadEver) {
        }

        if (responseProvisionGetAgreement.isSuccess) {
            val agreementList: ArrayList<Agreement> = ArrayList()

            responseProvisionGetAgreement.agreementJsonArray?.let {
                for (index in 0 until it.length()) {
                    val jObject: JSONObject? = it.optJSONObject(index)

                    jObject?.run {
                        try {
                            // optBoolean and optString give false and "" for missing keys, so an
                            // entry without a type is caught by the blank check below.
                            val show = optBoolean("show")
                            val viewMode =
                                Agreement.ViewMode.getViewMode(optString("view_mode"))
                                    ?: Agreement.ViewMode.OPTION
                            val type = optString("type")
                            if (type.isNullOrBlank()) {
                                throw Exception("invalid agreement type: $type")
                            }
                            val url = optString("url")
                            val groupCode = optString("group_code")
                            val version = optInt("version", -1)
                            val reviewUrl = optString("review_url")
                            val scheme = optString("scheme")

                            // did is left empty and every entry gets the response's country, which
                            // onAgreementUiResult later writes as the agreed country.
                            agreementList.add(
                                Agreement(
                                    "",
                                    responseProvisionGetAgreement.hiveCountry,
                                    show,
                                    viewMode,
                                    type,
                                    url,
                                    groupCode,
                                    version,
                                    reviewUrl,
                                    scheme
                                )
                            )
                        } catch (exception: Exception) {
                            LoggerImpl.w("ResponseProvisionGetAgreement agreement data exception: $exception")
                        }
                    }
                }

                if (agreementList.isNotEmpty()) {
                    val agrList: ArrayList<Agreement> = ArrayList()

                    // Keep agreements that are shown with a URL, or that carry a scheme
                    for (agr in agreementList) {
                        // Example: show false with a URL and a blank scheme is dropped; show false
                        // with a scheme is kept; show true with a blank URL but a scheme is kept.
                        val url = if (agr.show) {
                            agr.url
                        } else {
                            null
                        }

                        if ((agr.show && !url.isNullOrBlank()) || !agr.scheme.isNullOrBlank()) {
                            agrList.add(agr)
                        }
                    }

                    if (agrList.isNotEmpty()) {
                        // AgreementLifecycle gets the continuation, so setup stays suspended until
                        // the page ends.
                        HiveUiActivity.launch(HiveActivity.recentActivity, AgreementLifecycle(agrList, cont))
                    } else {
                        onAgreementNotShowFinish(cont)
                    }
                } else {
                    onAgreementNotShowFinish(cont)
                }
            } ?: onAgreementNotShowFinish(cont)
        } else {
            onAgreementNotShowFinish(cont)
        }
    }

    /**
     * Suspends setup until agreements are done. When the response succeeded and maintenance
     * entries exist, those run first and AgreementMaintenanceDismissListener continues with the
     * agreement response; otherwise processAgreement runs at once, and for a failed response it
     * applies the saved data.
     */
    internal suspend fun processAgreementWithMaintenance(result: Triple<ResultAPI, GetAgreement, ArrayList<AuthV4.AuthV4MaintenanceInfo>>): Boolean {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i(AuthV4.TAG, "[Setup. process agreement maintenance]")

            val resultAPI = result.first
            val responseProvisionGetAgreement = result.second.response
            val maintenanceInfos = result.third

            if (responseProvisionGetAgreement.isSuccess) {
                if (maintenanceInfos.isNotEmpty()) {
                    mainLooperHandler.post(createMaintenanceRunnable(0, maintenanceInfos, AgreementMaintenanceDismissListener(responseProvisionGetAgreement, cont)))
                } else {
                    processAgreement(responseProvisionGetAgreement, cont)
                }
            } else {
                processAgreement(responseProvisionGetAgreement, cont)
            }
        }
    }

    /**
     * Asks the server whether the provider account has a gamer id. If so, the gamer id web page
     * opens with the returned signature and URL over a cleared background; if not, the provider
     * sign-in runs directly. A failed check finishes sign-in with that failure and no player,
     * which clears isInProgressSign.
     */
    internal fun processGamerId(
        provider: AuthV4ProviderAdapter,
        fApiName: String,
        signInListener: AuthV4.AuthV4SignInListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "processGamerId()")

        AuthV4Network.isGamerId(provider) { resultAPI: ResultAPI, hasGamerId: Boolean, signature: String, url: String ->
            if (resultAPI.isSuccess) {
                if (hasGamerId) {
                    HiveUiActivity.launch(
                        HiveActivity.recentActivity,
                        Intent().apply {
                            putExtra("hive_ui_clear_background", true)
                        },
                        GamerIdWebLifecycle(
                            provider,
                            signature,
                            url,
                            fApiName,
                            signInListener
                        )
                    )
                } else {
                    internalSignInProvider(provider, "", fApiName, signInListener)
                }
            } else {
                onSignInFinish(resultAPI, null, fApiName, signInListener)
            }
        }
    }

    /**
     * Auth-key counterpart of processGamerId: a gamer id opens GamerIdCustomLifecycle with the
     * key, no gamer id goes on with the custom sign-in, and a failed check finishes sign-in with
     * the failure.
     */
    private fun processCustomGamerIdResult(authKey: String, fApiName: String, listener: AuthV4.AuthV4SignInListener, resultAPI: ResultAPI, hasGamerId: Boolean, signature: String, url: String) {
        if (resultAPI.isSuccess) {
            if (hasGamerId) {
                val intent =
                    Intent().apply {
                        putExtra("hive_ui_clear_background", true)
                    }
                HiveUiActivity.launch(
                    HiveActivity.recentActivity,
                    intent,
                    GamerIdCustomLifecycle(
                        signature,
                        url,
                        authKey,
                        fApiName,
                        listener
                    )
                )
            } else {
                internalCustomSignInProvider(
                    authKey,
                    "",
                    fApiName,
                    listener
                )
            }
        } else {
            onSignInFinish(
                resultAPI,
                null,
                fApiName,
                listener
            )
        }
    }

    /**
     * Stores the IdP list on success and lets setup go on. Only AuthV4ServiceShutdown stops setup,
     * reported as a setup failure with false returned; any other failure keeps the earlier idpList
     * and returns true.
     */
    internal fun processGetIDPList(result: Triple<ResultAPI, Idp, ArrayList<AuthV4.ProviderType>>): Boolean {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request Get IDP List]")

        val resultAPI = result.first
        val response = result.second
        val providerTypeList = result.third

        if (resultAPI.isSuccess) {
            idpList = providerTypeList

            return true
        }

        if (resultAPI.code == ResultAPI.Code.AuthV4ServiceShutdown) {
            onSetupFail(resultAPI)

            return false
        }

        return true
    }

    /**
     * Suspends setup on the blocked-country step. A failure reports setup failure and resumes
     * false; a success with maintenance entries runs them first and BlockedCountryDismissListener
     * resumes; a success without entries resumes true at once.
     */
    internal suspend fun processProvisionBlockedCountry(result: Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>>): Boolean {
        return suspendCancellableCoroutine { cont ->
            val resultAPI = result.first
            val response = result.second
            val maintenanceInfos = result.third

            if (resultAPI.isSuccess) {
                LoggerImpl.i(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] success")

                if (maintenanceInfos.isNotEmpty()) {
                    mainLooperHandler.post(createMaintenanceRunnable(0, maintenanceInfos, BlockedCountryDismissListener(cont)))
                } else {
                    if (cont.isActive) {
                        cont.resume(true)
                    }
                }
            } else {
                LoggerImpl.wL(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed : ${response.response}")
                LoggerImpl.wR(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed")

                `onSetupFail`(resultAPI)

                if (cont.isActive) {
                    cont.resume(false)
                }
            }
        }
    }

    /**
     * On success applies the integration response: stores the did, sets mirror URLs when present,
     * records the download check as not done and marks agreements as sent before login. A failure
     * changes nothing and does not stop setup from here.
     */
    internal fun processProvisionIntegration(result: Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request Provision Integration]")

        val resultAPI = result.first
        val response = result.second

        if (resultAPI.isSuccess) {
            // The did is stored only when it is non-blank and the inner response succeeded.
            // Otherwise HiveLifecycle.getDid() keeps its earlier value, which processSignInType checks.
            if (response.response.did.isNotBlank() && response.response.isSuccess) {
                HiveLifecycle.setDid(response.response.did)
            }
            response.response.mirrorDomainJSONObject?.let {
                UrlManager.setMirrorUrl(it)
            }
            // false here lets requestProvisionDownload send the download report again when its own
            // check allows it.
            AuthV4Verifier.saveCheckDownloadResult(false)
            Property.INSTANCE.setValue("authv4.agreement_is_sent_before_login", "true")
            Property.INSTANCE.writeProperties()
        }
    }

    /**
     * Suspends setup on the integration maintenance step: a failed integration reports setup
     * failure and resumes false; otherwise the maintenance entries run first, with
     * IntegrationMaintenanceDismissListener resuming, or the step resumes true at once.
     */
    internal suspend fun processProvisionIntegrationMaintenance(result: Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>>): Boolean {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i(AuthV4.TAG, "[Setup. Provision Integration Maintenance]")

            val resultAPI = result.first
            val maintenanceInfos = result.third

            if (resultAPI.isFailure) {
                `onSetupFail`(resultAPI)

                if (cont.isActive) {
                    cont.resume(false)
                }
            } else {
                if (maintenanceInfos.isNotEmpty()) {
                    mainLooperHandler.post(createMaintenanceRunnable(0, maintenanceInfos, IntegrationMaintenanceDismissListener(cont)))
                } else {
                    if (cont.isActive) {
                        cont.resume(true)
                    }
                }
            }
        }
    }

    /**
     * Last setup step. A blank did gives -5 AuthV4InvalidParamDid, but that result is only used
     * when a stored player exists or the IdP list is not empty; with neither, the result becomes
     * -8 AuthV4InvalidResponseData. isAutoSignIn reports whether a stored player exists.
     */
    internal fun processSignInType() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. processSignInType]")

        var resultAPI = ResultAPI()
        val did = HiveLifecycle.getDid()

        if (did.isNullOrBlank()) {
            resultAPI =
                ResultAPI(-5, ResultAPI.Code.AuthV4InvalidParamDid, "did is null")
        }

        val playerInfo = AuthV4Account.readPlayerInfo()
        val alreadySignIn = (playerInfo != null)

        // Example: blank did and a stored player report -5 with isAutoSignIn true; a valid did, no
        // stored player and an empty IdP list report -8; a valid did and a non-empty list report
        // success with isAutoSignIn false.
        val result =
            if (alreadySignIn || idpList.isNotEmpty()) {
                resultAPI
            } else {
                ResultAPI(
                    -8,
                    ResultAPI.Code.AuthV4InvalidResponseData
                )
            }

        `onSetupFinish`(result, alreadySignIn, did, idpList)
    }

    /**
     * Sends the request on a new plain thread and only logs the outcome; setup does not wait for
     * it, and kind is passed through unchanged.
     */
    internal fun requestNoticePopupSettleBill(kind: Int) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. requestNoticePopupSettleBill]")

        Thread {
            val resultAPI = AuthV4Network.Provision.noticePopupSettleBill(kind)

            if (resultAPI.isSuccess) {
                LoggerImpl.i(AuthV4.TAG, "[Setup. requestNoticePopupSettleBill] success")
            } else {
                LoggerImpl.i(AuthV4.TAG, "[Setup. requestNoticePopupSettleBill] failed, $resultAPI")
            }
        }.start()
    }

    /**
     * Does nothing when the promotion module is missing or is not a HivePromotion.
     */
    internal fun requestPromotionDownloadInfo(showNotice: Boolean) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request promotion download info, for CPI")

        HiveModuleManager.getHiveModule(HivePromotion::class.java.name)
            ?.let {
                if (it is HivePromotion) {
                    it.requestDownloadInfo("v4", showNotice)
                }
            }
    }

    /**
     * Sends the download report only when AuthV4Verifier.checkDownload(true) allows it, and
     * records it as done only on a successful inner response; a failure is silent and leaves the
     * saved result unchanged.
     */
    internal suspend fun requestProvisionDownload() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. requestProvisionDownload]")

        if (AuthV4Verifier.checkDownload(true)) {
            val add = AuthV4Network.Provision.addDownload()
            val result = add.request() as AddDownload

            if (result.response.isSuccess) {
                AuthV4Verifier.saveCheckDownloadResult(true)
            }
        }
    }

    /**
     * Logs and delivers a resolveConflict result; resolveConflict runs it through
     * Android.runOnMainThread.
     */
    private fun resolveConflictCallbackFirst(
        tag: String,
        resultAPI: ResultAPI,
        listener: AuthV4.AuthV4ResolveConflictListener
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, tag, resultAPI.toString())
        listener.onAuthV4ResolveConflict(
            resultAPI
        )
    }

    private fun resolveConflictCallbackSecond(
        tag: String,
        resultAPI: ResultAPI,
        listener: AuthV4.AuthV4ResolveConflictListener
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, tag, resultAPI.toString())
        listener.onAuthV4ResolveConflict(
            resultAPI
        )
    }

    private fun resolveConflictCallbackThird(
        tag: String,
        resultAPI: ResultAPI,
        listener: AuthV4.AuthV4ResolveConflictListener
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, tag, resultAPI.toString())
        listener.onAuthV4ResolveConflict(
            resultAPI
        )
    }

    private fun resolveConflictCallbackFourth(
        tag: String,
        resultAPI: ResultAPI,
        listener: AuthV4.AuthV4ResolveConflictListener
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, tag, resultAPI.toString())
        listener.onAuthV4ResolveConflict(
            resultAPI
        )
    }

    private fun resolveConflictCallbackFifth(
        tag: String,
        resultAPI: ResultAPI,
        listener: AuthV4.AuthV4ResolveConflictListener
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, tag, resultAPI.toString())
        listener.onAuthV4ResolveConflict(
            resultAPI
        )
    }

    private fun resolveConflictNestedCallback(
        tag: String,
        resultAPI: ResultAPI,
        listener: AuthV4.AuthV4ResolveConflictListener
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, tag, resultAPI.toString())
        listener.onAuthV4ResolveConflict(
            resultAPI
        )
    }

    /**
     * Copies the init metadata into Configuration when the request succeeded. Independently of
     * that, a blank primaryClientId fails setup with -13 AuthV4InvalidParam and returns false;
     * this check also runs after a failed request, using whatever the response holds.
     */
    internal fun setMetadataToConfiguration(result: Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>>): Boolean {
        val resultAPI = result.first
        val response = result.second.response

        var pass = true

        if (resultAPI.isSuccess) {
            com.galvivo.core.Configuration.run {
                hiveCountry = response.hiveCountry
                // A missing timezone becomes an empty JSON object, so readers never see null.
                timezone = response.timezone ?: JSONObject()
                whiteListDomains = response.whiteListDomains?.toString()
                minGooglePlayServices = response.minGooglePlayServices
                googleLegacySupport = response.googleLegacySupport
                company = response.company
                companyName = response.companyName
                companyIndex = response.companyIndex
                appindex = response.appindex
                gameId = response.gameId
                gameIndex = response.gameIndex
                isOfflineMode = response.isOfflineMode
                isCcuDeactivate = response.isCcuDeactivate
                isEEACountry = response.isEEACountry
                primaryClientId = response.primaryClientId
                verificationMode = response.verificationMode
            }
        }
        if (response.primaryClientId.isBlank()) {
            pass = false
            `onSetupFail`(
                ResultAPI(
                    -13,
                    ResultAPI.Code.AuthV4InvalidParam,
                    "Client authentication failed: unknown client."
                )
            )
        }

        return pass
    }

    /**
     * Logs and delivers an adult confirmation result.
     */
    private fun showAdultConfirmCallback(_lastApiName: String, _lastAuthAdultConfirmData: ResultAPI, listener: AuthV4.AuthV4AdultConfirmListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, _lastApiName, _lastAuthAdultConfirmData.toString())
        listener.onAuthV4AdultConfirm(
            _lastAuthAdultConfirmData
        )
    }

    /**
     * Logs and delivers a showAdultConfirm precheck failure; the caller posts it to the main
     * looper.
     */
    private fun logAdultConfirmCallback(
            fApiName: String, resultApi: ResultAPI, listener: AuthV4AdultConfirmListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4AdultConfirm(resultApi)
    }

    private fun logAdultConfirmCallbackAgain(
            fApiName: String, resultApi: ResultAPI, listener: AuthV4AdultConfirmListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4AdultConfirm(resultApi)
    }

    /**
     * Logs and delivers a chatbot inquiry result; callers post it to the main looper.
     */
    private fun notifyChatbotInquiry(
            fApiName: String,
            resultApi: ResultAPI,
            listener: AuthV4ShowChatbotInquiryListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4ShowChatbotInquiry(resultApi)
    }

    private fun showChatbotInquiryResult(
            fApiName: String, token: String?, listener: AuthV4ShowChatbotInquiryListener, resultApi: ResultAPI
    ) {
        if (resultApi.isFailure) {
            mainLooperHandler.post { notifyChatbotInquiry(fApiName, resultApi, listener) }
        } else {
            internalShowChatbotInquiry(fApiName, token.orEmpty(), listener)
        }
    }

    private fun notifyDeviceManagement(
            listener: AuthV4ShowDeviceManagementListener,
            resultApi: ResultAPI
    ) {
        LoggerImpl.i("[showDeviceManagement] show: $resultApi")
        listener.onAuthV4ShowDeviceManagement(resultApi)
    }

    /**
     * Logs and delivers an inquiry result.
     */
    private fun notifyInquiry(
            fApiName: String,
            resultApi: ResultAPI,
            listener: AuthV4ShowInquiryListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4ShowInquiry(resultApi)
    }

    private fun showInquiryResult(
            fApiName: String, listener: AuthV4ShowInquiryListener, resultApi: ResultAPI
    ) {
        if (resultApi.isFailure) {
            mainLooperHandler.post { notifyInquiry(fApiName, resultApi, listener) }
        } else {
            internalShowInquiry(fApiName, listener)
        }
    }

    /**
     * Logs and delivers a my-inquiry result.
     */
    private fun notifyMyInquiry(
            fApiName: String,
            resultApi: ResultAPI,
            listener: AuthV4ShowMyInquiryListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4ShowMyInquiry(resultApi)
    }

    private fun showMyInquiryResult(
            fApiName: String, listener: AuthV4ShowMyInquiryListener, resultApi: ResultAPI
    ) {
        if (resultApi.isFailure) {
            mainLooperHandler.post { notifyMyInquiry(fApiName, resultApi, listener) }
        } else {
            internalShowMyInquiry(fApiName, listener)
        }
    }

    private fun notifyProfileFirst(
            fApiName: String,
            resultApi: ResultAPI,
            listener: AuthV4ShowProfileListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4ShowProfile(resultApi)
    }

    private fun notifyProfileSecond(
            fApiName: String,
            resultApi: ResultAPI,
            listener: AuthV4ShowProfileListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4ShowProfile(resultApi)
    }

    private fun notifyProfileThird(
            fApiName: String,
            resultApi: ResultAPI,
            listener: AuthV4ShowProfileListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4ShowProfile(resultApi)
    }

    private fun showProfileResult(
            fApiName: String,
            playerInfo: PlayerInfo,
            playerId: Long,
            listener: AuthV4ShowProfileListener,
            resultApi: ResultAPI
    ) {
        if (resultApi.isFailure) {
            mainLooperHandler.post { notifyProfileFirst(fApiName, resultApi, listener) }
        } else {
            internalShowProfile(
                    fApiName, HiveActivity.recentActivity, playerInfo, playerId, listener
            )
        }
    }

    private fun notifyTerms(
            fApiName: String, resultApi: ResultAPI, listener: AuthV4ShowTermsListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4ShowTerms(resultApi)
    }

    private fun signInGuestWithRecaptcha(
            fApiName: String, listener: AuthV4SignInListener, statusCode: Int, recaptchaToken: String?
    ) {
        internalSignInGuest(fApiName, recaptchaToken, listener)
        LoggerImpl.d(TAG, "[reCAPTCHA] status code: $statusCode")
    }

    /**
     * Asks the adapter for its profile; UploadProfileListener gets the adapter, player and
     * callback and carries the upload on.
     */
    private fun uploadProfile(
            playerInfo: PlayerInfo,
            provider: AuthV4ProviderAdapter,
            callback: (ResultAPI) -> Unit
    ) {
        provider.getProfile(UploadProfileListener(provider, playerInfo, callback))
    }

    /**
     * Logs in with the adapter for providerType; SignInProviderLoginListener carries the sign-in
     * on. A missing adapter finishes with CommonLibraryMissing (-13) through onSignInFinish, which
     * clears isInProgressSign.
     */
    private fun signInProvider(
            fApiName: String, providerType: ProviderType, listener: AuthV4SignInListener
    ) {
        val providerAdapter = AuthV4ProviderAdapter.getInstance(providerType)

        if (providerAdapter == null) {
            val message = "[SignInProvider] this provider type is invalid. : $providerType"
            LoggerImpl.w(TAG, message)
            onSignInFinish(
                    ResultAPI(
                            -13, ResultAPI.Code.CommonLibraryMissing, message
                    ), null, fApiName, listener
            )
            return
        }

        providerAdapter.login(SignInProviderLoginListener(providerAdapter, fApiName, listener, providerType))
    }

    // An invalid session still counts as signed out, so the local session data is removed.
    private fun signOutResult(
            fApiName: String, listener: AuthV4SignOutListener, resultApi: ResultAPI, out: SignOut?
    ) {
        if (resultApi.code != ResultAPI.Code.Success && resultApi.code != ResultAPI.Code.AuthV4InvalidSession) {
            isInProgressSign = false
            onSignOutFinish(resultApi, fApiName, listener)
        } else {
            LoggerImpl.d("[signOut] resultApi : $resultApi, remove session data")
            internalSignOut(fApiName, listener)
        }
    }

    /**
     * Asks the server whether the signed-in player is blacklisted. A null listener is only logged;
     * missing setup and a missing player are posted to the listener; otherwise
     * handleBlacklistResult reports the answer.
     */
    fun checkBlacklist(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        val playerInfo = AuthV4Account.playerInfo

        if (listener == null) {
            LoggerImpl.e(TAG, "[checkBlacklist] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[checkBlacklist] Need AuthV4 setup first")
            val resultApi = ResultAPI(
                -7, ResultAPI.Code.AuthV4NotInitialized, "[checkBlacklist] Need AuthV4 setup first"
            )
            mainLooperHandler.post { notifyBlacklistResult(fApiName, listener, resultApi) }
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(TAG, "[checkBlacklist] Need AuthV4 signIn first")
            mainLooperHandler.post {
                notifyBlacklistNeedSignIn(fApiName, "[checkBlacklist] Need AuthV4 signIn first", listener)
            }
            return
        }

        AuthV4Network.blacklist(AuthV4Account.playerInfo) { resultApi, blacklist, info ->
            handleBlacklistResult(isShow, listener, fApiName, resultApi, blacklist, info)
        }
    }

    /**
     * Asks the server for maintenance info once set up; checkMaintenanceResponse shows or reports
     * it. It needs no signed-in player.
     */
    fun checkMaintenance(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[checkMaintenance] AuthV4MaintenanceListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[checkMaintenance] Need AuthV4 setup first.")
            val resultApi = ResultAPI(
                -7, ResultAPI.Code.AuthV4NotInitialized, "[checkMaintenance] Need AuthV4 setup first."
            )
            mainLooperHandler.post { notifyMaintenanceResult(fApiName, listener, resultApi) }
            return
        }

        AuthV4Network.Provision.getMaintenance { resultApi, getMaintenance, maintenanceInfoList ->
            checkMaintenanceResponse(isShow, fApiName, resultApi, listener, getMaintenance, maintenanceInfoList)
        }
    }

    /**
     * Logs the provider in only to learn its account info; CheckProviderLoginListener reports it.
     * Unlike connect, it neither takes isInProgressSign nor needs a signed-in player.
     */
    fun checkProvider(providerType: ProviderType?, listener: AuthV4CheckProviderListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[checkProvider] AuthV4CheckProviderListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[checkProvider] Need AuthV4 setup first.")
            val resultApi = ResultAPI(
                -7, ResultAPI.Code.AuthV4NotInitialized, "[checkProvider] Need AuthV4 setup first."
            )
            onCheckProviderFinish(resultApi, null, fApiName, listener)
            return
        }

        if (providerType == null) {
            LoggerImpl.w(TAG, "[checkProvider] ProviderType is null.")
            val resultApi = ResultAPI(
                -1, ResultAPI.Code.AuthV4InvalidProviderType, "[checkProvider] ProviderType is null."
            )
            onCheckProviderFinish(resultApi, null, fApiName, listener)
            return
        }

        val providerAdapter = AuthV4ProviderAdapter.getInstance(providerType)
        if (providerAdapter == null) {
            val message = "[checkProvider] this provider type is invalid. : $providerType"
            LoggerImpl.w(TAG, message)
            onCheckProviderFinish(
                    ResultAPI(
                            -13, ResultAPI.Code.CommonLibraryMissing, message
                    ), null, fApiName, listener
            )
            return
        }

        providerAdapter.login(CheckProviderLoginListener(providerAdapter, fApiName, listener))
    }

    @Synchronized
    fun connect(providerType: ProviderType?, listener: AuthV4ConnectListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        val playerInfo = AuthV4Account.playerInfo

        if (listener == null) {
            LoggerImpl.e(TAG, "[connect] AuthV4ConnectListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[connect] Need AuthV4 setup first.")
            val resultApi = ResultAPI(
                -7, ResultAPI.Code.AuthV4NotInitialized, "[connect] Need AuthV4 setup first."
            )
            onConnectFinish(resultApi, null, fApiName, listener)
            return
        }

        if (providerType == null) {
            LoggerImpl.w(TAG, "[connect] ProviderType is null.")
            val resultApi = ResultAPI(
                -1, ResultAPI.Code.AuthV4InvalidProviderType, "[connect] ProviderType is null."
            )
            onConnectFinish(resultApi, null, fApiName, listener)
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[connect] Sign is already in progress.")
            val resultApi = ResultAPI(
                -3, ResultAPI.Code.AuthV4InProgress, "[connect] Sign is already in progress."
            )
            onConnectFinish(resultApi, null, fApiName, listener)
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(TAG, "[connect] Need sign in first.")
            val resultApi = ResultAPI(
                -9, ResultAPI.Code.AuthV4NeedSignIn, "[connect] Need sign in first."
            )
            onConnectFinish(resultApi, null, fApiName, listener)
            return
        }

        // Only built-in types are checked here; custom providers are connected through
        // connectWithAuthKey.
        if (playerInfo.providerInfoData[providerType] != null) {
            LoggerImpl.w(TAG, "[connect] this provider type is already connected, disconnect first.")
            val resultApi = ResultAPI(
                -1, ResultAPI.Code.AuthV4ProviderAlreadyConnected,
                "[connect] this provider type is already connected, disconnect first."
            )
            onConnectFinish(resultApi, null, fApiName, listener)
            return
        }

        val providerAdapter = AuthV4ProviderAdapter.getInstance(providerType)
        if (providerAdapter == null) {
            val message = "[connect] this provider type is invalid. : $providerType"
            LoggerImpl.w(TAG, message)
            isInProgressSign = false
            onConnectFinish(
                    ResultAPI(
                            -13, ResultAPI.Code.CommonLibraryMissing, message
                    ), null, fApiName, listener
            )
            return
        }

        // Set only after every check passed, so a rejected call never leaves the flag set.
        isInProgressSign = true

        providerAdapter.login(ConnectProviderLoginListener(providerType, playerInfo, providerAdapter, fApiName, listener))
    }

    /**
     * Same checks as connect, except that instead of a provider type it needs a non-blank auth
     * key; no login step runs, internalCustomConnect sends the key to the server.
     */
    @Synchronized
    fun connectWithAuthKey(authKey: String?, listener: AuthV4ConnectListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        val playerInfo = AuthV4Account.playerInfo

        if (listener == null) {
            LoggerImpl.e(TAG, "[connectWithAuthKey] AuthV4ConnectListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[connectWithAuthKey] Need AuthV4 setup first.")
            val resultApi = ResultAPI(
                -7, ResultAPI.Code.AuthV4NotInitialized, "[connectWithAuthKey] Need AuthV4 setup first."
            )
            onConnectFinish(resultApi, null, fApiName, listener)
            return
        }

        if (authKey.isNullOrBlank()) {
            val message = "[connectWithAuthKey] this AUTH KEY is invalid. : $authKey"
            LoggerImpl.wL(TAG, message)
            LoggerImpl.wR(TAG, "[connectWithAuthKey] this AUTH KEY is invalid.")
            val resultApi = ResultAPI(
                -1, ResultAPI.Code.AuthV4InvalidParam, message
            )
            onConnectFinish(resultApi, null, fApiName, listener)
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[connectWithAuthKey] Sign is already in progress.")
            val resultApi = ResultAPI(
                -3, ResultAPI.Code.AuthV4InProgress, "[connectWithAuthKey] Sign is already in progress."
            )
            onConnectFinish(resultApi, null, fApiName, listener)
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(TAG, "[connectWithAuthKey] Need sign in first.")
            val resultApi = ResultAPI(
                -9, ResultAPI.Code.AuthV4NeedSignIn, "[connectWithAuthKey] Need sign in first."
            )
            onConnectFinish(resultApi, null, fApiName, listener)
            return
        }

        isInProgressSign = true

        internalCustomConnect(playerInfo, authKey, fApiName, listener)
    }

    /**
     * Removes a stored player entry. The current player's entry is removed locally only; any other
     * stored player is first signed out on the server with its own saved session and removed when
     * that succeeds or the session is already invalid. Precheck failures go to the listener
     * synchronously on the caller's thread.
     */
    @Synchronized
    fun deleteStoredPlayerId(playerId: Long, listener: AuthV4DeletePlayerIdListener?) {

        if (!isSetup) {
            LoggerImpl.w(TAG, "[deleteStoredPlayerId] Need AuthV4 setup first")
            val resultApi = ResultAPI(
                -7, ResultAPI.Code.AuthV4NotInitialized, "[deleteStoredPlayerId] Need AuthV4 setup first"
            )
            listener?.let {
                it.onAuthV4DeletePlayerId(resultApi)
                return
            }
            return
        }

        if (isInProgressDeletePlayerId) {
            LoggerImpl.w(TAG, "[deleteStoredPlayerId] Sign is already in progress")
            val resultApi = ResultAPI(
                -3, ResultAPI.Code.AuthV4InProgress, "[deleteStoredPlayerId] Sign is already in progress"
            )
            listener?.let {
                it.onAuthV4DeletePlayerId(resultApi)
                return
            }
            return
        }

        val playerInfo = AuthV4Account.readPlayerInfoList(playerId)
        if (playerInfo == null) {
            LoggerImpl.w(TAG, "[deleteStoredPlayerId] Invalid account session.")
            val resultApi = ResultAPI(
                -9, ResultAPI.Code.AuthV4SessionProcessingFail,
                "[deleteStoredPlayerId] Invalid account session."
            )
            listener?.let {
                it.onAuthV4DeletePlayerId(resultApi)
                return
            }
            return
        }

        // Compared against the stored current player, not the in-memory one.
        val isCurrentPlayer = AuthV4Account.readPlayerInfo()?.playerId == playerId

        // The signed-in player's stored entry is removed locally without a sign-out request.
        if (isCurrentPlayer) {
            LoggerImpl.d("[deleteStoredPlayerId] isCurrentPlayer : $isCurrentPlayer")
            AuthV4Account.removePlayerInfoList(playerId)
            listener?.let {
                it.onAuthV4DeletePlayerId(ResultAPI())
                return
            }
            return
        }

        // Cleared in handleDeletePlayerIdResult after the listener has been called.
        isInProgressDeletePlayerId = true

        AuthV4Network.signOut(playerInfo) { resultApi, out ->
            handleDeletePlayerIdResult(listener, resultApi, playerId)
        }
    }

    /**
     * Forwards the enum's value string, so built-in and custom providers share one path; a null
     * type becomes null and is reported as an invalid provider type.
     */
    @Synchronized
    fun disconnect(providerType: ProviderType?, listener: AuthV4DisconnectListener?) =
            disconnect(providerType?.value, listener)

    /**
     * Checks setup and sign-in through HiveLifecycle, not this object's isSetup, then asks the
     * AdultConfirm module for the hashed value. Results reach the listener on whatever thread
     * produced them; nothing is posted.
     */
    fun getHashedDi(listener: AuthV4.AuthV4GetHashedDiListener) {
        LoggerImpl.d("[AuthV4] getHashedDi")

        var fResult: ResultAPI? = null
        if (!HiveLifecycle.isSetup) {
            fResult = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "Need AuthV4 setup first.")
        } else if (!HiveLifecycle.isSignIn()) {
            fResult = ResultAPI(-9, ResultAPI.Code.AuthV4InvalidSession, "Need AuthV4 signIn first.")
        }

        if (fResult != null) {
            LoggerImpl.w("[AuthV4] getHashedDi: " + fResult.errorMessage)
            listener.onAuthV4GetHashedDi(fResult, null)
            return
        }

        val adultConfirm = HiveModuleManager.getHiveModule(AdultConfirm::class.java.name) as? AdultConfirm
        if (adultConfirm != null) {
            adultConfirm.getHashedDi { rApi, hashedDi ->
                listener.onAuthV4GetHashedDi(rApi, hashedDi)
            }
        } else {
            LoggerImpl.w("[AuthV4] getHashedDi: HiveAdultConfirm library missing.")
            listener.onAuthV4GetHashedDi(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveAdultConfirm library missing."), null)
        }
    }

    override fun getHiveModuleName(): String {
        return super.getHiveModuleName()
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes idpList.
     */
    fun getIdpList(): ArrayList<AuthV4.ProviderType> {
        return idpList
    }

    /**
     * Builds the dialog model from one maintenance entry, mapping the main action and each extra
     * button's action. An empty extra list is passed as null; a null element in exButtons throws
     * at item!!.
     */
    internal fun getMaintenanceModel(authV4MaintenanceInfo: AuthV4.AuthV4MaintenanceInfo, htmlMessage: String, maintenanceDialogType: MaintenanceDialog.MaintenanceDialogType): MaintenanceDialog.MaintenanceModel {
        val extraList = ArrayList<MaintenanceDialog.MaintenanceExtraButton>()
        val exButtons: List<AuthV4.AuthV4MaintenanceExtraButton?>? = authV4MaintenanceInfo.exButtons
        for (item: AuthV4.AuthV4MaintenanceExtraButton? in  exButtons.orEmpty()) {
            extraList.add(MaintenanceDialog.MaintenanceExtraButton(getMaintenanceActionType(item!!.action), item.url, item.button))
        }
        return MaintenanceDialog.MaintenanceModel(authV4MaintenanceInfo.title, authV4MaintenanceInfo.message, htmlMessage, authV4MaintenanceInfo.button, getMaintenanceActionType(authV4MaintenanceInfo.action), authV4MaintenanceInfo.url, authV4MaintenanceInfo.remainingTime,authV4MaintenanceInfo.customerButton, authV4MaintenanceInfo.customerLink, authV4MaintenanceInfo.startDate, authV4MaintenanceInfo.endDate, extraList.ifEmpty { null }, maintenanceDialogType)
    }

    /**
     * Fetches profiles for the given player ids. Needs a listener, setup and a signed-in player; a
     * null id list is rejected, but an empty one is sent as it is.
     */
    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4.AuthV4GetProfileListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        val profile = AuthV4Account.playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[getProfile] AuthV4GetProfileListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[getProfile] Need AuthV4 setup first")
            val api = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[getProfile] Need AuthV4 setup first")
            mainLooperHandler.post { notifyGetProfileResult(fApiName, api, listener) }
            return
        }

        if (profile == null) {
            LoggerImpl.w(AuthV4.TAG, "[connect] Need sign in first.")
            val api = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[connect] Need sign in first.")
            mainLooperHandler.post { notifyGetProfileResult(fApiName, api, listener) }
            return
        }

        if (playerIdList == null) {
            LoggerImpl.w(AuthV4.TAG, "[getProfile] player id list is null.")
            val api = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidPlayeridList, "[getProfile] player id list is null.")
            mainLooperHandler.post { notifyGetProfileResult(fApiName, api, listener) }
            return
        }

        // On success the signed-in player's own entry updates its stored name and image. On
        // failure the listener gets a null list.
        AuthV4Network.ProfileApi.getPlayer(playerIdList) { rApi, profileInfoList ->
            LoggerImpl.d("[AuthV4] getProfile end")
            handleGetProfileResult(profile, fApiName, listener, rApi, profileInfoList)
        }
    }

    /**
     * Maps the provider friends of the signed-in player to player ids, only for FACEBOOK and VK.
     * Checks in order: listener, setup, adapter available, signed-in player. Other provider types
     * get AuthV4NotSupportedProviderType (-2) synchronously.
     */
    fun getProviderFriendsList(providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4ProviderFriendsListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val profile = AuthV4Account.playerInfo
        val instance = AuthV4ProviderAdapter.getInstance(providerType)
        var fResult: ResultAPI

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[getProviderFriendsList] AuthV4ProfileProviderFriendsListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] Need AuthV4 setup first.")
            fResult = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[getProviderFriendsList] Need AuthV4 setup first.")
            mainLooperHandler.post { providerFriendsListCallbackOne(fApiName, fResult, listener, providerType) }
            return
        }

        if (instance == null) {
            LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] invalid ProviderType.")
            fResult = ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "[getProviderFriendsList] invalid ProviderType.")
            mainLooperHandler.post { providerFriendsListCallbackTwo(fApiName, fResult, listener, providerType) }
            return
        }

        if (profile == null) {
            LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] Need sign in first.")
            fResult = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[getProviderFriendsList] Need sign in first.")
            mainLooperHandler.post { providerFriendsListCallbackThree(fApiName, fResult, listener, providerType) }
            return
        }

        // Count of one: the provider's friends callback counts it down once the friend ids are in,
        // which releases the waiting thread below.
        val latch = CountDownLatch(1)

        when(providerType){
            AuthV4.ProviderType.FACEBOOK, AuthV4.ProviderType.VK ->{
                // The provider's ids arrive in chunks of up to 100, comma-joined.
                val mUids = Ref.ObjectRef<ArrayList<String>>().apply { element = ArrayList() }
                // The listener fills mUids and counts latch down; the worker thread below waits on
                // that latch.
                instance.getFriends(GetProviderFriendsListListener(mUids, listener, providerType, latch))

                // Waits off the caller's thread until the provider has delivered its friends, then
                // maps the ids to player ids; the result reaches the listener on that thread.
                Thread {
                    loadProviderFriendsList(latch, mUids, profile, providerType, listener, fApiName)
                }.start()
            }
            else -> {
                LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] try Other provider : Fail.")
                fResult = ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getProviderFriendsList] try Other provider : Fail.")
                // Delivered directly on the caller's thread, unlike the posted precheck failures
                // above.
                listener.onGetProviderFriendsList(fResult, providerType, null)
            }

        }

        return
    }

    /**
     * Lists stored player ids. Before setup the listener gets an empty list synchronously;
     * otherwise the list is posted to the main looper.
     */
    fun getStoredPlayerIdList(listener: AuthV4.AuthV4PlayerIdListListener?) {
        LoggerImpl.d(AuthV4.TAG, "getAccountPlayerIdList")
        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[getStoredPlayerIdList] Need AuthV4 setup first")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[getStoredPlayerIdList] Need AuthV4 setup first")
            listener?.onAuthV4GetPlayerIdList(result, ArrayList())
            return
        }

        val items = AuthV4Account.getAccountPlayerIdList()
        mainLooperHandler.post { listener?.onAuthV4GetPlayerIdList(ResultAPI(), items) }
    }

    override fun getVersionInfo(): Map<String, String> {
        return super.getVersionInfo()
    }

    /**
     * Clears this object's in-memory sign state and AuthV4Account's; recentCustomSignInAuthKey and
     * isSetup are left as they are.
     */
    internal fun memoryReset() {
        isAutoSignIn = false
        isInProgressSign = false
        recentConflictPlayerInfo = null
        AuthV4Account.memoryReset()
    }

    /**
     * Reports setup as cancelled with -6 AuthV4CancelDialog; since that is not a DoExit code, no
     * memory reset runs.
     */
    fun onSetupCanceled() {
        onSetupFail(ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, ""))
    }

    /**
     * Deletes the signed-in player on the server, then signs out through signOut, which reports to
     * the same listener. A failed delete reports its own result and does not sign out.
     */
    @Synchronized
    fun playerDelete(listener: AuthV4.AuthV4SignOutListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val profile = AuthV4Account.playerInfo

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[delete] Need AuthV4 setup first")
            onSignOutFinish(ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[delete] Need AuthV4 setup first"), fApiName, listener)
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[delete] Sign is already in progress")
            onSignOutFinish(ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[delete] Sign is already in progress"), fApiName, listener)
            return
        }

        if (profile == null) {
            LoggerImpl.w(AuthV4.TAG, "[delete] Need sign in first.")
            onSignOutFinish(ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[delete] Need sign in first."), fApiName, listener)
            return
        }

        isInProgressSign = true
        AuthV4Network.playerDelete(profile) { rApi, playerDelete ->
            LoggerImpl.d("[AuthV4] PlayerDelete end")
            // Cleared before the sign-out, which refuses to start while a sign operation is in flight.
            isInProgressSign = false
            // Both a response object and a success result are needed before signing out.
            if (playerDelete != null && rApi.isSuccess) {
                signOut(listener)
            } else {
                onSignOutFinish(rApi, fApiName, listener)
            }
        }
    }

    /**
     * @deprecated kotlin version
     */
    @Deprecated(message = "kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener ){
        // Forwards to PermissionImpl, wrapping the listener in PermissionViewDataCallback together
        // with the caller name.
        val fApiName = LoggerImpl.getCallMethodName(2)
        PermissionImpl.requestPermissionViewData(PermissionViewDataCallback(fApiName, listener))
    }

    fun reset() {
        // A failed remote sign-out still ends with the providers logged out and the local data
        // cleared, so reset always leaves the device signed out.
        signOut(ResetSignOutListener())
    }

    /**
     * Removes the five agreement properties this object reads and writes, then saves the property
     * store at once.
     */
    fun resetAgreement() {
        Property.INSTANCE.removeValue("authv4.agreement_review_url")
        Property.INSTANCE.removeValue("authv4.agreement_agreed_data")
        Property.INSTANCE.removeValue("authv4.agreement_agreed_ever")
        Property.INSTANCE.removeValue("authv4.agreement_sent_player_list")
        Property.INSTANCE.removeValue("authv4.agreement_is_sent_before_login")
        Property.INSTANCE.writeProperties()
    }

    /**
     * Drops the stored conflict without changing accounts. Checks setup, no sign in progress, a
     * signed-in player and a non-guest conflict player, then takes the first provider of that
     * player (custom providers when a custom auth key is stored) and logs its adapter out. Without
     * an adapter the conflict state is cleared and Success reported at once.
     */
    fun resolveConflict(listener: AuthV4.AuthV4ResolveConflictListener?) {
        LoggerImpl.i(AuthV4.TAG, "resolveConflict")
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo
        val conflictProfile = recentConflictPlayerInfo
        val conflictCustomSignInAuthKey = recentCustomSignInAuthKey

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[resolveConflict] AuthV4ResolveConflictListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[resolveConflict] Need AuthV4 setup first.")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[resolveConflict] Need AuthV4 setup first.")
            Android.runOnMainThread { resolveConflictCallbackFirst(fApiName, result, listener) }
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[resolveConflict] Sign is already in progress.")
            val result = ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[resolveConflict] Sign is already in progress.")
            Android.runOnMainThread { resolveConflictCallbackFirst(fApiName, result, listener) }
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[resolveConflict] Need sign in first.")
            val result = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[resolveConflict] Need sign in first.")
            Android.runOnMainThread { resolveConflictCallbackFirst(fApiName, result, listener) }
            return
        }

        // A guest conflict player counts as no conflict, with the same error as a missing one.
        if (conflictProfile == null || conflictProfile.isGuest()) {
            LoggerImpl.w(AuthV4.TAG, "[resolveConflict] Conflict PlayerInfo is null.")
            val result = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "[resolveConflict] Conflict PlayerInfo is null.")
            Android.runOnMainThread { resolveConflictCallbackFirst(fApiName, result, listener) }
            return
        }

        // Takes the first provider of the conflicting player; custom providers when a custom sign-in key is set
        var conflictProfileInfo: AuthV4.ProviderInfo? = null
        // Only the first map entry is used; the loop breaks after one.
        if (conflictCustomSignInAuthKey.isNullOrBlank()) {
            for ((_, value) in conflictProfile.providerInfoData) {
                conflictProfileInfo = value
                break
            }
        } else {
            for ((_, value) in conflictProfile.customProviderInfoData) {
                conflictProfileInfo = value
                break
            }
        }
        if (conflictProfileInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[resolveConflict] Conflict ProviderInfo is null. ")
            val result = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "[resolveConflict] Conflict ProviderInfo is null. ")
            Android.runOnMainThread { resolveConflictCallbackFirst(fApiName, result, listener) }
            return
        }

        val conflictProviderType = conflictProfileInfo.providerType
        // Set before the adapter lookup; the branch without an adapter clears it again itself.
        isInProgressSign = true

        val instance = AuthV4ProviderAdapter.getInstance(conflictProviderType)
        if (instance != null) {
            instance.run {
                // The logout result is only logged; the conflict state is cleared and Success
                // reported on the main thread (AuthV4ImplResolveConflictLogoutListener).
                logout(AuthV4ImplResolveConflictLogoutListener(conflictProviderType, fApiName, listener))

                return
            }
        } else {
            // Clears both conflict fields and the flag before reporting, so the conflict methods
            // reject further calls until a new conflict is stored.
            recentConflictPlayerInfo = null
            recentCustomSignInAuthKey = null
            isInProgressSign = false
            val strResult = "[resolveConflict] $conflictProviderType Success (not instance)"
            LoggerImpl.w(AuthV4.TAG, strResult)
            Android.runOnMainThread { resolveConflictNestedCallback(fApiName, ResultAPI(0, ResultAPI.Code.Success, strResult), listener) }
        }
    }

    /**
     * AuthV4 setup 을 setup 전용 코루틴 스코프에서 시작합니다.
     * Starts the AuthV4 setup on the setup coroutine scope.
     */
    fun setup(setupListener: AuthV4SetupListener?) {
        // The call resolves to the package-level setup function, given the launched scope; this
        // method returns before setup finishes.
        setupScope.launch {
            com.galvivo.authv4.setup(this, setupListener)
        }
    }

    /**
     * 성인 인증 화면을 노출하기 위해 사용됩니다.
     * Use it to expose the adult confirmation screen.
     */
    fun showAdultConfirm(listener: AuthV4AdultConfirmListener?) {
        // Opens the adult confirmation view on the recent activity once setup, no sign in progress
        // and a signed-in player are confirmed; precheck failures are posted, and
        // AdultConfirmListenerImpl receives the view's result.
        val callMethodName = LoggerImpl.getCallMethodName(2)

        // Null Pointer exception
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showAdultConfirm] AuthV4AdultConfirmListener is null")
            return
        }

        when {
            !isSetup -> {
                LoggerImpl.w(AuthV4.TAG, "[showAdultConfirm] need setup first")
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthV4NotInitialized,
                    "[showAdultConfirm] need setup first"
                ).let { error ->
                    mainLooperHandler.post {
                        logAdultConfirmCallback(callMethodName, error, listener)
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
                        logAdultConfirmCallback(callMethodName, error, listener)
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
                        logAdultConfirmCallback(callMethodName, error, listener)
                    }
                }
                return
            }
            else -> {
                AdultConfirmView(
                    HiveActivity.recentActivity,
                    AdultConfirmListenerImpl(callMethodName, listener)
                ).show()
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
        // Opens the conflict selection page. Requires setup, no sign in progress, a signed-in
        // player, a stored conflict player and at least one of the two data maps. The first
        // provider of the conflict player (custom when an auth key is stored) gives the type
        // handed to the page; isInProgressSign is set before the page opens and the page's
        // lifecycle ends the flow.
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

        val providerInfo = when {
            ((customSignInAuthKey == null) || customSignInAuthKey.isBlank()) -> {
                // An empty provider map gives null, reported below as AuthV4InvalidConflictInfo.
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
            // Set before building the post data; the JSON failure path below goes through
            // onSignInFinish, which clears it again.
            isInProgressSign = true
            val didString: String? = HiveLifecycle.getDid()

            val jsonParams: JSONObject = JSONObject().putCI()
            var jsonCurrentPlayer: JSONObject? = null
            var jsonConflictPlayer: JSONObject? = null
            try {
                if (currentPlayerData != null) {
                    // player_id must be a Long in the map; a missing or differently typed value
                    // throws and is caught below as AuthV4JsonException.
                    val playerIdFromData: Long = (currentPlayerData["player_id"] as Long)
                    // Each map is put into the current or conflict slot by its player_id, whatever
                    // order the caller passed them in; a map matching neither player is ignored,
                    // and a later map overwrites an earlier one for the same slot.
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

                jsonParams.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                jsonParams.put(HiveKeys.KEY_did, didString)
                jsonParams.put(HiveKeys.KEY_sdk_version, Const.HIVE_SDK_VERSION)
                jsonParams.put(HiveKeys.KEY_os_version, Android.OSVersion)
                jsonParams.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
                jsonParams.put(HiveKeys.KEY_os, Platform.platform)
                jsonParams.put(HiveKeys.KEY_device_model, Android.deviceModel)
                jsonParams.put(HiveKeys.KEY_country, Android.country)
                jsonParams.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)

                // view_id is "bs" with both slots filled, "switch" with only the conflict slot,
                // "bind" with only the current slot; neither throws. Example: current id 10,
                // conflict id 20, maps with ids 20 and 99 fill only the conflict slot, giving
                // "switch".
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

                // The data array lists the current player first, then the conflicting one.
                val jsonArray: JSONArray = JSONArray()

                jsonCurrentPlayer?.let {
                    jsonArray.put(it)
                }

                jsonConflictPlayer?.let {
                    jsonArray.put(it)
                }

                jsonParams.put(HiveKeys.KEY_data, jsonArray)
            } catch (e: Exception) {
                // The stack trace is printed only when ConfigurationImpl.useLog is on. The warning log
                // and the listener result happen either way.
                if (ConfigurationImpl.useLog) {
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

            // The selection page finishes the flow: bind, switch or cancel (ConflictSelectionActivityLifecycle).
            HiveUiActivity.launch(
                HiveActivity.recentActivity,
                ConflictSelectionActivityLifecycle(jsonParams.toString(), providerType, listener, callMethodName)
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
        // A null list leaves the existing permissions in place.
        permission?.let {
            Configuration.facebookPermissionList = permission
        }
    }

    /**
     * 로그인 완료 후 발생하는 충돌이 있는 서버 플레이어 정보를 설정합니다.
     * You need to set up this PlayerInfo call to handle conflicts.
     */
    fun setRecentConflictPlayerInfo(playerInfo: AuthV4.PlayerInfo) {
        // Lets the app supply the conflict player; recentCustomSignInAuthKey is not changed.
        recentConflictPlayerInfo = playerInfo
    }

    /**
     * Writes the same field as setCheckProviderListener, but a null listener is refused instead of
     * clearing it.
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
        // Applies the user's choice in a conflict. Same checks as resolveConflict, reported
        // through onSignInFinish. Choosing the current player's id binds the conflict provider to
        // the current player; any other id switches to the conflicting account. Example: current
        // 10, conflict 20: selecting 10 binds, selecting 20 or any other value switches.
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
            (conflictPlayerInfo == null) || conflictPlayerInfo.isGuest() -> {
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

        // Same first-provider pick as resolveConflict: custom providers when an auth key is
        // stored, built-in ones otherwise.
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

        // Cleared by the bind or switch flow when its sign-in finishes.
        isInProgressSign = true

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
        // When the current player has a HIVE provider but no membership session is held, fetches
        // one from the player info first; a failure is posted as AuthV4GetMembershipSessionFail
        // with the cause in the message. Otherwise the page opens at once, also for guests or when
        // no player is signed in.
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
                    notifyChatbotInquiry(callMethodName, error, listener)
                }
            }
            return
        }

        val isNeedHiveMembershipSession = (currentPlayerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE) != null) &&
            AuthV4ProviderHive.getMembershipSession().isNullOrBlank()
        if (isNeedHiveMembershipSession) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(currentPlayerInfo) { resultAPI ->
                if (resultAPI.isSuccess()) {
                    internalShowChatbotInquiry(callMethodName, additionalInfo, listener)
                } else {
                    ResultAPI(
                        ResultAPI.Code.AuthV4GetMembershipSessionFail.value,
                        ResultAPI.Code.AuthV4GetMembershipSessionFail,
                        "[showChatbotInquiry] getMembershipSessionFromPlayerInfo fail. ${resultAPI.getMessage()}"
                    ).let { error ->
                        mainLooperHandler.post {
                            notifyChatbotInquiry(callMethodName, error, listener)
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
        LoggerImpl.i("[showDeviceManagement] show")
        // True when the U13 age gate is on, or when there is no player or the player is a guest.
        // Example: a signed-in guest gives true; a non-guest player without the age gate gives
        // false.
        val isRealNameCert = Configuration.ageGateU13 || (AuthV4Account.playerInfo?.isGuest() == false).not()
        val hiveDeviceManagement: DeviceManagement? =
            HiveModuleManager.getHiveModule(DeviceManagement::class.java.name) as? DeviceManagement
        // The module's result is passed straight to the listener; a missing module gives
        // CommonLibraryMissing (-13) synchronously.
        hiveDeviceManagement?.show(HiveActivity.recentActivity, HiveLifecycle.account, isRealNameCert) { resultAPI ->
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

    /**
     * Same flow as showChatbotInquiry for the inquiry page, except that a session fetch failure
     * goes to the listener unchanged and directly, not posted.
     */
    override fun showInquiry(listener: AuthV4.AuthV4ShowInquiryListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo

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
        val membershipSession = AuthV4ProviderHive.getMembershipSession()
        // a HIVE account without a membership session has to fetch one first
        if (playerInfo != null && hiveProviderInfo != null && membershipSession.isNullOrBlank()) {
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

    /**
     * Same flow as showInquiry for the page listing the user's own inquiries.
     */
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
        val membershipSession = AuthV4ProviderHive.getMembershipSession()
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

    /**
     * Requires a signed-in player and a positive target id. When the player has a HIVE provider
     * but no user token is held, the membership session is fetched first; the page is then built
     * from the signed-in player with playerId as the profile to show.
     */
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

        // Zero and negative ids are rejected with AuthV4InvalidParamPlayerID.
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

        val hiveProviderInfo = playerInfo.providerInfoData[AuthV4.ProviderType.HIVE]
        val userToken = AuthV4ProviderHive.userToken
        // a HIVE account without a user token has to fetch the membership session first
        if (hiveProviderInfo != null && userToken.isNullOrBlank()) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(playerInfo) { resultApi: ResultAPI ->
                if (resultApi.isSuccess) {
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

    /**
     * Opens the provider choice page only when no player is stored or in memory, setting
     * isInProgressSign for the page's lifecycle to end. The post data carries device and app
     * fields plus the saved agreed data, or JSON null when none is saved or it does not parse.
     */
    fun showSignIn(listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showSignIn] AuthV4SignInListener is null")
            return
        }

        when {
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
            // Both the stored and the in-memory player must be absent; either one present falls to
            // AuthV4SessionExist below.
            AuthV4Account.readPlayerInfo() == null && AuthV4Account.playerInfo == null -> {
                isInProgressSign = true
                val did = HiveLifecycle.getDid()
                val postData = JSONObject().putCI()

                val agreedData = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
                val agreement: JSONArray? = try {
                    if (!agreedData.isNullOrBlank()) JSONArray(agreedData) else null
                } catch (e: Exception) {
                    LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
                    null
                }

                try {
                    postData.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    postData.put(HiveKeys.KEY_did, did)
                    postData.put(HiveKeys.KEY_sdk_version, Const.HIVE_SDK_VERSION)
                    postData.put(HiveKeys.KEY_os_version, Android.OSVersion)
                    postData.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
                    postData.put(HiveKeys.KEY_os, Platform.platform)
                    postData.put(HiveKeys.KEY_device_model, Android.deviceModel)
                    postData.put(HiveKeys.KEY_country, Android.country)
                    postData.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                    // JSONObject.NULL keeps the key present with a JSON null value when no agreed
                    // data is usable.
                    postData.put(HiveKeys.KEY_agreement, agreement ?: JSONObject.NULL)
                } catch (e: Exception) {
                    val message = "[showSignIn] invalid post data. $e"
                    LoggerImpl.w(AuthV4.TAG, message)
                    // onSignInFinish's failure path clears the flag set above.
                    onSignInFinish(
                        ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, message),
                        null, fApiName, listener
                    )
                    return
                }

                val postDataString = postData.toString()
                // The provider-choice page finishes the flow through its schemes (SignInActivityLifecycle).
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

    /**
     * Opens the terms page with the saved review URL, or empty when none is saved. A second call
     * while a page is open is refused synchronously; the not-set-up error is posted.
     */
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
            isInProgressTerms -> {
                LoggerImpl.w(AuthV4.TAG, "[showTerms] is in progress.")
                listener.onAuthV4ShowTerms(ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[showTerms] is in progress."))
            }
            else -> {
                isInProgressTerms = true
                val reviewUrl = Property.INSTANCE.getValue("authv4.agreement_review_url") ?: ""
                LoggerImpl.d(AuthV4.TAG, "[showTerms] reviewUrl: $reviewUrl")
                // TermsActivityLifecycle clears isInProgressTerms when the page closes.
                HiveUiActivity.launch(HiveActivity.recentActivity, TermsActivityLifecycle(reviewUrl, listener, fApiName))
            }
        }
    }

    /**
     * signIn with no web token.
     */
    @Synchronized
    fun signIn(providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4SignInListener?) {
        signIn(providerType, null, listener)
    }

    /**
     * Checks setup, no sign in progress, a non-blank key and that no player is stored, then sets
     * the flag and checks for a gamer id before the custom sign-in.
     */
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
            AuthV4Account.readPlayerInfo() != null -> {
                LoggerImpl.w(AuthV4.TAG, "[signInWithAuthKey] Exist remain session. please SignOut first.")
                onSignInFinish(
                    ResultAPI(-1, ResultAPI.Code.AuthV4SessionExist, "[signInWithAuthKey] Exist remain session. please SignOut first."),
                    null, fApiName, listener
                )
            }
            else -> {
                isInProgressSign = true
                processGamerId(authKey, fApiName, listener)
            }
        }
    }

    /**
     * Signs in as one of the stored players, refusing when a current player is stored. The flag is
     * set only once the stored entry is found; a missing entry ends with AuthV4SessionNotExist.
     */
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

    /**
     * Requires setup and no sign in progress, but not a signed-in player. If the current player's
     * id is in the stored player list, only the local sign-out runs and the server session stays;
     * otherwise the server sign-out runs first and the local data goes when it succeeds or the
     * session is already invalid.
     */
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
                // Cleared in onSignOutFinish's failure callers or by the sign-out flow started
                // below.
                isInProgressSign = true
                val currentPlayerInfo = AuthV4Account.readPlayerInfo()
                val isCurrentPlayer = currentPlayerInfo != null &&
                        AuthV4Account.getAccountPlayerIdList().contains(currentPlayerInfo.playerId)
                if (isCurrentPlayer) {
                    LoggerImpl.d("[signOut] isCurrentPlayer : $isCurrentPlayer")
                    internalSignOut(fApiName, listener)
                } else {
                    // Read again rather than reusing currentPlayerInfo. When no stored session
                    // exists, this passes null to the network sign-out. Once the server ended the
                    // session, the local one is removed as well.
                    val playerInfo = AuthV4Account.readPlayerInfo()
                    AuthV4Network.signOut(playerInfo) { resultApi: ResultAPI, _ ->
                        if (resultApi.isSuccess || resultApi.code == ResultAPI.Code.AuthV4InvalidSession) {
                            internalSignOut(fApiName, listener)
                        } else {
                            isInProgressSign = false
                            onSignOutFinish(resultApi, fApiName, listener)
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current player into the stored player list, capped at 50 entries. Example: with 50
     * stored, the next save is refused with AuthV4SessionProcessingFail (-9) before anything is
     * written; a failed write gives -8. Every result is posted through internalStorePlayerId.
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

            AuthV4Account.readPlayerInfo() == null || AuthV4Account.playerInfo == null -> {
                LoggerImpl.w(AuthV4.TAG, "[storeCurrentPlayerId] Need sign in first.")
                internalStorePlayerId(
                    ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[storeCurrentPlayerId] Need sign in first."),
                    fApiName, listener
                )
            }
            // The count includes any earlier copy of the current player, so even a re-save is
            // refused at 50.
            AuthV4Account.getAccountPlayerIdList().size >= 50 -> {
                LoggerImpl.w(AuthV4.TAG, "[storeCurrentPlayerId] Can't save session more than 50.")
                internalStorePlayerId(
                    ResultAPI(-9, ResultAPI.Code.AuthV4SessionProcessingFail, "[storeCurrentPlayerId] Can't save session more than 50."),
                    fApiName, listener
                )
            }
            // The write happens inside this condition; reaching else means it already succeeded.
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

    override fun onStart(activity: Activity) {}

    override fun onStop(activity: Activity) {}

    /**
     * Removes a provider from the signed-in player. providerName is first resolved to a built-in
     * ProviderType; a name that is not one is looked up as a custom provider in
     * customProviderInfoData. Checks in order: listener, setup, non-blank name, no sign in
     * progress, signed-in player, provider connected.
     */
    @Synchronized
    override fun disconnect(
        providerName: String?,
        listener: AuthV4.AuthV4DisconnectListener?
    ) {
        val callMethod: String = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[disconnect] AuthV4DisconnectListener is null.")
            return
        }
        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[disconnect] Need AuthV4 setup first.")
            onDisconnectFinish(
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthV4NotInitialized,
                    "[disconnect] Need AuthV4 setup first."
                ), callMethod, listener
            )
            return
        }
        if (providerName == null || providerName.isBlank()) {
            LoggerImpl.w(AuthV4.TAG, "[disconnect] ProviderType is null.")
            onDisconnectFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidProviderType,
                    "[disconnect] ProviderType is null."
                ), callMethod, listener
            )
            return
        }
        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[disconnect] Sign is already in progress.")
            onDisconnectFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthV4InProgress,
                    "[disconnect] Sign is already in progress."
                ), callMethod, listener
            )
            return
        }
        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[disconnect] Need sign in first.")
            onDisconnectFinish(
                ResultAPI(
                    -9,
                    ResultAPI.Code.AuthV4NeedSignIn,
                    "[disconnect] Need sign in first."
                ), callMethod, listener
            )
            return
        }
        val providerType = AuthV4.ProviderType.getProviderType(providerName)
        // Example: a built-in value string finds its enum entry in providerInfoData; any other
        // name, such as a custom provider's, is looked up in customProviderInfoData.
        val providerInfo = if (providerType != null) {
            playerInfo.providerInfoData[providerType]
        } else {
            playerInfo.customProviderInfoData[providerName]
        }

        if (providerInfo != null) {
            // Keeps sign-in and further disconnects out until handleDisconnectResult clears it
            // again.
            isInProgressSign = true
            AuthV4Network.disconnect(playerInfo, providerInfo) { resultAPI, disconnect ->
                handleDisconnectResult(providerType, playerInfo, providerName, callMethod, listener, resultAPI, disconnect)
            }
        } else {
            LoggerImpl.w(
                AuthV4.TAG,
                "[disconnect] this provider type is already disconnected, connect first."
            )
            onDisconnectFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4ProviderAlreadyDisconnected,
                    "[disconnect] this provider type is already disconnected, connect first."
                ), callMethod, listener
            )
        }
    }

    /**
     * Main sign-in entry. AUTO signs in again as the stored player and needs one stored; every
     * other type needs none stored. GUEST uses a web token when given; otherwise the
     * GoogleRecaptcha module's token when that module exists, or no token when it does not and
     * v3_app recaptcha is off; recaptcha on without the module fails with CommonLibraryMissing.
     * Other types log in through their adapter.
     */
    @Synchronized
    override fun signIn(
        providerType: AuthV4.ProviderType,
        tokenFromWeb: String?,
        listener: AuthV4.AuthV4SignInListener?
    ) {
        val callMethod: String = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[SignIn] AuthV4SignInListener is null")
            return
        }
        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[SignIn] Need AuthV4 setup first")
            onSignInFinish(
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthV4NotInitialized,
                    "[SignIn] Need AuthV4 setup first"
                ),
                null,
                callMethod,
                listener
            )
            return
        }
        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[SignIn] Sign is already in progress")
            onSignInFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthV4InProgress,
                    "[SignIn] Sign is already in progress"
                ),
                null,
                callMethod,
                listener
            )
            return
        }
        // Read from storage, so a stored but not yet loaded player counts as a remaining session.
        val info = AuthV4Account.readPlayerInfo()
        if (info != null && providerType != AuthV4.ProviderType.AUTO) {
            LoggerImpl.w(AuthV4.TAG, "[SignIn] Exist remain session. please SignOut first.")
            onSignInFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4SessionExist,
                    "[SignIn] Exist remain session. please SignOut first."
                ),
                null,
                callMethod,
                listener
            )
            return
        }
        if (info == null && providerType == AuthV4.ProviderType.AUTO) {
            LoggerImpl.w(
                AuthV4.TAG,
                "[SignIn] Does not exist remain session. please SignIn Provider."
            )
            onSignInFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4SessionNotExist,
                    "[SignIn] Does not exist remain session. please SignIn Provider."
                ),
                null,
                callMethod,
                listener
            )
            return
        }
        // Set after every check passed; each branch below ends in onSignInFinish, which clears it
        // on failure.
        isInProgressSign = true
        when (providerType) {
            AuthV4.ProviderType.AUTO -> {
                internalSignInPlayer(
                    playerInfo = AuthV4Account.readPlayerInfo(),
                    fApiName = callMethod,
                    listener = listener
                )
            }

            AuthV4.ProviderType.GUEST -> {
                if (tokenFromWeb.isNullOrBlank()) {
                    (HiveModuleManager.getHiveModule(GoogleRecaptcha::class.java.name) as? GoogleRecaptcha)?.let {
                        // resultCode is not checked; the token is sent as it came back.
                        it.executeRecaptcha { resultCode, recaptchaToken ->
                            internalSignInGuest(
                                fApiName = callMethod,
                                recaptchaToken = recaptchaToken,
                                listener = listener
                            )
                        }
                    } ?: let {
                        isRecaptchaEnable().run {
                            if (this) {
                                LoggerImpl.w(
                                    AuthV4.TAG,
                                    "[reCAPTCHA] v3_app enabled, but Hive GoogleBase not contained"
                                )
                                // onSignInFinish's failure path also clears it.
                                isInProgressSign = false
                                onSignInFinish(
                                    ResultAPI(
                                        -13,
                                        ResultAPI.Code.CommonLibraryMissing,
                                        "HiveRecaptcha"
                                    ),
                                    null,
                                    callMethod,
                                    listener
                                )
                            } else {
                                internalSignInGuest(
                                    fApiName = callMethod,
                                    recaptchaToken = null,
                                    listener = listener
                                )
                                LoggerImpl.w(AuthV4.TAG, "[reCAPTCHA] Google Provider is null.")
                            }
                        }
                    }
                } else {
                    LoggerImpl.d(AuthV4.TAG, "[reCAPTCHA] Exist reCAPTCHA web token.")
                    internalSignInGuest(
                        fApiName = callMethod,
                        recaptchaToken = tokenFromWeb,
                        listener = listener
                    )
                }
            }

            else -> {
                signInProvider(
                    fApiName = callMethod,
                    providerType = providerType,
                    listener = listener
                )
            }
        }
    }

    /**
     * Checks the auth key with the server. A gamer ID opens its web view; otherwise the custom
     * sign-in goes on with the key (processCustomGamerIdResult).
     */
    private fun processGamerId(
        authKey: String,
        fApiName: String,
        listener: AuthV4.AuthV4SignInListener
    ) {
        // Result handling, including the gamer id page, is in processCustomGamerIdResult.
        LoggerImpl.i(AuthV4.TAG, "processGamerId(authKey)")
        AuthV4Network.isGamerId(authKey) { resultAPI, isGamerId, signature, url ->
            processCustomGamerIdResult(authKey, fApiName, listener, resultAPI, isGamerId, signature, url)
        }
    }

    /**
     * Agreement entry built by processAgreement and passed to the agreement page and back to
     * onAgreementUiResult. It is Parcelable, written and read field by field in one fixed order.
     */
    class Agreement : DataModel, Parcelable {
        enum class ViewMode(val value: String) {
            REQUIRE("require"), OPTION("option");

            companion object {
                /**
                 * Filled in init from each value's string; getViewMode returns null for an unknown
                 * or null key, which processAgreement turns into OPTION.
                 */
                private val map = HashMap<String, ViewMode?>()
                fun getViewMode(key: String?):ViewMode? {
                    return map[key]
                }

                init {
                    for (viewMode in values()) {
                        map[viewMode.value] = viewMode
                    }
                }
            }
        }

        var did: String? = null
        var country: String? = null
        var show = false
        var VIEWMODE: ViewMode? = null
        var type: String? = null
        var url: String? = null
        var groupCode: String? = null
        var version = 0
        var reviewUrl: String? = null
        var scheme: String? = null
        /**
         * Only the ten fields from did to scheme go through the parcel, so agreementExUrl and
         * parameter are null after an Agreement is read from one.
         */
        var agreementExUrl: String? = null
        var parameter: MutableMap<String, String>? = null

        override fun toString(): String {
            return "Agreement : " +
                    "\n  did: " + did +
                    "\n  country: " + country +
                    "\n  show: " + show +
                    "\n  VIEWMODE: " + VIEWMODE +
                    "\n  type: " + type +
                    "\n  url: " + url +
                    "\n  groupCode: " + groupCode +
                    "\n  version: " + version +
                    "\n  reviewUrl: " + reviewUrl +
                    "\n  scheme: " + scheme + "\n"
        }

        constructor(
            did: String?,
            country: String?,
            show: Boolean,
            VIEWMODE: ViewMode,
            type: String?,
            url: String?,
            groupCode: String?,
            version: Int,
            reviewUrl: String?,
            scheme: String?
        ) {
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = VIEWMODE
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
        }

        constructor(
            did: String?,
            country: String?,
            show: Boolean,
            VIEWMODE: ViewMode,
            type: String?,
            url: String?,
            groupCode: String?,
            version: Int,
            reviewUrl: String?,
            scheme: String?,
            agreementExUrl: String?
        ) {
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = VIEWMODE
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
            this.agreementExUrl = agreementExUrl
        }

        constructor(input: Parcel) {
            readFromParcel(input)
        }

        /**
         * Order must match writeToParcel exactly: did, country, show as 1 or 0, view mode value,
         * type, url, groupCode, version, reviewUrl, scheme.
         */
        private fun readFromParcel(input: Parcel) {
            did = input.readString()
            country = input.readString()
            show = input.readInt() == 1
            VIEWMODE = ViewMode.getViewMode(input.readString())
            type = input.readString()
            url = input.readString()
            groupCode = input.readString()
            version = input.readInt()
            reviewUrl = input.readString()
            scheme = input.readString()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(did)
            dest.writeString(country)
            dest.writeInt(if (show) 1 else 0)
            // A null view mode is written as a null string and read back as null by getViewMode.
            dest.writeString(if (VIEWMODE != null) VIEWMODE!!.value else null)
            dest.writeString(type)
            dest.writeString(url)
            dest.writeString(groupCode)
            dest.writeInt(version)
            dest.writeString(reviewUrl)
            dest.writeString(scheme)
        }

        /**
         * Named CREATOR so the class gets the static CREATOR field that Android's Parcelable
         * reading looks up.
         */
        companion object CREATOR : Parcelable.Creator<Agreement> {
            override fun createFromParcel(parcel: Parcel): Agreement {
                return Agreement(parcel)
            }

            override fun newArray(size: Int): Array<Agreement?> {
                return arrayOfNulls(size)
            }
        }
    }
}
