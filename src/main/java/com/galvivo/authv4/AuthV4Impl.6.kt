package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4.AuthV4AdultConfirmListener
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4ConnectListener
import com.galvivo.AuthV4.AuthV4DeletePlayerIdListener
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.AuthV4ShowChatbotInquiryListener
import com.galvivo.AuthV4.AuthV4ShowDeviceManagementListener
import com.galvivo.AuthV4.AuthV4ShowInquiryListener
import com.galvivo.AuthV4.AuthV4ShowMyInquiryListener
import com.galvivo.AuthV4.AuthV4ShowProfileListener
import com.galvivo.AuthV4.AuthV4ShowTermsListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.AuthV4.TAG
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.protocol.authv4.SignOut

object AuthV4Impl : HiveAuthV4 {

    internal var isSetup = false

    /**
     * Guards connect and connectWithAuthKey against a second concurrent sign flow. Both set it
     * only after every precondition has passed, so an early rejection never leaves it set.
     */
    internal var isInProgressSign = false
    /**
     * Kept apart from isInProgressSign, so a stored-player deletion does not block connect, and
     * connect does not block deletion.
     */
    private var isInProgressDeletePlayerId = false

    /**
     * Failure callbacks are posted here, so listeners run on the main thread and only after the
     * calling method has returned.
     */
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    private fun logAdultConfirmCallback(
            fApiName: String?, resultApi: ResultAPI, listener: AuthV4AdultConfirmListener
    ) {
        // Logs the callback before invoking the listener, so the log entry comes before anything
        // the listener does.
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4AdultConfirm(resultApi)
    }

    private fun logAdultConfirmCallbackAgain(
            fApiName: String?, resultApi: ResultAPI, listener: AuthV4AdultConfirmListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4AdultConfirm(resultApi)
    }

    private fun notifyChatbotInquiry(
            fApiName: String?,
            resultApi: ResultAPI,
            listener: AuthV4ShowChatbotInquiryListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4ShowChatbotInquiry(resultApi)
    }

    private fun showChatbotInquiryResult(
            fApiName: String?, token: String?, listener: AuthV4ShowChatbotInquiryListener, resultApi: ResultAPI
    ) {
        // A failure is reported asynchronously on the main thread. Success goes straight on to
        // show the chatbot inquiry with the same token.
        if (resultApi.isFailure) {
            mainLooperHandler.post { notifyChatbotInquiry(fApiName, resultApi, listener) }
        } else {
            internalShowChatbotInquiry(fApiName, token, listener)
        }
    }

    private fun notifyDeviceManagement(
            listener: AuthV4ShowDeviceManagementListener,
            resultApi: ResultAPI
    ) {
        // Logged at info level instead of through apiCallbackLog, so no API name is recorded.
        LoggerImpl.i("[showDeviceManagement] show: $resultApi")
        listener.onAuthV4ShowDeviceManagement(resultApi)
    }

    private fun notifyInquiry(
            fApiName: String?,
            resultApi: ResultAPI,
            listener: AuthV4ShowInquiryListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4ShowInquiry(resultApi)
    }

    private fun showInquiryResult(
            fApiName: String?, listener: AuthV4ShowInquiryListener, resultApi: ResultAPI
    ) {
        // A failure is posted to the main thread. Otherwise the inquiry is shown.
        if (resultApi.isFailure) {
            mainLooperHandler.post { notifyInquiry(fApiName, resultApi, listener) }
        } else {
            internalShowInquiry(fApiName, listener)
        }
    }

    private fun notifyMyInquiry(
            fApiName: String?,
            resultApi: ResultAPI,
            listener: AuthV4ShowMyInquiryListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4ShowMyInquiry(resultApi)
    }

    private fun showMyInquiryResult(
            fApiName: String?, listener: AuthV4ShowMyInquiryListener, resultApi: ResultAPI
    ) {
        // A failure is posted to the main thread. Otherwise the user's own inquiry list is shown.
        if (resultApi.isFailure) {
            mainLooperHandler.post { notifyMyInquiry(fApiName, resultApi, listener) }
        } else {
            internalShowMyInquiry(fApiName, listener)
        }
    }

    private fun notifyProfileFirst(
            fApiName: String?,
            resultApi: ResultAPI,
            listener: AuthV4ShowProfileListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4ShowProfile(resultApi)
    }

    private fun notifyProfileSecond(
            fApiName: String?,
            resultApi: ResultAPI,
            listener: AuthV4ShowProfileListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4ShowProfile(resultApi)
    }

    private fun notifyProfileThird(
            fApiName: String?,
            resultApi: ResultAPI,
            listener: AuthV4ShowProfileListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4ShowProfile(resultApi)
    }

    private fun showProfileResult(
            fApiName: String?,
            playerInfo: PlayerInfo?,
            playerId: Long,
            listener: AuthV4ShowProfileListener,
            resultApi: ResultAPI
    ) {
        // On success the profile is shown on the most recent activity, with the given player info
        // and id passed through.
        if (resultApi.isFailure) {
            mainLooperHandler.post { notifyProfileFirst(fApiName, resultApi, listener) }
        } else {
            internalShowProfile(
                    fApiName, HiveActivity.getRecentActivity(), playerInfo, playerId, listener
            )
        }
    }

    private fun notifyTerms(
            fApiName: String?, resultApi: ResultAPI, listener: AuthV4ShowTermsListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4ShowTerms(resultApi)
    }

    private fun signInGuestWithRecaptcha(
            fApiName: String?, listener: AuthV4SignInListener?, statusCode: Int, recaptchaToken: String?
    ) {
        // Guest sign-in starts before the status code is logged. The status code is only logged
        // and never decides the flow.
        internalSignInGuest(fApiName, recaptchaToken, listener)
        LoggerImpl.d(TAG, "[reCAPTCHA] status code: $statusCode")
    }

    private fun uploadProfile(
            playerInfo: PlayerInfo?,
            provider: AuthV4ProviderAdapter,
            callback: (ResultAPI) -> Unit
    ) {
        // The adapter's profile result is passed through uploadProfileCallback together with the
        // player info, and the outcome goes to callback.
        provider.getProfile(uploadProfileCallback(provider, playerInfo, callback))
    }

    private fun signInProvider(
            fApiName: String?, providerType: ProviderType?, listener: AuthV4SignInListener?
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

        // providerType is passed to the callback so the result can be tied to the requested
        // provider.
        providerAdapter.login(signInProviderCallback(providerAdapter, fApiName, listener, providerType))
    }

    // An invalid session still counts as signed out, so the local session data is removed.
    private fun signOutResult(
            fApiName: String?, listener: AuthV4SignOutListener?, resultApi: ResultAPI, out: SignOut?
    ) {
        // On any other failure no sign-out follows, so the progress flag is cleared here. The
        // other branch hands the flow to internalSignOut without touching the flag.
        if (resultApi.code != ResultAPI.Code.Success && resultApi.code != ResultAPI.Code.AuthV4InvalidSession) {
            isInProgressSign = false
            onSignOutFinish(resultApi, fApiName, listener)
        } else {
            LoggerImpl.d("[signOut] resultApi : $resultApi, remove session data")
            internalSignOut(fApiName, listener)
        }
    }

    fun checkBlacklist(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        // Read first, outside any lambda, so the stack depth of 2 is counted from this method's
        // own frame.
        val fApiName = LoggerImpl.getCallMethodName(2)

        val playerInfo = AuthV4Account.getPlayerInfo()

        // With no listener there is nowhere to report a result, so the call returns silently. The
        // same rule applies to the other public entry points.
        if (listener == null) {
            LoggerImpl.e(TAG, "[checkBlacklist] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[checkBlacklist] Need AuthV4 setup first")
            val resultApi = ResultAPI(
                -7, ResultAPI.Code.AuthV4NotInitialized, "[checkBlacklist] Need AuthV4 setup first"
            )
            // The not-setup result is posted rather than delivered inline, so the listener never
            // runs before checkBlacklist returns.
            mainLooperHandler.post { checkBlacklistNotSetup(fApiName, resultApi, listener) }
            return
        }

        // Blacklist checks need a signed-in player. Maintenance checks below need only setup.
        if (playerInfo == null) {
            LoggerImpl.w(TAG, "[checkBlacklist] Need AuthV4 signIn first")
            mainLooperHandler.post {
                checkBlacklistNoSignIn("[checkBlacklist] Need AuthV4 signIn first", fApiName, listener)
            }
            return
        }

        // The player info is read again here rather than reusing the value checked above.
        AuthV4Network.blacklist(AuthV4Account.getPlayerInfo()) { resultApi, blacklist, info ->
            checkBlacklistResult(isShow, listener, fApiName, resultApi, blacklist, info)
        }
    }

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
            mainLooperHandler.post { checkMaintenanceNotSetup(fApiName, resultApi, listener) }
            return
        }

        AuthV4Network.Provision.getMaintenance { resultApi, getMaintenance, maintenanceInfoList ->
            checkMaintenanceResult(isShow, fApiName, listener, resultApi, getMaintenance, maintenanceInfoList)
        }
    }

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
            // Delivered through onCheckProviderFinish with no player info, as with every other
            // early rejection in this method.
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

        // Signs in with the provider only to check it. Connect state and progress flags are left
        // unchanged.
        providerAdapter.login(checkProviderCallback(providerAdapter, fApiName, listener))
    }

    @Synchronized
    fun connect(providerType: ProviderType?, listener: AuthV4ConnectListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        val playerInfo = AuthV4Account.getPlayerInfo()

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

        // A provider already present in the player's provider map is rejected. It must be
        // disconnected before it can be connected again.
        if (playerInfo.getProviderInfoData()[providerType] != null) {
            LoggerImpl.w(TAG, "[connect] this provider type is already connected, disconnect first.")
            val resultApi = ResultAPI(
                -1, ResultAPI.Code.AuthV4ProviderAlreadyConnected,
                "[connect] this provider type is already connected, disconnect first."
            )
            onConnectFinish(resultApi, null, fApiName, listener)
            return
        }

        // A null adapter means the provider type has no usable implementation here, reported as
        // CommonLibraryMissing with -13.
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

        // Set only after every check has passed, just before the asynchronous login begins.
        isInProgressSign = true

        providerAdapter.login(connectCallback(providerType, playerInfo, providerAdapter, fApiName, listener))
    }

    @Synchronized
    fun connectWithAuthKey(authKey: String?, listener: AuthV4ConnectListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        val playerInfo = AuthV4Account.getPlayerInfo()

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

        // Null, empty and whitespace-only keys are all rejected. The key value goes only into the
        // wL log line and the result message; the wR line leaves it out.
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

        // This path skips the provider adapter and the already-connected check that connect
        // performs.
        isInProgressSign = true

        internalCustomConnect(playerInfo, authKey, fApiName, listener)
    }

    @Synchronized
    fun deleteStoredPlayerId(playerId: Long, listener: AuthV4DeletePlayerIdListener?) {

        if (!isSetup) {
            LoggerImpl.w(TAG, "[deleteStoredPlayerId] Need AuthV4 setup first")
            val resultApi = ResultAPI(
                -7, ResultAPI.Code.AuthV4NotInitialized, "[deleteStoredPlayerId] Need AuthV4 setup first"
            )
            // The listener is optional. Every branch returns whether or not it was notified.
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

        // The id must match an entry in the stored player list, otherwise the call fails with
        // AuthV4SessionProcessingFail.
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

        // If no player is currently stored, the comparison is false and the entry is handled as
        // another player's.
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

        // Set only after every synchronous return path, so only the network sign-out path leaves
        // it set.
        isInProgressDeletePlayerId = true

        AuthV4Network.signOut(playerInfo) { resultApi, out ->
            deleteStoredPlayerIdResult(playerId, listener, resultApi, out)
        }
    }

    /**
     * Delegates to the overload that takes the provider's value. A null type is passed on as null.
     */
    @Synchronized
    fun disconnect(providerType: ProviderType?, listener: AuthV4DisconnectListener?) =
            disconnect(providerType?.value, listener)

}
