/*
 * Runs the legacy AuthV4 helper flows as one shared object: sign-in, connect, sign-out, account
 * sync, conflict handling, player deletion and Google leaderboard and achievement calls. Most
 * public methods check local state and then forward to AuthV4Impl, AuthV4ProviderAdapter or
 * ProviderGoogle, wrapping the caller's listener in a helper listener class. Only one sign-in and
 * one connect caller can be pending at a time; signInResult and connectResult deliver the outcome
 * to that caller and clear it. Conflict data kept in conflictPlayerInfo and conflictProviderType
 * gates resolveConflict, switchAccount and both showConflict methods until cleanUpConflictInfo
 * clears it. A successful sign-in registers an activity lifecycle listener, and signOut
 * unregisters it.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4
import com.galvivo.AuthV4.Helper
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Account
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.GoogleSignInModule
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleCredentialSignIn
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleSignIn
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

internal object AuthV4HelperLegacy : AuthV4Helper {
    /**
     * Pending signIn caller; while it is non-null, further signIn calls are rejected. signInResult
     * hands the result to it once and then clears it.
     */
    private var signInListener: Helper.AuthV4HelperListener? = null
    /**
     * Pending connect caller, used the same way as signInListener; connectResult delivers the
     * result and clears it.
     */
    private var connectListener: Helper.AuthV4HelperListener? = null

    /**
     * Tells handleHiveConflict what to do with a conflict: NONE hands it back to the caller,
     * SELECT opens showConflict and SWITCH runs switchAccount.
     */
    enum class AuthV4HelperResolveMode(val value: Int) {
        NONE(1),
        SELECT(2),
        SWITCH(3),
        ;

        /**
         * Decimal text of value, e.g. SELECT gives "2".
         */
        val stringValue: String
            get() = value.toString()

        companion object {
            // Reverse of value; any number outside 1 to 3 gives null instead of throwing.
            fun findValue(value: Int): AuthV4HelperResolveMode? {
                return when (value) {
                    1 -> NONE
                    2 -> SELECT
                    3 -> SWITCH
                    else -> null
                }
            }
        }
    }

    /**
     * Resolved on first access and then cached for the object's lifetime, so later changes to
     * googleSignInMethod have no effect. The configured method picks which module class name is
     * looked up. The safe cast yields null when the looked-up module is not of that type, and
     * callers treat null as "no current Google account".
     */
    val googleSignIn: GoogleSignInModule? by lazy {
        if (ConfigurationImpl.googleSignInMethod == Configuration.GoogleSignInMethod.GoogleSignIn) {
            HiveModuleManager.getHiveModule(
                ProviderGoogleSignIn::class.java.name
            ) as? ProviderGoogleSignIn
        } else {
            HiveModuleManager.getHiveModule(
                ProviderGoogleCredentialSignIn::class.java.name
            ) as? ProviderGoogleCredentialSignIn
        }
    }

    /**
     * Set by the no-argument showConflict before it launches the conflict UI. While it is true,
     * further calls to that method return without calling their listener.
     */
    var isInProgressConflict = false

    /**
     * Built once so that signInResult registers, and signOut unregisters, the same listener
     * instance.
     */
    private var onActivityStartListener: OnActivityLifecycle = createOnActivityStartListener()

    /**
     * hasConflict looks only at conflictPlayerInfo, so conflictProviderType can still be null
     * while a conflict is reported; showConflict therefore checks both.
     */
    var conflictPlayerInfo: AuthV4.PlayerInfo? = null
    var conflictProviderType: AuthV4.ProviderType? = null

    private fun hasConflict(): Boolean {
        LoggerImpl.i(AuthV4.Helper.TAG, "[hasConflict]")
        return (conflictPlayerInfo != null)
    }

    /**
     * Succeeds only when AuthV4 is set up and no player is current. The setup check comes first,
     * so before setup the caller gets -7 AuthV4NotInitialized even if a player is stored. With a
     * current player it returns -1 AuthV4AlreadyAuthorized.
     */
    private fun signInStatus(): ResultAPI {
        LoggerImpl.i(AuthV4.Helper.TAG, "[signInStatus]")

        if (!AuthV4Impl.isSetup) {
            LoggerImpl.w(AuthV4.Helper.TAG, "[SignIn] Need AuthV4 setup first")
            return ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[SignIn] Need AuthV4 setup first"
            )
        }

        val playerInfo = currentPlayer()
        if (playerInfo != null) {
            return ResultAPI(
                -1,
                ResultAPI.Code.AuthV4AlreadyAuthorized
            )
        }
        return ResultAPI()
    }

    /**
     * providerType is only logged. The check reads AuthV4Account.readPlayerInfo() rather than the
     * playerInfo property that currentPlayer uses, and a null result gives -9 AuthV4SigninFirst.
     */
    private fun syncAccountStatus(providerType: AuthV4.ProviderType): ResultAPI {
        LoggerImpl.i(AuthV4.Helper.TAG, "[syncAccountStatus] ProviderType : $providerType")
        if (!AuthV4Impl.isSetup) {
            LoggerImpl.w(AuthV4.Helper.TAG, "Need AuthV4 setup first")
            return ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized
            )
        }

        if (AuthV4Account.readPlayerInfo() == null) {
            LoggerImpl.w(AuthV4.Helper.TAG, "User not authorized.")

            return ResultAPI(
                -9,
                ResultAPI.Code.AuthV4SigninFirst
            )
        }

        return ResultAPI()
    }

    private fun isSupportedGoogleSignInIdp(): Boolean {
        // Google is supported only when GOOGLE is in AuthV4Impl.idpList.
        return AuthV4Impl.idpList.contains(AuthV4.ProviderType.GOOGLE)
    }

    /**
     * Chooses one of four paths. If the player has Google provider info and a device Google
     * account exists, it syncs with SELECT, so a conflict opens the selection UI. If the player
     * has Google info but there is no device account, it logs in through the provider first.
     * Without Google info, an existing device account is connected directly; otherwise it does a
     * provider login followed by a connect. A null googleSignIn module counts as having no
     * account.
     */
    private fun checkGoogleAccount(listener: Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[checkGoogleAccount]")

        val providerType = AuthV4.ProviderType.GOOGLE
        val result = syncAccountStatus(providerType)
        if (!result.isSuccess) {
            listener.onAuthV4Helper(result, null)
            return
        }
        if (!isSupportedGoogleSignInIdp()) {
            listener.onAuthV4Helper(
                ResultAPI(
                    -2,
                    ResultAPI.Code.AuthV4GoogleNotSupported
                ), null
            )
            return
        }

        // One wrapper is shared by all four branches, so the caller's listener sees the same kind
        // of wrapped result whichever path runs.
        val checkGoogleAccountListener = CheckGoogleAccountHelperListener(listener)
        val playerInfo = currentPlayer()
        if (getGoogleProviderInfo(playerInfo) != null) {
            if (googleSignIn?.getCurrentAccount() != null) {
                syncAccount(
                    providerType,
                    AuthV4HelperResolveMode.SELECT,
                    checkGoogleAccountListener
                )
                return
            }
            AuthV4ProviderAdapter.login(
                providerType,
                CheckGoogleAccountSyncListener(checkGoogleAccountListener, listener)
            )
            return
        }
        if (googleSignIn?.getCurrentAccount() != null) {
            internalConnect(providerType, checkGoogleAccountListener)
            return
        }

        AuthV4ProviderAdapter.login(
            providerType,
            CheckGoogleAccountConnectListener(checkGoogleAccountListener, listener)
        )
    }

    /**
     * Reads AuthV4Account.playerInfo on every call; nothing is cached here.
     */
    internal fun currentPlayer(): AuthV4.PlayerInfo? {
        LoggerImpl.i(AuthV4.Helper.TAG, "[currentPlayer]")
        return AuthV4Account.playerInfo
    }

    private fun getProviderInfo(
        playerInfo: AuthV4.PlayerInfo?,
        providerType: AuthV4.ProviderType
    ): AuthV4.ProviderInfo? {
        // The iL call logs the whole PlayerInfo, while the iR call below logs only its playerId.
        LoggerImpl.iL(
            AuthV4.Helper.TAG,
            "[getProviderInfo] PlayerInfo : $playerInfo\nProviderType : $providerType"
        )
        LoggerImpl.iR(
            AuthV4.Helper.TAG,
            "[getProviderInfo] PlayerInfo : ${playerInfo?.playerId}" +
                    "\nProviderType : $providerType"
        )

        // Linear scan of the keys using ==, returning the value for the first match; it gives the
        // same result as a direct map lookup. A null player or a missing provider gives null.
        if (playerInfo != null) {
            for (key in playerInfo.providerInfoData.keys) {
                if (providerType == key) {
                    return playerInfo.providerInfoData[key]
                }
            }
        }

        return null
    }

    internal fun getGoogleProviderInfo(playerInfo: AuthV4.PlayerInfo?): AuthV4.ProviderInfo? {
        LoggerImpl.iL(
            AuthV4.Helper.TAG, "[getGoogleProviderInfo] PlayerInfo : " +
                    (playerInfo ?: "playerInfo is null")
        )
        LoggerImpl.iR(
            AuthV4.Helper.TAG, "[getGoogleProviderInfo] PlayerInfo : " +
                    (playerInfo?.playerId ?: "playerInfo is null")
        )
        return getProviderInfo(playerInfo, AuthV4.ProviderType.GOOGLE)
    }

    /**
     * With NONE, the caller gets the original result together with the conflicting player. With
     * SELECT or SWITCH, that result is dropped, and the anonymous listener passes on whatever
     * result and player the UI or switch produces, unchanged.
     */
    private fun handleHiveConflict(
        conflictPlayer: AuthV4.PlayerInfo?,
        resolveMode: AuthV4HelperResolveMode,
        result: ResultAPI,
        listener: Helper.AuthV4HelperListener
    ) {
        LoggerImpl.iL(
            AuthV4.Helper.TAG,
            "[handleHiveConflict] PlayerInfo : ${conflictPlayer ?: "conflictPlayer is null"}" +
                    "\nResolveMode : $resolveMode\nResultAPI : $result"
        )
        LoggerImpl.iR(
            AuthV4.Helper.TAG,
            "[handleHiveConflict] PlayerInfo : ${conflictPlayer?.playerId ?: "conflictPlayer is null"}" +
                    "\nResolveMode : $resolveMode\nResultAPI : $result"
        )

        when (resolveMode) {
            AuthV4HelperResolveMode.NONE -> listener.onAuthV4Helper(result, conflictPlayer)
            AuthV4HelperResolveMode.SELECT -> showConflict(object : Helper.AuthV4HelperListener {
                override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                    listener.onAuthV4Helper(result, playerInfo)
                }
            })
            AuthV4HelperResolveMode.SWITCH -> switchAccount(object : Helper.AuthV4HelperListener {
                override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                    listener.onAuthV4Helper(result, playerInfo)
                }
            })
        }
    }

    /**
     * Delivers to the pending connect caller and then clears it, so the next connect is accepted.
     * If no caller is pending, this only logs.
     */
    internal fun connectResult(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        LoggerImpl.iL(
            AuthV4.Helper.TAG,
            "[connectResult] ResultAPI : $result\nPlayerInfo : $playerInfo"
        )
        LoggerImpl.iR(
            AuthV4.Helper.TAG,
            "[connectResult] ResultAPI : $result\nPlayerInfo : ${playerInfo?.playerId}"
        )

        connectListener?.onAuthV4Helper(result, playerInfo)
        connectListener = null
    }

    /**
     * Builds a PlayerInfo and, when providerInfo is given, stores it under its own providerType.
     * Example: createPlayer(42, info) with info.providerType GOOGLE gives playerId 42 and
     * providerInfoData {GOOGLE: info}, so getGoogleProviderInfo then returns info.
     */
    internal fun createPlayer(playerId: Long, providerInfo: AuthV4.ProviderInfo?): AuthV4.PlayerInfo {
        LoggerImpl.iL(
            AuthV4.Helper.TAG, "[createPlayer] PlayerId : $playerId" +
                    "\nProviderInfo : ${providerInfo ?: "providerInfo is null"}"
        )
        LoggerImpl.iR(AuthV4.Helper.TAG, "[createPlayer]")
        val playerInfo = AuthV4.PlayerInfo()
        playerInfo.playerId = playerId

        providerInfo?.let {
            playerInfo.providerInfoData[providerInfo.providerType] = providerInfo
        }

        return playerInfo
    }

    private fun createOnActivityStartListener(): OnActivityLifecycle {
        return ActivityStartListener()
    }

    /**
     * The stored property defaults to "false", and toBoolean is true only for "true" in any letter
     * case. Implicit Google sign-in runs only while Google is supported and the flag is not yet
     * true. processImplicitLoginFailure sets the flag, so while the property stays "true", every
     * later call goes straight to the failure path.
     */
    private fun implicitLogin() {
        LoggerImpl.i(AuthV4.Helper.TAG, "[implicitLogin]")

        val signInStatusGoogleIdp =
            Property.INSTANCE.getValue("authv4.implified_signed_in_ever", "false").toBoolean()

        if (isSupportedGoogleSignInIdp() && !signInStatusGoogleIdp) {
            internalImplicitLogin()
        } else {
            processImplicitLoginFailure()
        }
    }

    internal fun internalConnect(
        providerType: AuthV4.ProviderType,
        listener: Helper.AuthV4HelperListener
    ) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalConnect] ProviderType : $providerType")
        // The player is captured before connect starts, so InternalConnectListener receives the
        // state from before the connect.
        val playerInfo = currentPlayer()

        AuthV4Impl.connect(
            providerType,
            InternalConnectListener(listener, playerInfo, providerType)
        )
    }

    internal fun internalSignOut(listener: Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalSignOut]")
        // The wrapper receives the outcome of AuthV4Impl.signOut; this method does not touch the
        // conflict or pending-listener state.
        AuthV4Impl.signOut(InternalSignOutListener(listener))
    }

    private fun internalResolveConflict(listener: Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalResolveConflict]")
        AuthV4Impl.resolveConflict(ResolveConflictListener(listener))
    }

    private fun internalSwitchAccount(playerId: Long, listener: Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalSwitchAccount]")

        // Selects the stored conflicting player's id as the account to keep.
        AuthV4Impl.selectConflict(
            playerId,
            SwitchAccountListener(listener)
        )
    }

    private fun internalImplicitLogin() {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalImplicitLogin]")
        // Implicit login is always a GOOGLE sign-in, unlike the AUTO sign-in used when
        // isAutoSignIn is set.
        AuthV4Impl.signIn(
            AuthV4.ProviderType.GOOGLE,
            ImplicitLoginListener()
        )
    }

    /**
     * The lifecycle listener is registered on success even if no sign-in caller is pending. The
     * pending listener is cleared after it is called, so a failed attempt also frees signIn for a
     * retry.
     */
    internal fun signInResult(result: ResultAPI, currentPlayerInfo: AuthV4.PlayerInfo?) {
        LoggerImpl.iL(
            AuthV4.Helper.TAG,
            "[signInResult] ResultAPI : $result\nPlayerInfo : $currentPlayerInfo"
        )
        LoggerImpl.iR(
            AuthV4.Helper.TAG,
            "[signInResult] ResultAPI : $result\nPlayerInfo : ${currentPlayerInfo?.playerId}"
        )

        if (result.isSuccess) {
            HiveActivity.registerHiveActivityLifecycleListeners(onActivityStartListener)
        }

        signInListener?.onAuthV4Helper(result, currentPlayerInfo)
        signInListener = null
    }

    private fun processImplicitLoginFailure() {
        LoggerImpl.i(AuthV4.Helper.TAG, "[processImplicitLoginFailure]")
        // The flag is written and persisted before reporting, so implicit login is not tried again
        // even after a restart.
        Property.INSTANCE.setValue("authv4.implified_signed_in_ever", "true")
        Property.INSTANCE.writeProperties()

        // Ends the pending sign-in with -9 AuthV4HelperImplifiedLoginFail and no player, which
        // also clears signInListener.
        signInResult(
            ResultAPI(
                -9,
                ResultAPI.Code.AuthV4HelperImplifiedLoginFail,
                "Need explicit login."
            ), null
        )
    }

    internal fun cleanUpConflictInfo() {
        LoggerImpl.i(AuthV4.Helper.TAG, "[cleanUpConflictInfo]")
        conflictPlayerInfo = null
        conflictProviderType = null
    }

    /**
     * The status check runs before the null-listener check, so a null listener with a failing
     * status just returns without a callback. The order is: status check, null check, in-progress
     * check, store the listener, then start the sign-in.
     */
    override fun signIn(listener: Helper.AuthV4HelperListener?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[signIn]")

        val result = signInStatus()
        if (!result.isSuccess) {
            LoggerImpl.w(AuthV4.Helper.TAG, "$result")
            listener?.onAuthV4Helper(result, null)
            return
        }

        if (listener == null) {
            LoggerImpl.e(AuthV4.Helper.TAG, "[SignIn] AuthV4HelperInListener is null")
            return
        }

        // The rejected caller gets -3 AuthV4InProgressSignIn, and the pending caller stays in
        // place.
        if (signInListener != null) {
            listener.onAuthV4Helper(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthV4InProgressSignIn
                ), null
            )
            return
        }

        signInListener = listener
        // isAutoSignIn chooses between an AUTO provider sign-in and the implicit Google path,
        // which can end in processImplicitLoginFailure.
        if (AuthV4Impl.isAutoSignIn) {
            AuthV4Impl.signIn(AuthV4.ProviderType.AUTO, SignInListener())
        } else {
            implicitLogin()
        }
    }

    /**
     * Unlike signIn, this method does not check setup or the current player first. A second call
     * while one is pending gets the same -3 AuthV4InProgressSignIn code.
     */
    override fun connect(
        providerType: AuthV4.ProviderType,
        listener: Helper.AuthV4HelperListener
    ) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[connect] ProvideType : $providerType")

        if (connectListener != null) {
            listener.onAuthV4Helper(
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSignIn),
                null
            )
            return
        }

        connectListener = listener
        internalConnect(providerType, ConnectListener())
    }

    override fun signOut(listener: Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[signOut]")
        // The lifecycle listener is unregistered before sign-out starts, whatever the sign-out
        // outcome turns out to be.
        HiveActivity.unregisterHiveActivityLifecycleListeners(onActivityStartListener)
        internalSignOut(SignOutListener(listener))
    }

    override fun syncAccount(providerType: AuthV4.ProviderType, listener: Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[syncAccount] ProvideType : $providerType")
        // The public form uses NONE, so any conflict comes back to the caller together with the
        // conflicting player.
        syncAccount(providerType, AuthV4HelperResolveMode.NONE, listener)
    }

    /**
     * AUTO is looked up as GOOGLE. Example: syncAccount(AUTO, NONE, l) for a player with no GOOGLE
     * entry fails with -2 AuthV4NotSupportedProviderType "Connected provider not found" and
     * returns the current player.
     */
    internal fun syncAccount(
        providerType: AuthV4.ProviderType,
        resolveMode: AuthV4HelperResolveMode,
        listener: Helper.AuthV4HelperListener
    ) {
        LoggerImpl.i(
            AuthV4.Helper.TAG,
            "[syncAccount] ProviderType : $providerType\nResolveMode : $resolveMode"
        )

        val errorMessage:String?

        val syncAccountResult = syncAccountStatus(providerType)
        if (syncAccountResult.isFailure) {
            listener.onAuthV4Helper(syncAccountResult, null)
            return
        }

        val playerInfo = currentPlayer()
        val actualProviderType =
            if (providerType == AuthV4.ProviderType.AUTO) AuthV4.ProviderType.GOOGLE else providerType
        val providerInfo = getProviderInfo(playerInfo, actualProviderType)
        // Checking playerInfo here also smart-casts it to non-null for checkProvider, even though
        // a found providerInfo already implies a player.
        if (providerInfo == null || playerInfo == null) {
            errorMessage = "Connected provider not found"

            listener.onAuthV4Helper(
                ResultAPI(
                    -2,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    errorMessage
                ), playerInfo
            )
            return
        }

        val checkProviderListener = SyncAccountListener(listener)

        checkProvider(actualProviderType, providerInfo, playerInfo, checkProviderListener)
    }

    /**
     * The current provider info, player and type are handed to CheckProviderListener, so the
     * callback has the state from before the check.
     */
    private fun checkProvider(
        providerType: AuthV4.ProviderType,
        currentProviderInfo: AuthV4.ProviderInfo,
        playerInfo: AuthV4.PlayerInfo,
        listener: Helper.AuthV4HelperListener
    ) {
        LoggerImpl.dL(
            AuthV4.Helper.TAG, "[checkProvider] ProviderType : $providerType" +
                    "\nProviderInfo : $currentProviderInfo\nPlayerInfo : $playerInfo"
        )
        LoggerImpl.dR(
            AuthV4.Helper.TAG, "[checkProvider] ProviderType : $providerType" +
                    "\nProviderInfo : $currentProviderInfo\nPlayerInfo : ${playerInfo.playerId}"
        )

        AuthV4Impl.checkProvider(
            providerType,
            CheckProviderListener(
                currentProviderInfo,
                playerInfo,
                providerType,
                listener
            )
        )
    }

    /**
     * A conflict counts only through conflictPlayerInfo; without one, the caller gets -1
     * AuthV4InvalidConflictInfo "Not conflicted.".
     */
    override fun resolveConflict(listener: Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[resolveConflict]")
        if (!hasConflict()) {
            val errorCode = -1
            listener.onAuthV4Helper(
                ResultAPI(
                    errorCode,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "Not conflicted."
                ), null
            )
            return
        }

        internalResolveConflict(listener)
    }

    override fun switchAccount(listener: Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[switchAccount]")

        // Read into a local value so that the null check smart-casts it to Long; it is null only
        // when there is no conflict player.
        val playerId = conflictPlayerInfo?.playerId
        if (!hasConflict() || playerId == null) {
            val errorCode = -1
            listener.onAuthV4Helper(
                ResultAPI(
                    errorCode,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "Not conflicted."
                ), null
            )
            return
        }

        internalSwitchAccount(playerId, listener)
    }

    override fun showConflict(listener: Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[showConflict]")
        // Copied into a local value so the null check holds and smart-casts even though the
        // property is a var.
        val providerType = conflictProviderType
        if (!hasConflict() || providerType == null) {
            val errorCode = -1
            listener.onAuthV4Helper(
                ResultAPI(
                    errorCode,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "Not conflicted."
                ), null
            )
            return
        }

        // A repeated call is dropped silently: its listener is never called.
        if (isInProgressConflict) {
            LoggerImpl.w(AuthV4.Helper.TAG, "[showConflict] is in progress.")
            return
        }

        isInProgressConflict = true
        // The conflict UI is launched on HiveActivity.recentActivity, with ConflictLifecycle
        // carrying the provider type and the caller's listener.
        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            ConflictLifecycle(providerType, listener)
        )
    }

    override fun showConflict(
        conflictData: Helper.ConflictSingleViewInfo,
        listener: Helper.AuthV4HelperListener
    ) {
        LoggerImpl.iL(
            AuthV4.Helper.TAG,
            "[showConflict] ConflictSingleViewInfo : $conflictData"
        )
        LoggerImpl.iR(
            AuthV4.Helper.TAG,
            "[showConflict] ConflictSingleViewInfo"
        )

        // This local value has the same name as the property and holds a non-null snapshot after
        // the check below.
        val conflictPlayerInfo = AuthV4HelperLegacy.conflictPlayerInfo
        if (!hasConflict() || conflictPlayerInfo == null) {
            val errorCode = -1
            listener.onAuthV4Helper(
                ResultAPI(
                    errorCode,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "Not conflicted."
                ), null
            )
            return
        }

        // An empty player_id counts the same as a missing one; in both cases it is filled with the
        // stored conflict player's id. This overload ignores isInProgressConflict.
        if (conflictData.getPlayerData()["player_id"] == null || conflictData.getPlayerData()["player_id"] == "") {
            conflictData.getPlayerData()["player_id"] = conflictPlayerInfo.playerId
        }

        AuthV4Impl.showConflictSelection(
            null,
            conflictData.getPlayerData(),
            ConflictSignInListener(listener)
        )
    }

    override fun playerDelete(listener: Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[playerDelete]")

        // The result goes only through PlayerDeleteListener; this method does not clear the
        // conflict or pending-listener state.
        AuthV4Impl.playerDelete(PlayerDeleteListener(listener))
    }

    override fun disconnect(
        providerType: AuthV4.ProviderType,
        listener: Helper.AuthV4HelperListener
    ) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[disconnect] ProvideType : $providerType")
        // No setup or sign-in check is done here; AuthV4Impl.disconnect decides the outcome.
        AuthV4Impl.disconnect(
            providerType,
            DisconnectListener(listener)
        )
    }

    override fun showLeaderboard(listener: Helper.AuthV4HelperListener?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[showLeaderboard]")

        // Runs checkGoogleAccount first, so the player and device Google account are synced or
        // connected before the leaderboard is shown; the listener may be null and is wrapped
        // anyway.
        checkGoogleAccount(ShowLeaderboardListener(listener))
    }

    override fun leaderboardsSubmitScore(
        leaderboardId: String,
        score: Long,
        listener: Helper.AuthV4HelperListener?
    ) {
        LoggerImpl.i(
            AuthV4.Helper.TAG,
            "[leaderboardsSubmitScore] leaderboardId : $leaderboardId"
        )

        // With no listener, the overload without a callback is used. Unlike showLeaderboard, no
        // Google account check runs before submitting.
        if (listener == null) {
            ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score)
            return
        }

        ProviderGoogle.leaderboardsSubmitScore(
            leaderboardId,
            score,
            LeaderboardsSubmitScoreListener(listener)
        )
    }

    override fun showAchievements(listener: Helper.AuthV4HelperListener?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[showAchievements]")

        checkGoogleAccount(ShowAchievementsListener(listener))
    }

    override fun achievementsUnlock(achievementId: String, listener: Helper.AuthV4HelperListener?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[achievementsUnlock] achievementId : $achievementId")

        // Same pattern as the score submit: use the overload without a callback when there is no
        // listener, and skip the Google account check.
        if (listener == null) {
            ProviderGoogle.achievementsUnlock(achievementId)
            return
        }

        ProviderGoogle.achievementsUnlock(
            achievementId,
            AchievementsUnlockListener(listener)
        )
    }

    override fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: Helper.AuthV4HelperListener?) {
        LoggerImpl.i(
            AuthV4.Helper.TAG, "[achievementsIncrement] achievementId : " +
                    "$incrementalAchievementId, value : $value"
        )

        // value is passed through unchanged; this method does not check its range.
        if (listener == null) {
            ProviderGoogle.achievementsIncrement(incrementalAchievementId, value)
            return
        }

        ProviderGoogle.achievementsIncrement(
            incrementalAchievementId,
            value,
            AchievementsIncrementListener(listener)
        )
    }

    override fun achievementsReveal(achievementId: String, listener: Helper.AuthV4HelperListener?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[achievementsReveal] achievementId : $achievementId")

        // Same pattern: there is no callback when the listener is null.
        if (listener == null) {
            ProviderGoogle.achievementsReveal(achievementId)
            return
        }

        ProviderGoogle.achievementsReveal(
            achievementId,
            AchievementsRevealListener(listener)
        )
    }

    /**
     * An errorCode of -17 ends the pending sign-in with that result and no player. Otherwise
     * needImplicitLogin chooses implicitLogin, which still checks the Google and property
     * conditions, or an immediate implicit-login failure.
     */
    internal fun checkBlackListResult(result: ResultAPI, needImplicitLogin: Boolean) {
        LoggerImpl.d("[checkBlackListResult]")
        if (result.errorCode == -17) {
            signInResult(result, null)
            return
        }
        if (needImplicitLogin) {
            implicitLogin()
        } else {
            processImplicitLoginFailure()
        }
    }
}
