/*
 * Defines the callback interfaces, enums and data holders used by the auth layer, and exposes the
 * current account and login type. All of these live inside one Kotlin object, and @JvmStatic lets
 * Java callers reach its functions as static methods. The two getters at the end do not keep state
 * of their own; they read it from AuthImpl. Each getter logs the call and then the value it
 * returns under TAG.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.base.DataModel
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

object AuthDataInterface {
    /**
     * Log tag passed to LoggerImpl by both getters below.
     */
    const val TAG = "AuthDataInterface"

    @JvmStatic
    fun getTAG() = TAG

    interface AuthInitializeListener {
        fun onAuthInitialize(result: ResultAPI, authInitResult: AuthInitResult?)
    }

    /**
     * Declared as a fun interface so that Kotlin callers can pass a lambda; the login type and
     * both accounts are nullable, so a handler must cope with any of them being absent.
     */
    fun interface AuthLoginListener {
        fun onAuthLogin(
            result: ResultAPI,
            lastLoginType: LoginType?,
            currentAccount: Account?,
            usedAccount: Account?
        )
    }

    interface AuthMaintenanceListener {
        fun onAuthMaintenance(result: ResultAPI, authMaintenanceInfo: AuthMaintenanceInfo?)
    }

    interface AuthLogoutListener {
        fun onAuthLogout(result: ResultAPI)
    }

    interface AuthShowTermsListener {
        fun onAuthShowTerms(result: ResultAPI)
    }

    interface AuthAdultConfirmListener {
        fun onAuthAdultConfirm(result: ResultAPI)
    }

    /**
     * The string value is the key that getLoginType in the companion resolves back to a constant.
     */
    enum class LoginType(val value: String) {
        GUEST("guest"),
        ACCOUNT("account"),
        SELECT("select"),
        AUTO("auto");

        companion object {
            /**
             * Filled once by the init block when the companion first loads, keyed by value, for
             * example "auto" maps to AUTO.
             */
            private val map = HashMap<String, LoginType>()

            init {
                for (loginType in LoginType.values()) map.put(
                    loginType.value,
                    loginType
                )
            }

            @JvmStatic
            fun getLoginType(key: String): LoginType? {
                return map[key]
            }
        }
    }

    /**
     * Every constructor sets oauthToken to AuthAccount before it assigns anything else.
     */
    open class Account : HiveLifecycle.HiveAccount {
        constructor() {
            oauthToken = AuthAccount
        }

        /**
         * The accessToken argument is stored as vidSession, and uidSession stays null in this
         * overload.
         */
        constructor(vid: String?, uid: String?, did: String?, accessToken: String?) {
            oauthToken = AuthAccount
            this.vid = vid
            this.uid = uid
            this.did = did
            this.vidSession = accessToken
        }

        constructor(
            vid: String?,
            uid: String?,
            did: String?,
            accessToken: String?,
            uidSession: String?
        ) {
            oauthToken = AuthAccount
            this.vid = vid
            this.uid = uid
            this.did = did
            this.vidSession = accessToken
            this.uidSession = uidSession
        }

        /**
         * With no primary constructor, Kotlin runs these null initializers before each secondary
         * constructor body, so they never overwrite the values the constructors assign.
         */
        override var vid: String? = null
        override var uid: String? = null
        override var did: String? = null
        override var uidSession: String? = null
        override var vidSession: String? = null
    }

    class AuthInitResult : DataModel {

        constructor()

        constructor(
            isAuthorized: Boolean,
            loginType: LoginType,
            did: String?,
            isPgsLogin: Boolean,
            playerName: String?,
            playerId: String?
        ) {
            this.isAuthorized = isAuthorized;
            this.loginType = loginType
            this.did = did
            this.isPGSLogin = isPgsLogin;
            this.playerName = playerName
            this.playerId = playerId
        }

        /**
         * Only did is set here, so the result keeps its defaults: not authorized, GUEST, no PGS
         * login and no player data.
         */
        constructor(did: String?) {
            this.did = did
        }

        var isAuthorized = false
        /**
         * GUEST is the fallback login type whenever a constructor does not supply one.
         */
        var loginType: LoginType = LoginType.GUEST
        var did: String? = null
        var isPGSLogin = false  //PGS 자동로그인 설정여부
        var playerName: String? = null
        var playerId: String? = null
    }

    /**
     * Each constant carries an integer code, which getValue and stringValue expose.
     */
    enum class AuthMaintenanceActionType(private val value: Int) {
        UNDEFINED(-1),
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        fun getValue(): Int {
            return value
        }

        /**
         * The code is rendered as text, for example OPEN_URL gives "1" and UNDEFINED gives "-1".
         */
        val stringValue: String
            get() = value.toString()

        companion object {
            @JvmStatic
            fun findValue(value: Int): AuthMaintenanceActionType? {
                // Only codes 0 to 3 map to a constant, so -1 returns null rather than UNDEFINED,
                // as does any other number.
                when (value) {
                    0 -> return TIMEOVER
                    1 -> return OPEN_URL
                    2 -> return EXIT
                    3 -> return DONE
                }
                return null
            }
        }
    }

    // Extra maintenance button: the text and url to show for a given action.
    class AuthMaintenanceExtraButton {
        constructor()

        constructor(action: AuthMaintenanceActionType, url: String, button: String) {
            this.action = action
            this.url = url
            this.button = button
        }

        /**
         * The no-arg constructor leaves action null and url and button empty.
         */
        var action: AuthMaintenanceActionType? = null
        var url: String = ""
        var button: String = ""
    }

    // Maintenance info: type(Immediately/Scheduled), texts, quit CTA text and link url, extra buttons.
    open class AuthMaintenanceInfo : DataModel {
        constructor()

        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthMaintenanceActionType,
            url: String,
            remainingTime: Int
        ) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
        }

        //Maintenance Custom UI
        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthMaintenanceActionType,
            url: String,
            remainingTime: Int,
            customerButton: String,
            customerLink: String
        ) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            // Only this overload sets the customer button and link; every other constructor leaves
            // them as empty strings.
            this.customerButton = customerButton
            this.customerLink = customerLink
        }

        //Maintenance Custom CTA buttons
        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthMaintenanceActionType,
            url: String,
            remainingTime: Int,
            exButtons: List<AuthMaintenanceExtraButton>
        ) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            // exButtons stays null unless one of the two list-taking constructors is used, so
            // readers must tell null apart from an empty list.
            this.exButtons = exButtons
        }

        //Maintenance type(Immediately/Scheduled), Custom CTA buttons, original response
        constructor(
            type: Int,
            title: String,
            message: String,
            button: String,
            action: AuthMaintenanceActionType,
            url: String,
            remainingTime: Int,
            exButtons: List<AuthMaintenanceExtraButton>,
            originResponse: String
        ) {
            // Only this overload sets type and originResponse; otherwise type stays 0 and
            // originResponse stays "".
            this.type = type
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.exButtons = exButtons
            this.originResponse = originResponse
        }

        var title: String = ""
        var message: String = ""
        var button: String = ""
        var url: String = ""

        var customerButton: String = ""
        var customerLink: String = ""

        /**
         * It is nullable although it defaults to "", so callers must handle both null and empty.
         */
        var originResponse: String? = ""

        var action: AuthMaintenanceActionType? = null
        var remainingTime: Int = 0

        var exButtons: List<AuthMaintenanceExtraButton>? = null
        var type: Int = 0
    }

    /**
     * The getter logs the call with an empty message, reads AuthImpl.account, and logs the value
     * inside also; the value is returned unchanged and may be null.
     */
    @JvmStatic
    fun getAccount(): Account? {
        LoggerImpl.apiCalledLog(TAG, "")
        return AuthImpl.account.also {
            LoggerImpl.apiReturnLog(TAG, "Account : $it")
        }
    }

    /**
     * The getter follows the same pattern as getAccount, but it returns AuthImpl.loginType, which
     * may be null.
     */
    @JvmStatic
    fun getLoginType(): LoginType? {
        LoggerImpl.apiCalledLog(TAG, "")
        return AuthImpl.loginType.also {
            LoggerImpl.apiReturnLog(TAG, "LoginType : $it")
        }
    }
}
