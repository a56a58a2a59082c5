package com.galvivo.authv4

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.DataModel
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.authv4.GoogleRecaptcha

/**
 * Sign-in and disconnect entry points. isSetup and isInProgressSign live in the companion, so
 * every instance shares them. isInProgressSign is set before a network step and cleared when that
 * step reports back. A call made while it is true fails with AuthV4InProgress.
 */
class AuthV4Impl : HiveAuthV4 {
    companion object {
        var isSetup = false
        var isInProgressSign = false
    }

    override fun onStart(activity: Activity) {}

    override fun onStop(activity: Activity) {}

    /**
     * Guards run in a fixed order. A null listener returns silently because there is nobody to
     * report to. Then come setup, a blank provider name, a sign operation in flight, and finally a
     * missing signed-in player.
     */
    @Synchronized
    override fun disconnect(
        providerName: String?,
        listener: AuthV4.AuthV4DisconnectListener?
    ) {
        // Captured before any branch so every result reports the same caller name.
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
        // A name that maps to no built-in ProviderType is treated as a custom provider and looked
        // up by the raw name.
        val providerType = AuthV4.ProviderType.getProviderType(providerName)
        val providerInfo = if (providerType != null) {
            playerInfo.providerInfoData[providerType]
        } else {
            playerInfo.customProviderInfoData[providerName]
        }

        if (providerInfo != null) {
            // Keeps sign-in and further disconnects out until the network callback clears it
            // again.
            isInProgressSign = true
            AuthV4Network.disconnect(
                playerInfo = playerInfo,
                disconnectProviderInfo = providerInfo
            ) { resultAPI, disconnect ->
                isInProgressSign = false
                if (resultAPI.isFailure) {
                    LoggerImpl.e(
                        AuthV4.TAG,
                        "[disconnect] ${disconnect?.status} ${disconnect?.message}"
                    )
                    onDisconnectFinish(resultAPI, callMethod, listener)
                    return@disconnect
                }

                // The status string is parsed as an integer. 100 counts as success. 300 is treated
                // as a session mismatch only for custom providers. Any other number is reported as
                // AuthV4DisconnectFail.
                disconnect?.status?.toIntOrNull()?.let {
                    if (it == 100) {
                        if (providerType != null) {
                            // 히브 계통: playerInfo 를 삭제 한다.
                            AuthV4Account.clearPlayerInfo()
                            onDisconnectFinish(resultAPI, callMethod, listener)
                        } else {
                            //providerType 이 없는경우 , 즉 구글,애플,페북 등이 아닐때만 사용한다.
                            // 비히브일때 해당 provider 만 지워 준다
                            playerInfo.removeProviderInfoByProviderName(providerName)
                            // Written back so the stored player info no longer lists the removed
                            // custom provider.
                            AuthV4Account.playerInfo = playerInfo
                            onDisconnectFinish(resultAPI, callMethod, listener)
                        }

                    } else if (it == 300 && providerType == null) {
                        // 비히브: 삭제가 안되었을때 -> SessionMismatch 임
                        // playerInfo 를 지우고 AuthV4SessionMismatch 에러 를 반환하도록 함.
                        AuthV4Account.clearPlayerInfo()
                        onDisconnectFinish(
                            ResultAPI(
                                ResultAPI.RESULT_INTERNAL_ERROR,
                                ResultAPI.Code.AuthV4SessionMismatch,
                                "[disconnect] local SessionId and Server session is a mismatch."
                            ), callMethod, listener
                        )
                    } else {
                        //그외에는 에러를 반환해준다.
                        LoggerImpl.e(AuthV4.TAG, "[disconnect] ${disconnect?.status} ${disconnect?.message}")
                        onDisconnectFinish(
                            ResultAPI(
                                ResultAPI.RESULT_INTERNAL_ERROR,
                                ResultAPI.Code.AuthV4DisconnectFail,
                                "[disconnect] ${disconnect?.status} ${disconnect?.message}"
                            ), callMethod, listener
                        )
                    }
                }
            }
        } else {
            LoggerImpl.w(
                AuthV4.TAG,
                "[disconnect] this provider type is already disconnected, connect first."
            )
            // Reached when the player has no entry for this provider, whether built-in or custom.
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
     * Same guard order as disconnect, except that a stored session is checked against the
     * requested provider.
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
        val info = AuthV4Account.readPlayerInfo()
        // AUTO only resumes a stored session. Every other provider requires that no session is
        // stored. For example, a GUEST sign-in while a session exists fails with
        // AuthV4SessionExist.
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
        // Set once here for all the branches below. A path that gives up without starting a
        // request has to clear it itself, as the missing-reCAPTCHA branch does.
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
                // A token passed in from the web is used as the reCAPTCHA token as is, and the
                // GoogleRecaptcha module is not consulted.
                if (tokenFromWeb.isNullOrBlank()) {
                    (HiveModuleManager.getHiveModule(GoogleRecaptcha::class.java.name) as? GoogleRecaptcha)?.let {
                        // The guest sign-in starts only from the reCAPTCHA callback, with whatever
                        // token that callback delivers.
                        it.executeRecaptcha { resultCode, recaptchaToken ->
                            internalSignInGuest(
                                fApiName = callMethod,
                                recaptchaToken = recaptchaToken,
                                listener = listener
                            )
                        }
                    } ?: let {
                        // Covers the case where no GoogleRecaptcha module is found. If reCAPTCHA
                        // is enabled, guest sign-in cannot proceed. Otherwise it goes ahead
                        // without a token.
                        isRecaptchaEnable().run {
                            if (this) {
                                LoggerImpl.w(
                                    AuthV4.TAG,
                                    "[reCAPTCHA] v3_app enabled, but Hive GoogleBase not contained"
                                )
                                // Cleared here because no request was started that would clear it
                                // later.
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
     * Checks the auth key with the server. On failure it releases the sign flag and reports the
     * error. Otherwise it continues as a HIVE provider sign-in.
     */
    private fun processGamerId(
        authKey: String,
        fApiName: String,
        listener: AuthV4.AuthV4SignInListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "processGamerId(authKey)")
        AuthV4Network.isGamerId(authKey) { resultAPI, isGamerId, signature, url ->
            if (resultAPI.isFailure) {
                isInProgressSign = false
                onSignInFinish(resultAPI, null, fApiName, listener)
                return@isGamerId
            }
            signInProvider(fApiName, AuthV4.ProviderType.HIVE, listener)
        }
    }

    class Agreement : DataModel, Parcelable {
        enum class ViewMode(val value: String) {
            REQUIRE("require"), OPTION("option");

            companion object {
                /**
                 * Maps each wire value ("require", "option") to its ViewMode. Any other key,
                 * including null, yields null.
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
         * Fields are read in exactly the order writeToParcel writes them. Changing one side
         * without the other shifts every later field.
         */
        private fun readFromParcel(input: Parcel) {
            did = input.readString()
            country = input.readString()
            // show travels as an int, 1 for true and 0 for false.
            show = input.readInt() == 1
            // An unknown or null view-mode string comes back as a null VIEWMODE.
            VIEWMODE = ViewMode.getViewMode(input.readString())
            type = input.readString()
            url = input.readString()
            groupCode = input.readString()
            version = input.readInt()
            reviewUrl = input.readString()
            scheme = input.readString()
        }

        /**
         * 0 because the parcel carries no special objects such as file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(did)
            dest.writeString(country)
            dest.writeInt(if (show) 1 else 0)
            // The enum is written as its value string, which getViewMode maps back on read.
            dest.writeString(if (VIEWMODE != null) VIEWMODE!!.value else null)
            dest.writeString(type)
            dest.writeString(url)
            dest.writeString(groupCode)
            dest.writeInt(version)
            dest.writeString(reviewUrl)
            dest.writeString(scheme)
        }

        /**
         * Android finds the creator through a static field named CREATOR. Naming the companion
         * CREATOR gives Agreement that field.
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
