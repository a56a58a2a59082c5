package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.authv4.AdultConfirm
import com.galvivo.permission.PermissionImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.CountDownLatch

object AuthV4Impl : HiveAuthV4 {
    @JvmField
    internal var isSetup = false
    @JvmField
    internal var isAutoSignIn = false

    private var checkProviderListener: AuthV4.AuthV4CheckProviderListener? = null
    private val idpList = ArrayList<AuthV4.ProviderType>()

    @JvmField
    internal val mainLooperHandler = Handler(Looper.getMainLooper())
    @JvmField
    internal var isInProgressSign = false
    @JvmField
    internal var recentCustomSignInAuthKey: String? = null
    @JvmField
    internal var recentConflictPlayerInfo: AuthV4.PlayerInfo? = null

    fun getCheckProviderListener(): AuthV4.AuthV4CheckProviderListener? {
        return checkProviderListener
    }

    fun getHashedDi(listener: AuthV4.AuthV4GetHashedDiListener) {
        LoggerImpl.d("[AuthV4] getHashedDi")

        var fResult: ResultAPI? = null
        // The sign-in state is read from HiveLifecycle, not from this object's own isSetup flag.
        // Setup is checked before sign-in, so an uninitialised SDK always reports
        // AuthV4NotInitialized.
        if (!HiveLifecycle.isSetup()) {
            fResult = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "Need AuthV4 setup first.")
        } else if (!HiveLifecycle.isSignIn()) {
            fResult = ResultAPI(-9, ResultAPI.Code.AuthV4InvalidSession, "Need AuthV4 signIn first.")
        }

        if (fResult != null) {
            LoggerImpl.w("[AuthV4] getHashedDi: " + fResult.errorMessage)
            listener.onAuthV4GetHashedDi(fResult, null)
            return
        }

        // The adult-confirm module is optional and is looked up by class name. When it is absent,
        // the caller gets CommonLibraryMissing instead of an exception.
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
     * Returns the live list, so changes made by a caller affect this object's state.
     */
    fun getIdpList(): ArrayList<AuthV4.ProviderType> {
        return idpList
    }

    fun getMaintenanceModel(authV4MaintenanceInfo: AuthV4.AuthV4MaintenanceInfo, htmlMessage: String, maintenanceDialogType: MaintenanceDialog.MaintenanceDialogType): MaintenanceDialog.MaintenanceModel {
        var extraList: ArrayList<MaintenanceDialog.MaintenanceExtraButton?>? = ArrayList()
        val exButtons: List<AuthV4.AuthV4MaintenanceExtraButton?>? = authV4MaintenanceInfo.exButtons
        for (item: AuthV4.AuthV4MaintenanceExtraButton? in  exButtons.orEmpty()) {
            // Entries of exButtons must not be null; a null entry throws here.
            extraList.add(MaintenanceDialog.MaintenanceExtraButton(getMaintenanceActionType(item!!.action), item.url, item.button))
        }
        // No extra buttons is passed on as null rather than as an empty list.
        if (extraList.isEmpty()) extraList = null
        return MaintenanceDialog.MaintenanceModel(authV4MaintenanceInfo.title, authV4MaintenanceInfo.message, htmlMessage, authV4MaintenanceInfo.button, getMaintenanceActionType(authV4MaintenanceInfo.action), authV4MaintenanceInfo.url, authV4MaintenanceInfo.remainingTime,authV4MaintenanceInfo.customerButton, authV4MaintenanceInfo.customerLink, authV4MaintenanceInfo.startDate, authV4MaintenanceInfo.endDate, extraList, maintenanceDialogType)
    }

    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4.AuthV4GetProfileListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        val profile = AuthV4Account.playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.getTAG(), "[getProfile] AuthV4GetProfileListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.getTAG(), "[getProfile] Need AuthV4 setup first")
            val api = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[getProfile] Need AuthV4 setup first")
            mainLooperHandler.post { listener.onGetProfile(api, fApiName, null) }
            return
        }

        if (profile == null) {
            LoggerImpl.w(AuthV4.getTAG(), "[connect] Need sign in first.")
            val api = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[connect] Need sign in first.")
            mainLooperHandler.post { listener.onGetProfile(api, fApiName, null) }
            return
        }

        // A null list is rejected, but an empty list is still sent to the server.
        if (playerIdList == null) {
            LoggerImpl.w(AuthV4.getTAG(), "[getProfile] player id list is null.")
            val api = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidPlayeridList, "[getProfile] player id list is null.")
            mainLooperHandler.post { listener.onGetProfile(api, fApiName, null) }
            return
        }

        // On success each returned player is merged into the signed-in profile, and the account is
        // written once after the loop. On failure the listener gets a null list.
        AuthV4Network.ProfileApi.getPlayer(playerIdList) { rApi, player ->
            LoggerImpl.d("[AuthV4] getProfile end")
            var playerInfoList: ArrayList<AuthV4PlayerInfo?>? = null
            if (rApi.isSuccess) {
                playerInfoList = ArrayList<AuthV4PlayerInfo?>()
                for (item: AuthV4Player? in  player.orEmpty()) {
                    val playerInfo = AuthV4PlayerInfo(item)
                    profile.putPlayerInfo(playerInfo)
                    playerInfoList.add(playerInfo)
                }
                AuthV4Account.writeAccountInfo(profile)
            }
            listener.onGetProfile(rApi, fApiName, playerInfoList)
        }
    }

    fun getProviderFriendsList(providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4ProviderFriendsListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val profile = AuthV4Account.playerInfo
        val instance = AuthV4ProviderAdapter.getInstance(providerType)
        var fResult: ResultAPI
        val resultArrayLst = ArrayList<AuthV4ProviderFriendIdInfo>()

        // With no listener there is nowhere to report, so the call returns silently. The checks
        // run in a fixed order: listener, setup, provider adapter, then sign-in.
        if (listener == null) {
            LoggerImpl.e(AuthV4.getTAG(), "[getProviderFriendsList] AuthV4ProfileProviderFriendsListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.getTAG(), "[getProviderFriendsList] Need AuthV4 setup first.")
            fResult = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[getProviderFriendsList] Need AuthV4 setup first.")
            mainLooperHandler.post { listener.onGetProviderFriendsList(fResult, providerType, null) }
            return
        }

        if (instance == null) {
            LoggerImpl.w(AuthV4.getTAG(), "[getProviderFriendsList] invalid ProviderType.")
            fResult = ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "[getProviderFriendsList] invalid ProviderType.")
            mainLooperHandler.post { listener.onGetProviderFriendsList(fResult, providerType, null) }
            return
        }

        if (profile == null) {
            LoggerImpl.w(AuthV4.getTAG(), "[getProviderFriendsList] Need sign in first.")
            fResult = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[getProviderFriendsList] Need sign in first.")
            mainLooperHandler.post { listener.onGetProviderFriendsList(fResult, providerType, null) }
            return
        }

        // Count of one: the provider calls completeOperation once when its friend list is
        // finished, which releases the waiting thread below.
        val latch = CountDownLatch(1)


        // Only FACEBOOK and VK can list friends. Other types fail synchronously on the caller's
        // thread with AuthV4NotSupportedProviderType.
        when(providerType){
            AuthV4.ProviderType.FACEBOOK, AuthV4.ProviderType.VK ->{
                instance.getFriends(object: ProviderFriendsListCallback(resultArrayLst, listener, providerType) {
                    override fun completeOperation() {
                        latch.countDown()
                    }
                })

                // Waits off the caller's thread until the provider has delivered its friends
                Thread{
                    // If interrupted, the thread stops waiting and reports whatever friends were
                    // collected so far.
                    try {
                        latch.await()
                    } catch (e: InterruptedException) {
                        LoggerImpl.w(AuthV4.getTAG(), "[getProviderFriendsList] friendsList latch Exception = ${e.message}")
                    }
                    LoggerImpl.d("getProviderFriendsList total process : ${resultArrayLst.size}")
                    // An empty friend list is reported as a failure, not as a success with no
                    // friends.
                    if (resultArrayLst.isEmpty()) {
                        LoggerImpl.w(AuthV4.getTAG(), "[getProviderFriendsList] Internal Fail.")
                        listener.onGetProviderFriendsList(ResultAPI(ResultAPI.RESULT_COMMON_UNKNOWN, ResultAPI.Code.CommonUnknown, "[getProviderFriendsList] Internal fail."), providerType, null)
                        return@Thread
                    } else {
                        // Both outcomes reach the listener on the worker thread, not on the main
                        // looper.
                        listener.onGetProviderFriendsList(ResultAPI(), providerType, resultArrayLst)
                    }
                }.start()
            }
            else -> {
                LoggerImpl.w(AuthV4.getTAG(), "[getProviderFriendsList] try Other provider : Fail.")
                fResult = ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getProviderFriendsList] try Other provider : Fail.")
                listener.onGetProviderFriendsList(fResult, providerType, null)
            }

        }

        return
    }

    fun getStoredPlayerIdList(listener: AuthV4.AuthV4PlayerIdListListener?) {
        LoggerImpl.d(AuthV4.getTAG(), "getAccountPlayerIdList")
        if (!isSetup) {
            LoggerImpl.w(AuthV4.getTAG(), "[getStoredPlayerIdList] Need AuthV4 setup first")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[getStoredPlayerIdList] Need AuthV4 setup first")
            // The not-set-up result is delivered synchronously with an empty list. The success
            // result is posted to the main looper.
            listener?.onAuthV4GetPlayerIdList(result, ArrayList())
            return
        }

        // The list is read now, before posting, so the listener sees it as it was at call time.
        val items = AuthV4Account.accountPlayerIdList
        mainLooperHandler.post { listener?.onAuthV4GetPlayerIdList(ResultAPI(), items) }
    }

    override fun getVersionInfo(): Map<String, String> {
        return super.getVersionInfo()
    }

    fun isAutoSignIn(): Boolean {
        return isAutoSignIn
    }

    fun isSetup(): Boolean {
        return isSetup
    }

    internal fun memoryReset() {
        isAutoSignIn = false
        isInProgressSign = false
        recentConflictPlayerInfo = null
        AuthV4Account.memoryReset()
    }

    fun onSetupCanceled() {
        // Cancelling setup is reported as a setup failure with AuthV4CancelDialog and an empty
        // message.
        onSetupFail(ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, ""))
    }

    @Synchronized
    fun playerDelete(listener: AuthV4.AuthV4SignOutListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val profile = AuthV4Account.playerInfo

        if (!isSetup) {
            LoggerImpl.w(AuthV4.getTAG(), "[delete] Need AuthV4 setup first")
            onSignOutFinish(ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[delete] Need AuthV4 setup first"), fApiName, listener)
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.getTAG(), "[delete] Sign is already in progress")
            onSignOutFinish(ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[delete] Sign is already in progress"), fApiName, listener)
            return
        }

        if (profile == null) {
            LoggerImpl.w(AuthV4.getTAG(), "[delete] Need sign in first.")
            onSignOutFinish(ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[delete] Need sign in first."), fApiName, listener)
            return
        }

        // Blocks other sign operations while the delete request is outstanding.
        isInProgressSign = true
        AuthV4Network.playerDelete(profile) { rApi, playerDelete ->
            LoggerImpl.d("[AuthV4] PlayerDelete end")
            // A successful delete goes on to a full signOut, so the listener receives the sign-out
            // result rather than the delete result.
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
        val fApiName = LoggerImpl.getCallMethodName(2)
        PermissionImpl.requestPermissionViewData(object :Permission.PermissionViewDataListener{
            override fun onPermissionViewData(result: ResultAPI?, itemMap: PermissionViewData.PermissionViewItemMap?) {
                if(result == null){
                    LoggerImpl.e("[AuthV4] get PermissionViewItemMap listener result: null")
                    return
                }

                with(AuthV4Permission.updatePermissionItemMap(result = result, itemMap = itemMap)){
                    LoggerImpl.d("[AuthV4] get PermissionViewItemMap listener! itemList: $this")
                    listener.onPermissionViewData(result, this)
                }
            }
        })
    }

    fun reset() {
        signOut(object: AuthV4.AuthV4SignOutListener{
            override fun onSignOut(errorInfo: ResultAPI?, fApiName: String?) {
                // A failed remote sign-out still ends with local data cleared and a success
                // result, so reset always leaves the device signed out.
                if (errorInfo?.isFail == true) {
                    LoggerImpl.w(AuthV4.getTAG(), "signOut fail. try local signOut")
                    com.galvivo.authv4.AuthV4LoginUi.get().resetLocalData()
                    this@AuthV4Impl.onSignOut(ResultAPI(), fApiName)
                } else {
                    this@AuthV4Impl.onSignOut(errorInfo, fApiName)
                }
            }
        })
    }

    fun resetAgreement() {
        // All agreement keys are removed first and then persisted in one write.
        Property.INSTANCE.removeValue("authv4.agreement_review_url")
        Property.INSTANCE.removeValue("authv4.agreement_agreed_data")
        Property.INSTANCE.removeValue("authv4.agreement_agreed_ever")
        Property.INSTANCE.removeValue("authv4.agreement_sent_player_list")
        Property.INSTANCE.removeValue("authv4.agreement_is_sent_before_login")
        Property.INSTANCE.writeProperties()
    }

    fun resolveConflict(listener: AuthV4.AuthV4ResolveConflictListener?) {
        LoggerImpl.i(AuthV4.getTAG(), "resolveConflict")
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo
        val conflictProfile = recentConflictPlayerInfo
        val conflictCustomSignInAuthKey = recentCustomSignInAuthKey

        if (listener == null) {
            LoggerImpl.e(AuthV4.getTAG(), "[resolveConflict] AuthV4ResolveConflictListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.getTAG(), "[resolveConflict] Need AuthV4 setup first.")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[resolveConflict] Need AuthV4 setup first.")
            Android.runOnMainThread { listener.onResolveConflict(result, fApiName) }
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.getTAG(), "[resolveConflict] Sign is already in progress.")
            val result = ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[resolveConflict] Sign is already in progress.")
            Android.runOnMainThread { listener.onResolveConflict(result, fApiName) }
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.getTAG(), "[resolveConflict] Need sign in first.")
            val result = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[resolveConflict] Need sign in first.")
            Android.runOnMainThread { listener.onResolveConflict(result, fApiName) }
            return
        }

        // A guest conflicting player is rejected the same way as a missing one, since only
        // provider-linked players can be logged out here.
        if (conflictProfile == null || conflictProfile.isGuest) {
            LoggerImpl.w(AuthV4.getTAG(), "[resolveConflict] Conflict PlayerInfo is null.")
            val result = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "[resolveConflict] Conflict PlayerInfo is null.")
            Android.runOnMainThread { listener.onResolveConflict(result, fApiName) }
            return
        }

        // Takes the first provider of the conflicting player; custom providers when a custom sign-in key is set
        var conflictProfileInfo: AuthV4.ProviderInfo? = null
        // A blank custom key counts the same as none. Only the first map entry is used, so a
        // conflicting player with several providers logs out of just one.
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
            LoggerImpl.w(AuthV4.getTAG(), "[resolveConflict] Conflict ProviderInfo is null. ")
            val result = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "[resolveConflict] Conflict ProviderInfo is null. ")
            Android.runOnMainThread { listener.onResolveConflict(result, fApiName) }
            return
        }

        val conflictProviderType = conflictProfileInfo.providerType
        // Set before the logout starts so other sign calls are refused with AuthV4InProgress.
        // Every branch below clears it again: both logout outcomes and the no-adapter path.
        isInProgressSign = true

        val instance = AuthV4ProviderAdapter.getInstance(conflictProviderType)
        if (instance != null) {
            instance.run {
                logout(object : ProviderLogoutCallback() {
                    override fun onComplete(result: ResultAPI, providerType: String) {
                        // On success the conflict state is dropped, so a second resolveConflict
                        // fails with AuthV4InvalidConflictInfo until a new conflict is recorded.
                        if (result.isSuccess) {
                            recentConflictPlayerInfo = null
                            recentCustomSignInAuthKey = null
                            isInProgressSign = false

                            val strResult = "[resolveConflict] $conflictProviderType ${if (result.isSuccess) {"Success"} else {"Fail"}}"
                            Android.runOnMainThread {
                                listener.onResolveConflict(ResultAPI(0, ResultAPI.Code.Success, strResult), fApiName)
                            }
                        } else {
                            isInProgressSign = false
                            // When the provider left the code at its initial value, the platform
                            // code is reported instead, so the message always carries a meaningful
                            // number.
                            val strCode = if (result.code == ResultAPI.INITIALIZED_INT_VALUE) {
                                result.platformCode.toString()
                            } else {
                                result.code.toString()
                            }
                            val strResult = "[resolveConflict] $conflictProviderType log out Fail (code: $strCode message: ${result.errorMessage})"
                            LoggerImpl.w(AuthV4.getTAG(), strResult)
                            // Unlike the success path, this result is delivered directly on the
                            // thread that ran the logout callback, not posted to the main thread.
                            listener.onResolveConflict(ResultAPI(ResultAPI.RESULT_AUTHV4_RESOLVE_CONFLICT_FAIL, ResultAPI.Code.AuthV4ResolveConflictFail, strResult), fApiName)
                        }
                    }
                })

                return
            }
        } else {
            // No adapter for the conflicting provider is treated as resolved: the conflict state
            // is cleared and Success is reported without any logout.
            recentConflictPlayerInfo = null
            recentCustomSignInAuthKey = null
            isInProgressSign = false
            val strResult = "[resolveConflict] $conflictProviderType Success (not instance)"
            LoggerImpl.w(AuthV4.getTAG(), strResult)
            Android.runOnMainThread { listener.onResolveConflict(ResultAPI(0, ResultAPI.Code.Success, strResult), fApiName) }
        }
    }

}
