/*
 * Runs the account side of the client: initialization with agreement and maintenance handling,
 * guest, account and selected-vid login, logout and sign-out, and a per-country record of
 * agreement logs. All state lives in this one object: in-memory flags such as isInitialize,
 * isLoginInProgress and loginType, plus values kept in Property under AuthKeys and saved with
 * writeProperties. Most public entry points check the listener, then initialization, then a
 * running login, and report refusals through onLoginFinish or onLogoutFinish, which give the
 * result to the listener on the main looper. Initialization must reach onInitializeSuccess before
 * login, logout, signOut, showLoginSelection, bindLogin, showTerms or showAdultConfirm accept a
 * call.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.widget.Toast
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission.PermissionViewDataListener
import com.galvivo.PlatformHelper.RequestUserPermissionsListener
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.AuthDataInterface.AuthAdultConfirmListener
import com.galvivo.auth.AuthDataInterface.AuthInitResult
import com.galvivo.auth.AuthDataInterface.AuthInitializeListener
import com.galvivo.auth.AuthDataInterface.AuthLoginListener
import com.galvivo.auth.AuthDataInterface.AuthLogoutListener
import com.galvivo.auth.AuthDataInterface.AuthMaintenanceListener
import com.galvivo.auth.AuthDataInterface.AuthShowTermsListener
import com.galvivo.auth.AuthDataInterface.LoginType
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.base.Android
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Crypto
import com.galvivo.core.StringUtil
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.core.startActivityCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuth
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.module.interfaces.HiveUserEngagement.UserEngagementListener
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.PermissionImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.protocol.activeuser.GetAgreement
import com.galvivo.push.PushImpl
import com.galvivo.social.SocialAccount
import com.galvivo.social.SocialHiveImpl
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Because this is an object, every field below is process-wide. Public calls, UI lifecycles and
 * network callbacks on other threads all read and write the same flags and the same current
 * account.
 */
object AuthImpl : HiveAuth {

    /**
     * Set it through setCurrentAccount so HiveLifecycle sees the same account. The setter gets its
     * own JVM name because the generated setter would otherwise have the same JVM signature as the
     * setCurrentAccount method below, which takes the same parameter type.
     */
    internal var currentAccount: AuthDataInterface.Account? = null
        @JvmName("currentAccountValue") set
    /**
     * Only onEmergencyMode sets this, and nothing in this object sets it back to false. While it
     * is true, signOut refuses with AuthInvalidUser, but logout does not check it.
     */
    private var isEmergencyMode: Boolean = false
    /**
     * Guards against overlapping logins. login and showLoginSelection set it, and getAccountV1
     * returns null while it is set. Refusals raised before a login starts leave it alone, because
     * the login already running owns it. Failure branches clear it before they report, and
     * memoryReset clears it too.
     */
    internal var isLoginInProgress: Boolean = false
    internal var isInProgressInitialize: Boolean = false
    internal var isInProgressInitializeV1: Boolean = false
    /**
     * showTerms sets this before launching the terms page and then answers AuthCanceled to later
     * calls while it stays true. This object only ever sets it.
     */
    internal var isInProgressTerms: Boolean = false
    /**
     * Initialization seeds this from AuthInitResult. logout, signOut, guest-session failures and
     * requestUpdate change it later. requestUpdate refuses to run unless it is SELECT.
     */
    var loginType: LoginType? = null
        internal set
    /**
     * The getter is renamed on the JVM because its default name, isInitialize, would clash with
     * the explicit isInitialize() function declared just below.
     */
    @get:JvmName("initialized")
    var isInitialize = false
        internal set

    fun isInitialize(): Boolean = isInitialize

    /**
     * With SupervisorJob, one failing child coroutine does not cancel the other children launched
     * with the same dispatcher context.
     */
    private val defaultDispatcher = Dispatchers.Default + SupervisorJob()
    private val ioDispatcher = Dispatchers.IO + SupervisorJob()
    /**
     * Runs the initialize flows and, for SDKV4, the agreementUiFinish step that the agreement
     * listener relaunches.
     */
    internal val initializeScope = CoroutineScope(defaultDispatcher)

    /**
     * showLoginSelection and bindLogin refuse while this is null or blank, asking the caller to
     * try login first. memoryReset clears it.
     */
    internal var recentSelectAccountUrl: String? = null

    /**
     * onInitializeSuccess and onInitializeFail report to this listener. Nothing happens if it is
     * null.
     */
    internal var internalAuthInitializeListener: AuthInitializeListener? = null


    interface UserAgreeListener {
        fun onUserAgreeResult(callbackMsg: Int)
    }

    var userAgreeListener: UserAgreeListener? = null
    /**
     * setAfterShowAgreementListener fills this in before any agreement branch runs.
     * onAgreementFinish and executeModules call it with ON_AGREEMENT_UI_FINISH and true.
     */
    internal var internalAfterAgreementListener: AfterAgreementListener? = null

    /**
     * sendAgreementLogWithVid sends the per-vid agreement log only when this is non-zero and an
     * agreement scheme is stored.
     */
    internal var agreementShowValue = 0
    /**
     * onInitializeSuccess stores this as the agreement version for the current country, and
     * setAgreementCountryAndVersionInfo accepts it only when it is higher than the stored version.
     */
    internal var checkedAgreementVersion = 0
    /**
     * These are the values allowed as the first element of the Triple given to showAgreement. Any
     * other value installs the after-agreement listener and does nothing else.
     */
    private const val PROCESS_AGREEMENT_SHOW_AGREEMENT = 0
    private const val PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT = 1
    private const val PROCESS_AGREEMENT_RESPONSE_ERROR = 2

    /**
     * Result codes passed to AfterAgreementListener.onAgreementUIFinish. This object itself only
     * sends ON_AGREEMENT_UI_FINISH.
     */
    private const val ON_AGREEMENT_UI_FINISH = 0
    private const val ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC = 1

    const val USER_AGREE_SUCCESS = 0
    const val USER_AGREE_PRIVACY_SUCCESS = 1000

    /**
     * These match the -99 and 0 results documented on requestDidAndSendAgreement.
     */
    private const val INITIALIZE_FLOW_PROCESS_FAILED = -99
    private const val INITIALIZE_FLOW_PROCESS_SUCCESS = 0

    interface AfterAgreementListener {
        fun onAgreementUIFinish(resultCode: Int, isAgreementSuccess: Boolean)
    }

    /**
     * Final step of every login path. On success with an account, the method tags the account as
     * v1, copies the uid session token from Property, and may send the per-vid agreement log. A
     * RefundUser result goes to the repayment module first, and login runs again with the same
     * type once repayment calls back. Any other result is posted to the main looper. There
     * HiveLifecycle.onSignIn runs before the listener on success, so lifecycle observers see the
     * account first.
     */
    internal fun onLoginFinish(
        result: ResultAPI,
        type: LoginType?,
        currentAccount: AuthDataInterface.Account?,
        recentAccount: AuthDataInterface.Account?,
        apiName: String,
        listener: AuthLoginListener?
    ) {
        LoggerImpl.w(AuthDataInterface.getTAG(), "[AuthImpl] onLoginFinish : $result")
        printLogRefSDKVersion()

        // Inside this method, currentAccount is the parameter, which hides the field of the same
        // name. The changes below modify whatever account the caller passed in. A successful
        // result with a null account takes the else branch and is reported as it is, without
        // sign-in.
        if (result.isSuccess && currentAccount != null) {
            currentAccount.vidType = "v1"
            currentAccount.uidSession = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN, "")

            currentAccount.vid?.let {
                sendAgreementLogWithVid(it)
            }

            // requestUpdate produces RefundUser when the server answers errno 2300. The listener
            // is not called here while repayment is shown. It is called only through the second
            // login call after repayment finishes.
            if (result.code == ResultAPI.Code.RefundUser) {
                val repayment =
                    HiveModuleManager.getHiveModule(Repayment::class.java.name) as? Repayment
                if (repayment != null) {
                    repayment.showRepayment(
                        HiveActivity.recentActivity,
                        currentAccount
                    ) {
                        login(type, listener)
                    }
                } else {
                    // Without the Repayment module, the caller hears -13 CommonLibraryMissing.
                    // This callback runs on the current thread, not through the main looper like
                    // the other branches.
                    val rApi = ResultAPI(
                        -13,
                        ResultAPI.Code.CommonLibraryMissing,
                        "HiveIapV4:Repayment"
                    )
                    LoggerImpl.apiCallbackLog(AuthDataInterface.getTAG(), apiName, rApi.toString())
                    listener?.onAuthLogin(rApi, type, null, null)
                }
                return
            }

            Handler(Looper.getMainLooper()).post {
                HiveLifecycle.onSignIn(currentAccount)

                LoggerImpl.apiCallbackLog(AuthDataInterface.getTAG(), apiName, result.toString())
                listener?.onAuthLogin(result, type, currentAccount, recentAccount)
            }
        } else {
            Handler(Looper.getMainLooper()).post {
                LoggerImpl.apiCallbackLog(AuthDataInterface.getTAG(), apiName, result.toString())
                listener?.onAuthLogin(result, type, currentAccount, recentAccount)
            }
        }
    }

    /**
     * Defaults to true, so initialization waits for the maintenance check unless
     * setShowsNoticePopup(false) is called first.
     */
    private var showsNoticePopup: Boolean = true

    fun setShowsNoticePopup(showsPopup: Boolean) {
        showsNoticePopup = showsPopup
    }

    internal fun checkMaintenancePopupAndFinishInitialize() {
        LoggerImpl.i(
            AuthDataInterface.getTAG(),
            "checkMaintenancePopupAndFinishInitialize, showNoticePopup : $showsNoticePopup"
        )
        // SDK v1 finishes with only the device id. When the notice popup is enabled, the init
        // waits for the maintenance check, and a DoExit answer of the notice fails it.
        val initResult = AuthInitResult(HiveLifecycle.getDid())
        if (showsNoticePopup) {
            checkMaintenance(true, MaintenancePopupInitListener(initResult))
            return
        }
        onInitializeSuccess(initResult, true)
    }

    /**
     * Rebuilds a v1 account from stored values without any network call. Account vid and account
     * session take precedence over the guest ones, each chosen separately. For example,
     * ACCOUNT_VID "a1", GUEST_VID "g1", a blank ACCOUNT_SESSION_KEY and GUEST_SESSION_KEY "s1"
     * give vid "a1" with session "s1", and the result is true. If either chosen value is missing
     * or blank, the method returns false and leaves the current account unchanged.
     */
    fun setEmergencyMode(): Boolean {
        val did: String? = HiveLifecycle.getDid()
        var vid: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        var guestSession: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val authVid: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
        val authSession: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
        // These branches only turn blank values into null. The check that follows treats null and
        // blank alike, so a blank guest value never reaches the account.
        if (!authVid.isNullOrBlank()) {
            vid = authVid
        } else if (vid.isNullOrBlank()) {
            vid = null
        }
        if (!authSession.isNullOrBlank()) {
            guestSession = authSession
        } else if (guestSession.isNullOrBlank()) {
            guestSession = null
        }

        return if (vid.isNullOrBlank() || guestSession.isNullOrBlank()) {
            false
        } else {
            val account: AuthDataInterface.Account = AuthDataInterface.Account(
                    vid, null, did, guestSession
                )
            account.vidType = "v1"
            setCurrentAccount(account)

            onEmergencyMode()
            true
        }
    }

    /**
     * Builds a v0 account holding only uid and did, with no vid or session. Both must be
     * non-empty. isNotEmpty lets a whitespace-only uid through, unlike the isNullOrBlank checks in
     * setEmergencyMode.
     */
    fun setEmergencyModeWithUid(uid: String?): Boolean {
        val did = HiveLifecycle.getDid()
        return if (!(uid != null && uid.isNotEmpty() && did != null && did.isNotEmpty())) {
            LoggerImpl.i(AuthDataInterface.getTAG(), "uid or did is null or empty")
            false
        } else {
            val account: AuthDataInterface.Account = AuthDataInterface.Account(null, uid, did, null)
            account.vidType = "v0"
            setCurrentAccount(account)
            onEmergencyMode(true)
            true
        }
    }

    val DID: String?
        get() = HiveLifecycle.getDid()

    /**
     * Never null: when getAccountV1 refuses, because initialization is not done or a login is
     * running, callers get an empty Account instead.
     */
    val account: AuthDataInterface.Account
        get() = getAccountV1() ?: AuthDataInterface.Account()

    /**
     * Returns the in-memory account only after initialization and when no login is running. It
     * never reads Property, so an account stored on disk but not yet signed in here gives null.
     */
    fun getAccountV1(): AuthDataInterface.Account? {
        if (!isInitialize) {
            LoggerImpl.w(AuthDataInterface.getTAG(), "[getAccount] need initialize first")
            return null
        }

        return if (isLoginInProgress) {
            LoggerImpl.w(AuthDataInterface.getTAG(), "[getAccount] login is already in progress")
            null
        } else {
            LoggerImpl.iL(AuthDataInterface.getTAG(), "[getAccount] : $currentAccount")
            currentAccount
        }
    }

    /**
     * Checks run in this order: listener, initialization, a running login, null type. A null
     * listener only logs, because there is nobody to report to. Once the type is known,
     * isLoginInProgress is set, and every refusal after that point clears it before reporting.
     * Successful paths hand off to internalGuestLogin or internalAccountLogin, which finish
     * through onLoginFinish or onLoginFail.
     */
    override fun login(loginType: LoginType?, listener: AuthLoginListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthDataInterface.getTAG(), "[Login] AuthLoginListener is null")
            return
        }

        if (!isInitialize) {
            val msg = "[Login] need initialize first"
            LoggerImpl.w(AuthDataInterface.getTAG(), msg)
            onLoginFinish(
                ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, msg),
                loginType,
                null,
                null,
                fApiName,
                listener
            )
            return
        }

        if (isLoginInProgress) {
            val msg = "[Login] login is already in progress"
            LoggerImpl.w(AuthDataInterface.getTAG(), msg)
            onLoginFinish(
                ResultAPI(-3, ResultAPI.Code.AuthInProgressLoginLogout, msg),
                loginType,
                null,
                null,
                fApiName,
                listener
            )
            return
        }

        if (loginType == null) {
            val msg = "[Login] invalid loginType param (null)"
            LoggerImpl.w(AuthDataInterface.getTAG(), msg)
            onLoginFinish(
                ResultAPI(-1, ResultAPI.Code.AuthInvalidParamLoginType, msg),
                loginType,
                null,
                null,
                fApiName,
                listener
            )
        } else {
            isLoginInProgress = true

            val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val guestSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
            val authSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
            // AUTO checks sessions before the guest vid. So a stored guest vid without any session
            // is refused, a guest vid plus either session takes the guest path, and an account
            // session without a guest vid takes the account page. For example, GUEST_VID "g",
            // GUEST_SESSION_KEY "s" goes to internalGuestLogin.
            when (loginType) {
                LoginType.AUTO -> {
                    if ((guestSession.isNullOrBlank() && authSession.isNullOrBlank())) {
                        val msg = "[Login] invalid loginType param (AUTO). not found session key. Please use the GUEST or ACCOUNT login type."
                        LoggerImpl.w(AuthDataInterface.getTAG(), msg)
                        isLoginInProgress = false
                        onLoginFinish(
                            ResultAPI(-1, ResultAPI.Code.AuthInvalidParamSessionKey, msg),
                            loginType,
                            null,
                            null,
                            fApiName,
                            listener
                        )
                    } else if (!guestVid.isNullOrBlank()) {
                        internalGuestLogin(fApiName, listener)
                    } else {
                        internalAccountLogin(fApiName, listener)
                    }
                }
                LoginType.ACCOUNT -> {
                    internalAccountLogin(fApiName, listener)
                }
                // GUEST is only for devices with no stored guest vid. Callers that already have
                // one must use AUTO or ACCOUNT, so the guest request never runs twice for the same
                // vid.
                LoginType.GUEST -> {
                    if (!guestVid.isNullOrBlank()) {
                        val msg =
                            "[Login] invalid loginType param (GUEST). Guest vid is exist. Please use the AUTO or ACCOUNT login type."
                        LoggerImpl.w(AuthDataInterface.getTAG(), msg)
                        isLoginInProgress = false
                        onLoginFinish(
                            ResultAPI(
                                -1,
                                ResultAPI.Code.AuthInvalidParamVID,
                                msg
                            ),
                            loginType,
                            null,
                            null,
                            fApiName,
                            listener
                        )
                    } else {
                        internalGuestLogin(fApiName, listener)
                    }
                }
                else -> {
                    val msg = "[Login] invalid loginType param $loginType"
                    LoggerImpl.w(AuthDataInterface.getTAG(), msg)
                    isLoginInProgress = false
                    onLoginFinish(
                        ResultAPI(-1, ResultAPI.Code.AuthInvalidParamLoginType, msg),
                        loginType,
                        null,
                        null,
                        fApiName,
                        listener
                    )
                }
            }
        }
    }

    /**
     * Asks the login center to log out, then clears the six stored guest and account keys and the
     * auth token inside the request callback. When the current account has a uid, LogoutLifecycle
     * opens the logout page, and its data listener clears the account and reports. Otherwise the
     * account is cleared here, loginType becomes ACCOUNT, and success is reported. There is no
     * emergency-mode check here, unlike signOut.
     */
    fun logout(listener: AuthLogoutListener?) {
        LoggerImpl.i(AuthDataInterface.getTAG(), "[logout]")
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthDataInterface.getTAG(), "[logout] AuthLogoutListener is null")
        } else if (!isInitialize) {
            val msg = "[logout] need initialize first"
            LoggerImpl.w(AuthDataInterface.getTAG(), msg)
            onLogoutFinish(
                ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, msg),
                fApiName,
                listener
            )
        } else if (isLoginInProgress) {
            val msg = "[logout] login is already in progress"
            LoggerImpl.w(AuthDataInterface.getTAG(), msg)
            onLogoutFinish(
                ResultAPI(-3, ResultAPI.Code.AuthInProgressLoginLogout, msg),
                fApiName,
                listener
            )
        } else {
            AuthNetwork.LoginCenter.logout().request {

                // Values are emptied rather than removed. Every reader in this object tests them
                // with isNullOrBlank, so an empty string counts as absent. One writeProperties
                // then saves all six together.
                Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
                Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
                Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")

                Property.INSTANCE.writeProperties()
                AuthAccount.removeToken()

                val account = currentAccount
                val uid = account?.uid

                // With a signed-in uid, the logout page runs first; its data listener then clears
                // the account and reports to the listener.
                if (account != null && !uid.isNullOrBlank()) {
                    HiveUiActivity.launch(HiveActivity.recentActivity, LogoutLifecycle(fApiName, listener))
                } else {
                    setCurrentAccount(null)

                    loginType = LoginType.ACCOUNT
                    val logoutResult = ResultAPI(0, ResultAPI.Code.Success, "[logout] success")
                    onLogoutFinish(
                        logoutResult,
                        fApiName,
                        listener
                    )
                }
            }
        }
    }

    /**
     * Same guards as logout, plus a refusal in emergency mode. On a successful server answer, the
     * stored keys and token are cleared. Accounts with a uid and an account session go through the
     * sign-out page. Every other case is finished here, with loginType GUEST when there was no
     * account session, or ACCOUNT when there was one. A server refusal reports -8 with errno and
     * error, and a network failure reports -5.
     */
    fun signOut(listener: AuthLogoutListener?) {
        LoggerImpl.i(AuthDataInterface.getTAG(), "[signOut]")
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthDataInterface.getTAG(), "[signOut] AuthLogoutListener is null")
        } else if (!isInitialize) {
            val msg = "[signOut] need initialize first"
            LoggerImpl.w(AuthDataInterface.getTAG(), msg)
            onLogoutFinish(
                ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, msg),
                fApiName,
                listener
            )
        } else if (isLoginInProgress) {
            val msg = "[signOut] login is already in progress"
            LoggerImpl.w(AuthDataInterface.getTAG(), msg)
            onLogoutFinish(
                ResultAPI(-3, ResultAPI.Code.AuthInProgressLoginLogout, msg),
                fApiName,
                listener
            )
        } else if (isEmergencyMode) {
            val msg = "[signOut] Not supported in emergencyMode"
            LoggerImpl.w(AuthDataInterface.getTAG(), msg)
            onLogoutFinish(
                ResultAPI(-2, ResultAPI.Code.AuthInvalidUser, msg),
                fApiName,
                listener
            )
        } else {
            AuthNetwork.LoginCenter.signOut().request {
                if (it.response.result.isSuccess) {
                    if (it.response.isSuccess) {

                        // This has to be read before the keys are emptied below. The value is
                        // inverted: 0 means an account session existed, 1 means guest-only. For
                        // example, ACCOUNT_SESSION_KEY "k" with a current uid opens
                        // AuthImplSignOutLifecycle, while a blank key resets the account here and
                        // sets loginType to GUEST.
                        val authSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
                        val isAccountSession =
                            if (!authSession.isNullOrBlank()) {
                                0
                            } else {
                                1
                            }

                        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
                        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
                        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
                        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
                        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
                        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")

                        Property.INSTANCE.writeProperties()
                        AuthAccount.removeToken()

                        val account = currentAccount
                        val uid = account?.uid
                        if (account == null || uid.isNullOrBlank() || isAccountSession != 0) {
                            setCurrentAccount(null)

                            loginType = if (isAccountSession != 0) LoginType.GUEST else LoginType.ACCOUNT
                            onLogoutFinish(
                                ResultAPI(0, ResultAPI.Code.Success, "[signOut] success"),
                                fApiName,
                                listener
                            )
                        } else {
                            HiveUiActivity.launch(HiveActivity.recentActivity, AuthImplSignOutLifecycle(fApiName, listener))
                        }
                    } else {
                        val msg = "(errno: ${it.response.errno}, error: ${it.response.error})"
                        onLogoutFinish(
                            ResultAPI(-8, ResultAPI.Code.AuthNetworkErrorLoginCenterSignOut, msg),
                            fApiName,
                            listener
                        )
                    }
                } else {
                    val msg = "(errno: null, error: Network error)"
                    onLogoutFinish(
                        ResultAPI(-5, ResultAPI.Code.AuthNetworkErrorLoginCenterSignOut, msg),
                        fApiName,
                        listener
                    )
                }
            }
        }
    }

    /**
     * Wipes every stored identity with no guards and no server call: guest and account keys, the
     * social uid, its session token, PEPPERMINT and the PGS player id, removes IS_AUTHORIZED, and
     * drops both token stores. loginType becomes null rather than ACCOUNT. The report still goes
     * through onLogoutFinish, so HiveLifecycle.onSignOut runs.
     */
    fun logoutForHiveUserExit(listener: AuthLogoutListener) {
        LoggerImpl.i(AuthDataInterface.getTAG(), "[logoutForHiveUserExit]")
        val fApiName = LoggerImpl.getCallMethodName(2)

        loginType = null

        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
        Property.INSTANCE.setValue(SocialKeys.UID, "")
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, "")
        Property.INSTANCE.setValue(SocialKeys.PGS_PLAYERID, "")
        Property.INSTANCE.removeValue(AuthKeys.IS_AUTHORIZED)

        Property.INSTANCE.writeProperties()
        AuthAccount.removeToken()
        SocialAccount.removeToken()

        val logoutResult = ResultAPI(0, ResultAPI.Code.Success, "[logoutForHiveUserExit] success")
        onLogoutFinish(
            logoutResult,
            fApiName,
            listener
        )
    }

    fun onStart(activity: Activity) {
        AuthVerifier.onActivityStarted()
    }

    fun onStop(activity: Activity) {
        AuthVerifier.onActivityStoped()
    }

    /**
     * Clears only in-memory login state, including the HiveLifecycle account through
     * setCurrentAccount. Stored keys in Property are left as they are.
     */
    internal fun memoryReset() {
        loginType = null
        setCurrentAccount(null)
        recentSelectAccountUrl = null
        isLoginInProgress = false
    }

    /**
     * Goes through logout, so the logout guards apply. Before initialization, or while a login is
     * running, ResetLogoutListener receives the refusal and nothing is cleared.
     */
    fun reset() {
        LoggerImpl.e(AuthDataInterface.getTAG(), "reset")

        logout(ResetLogoutListener())
    }

    /**
     * True only when guest vid, guest session, social uid and uid session token are all non-blank.
     * These are the same four values showLoginSelection requires before it fetches the profile.
     */
    fun selectionSessionCheck(): Boolean {
        val pGuestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val pGuestSessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val pUid = Property.INSTANCE.getValue(SocialKeys.UID)
        val pUidSessionToken = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)

        return !(pGuestVid.isNullOrBlank() || pGuestSessionKey.isNullOrBlank()
                || pUid.isNullOrBlank() || pUidSessionToken.isNullOrBlank())
    }

    interface PreLoginListener {
        fun onPreLoginFinish(result: ResultAPI, jsonData: JSONObject?)
    }

    /**
     * Chooses the login type the way processLoginType does, but hands the answer to the caller as
     * JSON instead of finishing initialization. Any stored session gives AUTO, otherwise a PGS
     * login gives AUTO, otherwise a stored IS_AUTHORIZED gives ACCOUNT. Only the remaining GUEST
     * case asks the server through preLogin. A preLogin answer with vid, platform and uid all
     * non-blank becomes ACCOUNT and saves IS_AUTHORIZED as "true". For example, no sessions,
     * isPGSLogin false and IS_AUTHORIZED "true" give ACCOUNT with no request.
     */
    fun processLoginTypeSDKV1(
        isPGSLogin: Boolean,
        playerId: String?,
        playerName: String?,
        listener: PreLoginListener
    ) {
        LoggerImpl.i(AuthDataInterface.getTAG(), "processLoginTypeSDKV1")
        val isAuthorized = Property.INSTANCE.getValue(AuthKeys.IS_AUTHORIZED, "false").toBoolean()
        HiveLifecycle.getDid()
        var loginType = LoginType.GUEST
        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val authVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)

        // The JSON reports this stored vid only on the non-GUEST path. The GUEST path reports the
        // vid, uid and platform from the preLogin answer instead.
        val vid = when {
            authVid.isNullOrBlank().not() -> authVid
            guestVid.isNullOrBlank().not() -> guestVid
            else -> null
        }
        val guestSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val authSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
        val session = when {
            authSession.isNullOrBlank().not() -> authSession
            guestSession.isNullOrBlank().not() -> guestSession
            else -> null
        }

        loginType = when {
            session.isNullOrBlank().not() -> LoginType.AUTO
            isPGSLogin -> LoginType.AUTO
            isAuthorized -> LoginType.ACCOUNT
            else -> loginType
        }

        if (loginType == LoginType.GUEST) {
            LoggerImpl.i(AuthDataInterface.getTAG(), "[processLoginType] request LoginCenter - preLogin")
            AuthNetwork.LoginCenter.preLogin().request {
                // A network failure reports RESULT_INTERNAL_ERROR with null data. A server answer
                // that is not a success still counts as a successful call, reported as GUEST.
                if (!it.response.result.isSuccess) {
                    listener.onPreLoginFinish(ResultAPI(ResultAPI.RESULT_INTERNAL_ERROR, ResultAPI.Code.AuthNetworkErrorProcessLoginType, ""), null)
                    return@request
                }
                val loginTypeByResponse: LoginType =
                    if (it.response.isSuccess) {
                        if (it.response.vid.isNotBlank() && it.response.platform.isNotBlank() && it.response.uid.isNotBlank()) {
                            Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "true")
                            Property.INSTANCE.writeProperties()
                            LoginType.ACCOUNT
                        } else {
                            LoginType.GUEST
                        }
                    } else {
                        LoginType.GUEST
                    }
                // guestSession and authSession may be null. org.json drops a key whose value is
                // put as null, so callers must treat a missing key as "no session" rather than
                // expect a JSON null.
                val jsonData = JSONObject()
                try {
                    jsonData.put("vid", it.response.vid)
                    jsonData.put("uid", it.response.uid)
                    jsonData.put("platform", it.response.platform)
                    jsonData.put("loginType", loginTypeByResponse.value)
                    jsonData.put("guestSession", guestSession)
                    jsonData.put("authSession", authSession)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                listener.onPreLoginFinish(ResultAPI(0, ResultAPI.Code.Success, ""), jsonData)
            }
        } else {
            val jsonData = JSONObject()
            try {
                jsonData.put("vid", vid)
                jsonData.put("uid", "")
                jsonData.put("platform", "")
                jsonData.put("loginType", loginType.value)
                jsonData.put("guestSession", guestSession)
                jsonData.put("authSession", authSession)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            listener.onPreLoginFinish(ResultAPI(0, ResultAPI.Code.Success, ""), jsonData)
        }
    }

    /**
     * Runs the non-PGS login-type decision, which ends initialization through onInitializeSuccess
     * or onInitializeFail.
     */
    internal fun pgsLoginProc() {
        LoggerImpl.i(AuthDataInterface.getTAG(), "pgsLoginProc")

        processLoginType(false, null, null)
    }

    fun sendFunnelsLogs(funnelTrack: String, optionTag: String?) {
        AnalyticsImpl.sendUserEntryFunnelsLogs(funnelTrack, optionTag)
    }

    /**
     * Only acts in standalone mode. There it signs in a uid-only account when both uid and session
     * are non-blank, and it returns true even when they are blank and nothing was signed in.
     * Outside standalone mode it returns false and does nothing.
     */
    fun onC2SModuleLogin(uid: String?, uidSession: String?): Boolean {
        if (HiveLifecycle.isStandAlone) {
            if (!uid.isNullOrBlank() && !uidSession.isNullOrBlank()) {
                val account = HiveLifecycle.HiveAccount()
                account.vid = null
                account.uid = uid
                account.did = HiveLifecycle.getDid()
                account.vidSession = null
                account.oauthToken = SocialAccount
                account.uidSession = uidSession
                HiveLifecycle.onSignIn(account)
            }
            return true
        }
        return false
    }

    /**
     * The one place that keeps the field and HiveLifecycle in step. A null account becomes an
     * empty HiveAccount, so HiveLifecycle is never given null.
     */
    internal fun setCurrentAccount(currentAccount: AuthDataInterface.Account?) {
        this.currentAccount = currentAccount
        HiveLifecycle.setAccount(currentAccount ?: HiveLifecycle.HiveAccount())
    }

    private fun setInternalAfterAgreementListener(listener: AfterAgreementListener?) {
        internalAfterAgreementListener = listener
    }

    /**
     * Marks emergency mode, which from then on blocks signOut, and signs the account in through
     * HiveLifecycle when one is set.
     */
    private fun onEmergencyMode(isC2SModule: Boolean = false) {
        LoggerImpl.i(AuthDataInterface.getTAG(), "Did call onEmergencyMode")

        isEmergencyMode = true
        currentAccount?.also { HiveLifecycle.onSignIn(it) }
    }

    /**
     * HiveLifecycle.onSignOut runs at once and only on success, before the posted callback. So the
     * listener runs after the lifecycle has already seen the sign-out.
     */
    internal fun onLogoutFinish(resultAPI: ResultAPI, fapiName: String, authLogoutListener: AuthLogoutListener?) {
        if (resultAPI.isSuccess) {
            HiveLifecycle.onSignOut()
        }

        Handler(Looper.getMainLooper()).post {
            LoggerImpl.apiCallbackLog(AuthDataInterface.getTAG(), fapiName, resultAPI.toString())
            authLogoutListener?.onAuthLogout(resultAPI)
        }
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    }

    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
    }

    /**
     * Passes through to the top-level runInitializeSettings and returns its result code. Within
     * this object the codes are INITIALIZE_FLOW_PROCESS_SUCCESS and
     * INITIALIZE_FLOW_PROCESS_FAILED.
     */
    internal suspend fun initializeSettings(
        initializeListener: AuthInitializeListener?,
        engagementListener: UserEngagementListener?,
    ): Int = runInitializeSettings(initializeListener, engagementListener)

    /**
     * Chooses which after-agreement listener showAgreement installs.
     */
    enum class AuthInitHiveType {
        SDKV4,
        SDKV1
    }

    /**
     * SDKV4 wraps the callback so that agreementUiFinish, a suspend function, starts in
     * initializeScope no matter which thread the agreement UI reports on. SDKV1 uses
     * AuthImplAfterAgreementListener1 instead. This replaces any listener installed earlier.
     */
    private suspend fun setAfterShowAgreementListener(hiveSDKType: AuthInitHiveType) {
        when (hiveSDKType) {
            AuthInitHiveType.SDKV4 -> {
                LoggerImpl.i(AuthDataInterface.getTAG(), "setAfterShowAgreementListener, SDKV4")

                val afterAgreementListener = object : AfterAgreementListener {
                    override fun onAgreementUIFinish(resultCode: Int, isAgreementSuccess: Boolean) {
                        initializeScope.launch { agreementUiFinish(resultCode, isAgreementSuccess) }
                    }
                }
                setInternalAfterAgreementListener(afterAgreementListener)
            }
            AuthInitHiveType.SDKV1 -> {
                LoggerImpl.i(AuthDataInterface.getTAG(), "setAfterShowAgreementListener, SDKV1")

                setInternalAfterAgreementListener(AuthImplAfterAgreementListener1())
            }
        }
    }

    /**
     * The package-qualified name is required. An unqualified call inside this object would resolve
     * to this member, which has the same signature, and call itself without end.
     */
    internal suspend fun requestGetAgreement(): GetAgreement.GetAgreementResponse = com.galvivo.auth.requestGetAgreement()

    /**
     * Qualified for the same reason as requestGetAgreement: it calls the top-level function, not
     * this member.
     */
    internal suspend fun requestGetWhiteListDomain(): Boolean = com.galvivo.auth.requestGetWhiteListDomain()

    /**
     * 0 when the agreement log was sent, 1 when it had been sent before, -99 when initialize must
     * stop.
     */
    internal suspend fun requestDidAndSendAgreement(isAgreementSuccess: Boolean): Int =
        com.galvivo.auth.requestDidAndSendAgreement(isAgreementSuccess)

    /**
     * The promotion module is optional. When it is not registered the safe cast gives null and
     * nothing is requested.
     */
    internal fun requestPromotionDownloadInfo() {
        LoggerImpl.i(AuthDataInterface.getTAG(), "requestPromotionDownloadInfo: request promotion download info, CPI]")

        val promotion = HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion
        promotion?.requestDownloadInfo("v1")
    }

    /**
     * The Triple carries the process code, the agreement response and whether to save the country
     * version. The listener is installed first, so whichever branch runs reports its finish to the
     * listener for this SDK type.
     */
    internal suspend fun showAgreement(
        triple: Triple<Int, GetAgreement.GetAgreementResponse?, Boolean>,
        hiveSDKType: AuthInitHiveType
    ) {
        LoggerImpl.i(AuthDataInterface.getTAG(), "showAgreement")

        setAfterShowAgreementListener(hiveSDKType)

        when (triple.first) {
            PROCESS_AGREEMENT_SHOW_AGREEMENT -> {
                LoggerImpl.i(AuthDataInterface.getTAG(), "showAgreement, PROCESS_AGREEMENT_SHOW_AGREEMENT")

                needAgreementShowing(triple.second)
            }
            PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT -> {
                LoggerImpl.i(AuthDataInterface.getTAG(), "showAgreement, PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT")

                ignoreAgreementShowing(triple.second, triple.third)
            }
            PROCESS_AGREEMENT_RESPONSE_ERROR -> {
                LoggerImpl.i(AuthDataInterface.getTAG(), "showAgreement, PROCESS_AGREEMENT_NOT_TO_DO_ANYTHING")

                processGetAgreementResponseError()
            }
        }
    }

    /**
     * True only when the stored privacy state is COMPLETED. HOLD, AGREE or no value all give
     * false.
     */
    internal fun isCheckedAgreement(): Boolean {
        LoggerImpl.d(AuthDataInterface.getTAG(), "isCheckedAgreement")

        val savedState = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE)
        if (savedState != null && savedState == AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED) {
            LoggerImpl.d(AuthDataInterface.getTAG(), "user already saw agreement (agreementSavedState)")
            return true
        }
        return false
    }

    /**
     * Compares this run's detection with the emulator name and cause saved last time, and sends an
     * analytics log only when they changed. Four cases: first detection saves both and logs; a
     * saved name with nothing detected now clears the cause and logs the old name with an empty
     * cause; the same name with a new cause updates and logs the cause; a different name replaces
     * both. Nothing saved and nothing detected does nothing. Exceptions from detection are printed
     * and swallowed.
     */
    internal fun detectEmulator() {
        LoggerImpl.i(AuthDataInterface.getTAG(), "detectEmulator")

        val savedEmulatorName = Property.INSTANCE.getValue("EmulatorDetector", "")
        val savedEmulatorCause = Property.INSTANCE.getValue("EmulatorCause", "")
        val recentActivity = HiveActivity.recentActivity
        val detector = EmulatorDetector(recentActivity)
        try {
            val emulator = detector.checkEmulator()
            // The toast and clipboard copy are a debugging aid that appears only when
            // Configuration.useLog is set.
            if (emulator != null && Configuration.useLog) {
                Android.runOnMainThread {
                    Android.copyToClipboard(recentActivity, "EmulatorDetector", emulator.cause)
                    Toast.makeText(HiveActivity.recentActivity, emulator.emulatorName, Toast.LENGTH_LONG).show()
                }
            }

            if (savedEmulatorName.isEmpty() && emulator != null) {
                val emulatorName = emulator.emulatorName
                val cause = emulator.cause
                Property.INSTANCE.setValue("EmulatorDetector", emulatorName)
                Property.INSTANCE.setValue("EmulatorCause", cause)
                AnalyticsImpl.sendClientEmulatorBaseDataLog(emulatorName, cause)
                return
            }

            if (savedEmulatorName.isNotEmpty() && emulator == null) {
                Property.INSTANCE.setValue("EmulatorCause", "")
                AnalyticsImpl.sendClientEmulatorBaseDataLog(savedEmulatorName, "")
                Property.INSTANCE.setValue("EmulatorDetector", savedEmulatorName)
                return
            }

            if (savedEmulatorName.isNotEmpty() && emulator != null) {
                if (savedEmulatorName == emulator.emulatorName) {
                    if (savedEmulatorCause != emulator.cause) {
                        val cause = emulator.cause
                        Property.INSTANCE.setValue("EmulatorCause", cause)
                        AnalyticsImpl.sendClientEmulatorBaseDataLog(savedEmulatorName, cause)
                    }
                } else {
                    val emulatorName = emulator.emulatorName
                    val cause = emulator.cause
                    Property.INSTANCE.setValue("EmulatorDetector", emulatorName)
                    Property.INSTANCE.setValue("EmulatorCause", cause)
                    AnalyticsImpl.sendClientEmulatorBaseDataLog(emulatorName, cause)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Used when no agreement needs to be shown. It may store the response's version for the
     * current country, and it clears a HOLD log state, since there is nothing left to wait for.
     * executeModules then marks the privacy state completed unless it is HOLD.
     */
    private fun ignoreAgreementShowing(
        responseGetAgreementData: GetAgreement.GetAgreementResponse?,
        needToSave: Boolean
    ) {
        LoggerImpl.i(AuthDataInterface.getTAG(), "ignoreAgreementShowing")

        if (needToSave && responseGetAgreementData != null) {
            setAgreementCountryAndVersionInfo(
                ConfigurationImpl.hiveCountry,
                responseGetAgreementData.agreement_version
            )
        }

        if (Property.INSTANCE.getValue(AuthKeys.AGREEMENT_LOG_PROPERTY) == AuthKeys.AGREEMENT_LOG_VALUE_HOLD) {
            LoggerImpl.i(AuthDataInterface.getTAG(), "ignoreAgreementShowing, reset agreement log")

            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, "")
            Property.INSTANCE.writeProperties()
        }

        executeModules()
    }

    /**
     * When the agreement request fails, both states are parked at HOLD unless they were already
     * COMPLETED. Because executeModules does not promote a HOLD privacy state, a device that never
     * finished the agreement stays on HOLD until a later initialization succeeds.
     */
    private fun processGetAgreementResponseError() {
        LoggerImpl.i(AuthDataInterface.getTAG(), "processGetAgreementResponseError")

        val savedState = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE)
        val savedLogState = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_LOG_PROPERTY)
        if (savedState != AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED) {
            LoggerImpl.i(AuthDataInterface.getTAG(), "processGetAgreementResponseError, set agreement privacy : hold")

            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_HOLD)
            Property.INSTANCE.writeProperties()
        }
        if (savedLogState != AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED) {
            LoggerImpl.i(AuthDataInterface.getTAG(), "processGetAgreementResponseError, set agreement log : hold")

            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_HOLD)
            Property.INSTANCE.writeProperties()
        }

        executeModules()
    }

    /**
     * The log state is saved as SENDING before any UI opens, so the pending log is recorded even
     * if the app stops during the dialog. The UI starts on the main looper: UserAgreeDialog when
     * authV1Agreement is set, otherwise processAgreementShowing.
     */
    private fun needAgreementShowing(responseGetAgreementData: GetAgreement.GetAgreementResponse?) {
        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_SENDING)
        Property.INSTANCE.writeProperties()

        Handler(Looper.getMainLooper()).post {
            if (responseGetAgreementData != null) {
                if (ConfigurationImpl.authV1Agreement) {
                    LoggerImpl.d(AuthDataInterface.getTAG(), "[needAgreementShowing] set auth v1 style agreement")

                    val intent = Intent(Configuration.context, UserAgreeDialog::class.java)
                        .apply {
                            putExtra("agreement_version", responseGetAgreementData.agreement_version)
                            putExtra("url", responseGetAgreementData.agreement_url)
                            putExtra("agreement_ex_url", responseGetAgreementData.agreement_ex_url)
                        }
                    Configuration.context.startActivityCatching(intent)
                } else {
                    LoggerImpl.d(AuthDataInterface.getTAG(), "[needAgreementShowing] set auth v4 style agreement")

                    processAgreementShowing(responseGetAgreementData)
                }
            }
        }
    }

    /**
     * Turns the single agreement response into one AuthV4Impl.Agreement, going through a JSON
     * object, and shows it only when it has something to show. view_mode is always "require" and
     * type is "terms" or "sms", so the blank-type exception is not reached from this input. When
     * no agreement qualifies, onAgreementFinish runs at once and reports success.
     */
    private fun processAgreementShowing(responseGetAgreementData: GetAgreement.GetAgreementResponse) {
        LoggerImpl.i(AuthDataInterface.getTAG(), "[processAgreementShowing]")

        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP)

        val agreements: ArrayList<AuthV4Impl.Agreement> = arrayListOf()
        val agreementJson = JSONObject()
        try {
            agreementJson.put("show", responseGetAgreementData.agreement_show == 1)
            agreementJson.put("view_mode", "require")
            agreementJson.put(
                "type",
                if (responseGetAgreementData.typeTerms) "terms" else "sms"
            )
            agreementJson.put("scheme", responseGetAgreementData.agreement_scheme)
            agreementJson.put("terms_id", "")
            // The version goes in as a string and optInt reads it back as a number. For example,
            // agreement_version 3 becomes "3", and optInt coerces that to 3. group_code is never
            // put, so it is read as an empty string.
            agreementJson.put("version", responseGetAgreementData.agreement_version.toString())
            agreementJson.put("template", "")
            agreementJson.put("url", responseGetAgreementData.agreement_url)
            agreementJson.put("review_url", responseGetAgreementData.agreement_review_url)
        } catch (e: Exception) {
            LoggerImpl.w("[processAgreementShowing] agreementJson put exception: $e")
        }
        try {
            agreements.add(
                AuthV4Impl.Agreement(
                    "",
                    responseGetAgreementData.hive_country,
                    agreementJson.optBoolean("show"),
                    AuthV4Impl.Agreement.ViewMode.getViewMode(agreementJson.optString("view_mode"))
                        ?: AuthV4Impl.Agreement.ViewMode.OPTION,
                    if (!agreementJson.optString("type").isNullOrBlank()) {
                        agreementJson.optString("type")
                    } else {
                        throw Exception("invalid agreement type: ${agreementJson.optString("type")}")
                    },
                    agreementJson.optString("url"),
                    agreementJson.optString("group_code"),
                    agreementJson.optInt("version", -1),
                    agreementJson.optString("review_url"),
                    agreementJson.optString("scheme"),
                    null
                )
            )
        } catch (e: Exception) {
            LoggerImpl.w("[processAgreementShowing] ResponseGetAgreementData agreement data exception: $e")
        }

        if (agreements.isNotEmpty()) {
            val processingAgreements = arrayListOf<AuthV4Impl.Agreement>()

            agreements.forEach {
                val url = it.url
                // An agreement is shown when it is marked shown and has a URL, or whenever it has
                // a scheme. For example, show false with a blank scheme is skipped, and the flow
                // finishes without UI.
                if ((it.show && (url.isNullOrBlank().not())) || it.scheme.isNullOrBlank().not()) {
                    processingAgreements.add(it)
                }
            }

            if (processingAgreements.isNotEmpty()) {
                // The agreement view reports through AgreementDialogListener: onAgreementUiResult
                // on finish, the after-agreement listener on deny.
                HiveUiActivity.launch(HiveActivity.recentActivity, AgreementLifecycle(processingAgreements))
            } else {
                onAgreementFinish()
            }
        } else {
            onAgreementFinish()
        }
    }

    /**
     * HiveLifecycle.onAgreement runs before the after-agreement listener, so lifecycle observers
     * see the agreement first. The listener always gets success here, including when nothing was
     * shown.
     */
    private fun onAgreementFinish() {
        HiveLifecycle.onAgreement()
        internalAfterAgreementListener?.onAgreementUIFinish(ON_AGREEMENT_UI_FINISH, true)
    }

    /**
     * Reads the agreement page's result and stores consent. Only a list of exactly one entry is
     * read; anything else skips straight to onAgreementFinish. The "agreement" parameter wins over
     * "agreement_ex" when both are present. Whatever was parsed, onAgreementFinish runs at the
     * end, so initialization continues even when the payload cannot be read.
     */
    internal fun onAgreementUiResult(response: ArrayList<AuthV4Impl.Agreement>?) {
        if (!response.isNullOrEmpty() && response.size == 1) {
            val agreementData = response[0]
            if (agreementData != null) {
                val parameter = agreementData.parameter
                var agreementType: String? = null

                if (parameter != null) {
                    agreementType = when {
                        TextUtils.isEmpty(parameter["agreement"]).not() -> {
                            "agreement"
                        }
                        TextUtils.isEmpty(parameter["agreement_ex"]).not() -> {
                            "agreement_ex"
                        }
                        else -> {
                            null
                        }
                    }
                }

                if (TextUtils.equals(
                        "agreement",
                        agreementType
                    )
                ) { // get agreement data
                    // Accepting the main agreement stores the agreed version and scheme and sets
                    // the privacy state to AGREE, not COMPLETED. AGREEMENT_AGREED_EVER records
                    // that consent was given at least once.
                    val version = agreementData.version
                    val state = AuthKeys.AGREEMENT_PRIVACY_VALUE_AGREE
                    val agreed = "true"
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_VERSION, version.toString())
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_SCHEME_DATA, agreementData.scheme)
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, state)
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_AGREED_EVER, agreed)
                    Property.INSTANCE.writeProperties()
                    if (parameter != null) { // get agreement push data
                        val agreementPushData = parameter["agreement"]
                        if (agreementPushData != null) {
                            // The push choice travels as Base64-encoded JSON. Only an "item"
                            // object that contains "push" updates PushImpl, with night_push
                            // defaulting to false. Decode or parse failures are dropped silently
                            // and leave the push settings as they were.
                            val decoded = StringUtil.toBase64Decode(agreementPushData.toByteArray(Charsets.UTF_8))
                            if (decoded != null) {
                                try {
                                    val json = JSONObject(String(decoded, Charsets.UTF_8))
                                    json.optJSONObject("item")?.run {
                                        if (has("push")) {
                                            val isPush = optBoolean("push", false)
                                            val isNightPush = optBoolean("night_push", false)
                                            PushImpl.onAgreement(true, Push.RemotePush(isPush, isNightPush))
                                        }
                                    }
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }
                } else if (TextUtils.equals(
                        "agreement_ex",
                        agreementType
                    ) && parameter != null
                ) { // get agreement ex data
                    val agreementExValue = parameter["agreement_ex"]
                    var json: JSONObject? = null
                    try {
                        // The extra-agreement value is URL-decoded first, then Base64-decoded. A
                        // failure at either step leaves json null, and the state is then stored as
                        // "null".
                        val jsonString = String(
                            Base64.decode(URLDecoder.decode(agreementExValue, "UTF-8"), Base64.CRLF), Charsets.UTF_8
                        )
                        json = JSONObject(jsonString)
                    } catch (e: Exception) {
                    }
                    if (json != null) {
                        val sms = json.optInt("sms")
                        // optInt returns 0 for a missing key, so {} stores "0". {"sms":1} stores
                        // "1", and any other number, such as {"sms":5}, stores "null".
                        val isSms = if (sms == 1) "1" else if (sms == 0) "0" else "null"
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_STATE, isSms)
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA, agreementData.url)
                    } else {
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_STATE, "null")
                    }
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_AGREED_EVER, "true")
                    Property.INSTANCE.writeProperties()
                }
            }
        }
        onAgreementFinish()
    }

    /**
     * Promotes the privacy state to COMPLETED unless it is HOLD, saves it, and then lets the
     * initialize flow continue through the after-agreement listener.
     */
    private fun executeModules() {
        LoggerImpl.i(AuthDataInterface.getTAG(), "executeModules")

        if (Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE) !=
            AuthKeys.AGREEMENT_PRIVACY_VALUE_HOLD
        ) {
            LoggerImpl.i(AuthDataInterface.getTAG(), "executeModules, set agreement privacy : completed")

            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED)
            Property.INSTANCE.writeProperties()
        }

        internalAfterAgreementListener?.onAgreementUIFinish(ON_AGREEMENT_UI_FINISH, true)
    }

    /**
     * Saves the checked agreement version for the current country, then sets loginType and
     * isInitialize before notifying HiveLifecycle and the listener. Anything the listener calls
     * therefore sees an initialized state. The listener runs on the calling thread, while
     * onInitializeFail posts to the main looper.
     */
    internal fun onInitializeSuccess(auth: AuthInitResult, isSdkV1: Boolean = false) {
        printLogRefSDKVersion()

        val hiveCountry = ConfigurationImpl.hiveCountry
        setAgreementCountryAndVersionInfo(hiveCountry, checkedAgreementVersion)

        loginType = auth.loginType
        isInitialize = true

        HiveLifecycle.onInitializeFinished(isSdkV1)

        LoggerImpl.i("Hive", "TEST(tester), onInitializeSuccess")
        internalAuthInitializeListener?.onAuthInitialize(ResultAPI(), auth)
    }

    /**
     * isInitialize is left unchanged, so the guarded calls keep refusing with AuthNotInitialized
     * after a failure.
     */
    internal fun onInitializeFail(resultAPI: ResultAPI) {
        printLogRefSDKVersion()
        Handler(Looper.getMainLooper()).post {
            internalAuthInitializeListener?.onAuthInitialize(resultAPI, null)
        }
    }

    /**
     * Starts a new coroutine on the default dispatcher so the version lookup and its log line
     * never hold up the login or initialize callback that asked for them.
     */
    private fun printLogRefSDKVersion() {
        CoroutineScope(Dispatchers.Default).launch {
            LoggerImpl.i(AuthDataInterface.getTAG(), "[AuthImpl] versionInfo : ${getVersionInfo()}")
        }
    }

    /**
     * Finishes initialization with the chosen login type: a stored session gives AUTO, then a PGS
     * login gives AUTO, then IS_AUTHORIZED gives ACCOUNT, otherwise GUEST. For example, a blank
     * ACCOUNT_SESSION_KEY with GUEST_SESSION_KEY "s" gives AUTO without any request. Only GUEST
     * asks preLogin, where a full vid, platform and uid answer upgrades the result to ACCOUNT and
     * authorized to true.
     */
    private fun processLoginType(
        isPGSLogin: Boolean,
        pgsPlayerId: String?,
        pgsPlayerName: String?
    ) {
        LoggerImpl.i(AuthDataInterface.getTAG(), "processLoginType")

        val isAuthorized = Property.INSTANCE.getValue(AuthKeys.IS_AUTHORIZED, "false").toBoolean()
        val did = HiveLifecycle.getDid()
        var loginType = LoginType.GUEST
        val guestSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val authSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

        val session = when {
            authSession.isNullOrBlank().not() -> authSession
            guestSession.isNullOrBlank().not() -> guestSession
            else -> null
        }

        loginType = when {
            session.isNullOrBlank().not() -> LoginType.AUTO
            isPGSLogin -> LoginType.AUTO
            isAuthorized -> LoginType.ACCOUNT
            else -> loginType
        }

        if (loginType == LoginType.GUEST) {
            LoggerImpl.i(AuthDataInterface.getTAG(), "[processLoginType] request LoginCenter - preLogin")
            AuthNetwork.LoginCenter.preLogin().request {
                // A network failure fails initialization outright. A server answer that is not a
                // success still initializes, as GUEST.
                if (!it.response.result.isSuccess) {
                    onInitializeFail(ResultAPI(ResultAPI.RESULT_INTERNAL_ERROR, ResultAPI.Code.AuthNetworkErrorProcessLoginType, ""))
                    return@request
                }

                var authorized = isAuthorized
                val loginTypeByResponse: LoginType =
                    if (it.response.isSuccess) {
                        if (it.response.vid.isNotBlank() && it.response.platform.isNotBlank() && it.response.uid.isNotBlank()) {
                            Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "true")
                            Property.INSTANCE.writeProperties()
                            authorized = true
                            LoginType.ACCOUNT
                        } else {
                            LoginType.GUEST
                        }
                    } else {
                        LoginType.GUEST
                    }

                onInitializeSuccess(
                    AuthInitResult(
                        authorized,
                        loginTypeByResponse,
                        did,
                        isPGSLogin,
                        pgsPlayerName,
                        pgsPlayerId
                    )
                )
            }
        } else {
            // Non-GUEST types come only from stored values, so this path finishes without a
            // network call.
            onInitializeSuccess(AuthInitResult(isAuthorized, loginType, did, isPGSLogin, pgsPlayerName, pgsPlayerId))
        }
    }

    /**
    countryCode: "KR",
    "version" : 0,
    "vid":[]
     */
    private fun createAgreementCountryVersionInfo(
        vidsWithCountry: JSONObject?,
        agreementVersion: Int,
        countryCode: String
    ): Boolean {
        // Adds or overwrites the entry for the country with the given version and an empty vid
        // list, and saves the whole object. The object passed in is modified in place. Any
        // exception gives false, and the method saves nothing in that case.
        return try {
            val countryVersionWithVidInfo = vidsWithCountry ?: JSONObject()
            val countryVersionVid = JSONObject()

            countryVersionVid.put("version", agreementVersion)
            countryVersionVid.put("vid", JSONArray())
            countryVersionWithVidInfo.put(countryCode, countryVersionVid)

            Property.INSTANCE.setValue(
                AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID,
                countryVersionWithVidInfo.toString()
            )
            Property.INSTANCE.writeProperties()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 해당 국가에 저장된 버전보다 높은 버전이 들어온 경우에만 버전을 갱신한다.
     * - version 만 변경하면 해당 국가에 대한 vid set 데이터가 누적됨
     * - vid set 데이터 초기화 하고 version 업데이트 할 때만 허용
     * @param agreementVersion 동의항목의 버전
     */
    private fun setAgreementCountryAndVersionInfo(
        countryCode: String,
        agreementVersion: Int
    ) {
        // For example, with a stored {"KR":{"version":2,"vid":["a"]}}, calling with ("kr", 3)
        // gives {"KR":{"version":3,"vid":[]}}. Calling with 2 changes nothing, and "jp" adds a new
        // JP entry with version 2 or whatever is passed and an empty list. A stored entry without
        // an int version throws, which is logged and leaves the data unchanged.
        LoggerImpl.d(
            AuthDataInterface.getTAG(),
            "setAgreementCountryAndVersionInfo"
        )

        val countryVersionVidJson: String? =
            Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)
        // Locale.ROOT makes the upper-casing independent of the device language. Entries are
        // always stored under upper-case keys, but getAgreementVersionWithCountry looks keys up
        // exactly as given.
        val country = countryCode.uppercase(Locale.ROOT)
        if (countryVersionVidJson != null) {
            try {
                val countryVersionVidObj = JSONObject(countryVersionVidJson)
                val vidsWithCountry: JSONObject? = countryVersionVidObj.optJSONObject(country)

                // 해당국가로 저장된 데이터가 없는 경우
                if (vidsWithCountry == null) {
                    val created =
                        createAgreementCountryVersionInfo(
                            countryVersionVidObj,
                            agreementVersion,
                            country
                        )
                    LoggerImpl.d(
                        AuthDataInterface.getTAG(),
                        "setAgreementCountryAndVersionInfo, createAgreementCountryVersionInfo(1) ${if (created) "success" else "failed"}"
                    )
                    return
                }

                // 동일하거나 낮은 버전이면 버전을 갱신하지 않고 종료
                if (!(agreementVersion > vidsWithCountry.getInt("version"))) {
                    return
                }

                // 더 높은 버전으로 업데이트 한 경우 이므로 vid 데이터 초기화하고 버전 업데이트
                // vid 는 리스트의 형태이므로 수동 초기화 필요함
                vidsWithCountry.remove("version")
                vidsWithCountry.put("version", agreementVersion)
                if (vidsWithCountry.has("vid")) {
                    vidsWithCountry.remove("vid")
                }
                vidsWithCountry.put("vid", JSONArray())

                Property.INSTANCE.setValue(
                    AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID,
                    countryVersionVidObj.toString()
                )
                Property.INSTANCE.writeProperties()
            } catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.getTAG(), "setAgreementCountryAndVersionInfo, exception : $e")
                e.printStackTrace()
            }
        } else {
            val created = createAgreementCountryVersionInfo(null, agreementVersion, country)
            LoggerImpl.d(
                AuthDataInterface.getTAG(),
                "setAgreementCountryAndVersionInfo, createAgreementCountryVersionInfo(2) ${if (created) "success" else "failed"}"
            )
        }
    }

    /**
     * Returns the stored agreement version for the country key, or -1 when there is no data, no
     * entry for that exact key, or the stored JSON cannot be read.
     */
    internal fun getAgreementVersionWithCountry(countryCode: String): Int {
        val countryVersionVidInfo =
            Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)

        if (countryVersionVidInfo != null) {
            try {
                val countryVersionVidObj = JSONObject(countryVersionVidInfo)

                if (countryVersionVidObj.has(countryCode)) {
                    return countryVersionVidObj.getJSONObject(countryCode).getInt("version")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return -1
    }

    /**
     * Tells whether this vid still needs the agreement log for the current country. It returns
     * false when no country is configured, nothing is stored, the country has no entry or the JSON
     * cannot be read, or the vid is already listed. For example, stored KR vids ["a","b"] give
     * false for "a" and true for "c".
     */
    private fun isNeedToSendLogWithVid(vid: String): Boolean {
        LoggerImpl.i(AuthDataInterface.getTAG(), "isNeedToSendLogWithVid")
        val country = ConfigurationImpl.hiveCountry?.uppercase(Locale.ROOT)
        val countryVersionVidJson: String? =
            Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)

        return if (country != null && !countryVersionVidJson.isNullOrBlank()) {
            try {
                LoggerImpl.i(AuthDataInterface.getTAG(), "isNeedToSendLogWithVid, need to process")

                val jsonArray: JSONArray =
                    JSONObject(countryVersionVidJson).getJSONObject(country).getJSONArray("vid")
                val max = jsonArray.length()
                for (i in 0 until max) {
                    // 이미 전송한 vid 가 있는 경우
                    if (jsonArray.getString(i) == vid) {
                        return false
                    }
                }
                return true
            } catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.getTAG(), "isNeedToSendLogWithVid, exception : $e")
                e.printStackTrace()
                return false
            }
        } else {
            LoggerImpl.i(AuthDataInterface.getTAG(), "isNeedToSendLogWithVid, not need to process")
            false
        }
    }

    /**
     * Holds the vid whose agreement log is in flight, and goes back to empty when that response
     * arrives.
     */
    internal var currentLoginVid: String = ""

    /**
     * Called from onLoginFinish on success. The log is sent only when agreementShowValue is
     * non-zero, a scheme is stored and the vid has not been recorded yet. A successful answer
     * appends the vid through setAgreementVidInfo, so later logins with the same vid skip the
     * request.
     */
    private fun sendAgreementLogWithVid(vid: String) {
        LoggerImpl.i(AuthDataInterface.getTAG(), "sendAgreementLogWithVid")

        if (agreementShowValue != 0 && Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA) != null) {
            if (isNeedToSendLogWithVid(vid)) {
                // The vid is also held in shared state until the response arrives, but the
                // response records the vid captured for this send.
                currentLoginVid = vid
                AuthNetwork.ActiveUser.agreement().request {
                    if (it.response.isSuccess) {
                        setAgreementVidInfo(vid)
                    } else {
                        LoggerImpl.w(AuthDataInterface.getTAG(), "[Agreement] request failed : ${it.response.result}")
                    }

                    // Only clear it if no later send has replaced it, so an older response cannot
                    // wipe the vid of a newer one.
                    if (currentLoginVid == vid) {
                        currentLoginVid = ""
                    }
                }
            } else {
                LoggerImpl.i(
                    AuthDataInterface.getTAG(),
                    "sendAgreementLogWithVid, not need to process with vid"
                )

            }
        } else {
            LoggerImpl.i(AuthDataInterface.getTAG(), "sendAgreementLogWithVid, not need to process")

        }
    }

    /**
     * loginAgreeLog 의 vid 전송 성공할 경우 해당 vid 를 국가와 매칭하여 데이터 저장
     *
    country_ver_vid {
    countryCode: "KR",
    "version" : 0,
    "vid" : []
    }
     */
    private fun setAgreementVidInfo(vid: String) {
        // Appends the vid to the current country's list and saves it. It does not check for
        // duplicates; isNeedToSendLogWithVid runs that check before the request. With no country,
        // no stored data or no entry for the country, nothing is saved, and the exception is
        // logged.
        LoggerImpl.i(AuthDataInterface.getTAG(), "setAgreementVidInfo")

        val country = ConfigurationImpl.hiveCountry?.uppercase(Locale.ROOT)
        val countryVersionVidJson =
            Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)
        if (country != null && !countryVersionVidJson.isNullOrBlank()) {
            try {
                val countryVersionVidObj = JSONObject(countryVersionVidJson)
                val vidsArray: JSONArray =
                    countryVersionVidObj.getJSONObject(country).getJSONArray("vid")

                vidsArray.put(vid)
                countryVersionVidObj.getJSONObject(country).put("vid", vidsArray)

                Property.INSTANCE.setValue(
                    AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID,
                    countryVersionVidObj.toString()
                )
                Property.INSTANCE.writeProperties()
            } catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.getTAG(), "setAgreementVidInfo, exception : $e")
                e.printStackTrace()
            }
        }
    }

    /**
     * Copies only the top-level keys. Nested objects and arrays stay as JSONObject and JSONArray
     * values, and an explicit JSON null stays as JSONObject.NULL. The result is a read-only copy,
     * not tied to the JSON object.
     */
    fun convertJsonToMap(jsonData: JSONObject): Map<String, Any> {
        return mutableMapOf<String, Any>().also { map ->
            jsonData.keys().forEach { key ->
                jsonData.opt(key).also {
                    map[key] = it
                }
            }
        }.toMap()
    }

    /**
     * Returns at once. The SDK v1 flow runs in initializeScope and reports through the listeners.
     */
    fun initializeSDKV1(
        zone: HiveZoneType,
        initializeListener: AuthInitializeListener?,
        engagementListener: UserEngagementListener?
    ) {
        initializeScope.launch {
            com.galvivo.auth.initializeSDKV1(zone, initializeListener, engagementListener)
        }
    }

    /**
     * Marks the process as not standalone before the flow starts, then runs initializeFlow in
     * initializeScope and returns at once. Results come back through the listeners.
     */
    fun initialize(
        initializeListener: AuthInitializeListener?,
        engagementListener: UserEngagementListener?
    ) {
        LoggerImpl.i(AuthDataInterface.getTAG(), "initialize")
        HiveLifecycle.isStandAlone = false
        initializeScope.launch {
            initializeFlow(initializeListener, engagementListener)
        }
    }

    private fun internalAccountLogin(
        fApiName: String,
        authLoginListener: AuthLoginListener?
    ) {
        LoggerImpl.i(AuthDataInterface.getTAG(), "[Login] [internalAccountLogin]")

        // The same intent goes to HiveUiActivity and to the lifecycle, so the background flag set
        // here is visible to both. The background is cleared only when the dialog is not already
        // set to clear and no account session is stored.
        val intent = Intent()
        val authSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
        if (!SocialHiveImpl.getAuthDialogClear() && (authSession.isNullOrBlank())
        ) {
            intent.putExtra("hive_ui_clear_background", true)
        }

        HiveUiActivity.launch(HiveActivity.recentActivity, intent, InternalAccountLoginLifecycle(fApiName, authLoginListener, intent))
    }

    /**
     * Reports with no accounts and does not touch isLoginInProgress. Clearing that flag is left to
     * the caller.
     */
    internal fun onLoginFail(
        resultAPI: ResultAPI,
        loginType: LoginType?,
        fapiName: String,
        authLoginListener: AuthLoginListener?
    ) {
        LoggerImpl.w(AuthDataInterface.getTAG(), "[AuthImpl] onLoginFail : $resultAPI")

        Handler(Looper.getMainLooper()).post {
            LoggerImpl.apiCallbackLog(AuthDataInterface.getTAG(), fapiName, resultAPI.toString())
            authLoginListener?.onAuthLogin(resultAPI, loginType, null, null)
        }
    }

    /**
     * Starts the guest login with a code challenge. A success answer continues in guestLoginFlow
     * on the IO dispatcher and then requests promotion download info on the main thread; this
     * branch does not clear isLoginInProgress itself. errno 10 drops the stored guest identity,
     * errno 2000 shows the blacklist dialog, and any other answer is reported as -8. Each branch
     * except success and blacklist clears isLoginInProgress before it reports.
     */
    private fun internalGuestLogin(fapiName: String, authLoginListener: AuthLoginListener) {
        LoggerImpl.i(AuthDataInterface.getTAG(), "[Login] [internalGuestLogin]")

        val crypto = Crypto
        // The code challenge is generated from a fresh verifier on every call. The verifier stays
        // local until guestLoginFlow sends it with the code exchange.
        val codeVerifier = crypto.generateCodeVerifier()
        val codeChallenge: String = crypto.generateCodeChallenge(codeVerifier)

        AuthNetwork.LoginCenter.guestLogin(codeChallenge).request {
            if (it.response.result.isSuccess) { // network success.
                val did = HiveLifecycle.getDid()
                if (it.response.isSuccess) {
                    CoroutineScope(Dispatchers.IO).launch {
                        guestLoginFlow(it, codeVerifier, did, fapiName, authLoginListener)
                        withContext(Dispatchers.Main) { requestPromotionDownloadInfo() }
                    }
                } else if (it.response.errno == 10) {
                    val msg = "[Login] [internalGuestLogin] invalid session"

                    // An invalid guest session wipes only the guest keys. The guest vid from the
                    // answer is still set as the current account and handed to the listener with
                    // the -9 result, and loginType switches to ACCOUNT for the next attempt.
                    Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
                    Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
                    Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
                    Property.INSTANCE.writeProperties()

                    LoggerImpl.w(AuthDataInterface.getTAG(), msg)

                    loginType = LoginType.ACCOUNT

                    val getGuestAccount =
                        AuthDataInterface.Account(it.response.guestVid, null, did, null)
                    setCurrentAccount(getGuestAccount)

                    isLoginInProgress = false
                    onLoginFinish(
                        ResultAPI(
                            -9,
                            ResultAPI.Code.AuthInvalidGuestSession,
                            msg
                        ),
                        LoginType.GUEST,
                        currentAccount,
                        null,
                        fapiName,
                        authLoginListener
                    )
                } else if (it.response.errno == 2000) { // black list user
                    val msg = "[Login] [internalGuestLogin] black list user : ${it.response.block_message}"
                    LoggerImpl.w(AuthDataInterface.getTAG(), msg)

                    // Only block_action 1 makes the dialog exit. Every other value just closes it.
                    val actionType = when (it.response.block_action) {
                        1 -> MaintenanceDialog.MaintenanceActionType.EXIT
                        else -> MaintenanceDialog.MaintenanceActionType.DONE
                    }
                    val maintenanceModel = MaintenanceDialog.MaintenanceModel(
                        it.response.block_title,
                        it.response.block_message,
                        it.response.block_html_message,
                        it.response.block_button,
                        actionType,
                        "",
                        -1,
                        it.response.block_customerButton,
                        it.response.block_customerLink,
                        dialogType = MaintenanceDialog.MaintenanceDialogType.BLACKLIST
                    )

                    val intent = Intent().putExtra("hive_ui_clear_background", true)
                    HiveUiActivity.launch(HiveActivity.recentActivity, intent, GuestLoginLifecycle(maintenanceModel, it, did, msg, fapiName, authLoginListener))
                } else {
                    val msg = "[Login] [internalGuestLogin] guest login developer error."
                    LoggerImpl.w(AuthDataInterface.getTAG(), msg)

                    isLoginInProgress = false

                    onLoginFinish(
                        ResultAPI(
                            -8,
                            ResultAPI.Code.AuthServerResponseNotSuccessful,
                            msg
                        ),
                        LoginType.GUEST,
                        null,
                        null,
                        fapiName,
                        authLoginListener
                    )
                }
            } else {
                val msg = "[Login] [internalGuestLogin] network error."
                LoggerImpl.w(AuthDataInterface.getTAG(), msg)

                isLoginInProgress = false

                onLoginFinish(
                    ResultAPI(
                        -5,
                        ResultAPI.Code.AuthNetworkErrorGuestLogin,
                        msg
                    ),
                    LoginType.GUEST,
                    null,
                    null,
                    fapiName,
                    authLoginListener
                )
            }
        }
    }

    /**
     * Checks listener, initialization, a running login, the stored select URL and both vid maps,
     * in that order. It then requires the same four stored values as selectionSessionCheck. Only
     * when all of them pass does it set isLoginInProgress and fetch the profile;
     * AuthImplLoginSelectionProfileListener carries the flow on from there. Refusals before that
     * point leave the flag unchanged.
     */
    fun showLoginSelection(
        currentVidData: Map<String, Any>?,
        usedVidData: Map<String, Any>?,
        listener: AuthLoginListener?
    ) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthDataInterface.getTAG(), "[selectLogin] AuthLoginListener is null")
        } else if (!isInitialize) {
            LoggerImpl.w(AuthDataInterface.getTAG(), "[selectLogin] need initialize first")
            onLoginFinish(
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthNotInitialized,
                    "[selectLogin] need initialize first"
                ), LoginType.ACCOUNT, null, null, fApiName, listener
            )
        } else if (isLoginInProgress) {
            val msg = "[selectLogin] login is already in progress"
            LoggerImpl.w(AuthDataInterface.getTAG(), msg)
            onLoginFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthInProgressLoginLogout,
                    msg
                ),
                LoginType.ACCOUNT,
                null,
                null,
                fApiName, listener
            )
        } else if (recentSelectAccountUrl.isNullOrBlank()) {
            val msg = "[selectLogin] select web url is empty. Please try login first"
            LoggerImpl.w(AuthDataInterface.getTAG(), msg)
            onLoginFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthInvalidSelectedAccountURL,
                    msg
                ),
                LoginType.ACCOUNT,
                null,
                null,
                fApiName,
                listener
            )
        } else if (currentVidData == null || usedVidData == null) {
            val msg = "[selectLogin] invalid vid data (null)"
            LoggerImpl.w(AuthDataInterface.getTAG(), msg)
            onLoginFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthInvalidParamVID,
                    msg
                ),
                LoginType.ACCOUNT,
                null,
                null,
                fApiName,
                listener
            )
        } else {
            val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val guestSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
            val uid = Property.INSTANCE.getValue(SocialKeys.UID)
            val uidSession = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)

            if (guestVid.isNullOrBlank() || guestSession.isNullOrBlank() || uid.isNullOrBlank() || uidSession.isNullOrBlank()) {
                val msg = "[selectLogin] invalid account session"
                LoggerImpl.w(AuthDataInterface.getTAG(), msg)

                onLoginFinish(
                    ResultAPI(
                        -9,
                        ResultAPI.Code.AuthInvalidAccountSession,
                        msg
                    ),
                    LoginType.ACCOUNT,
                    null,
                    null,
                    fApiName,
                    listener
                )
            } else {
                isLoginInProgress = true

                SocialHiveImpl.getMyProfile(AuthImplLoginSelectionProfileListener(currentVidData, usedVidData, fApiName, listener))
            }
        }
    }

    /**
     * Binds the selected vid to the signed-in user. It checks only the listener and loginType
     * SELECT, while bindLogin runs the initialization and in-progress checks. On success the
     * stored identity switches from guest to account. errno 2300 succeeds as RefundUser, which
     * onLoginFinish turns into the repayment flow. errno 2000 shows the blacklist dialog. Other
     * failures report -8 and network errors -5, both resetting loginType to AUTO and clearing
     * isLoginInProgress.
     */
    fun requestUpdate(
        select: String,
        listener: AuthLoginListener?,
        fApiName: String
    ) {
        if (listener == null) {
            LoggerImpl.e(AuthDataInterface.getTAG(), "[$fApiName] AuthLoginListener is null")
        } else if (loginType != LoginType.SELECT) {
            val msg = "[$fApiName] LoginType is not SELECT. current is $loginType"
            LoggerImpl.w(AuthDataInterface.getTAG(), msg)
            onLoginFinish(
                ResultAPI(
                    -9,
                    ResultAPI.Code.AuthInvalidParamLoginType,
                    msg
                ),
                LoginType.ACCOUNT,
                null,
                null,
                fApiName,
                listener
            )
        } else {
            val crypto = Crypto
            // A new verifier and challenge are made for every update. The verifier stays local and
            // is used only by exchangeUpdateCode below.
            val codeVerifier: String = crypto.generateCodeVerifier()
            val codeChallenge: String = crypto.generateCodeChallenge(codeVerifier)

            AuthNetwork.LoginCenter.update(select, codeChallenge).request { updateCall ->
                if (updateCall.response.result.isSuccess) {
                    val did = HiveLifecycle.getDid()
                    // When no uid is stored, the literal default "uid" becomes the account's uid.
                    val uid = Property.INSTANCE.getValue(SocialKeys.UID, "uid")

                    if (updateCall.response.isSuccess) { // response success
                        LoggerImpl.d(
                            AuthDataInterface.getTAG(),
                            "[$fApiName] update account vid : ${updateCall.response.accountVid}"
                        )
                        // The authorization code is exchanged for the account's tokens first; a
                        // failed exchange is reported by exchangeUpdateCode.
                        val exchanged = runBlocking { exchangeUpdateCode(updateCall, codeVerifier, fApiName, listener) }
                        if (!exchanged) {
                            isLoginInProgress = false
                            return@request
                        }

                        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
                        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
                        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
                        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, updateCall.response.accountVid)
                        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "v1")
                        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, updateCall.response.accountSessionkey)
                        Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "true")
                        Property.INSTANCE.writeProperties()

                        LoggerImpl.i(AuthDataInterface.getTAG(), "[selectLogin] success.")

                        // After a successful bind, loginType becomes AUTO, so the next login call
                        // uses the stored account session rather than SELECT.
                        loginType = LoginType.AUTO
                        setCurrentAccount(
                            AuthDataInterface.Account(
                                updateCall.response.accountVid,
                                uid,
                                did,
                                updateCall.response.accountSessionkey
                            )
                        )
                        isLoginInProgress = false

                        onLoginFinish(
                            if (updateCall.response.errno == 2300) {
                                ResultAPI(0, ResultAPI.Code.RefundUser, "[selectLogin] success.")
                            } else {
                                ResultAPI(0, ResultAPI.Code.Success, "[selectLogin] success.")
                            },
                            LoginType.ACCOUNT,
                            currentAccount,
                            null,
                            fApiName,
                            listener
                        )
                    } else if (updateCall.response.errno == 2000) { // black list user
                        val msg = "[Login] [selectLogin] black list user : ${updateCall.response.block_message}"
                        LoggerImpl.w(AuthDataInterface.getTAG(), msg)

                        val actionType = when (updateCall.response.block_action) {
                            1 -> MaintenanceDialog.MaintenanceActionType.EXIT
                            else -> MaintenanceDialog.MaintenanceActionType.DONE
                        }
                        val maintenanceModel = MaintenanceDialog.MaintenanceModel(
                            updateCall.response.block_title,
                            updateCall.response.block_message,
                            updateCall.response.block_html_message,
                            updateCall.response.block_button,
                            actionType,
                            "",
                            -1,
                            updateCall.response.block_customerButton,
                            updateCall.response.block_customerLink,
                            dialogType = MaintenanceDialog.MaintenanceDialogType.BLACKLIST
                        )

                        val intent = Intent().putExtra("hive_ui_clear_background", true)
                        HiveUiActivity.launch(HiveActivity.recentActivity, intent, UpdateActivityLifecycle(maintenanceModel, updateCall, uid, did, msg, fApiName, listener))
                    } else {
                        val msg = "[selectLogin] UpdateUser error."
                        LoggerImpl.i(AuthDataInterface.getTAG(), msg)

                        loginType = LoginType.AUTO
                        isLoginInProgress = false

                        onLoginFinish(
                            ResultAPI(
                                -8,
                                ResultAPI.Code.AuthServerResponseNotSuccessful,
                                msg
                            ),
                            LoginType.ACCOUNT,
                            null,
                            null,
                            fApiName,
                            listener
                        )
                    }
                } else { // network error
                    val msg = "[selectLogin] UpdateUser network error : ${updateCall.response.result}"
                    LoggerImpl.i(AuthDataInterface.getTAG(), msg)

                    loginType = LoginType.AUTO
                    isLoginInProgress = false

                    onLoginFinish(
                        ResultAPI(-5, ResultAPI.Code.AuthNetworkErrorRequestUpdate, msg),
                        LoginType.ACCOUNT,
                        null,
                        null,
                        fApiName,
                        listener
                    )
                }
            }
        }
    }

    /**
     * Asks the server for the current notice and always sends the maintenance-popup funnel log
     * first. With a notice and isShow, the app-update flow runs first: if it says to continue, the
     * listener gets success with the notice info and no popup; otherwise the maintenance page
     * shows. Without isShow, the info is reported and no UI opens. No notice reports success with
     * null info. Server failure gives -8 and network failure RESULT_INTERNAL_ERROR, each with null
     * info.
     */
    fun checkMaintenance(isShow: Boolean, authMaintenanceListener: AuthMaintenanceListener) {
        LoggerImpl.i(AuthDataInterface.getTAG(), "checkMaintenance")
        val fapiName = LoggerImpl.getCallMethodName(2)

        AuthNetwork.ActiveUser.getNotice { it, info ->
            AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SERVER_MAINTENANCE_POPUP)

           if (it.response.result.isSuccess) {
               if (it.response.isSuccess) {
                   if (it.response.notice_show == 1) {
                       // notice_action 1 opens a URL, 3 just closes, and 2 or any unknown value
                       // exits.
                       val actionType = when (it.response.notice_action) {
                           1 -> MaintenanceDialog.MaintenanceActionType.OPEN_URL
                           2 -> MaintenanceDialog.MaintenanceActionType.EXIT
                           3 -> MaintenanceDialog.MaintenanceActionType.DONE
                           else -> {
                               MaintenanceDialog.MaintenanceActionType.EXIT
                           }
                       }
                       // Extra buttons with an unknown action fall back to DONE. A null entry is
                       // skipped, and an entry whose parsing throws is logged and skipped, so the
                       // other buttons still show.
                       val buttons = arrayListOf<MaintenanceDialog.MaintenanceExtraButton>()
                       val buttonList = it.response.button_list
                       if (buttonList != null) {
                           for (i in 0 until buttonList.length()) {
                               try {
                                   val j = buttonList.optJSONObject(i)
                                   if (j != null) {
                                       val exButton = MaintenanceDialog.MaintenanceExtraButton(
                                           MaintenanceDialog.MaintenanceActionType.findValue(j.optInt("action")) ?: MaintenanceDialog.MaintenanceActionType.DONE,
                                           j.optString("url"),
                                           j.optString("button")
                                       )
                                       buttons.add(exButton)
                                   }
                               } catch (e: Exception) {
                                   LoggerImpl.w(AuthDataInterface.getTAG(), "[checkMaintenance] exButtons parse Exception: $e")
                               }
                           }
                       }
                       val maintenanceModel = MaintenanceDialog.MaintenanceModel(
                           title = it.response.notice_title,
                           message = it.response.notice_message,
                           button = it.response.notice_button,
                           action = actionType,
                           url = it.response.notice_url,
                           remainingTime = it.response.remaining_time,
                           exButtons = buttons
                       )
                       if (isShow) {
                           AppUpdate.launchAppUpdateFlow(AppUpdate.appUpdateType(info)) { isNext ->
                               if (isNext) {
                                   Handler(Looper.getMainLooper()).post {
                                       val resultAPI =
                                           ResultAPI(
                                               0,
                                               ResultAPI.Code.Success,
                                               "checkMaintenance success : $it"
                                           )

                                       LoggerImpl.apiCallbackLog(
                                           AuthDataInterface.getTAG(),
                                           fapiName,
                                           resultAPI.toString()
                                       )

                                       authMaintenanceListener.onAuthMaintenance(
                                           resultAPI,
                                           info
                                       )
                                   }
                               } else {
                                   HiveUiActivity.launch(
                                       HiveActivity.recentActivity,
                                       MaintenanceLifecycleObserver(maintenanceModel, it, fapiName, authMaintenanceListener, info)
                                   )
                               }
                           }
                       } else {
                           Handler(Looper.getMainLooper()).post {
                               val resultAPI =
                                   ResultAPI(
                                       0,
                                       ResultAPI.Code.Success,
                                       "checkMaintenance success : $it"
                                   )

                               LoggerImpl.apiCallbackLog(
                                   AuthDataInterface.getTAG(),
                                   fapiName,
                                   resultAPI.toString()
                               )

                               authMaintenanceListener.onAuthMaintenance(resultAPI, info)
                           }
                       }
                   } else {
                       Handler(Looper.getMainLooper()).post {
                           val resultAPI = ResultAPI(0, ResultAPI.Code.Success, "checkMaintenance success : $it")

                           LoggerImpl.apiCallbackLog(AuthDataInterface.getTAG(), fapiName, resultAPI.toString())

                           authMaintenanceListener.onAuthMaintenance(resultAPI, null)
                       }
                   }
               } else {
                   Handler(Looper.getMainLooper()).post {
                       val resultAPI = ResultAPI(-8, ResultAPI.Code.AuthResponseFailCheckMaintenance, "checkMaintenance server error : $it")
                       LoggerImpl.apiCallbackLog(AuthDataInterface.getTAG(), fapiName, resultAPI.toString())

                       authMaintenanceListener.onAuthMaintenance(resultAPI, null)
                   }
               }
           } else {
               Handler(Looper.getMainLooper()).post {
                   val resultAPI = ResultAPI(ResultAPI.RESULT_INTERNAL_ERROR, ResultAPI.Code.AuthNetworkErrorCheckMaintenance, "${it.response.result}")
                   LoggerImpl.apiCallbackLog(AuthDataInterface.getTAG(), fapiName, resultAPI.toString())
                   authMaintenanceListener.onAuthMaintenance(resultAPI, null)
               }
           }
        }
    }

    /**
     * The not-initialized answer goes to the listener at once on the calling thread, without
     * posting to the main looper. Otherwise AdultConfirmView shows on the most recent activity,
     * and its wrapped listener reports.
     */
    fun showAdultConfirm(listener: AuthAdultConfirmListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthDataInterface.getTAG(), "[showAdultConfirm] AuthAdultConfirmListener is null")
        } else if (!isInitialize) {
            val msg = "[showAdultConfirm] need initialize first"
            LoggerImpl.w(AuthDataInterface.getTAG(), msg)
            val resultAPI = ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, msg)
            LoggerImpl.apiCallbackLog(AuthDataInterface.getTAG(), fApiName, resultAPI.toString())
            listener.onAuthAdultConfirm(resultAPI)
        } else {
            AdultConfirmView(HiveActivity.recentActivity, AuthImplAdultConfirmListener(fApiName, listener)).show()
        }
    }

    @Deprecated("kotlin version")
    fun requestPermissionViewData(listener: PermissionViewDataListener) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        // The wrapper logs the callback under this API's name before passing it to the given
        // listener.
        PermissionImpl.requestPermissionViewData(PermissionViewDataLogger(fApiName, listener))
    }

    /**
     * Checks listener, initialization and a running login, then requires a select URL from an
     * earlier login and a non-blank vid. It then hands off to requestUpdate, which also requires
     * loginType SELECT. This method does not set isLoginInProgress.
     */
    fun bindLogin(selectedVid: String, listener: AuthLoginListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthDataInterface.getTAG(), "[$fApiName] AuthLoginListener is null")
            return
        }
        if (!isInitialize) {
            val msg = "[$fApiName] need initialize first"
            LoggerImpl.w(AuthDataInterface.getTAG(), msg)
            onLoginFinish(ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, msg), LoginType.ACCOUNT, null, null, fApiName, listener)
            return
        }
        if (isLoginInProgress) {
            val msg = "[$fApiName] login is already in progress"
            LoggerImpl.w(AuthDataInterface.getTAG(), msg)
            onLoginFinish(ResultAPI(-3, ResultAPI.Code.AuthInProgressLoginLogout, msg), LoginType.ACCOUNT, null, null, fApiName, listener)
            return
        }
        if (!recentSelectAccountUrl.isNullOrBlank()) {
            if (selectedVid.isBlank()) {
                val msg = "[$fApiName] selected vid is empty or null."
                LoggerImpl.w(AuthDataInterface.getTAG(), msg)
                onLoginFinish(ResultAPI(-1, ResultAPI.Code.AuthInvalidSelectedVID, msg), LoginType.ACCOUNT, null, null, fApiName, listener)
                return
            } else {
                requestUpdate(selectedVid, listener, fApiName)
            }
        } else {
            val msg = "[$fApiName] select web url is empty. Please try login first"
            LoggerImpl.w(AuthDataInterface.getTAG(), msg)
            onLoginFinish(ResultAPI(-1, ResultAPI.Code.AuthInvalidSelectedAccountURL, msg), LoginType.ACCOUNT, null, null, fApiName, listener)
            return
        }
    }

    fun requestUserPermissions(
        request: List<String>,
        listener: RequestUserPermissionsListener
    ) {
        PlatformHelperImpl.requestUserPermissions(request, listener)
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    fun setEnableRequestStoragePermission() {
        LoggerImpl.i(AuthDataInterface.getTAG(), "AuthImpl setEnableRequestStoragePermission")
        CheckPermission.setEnableRequestStoragePermission()
    }

    /**
     * A null list is ignored, keeping the previously configured permissions.
     */
    fun setFacebookPermission(permission: List<String>?) {
        if (permission != null) {
            com.galvivo.core.Configuration.facebookPermissionList = permission
        }
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    fun setPermissionViewState(isOn: Boolean) {
        ConfigurationImpl.hivePermissionViewOn = isOn
    }

    /**
     * Uses the review URL stored under AGREEMENT_REVIEW_URL, which may be absent; showTerms then
     * passes an empty URL on.
     */
    fun showTerms(listener: AuthShowTermsListener?) {
        showTerms(Property.INSTANCE.getValue(AuthKeys.AGREEMENT_REVIEW_URL), listener)
    }

    /**
     * A null or empty URL is passed on as "". The in-progress refusal goes to the listener at once
     * and, unlike the not-initialized refusal, is not written to the API callback log.
     */
    fun showTerms(url: String?, listener: AuthShowTermsListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthDataInterface.getTAG(), "[showTerms] AuthShowTermsListener is null")
        } else if (!isInitialize) {
            val msg = "[showTerms] need initialize first"
            LoggerImpl.w(AuthDataInterface.getTAG(), msg)
            val resultAPI = ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, msg)
            LoggerImpl.apiCallbackLog(AuthDataInterface.getTAG(), fApiName, resultAPI.toString())
            listener.onAuthShowTerms(resultAPI)
        } else if (isInProgressTerms) {
            val msg = "[showTerms] is in progress."
            LoggerImpl.w(AuthDataInterface.getTAG(), msg)
            listener.onAuthShowTerms(ResultAPI(-3, ResultAPI.Code.AuthCanceled, msg))
        } else {
            isInProgressTerms = true

            var reviewUrl = url
            if (reviewUrl.isNullOrEmpty()) {

                reviewUrl = ""
            }
            LoggerImpl.d(AuthDataInterface.getTAG(), "[showTerms] reviewUrl: $reviewUrl")
            HiveUiActivity.launch(HiveActivity.recentActivity, AuthImplTermsLifecycle(reviewUrl, listener, fApiName))
        }
    }

    /**
     * Public values that no method in this object reads or writes.
     */
    var peppermintCurrentUid: String = ""
    var peppermintCurrentSession: String = ""
}
