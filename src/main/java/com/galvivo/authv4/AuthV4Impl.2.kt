package com.galvivo.authv4

import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4ConnectListener
import com.galvivo.AuthV4.AuthV4PlayerIdListListener
import com.galvivo.AuthV4.AuthV4ProviderFriendsListener
import com.galvivo.AuthV4.AuthV4ShowChatbotInquiryListener
import com.galvivo.AuthV4.AuthV4ShowInquiryListener
import com.galvivo.AuthV4.AuthV4ShowMyInquiryListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.AuthV4.TAG
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.logger.LoggerImpl.apiCallbackLog
import com.galvivo.logger.LoggerImpl.d
import com.galvivo.logger.LoggerImpl.i
import com.galvivo.logger.LoggerImpl.iL
import com.galvivo.logger.LoggerImpl.iR
import com.galvivo.logger.LoggerImpl.w
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.social.HiveGraph
import com.galvivo.ui.HiveUiActivity
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

object AuthV4Impl : HiveAuthV4 {
    /**
     * Set false on every path that finishes a connect, a conflict switch or a custom sign-in error
     * here, before the listener is told.
     */
    private var isInProgressSign = false

    /**
     * Conflict player returned by the last connect, kept so a later bind can name the player it is
     * merging with; cleared once a bind succeeds or a switch starts.
     */
    private var recentConflictPlayerInfo: PlayerInfo? = null
    /**
     * Auth key paired with that conflict for custom sign-in; when it is not blank, a switch signs
     * in with it instead of the provider.
     */
    private var recentCustomSignInAuthKey: String? = null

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
            // Blocks the calling thread until the uid list has been filled in; an interrupt only
            // logs and carries on with whatever the list holds.
            latchFriends.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        @Suppress("UNCHECKED_CAST")
        if ((mUids.element as ArrayList<String>).isEmpty()) {
            w(TAG, " Get Profile mUids is empty")
            return
        }
        val playerGetIdps: HashMap<String, String> = HashMap()
        val latch: CountDownLatch =
            CountDownLatch((mUids.element as ArrayList<String>).size)
        // loopLatch makes each getIdpUid call finish before the next one starts, so requests run
        // one at a time in uid order.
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
                if (idps.isNotEmpty()) {
                    // Later responses overwrite earlier entries that use the same key.
                    playerGetIdps.putAll(idps)
                }
                apiCallbackLog(TAG, fApiName, "$result")
                latch.countDown()
                // Releases the loop below so it can start the next uid.
                AuthV4Network.GetIdpUidCountDown.loopLatch?.countDown()
            }
            try {
                AuthV4Network.GetIdpUidCountDown.loopLatch?.await()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            if (index < (mUids.element as ArrayList<String>).size) {
                // Gives the next iteration a fresh latch, since the spent one would no longer
                // block.
                AuthV4Network.GetIdpUidCountDown.loopLatch = CountDownLatch(1)
            }
        }
        try {
            w(TAG, " playerGetIdpUid aWait Global? Latch ")
            // latch was sized to the uid count, so this returns once every callback has counted
            // down.
            latch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        // Reports the merged map with a default ResultAPI; the result of each single request only
        // reaches the log.
        listener.onGetProviderFriendsList(ResultAPI(), providerType, playerGetIdps)
    }

    // getStoredPlayerIdList callback
    private fun storedPlayerIdListCallback(uids: ArrayList<*>?, listener: AuthV4PlayerIdListListener?) {
        d(TAG, "getStoredPlayerIdList = $uids")
        // With no listener the list is only logged.
        if (listener != null) {
            @Suppress("UNCHECKED_CAST")
            listener.onAuthV4GetPlayerIdList(ResultAPI(), uids as ArrayList<String>?)
        }
    }


    @Suppress("DEPRECATION")
    fun internalConnect(
        localPlayerInfo: PlayerInfo,
        provider: AuthV4ProviderAdapter,
        fApiName: String,
        listener: AuthV4ConnectListener
    ) {
        i(TAG, "[internalConnect]")

        AuthV4Network.connect(localPlayerInfo, provider) { result, connect, conflictPlayerInfo ->
            if (result.code === ResultAPI.Code.Success) {
                // The provider must be in the local player before it is saved, so the stored
                // account lists the new link.
                localPlayerInfo.providerInfoData[provider.idpType] =
                    provider.myProviderInfo
                AuthV4Account.writePlayerInfo(localPlayerInfo)

                // The sign flag stays set until the profile upload has answered, not just the
                // connect.
                uploadProfile(localPlayerInfo, provider) {
                    isInProgressSign = false

                    onConnectFinish(result, conflictPlayerInfo, fApiName, listener)
                }
            } else if (result.code === ResultAPI.Code.AuthV4UserInBlacklist) {
                // Signs out of the provider first, so a blacklisted user is not left logged in
                // while the dialog is shown.
                provider.logout(internalConnectLogoutListener())
                AuthV4Network.showBlacklistDialog(
                    connect.response,
                    result,
                    internalConnectBlacklistListener(conflictPlayerInfo, fApiName, listener)
                )
            } else if (result.code == ResultAPI.Code.AuthV4ConflictPlayer) {
                // Kept for internalSelectConflictBind or internalSelectConflictSwitch to resolve
                // later.
                recentConflictPlayerInfo = conflictPlayerInfo

                isInProgressSign = false

                onConnectFinish(result, conflictPlayerInfo, fApiName, listener)
            } else {
                isInProgressSign = false

                onConnectFinish(result, conflictPlayerInfo, fApiName, listener)
            }
        }
    }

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
                // Throws if customProviderInfoData is null; entries are keyed by the idpId from
                // the response.
                localPlayerInfo.customProviderInfoData!![customProviderType] =
                    AuthV4.ProviderInfo(customProviderType, customProviderName)
                AuthV4Account.writePlayerInfo(localPlayerInfo)

                isInProgressSign = false

                onConnectFinish(result, conflictPlayerInfo, fApiName, listener)
            } else if (result.code === ResultAPI.Code.AuthV4UserInBlacklist) {
                AuthV4Network.showBlacklistDialog(
                    connect.response,
                    result,
                    internalCustomConnectBlacklistListener(conflictPlayerInfo, fApiName, listener)
                )
            } else if (result.code == ResultAPI.Code.AuthV4ConflictPlayer) {
                recentConflictPlayerInfo = conflictPlayerInfo
                // The conflicting auth key is kept so a switch can repeat the custom sign-in with
                // it.
                recentCustomSignInAuthKey = conflictAuthKey

                isInProgressSign = false

                onConnectFinish(result, conflictPlayerInfo, fApiName, listener)
            } else {
                isInProgressSign = false

                onConnectFinish(result, conflictPlayerInfo, fApiName, listener)
            }
        }
    }

    fun internalCustomSignInProvider(
        authKey: String,
        player: String,
        fApiName: String,
        listener: AuthV4SignInListener
    ) {
        i(TAG, "internalCustomSignInProvider")
        AuthV4Network.customAuthSignInIdp(authKey, player) { result, customAuthSignInIdp, playerInfo, accessToken, mIdpName ->
            if (result.isSuccess && playerInfo != null && mIdpName != null) {

                AuthV4Account.writePlayerInfo(playerInfo)
                // The token is stored only when the server sent one; the player info is saved
                // either way.
                if (accessToken != null) {
                    AuthV4Account.writeToken(playerInfo.accessToken, accessToken)
                }
                // Sign-in finishes after the upload answers, whatever the upload result was.
                AuthV4Network.ProfileApi.upload(
                    playerInfo,
                    mIdpName,
                    "",
                    ""
                ) { prfResult, _ ->
                    d("[$mIdpName] uploadProfile: $prfResult")
                    onSignInFinish(result, playerInfo, fApiName, listener)
                }
            } else if (result.errorCode == -12) {
                AuthV4Network.showBlacklistDialog(
                    customAuthSignInIdp.response,
                    result,
                    internalCustomSignInBlacklistListener(playerInfo, fApiName, listener)
                )
            } else if (result.errorCode == -9) {

                // For -9 the flag is cleared before the sign-out, and the listener gets the
                // original result.
                isInProgressSign = false
                signOut(internalCustomSignInSignOutListener(listener, result))
            } else {
                onSignInFinish(result, playerInfo, fApiName, listener)
            }
        }
    }

    private fun internalSelectConflictBind(
        localPlayerInfo: PlayerInfo,
        localRecentConflictPlayerInfo: PlayerInfo?,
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
                // Custom providers are keyed by name, and all others by provider type.
                if (conflictProviderInfo.providerType == ProviderType.CUSTOM) {
                    playerInfo.customProviderInfoData!![conflictProviderInfo.providerName] =  conflictProviderInfo
                } else {
                    playerInfo.providerInfoData[conflictProviderInfo.providerType] = conflictProviderInfo
                }
                AuthV4Account.writePlayerInfo(playerInfo)

                // Conflict state is cleared only after a bind succeeds; on failure it stays so the
                // bind can be retried.
                recentConflictPlayerInfo = null
                recentCustomSignInAuthKey = null

                val provider =
                    AuthV4ProviderAdapter.getInstance(conflictProviderInfo.providerType)
                // With no adapter for this type, no profile is uploaded and sign-in still
                // completes.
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
                    internalSelectConflictBlacklistListener(fApiName, listener)
                )
            } else {
                onSignInFinish(result, playerInfo, fApiName, listener)
            }
        }
    }


    private fun internalSelectConflictSwitch(
        localPlayerInfo: PlayerInfo,
        conflictProviderInfo: ProviderInfo,
        customSignInAuthKey: String?,
        fApiName: String,
        listener: AuthV4SignInListener
    ) {
        i(TAG, "internalSelectConflictSwitch")

        // Every other linked provider is logged out, so only the one being switched to stays
        // signed in.
        for (providerType: ProviderType in localPlayerInfo.providerInfoData.keys) {
            if (providerType == conflictProviderInfo.providerType) {
                continue
            }
            val provider =
                AuthV4ProviderAdapter.getInstance(providerType)
            provider?.logout(internalSelectConflictSwitchLogoutListener())
        }

        // Cleared before the new sign-in starts, so a conflict raised by that sign-in is not
        // overwritten by this one.
        recentConflictPlayerInfo = null
        recentCustomSignInAuthKey = null

        if (!customSignInAuthKey.isNullOrBlank()) {
            // A blank or null key falls back to the provider sign-in below.
            internalCustomSignInProvider(customSignInAuthKey, "", fApiName, listener)
        } else {
            signInProvider(fApiName, conflictProviderInfo.providerType, listener)
        }
    }

    private fun internalShowChatbotInquiry(
        fApiName: String,
        additionalInfo: String,
        listener: AuthV4ShowChatbotInquiryListener
    ) {
        // The membership session is added to the graph data only when one exists.
        AuthV4ProviderHive.getMembershipSession()?.let {
            HiveGraph.addDefaultData("peppermint", it)
        }
        val ui = Intent().apply {
            putExtra("hive_ui_clear_background", true)
        }
        HiveUiActivity.launch(
            HiveActivity.getRecentActivity(),
            ui,
            internalShowChatbotInquiryListener(additionalInfo, fApiName, listener)
        )
    }

    private fun internalShowInquiry(fApiName: String, listener: AuthV4ShowInquiryListener) {
        AuthV4ProviderHive.getMembershipSession()?.let {
            HiveGraph.addDefaultData("peppermint", it)
        }
        val ui = Intent().apply {
            putExtra("hive_ui_clear_background", true)
        }
        HiveUiActivity.launch(
            HiveActivity.getRecentActivity(),
            ui,
            internalShowInquiryListener(fApiName, listener)
        )
    }

    private fun internalShowMyInquiry(fApiName: String, listener: AuthV4ShowMyInquiryListener) {
        AuthV4ProviderHive.getMembershipSession()?.let {
            HiveGraph.addDefaultData("peppermint", it)
        }
        val ui = Intent().apply {
            putExtra("hive_ui_clear_background", true)
        }
        HiveUiActivity.launch(
            HiveActivity.getRecentActivity(),
            ui,
            internalShowMyInquiryListener(fApiName, listener)
        )
    }

}
