/*
 * Defines the public authentication surface: serializable data models for providers, profiles,
 * players and maintenance notices, plus the listener interfaces that carry results back to
 * callers. Almost every function is a thin wrapper that writes an API-called log line, forwards
 * its arguments to AuthV4Impl and writes an API-return log line. Results do not come from the
 * return value but arrive later through the listener passed in. The exceptions are getPlayerInfo,
 * which reads AuthV4Account directly, and refreshAccessToken, which runs the refresh itself on a
 * coroutine and hands the result back on the main dispatcher. The nested Helper object forwards to
 * one of two helper implementations, chosen on every call by a core configuration flag.
 */
package com.galvivo

import com.galvivo.authv4.AuthV4Account
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.helper.AuthV4Helper
import com.galvivo.authv4.helper.AuthV4HelperLegacy
import com.galvivo.authv4.helper.AuthV4HelperPlayGames
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.logger.LoggerImpl
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AuthV4 {
    /**
     * Log tag shared by every wrapper in the outer object; simpleName of the object class gives
     * "AuthV4".
     */
    @JvmStatic
    val TAG: String = AuthV4::class.java.simpleName

    //    ============================================= ProviderInfo
    class ProviderInfo : DataModel, Serializable
    {
        // Holds the string exactly as the caller gave it on the string constructors, so a custom
        // name survives even though the type collapses to CUSTOM.
        var providerName = ""
        var providerType: ProviderType
        var providerUserId: String = ""
        // Null unless a caller uses one of the three-argument constructors.
        var providerAppId: String?
        var providerEmail: String = ""

        // The shorter constructors delegate with an empty user id and a null app id, so each field
        // is always initialised. providerEmail is never set by any constructor and stays empty
        // until assigned.
        constructor(providerType: ProviderType) : this(providerType, "", null)

        constructor(providerType: ProviderType, providerUserId: String)
                : this(providerType, providerUserId, null)

        constructor(providerType: ProviderType, providerUserId: String, providerAppId: String?) : super()
        {
            // For the enum-based path, the name is derived from the type, e.g. ProviderType.GOOGLE
            // gives providerName "GOOGLE".
            providerName = providerType.value
            this.providerType = providerType
            this.providerUserId = providerUserId
            this.providerAppId = providerAppId
        }

        constructor(providerName: String, providerUserId: String)
                : this(providerName, providerUserId, null)

        constructor(providerName: String, providerUserId: String, providerAppId: String?) : super()
        {
            this.providerName = providerName
            // Unknown names fall back to CUSTOM. For example, "STEAM" maps to STEAM, while
            // "my_idp" or the lowercase "steam" becomes CUSTOM, with providerName still "my_idp"
            // or "steam".
            this.providerType = ProviderType.getProviderType(providerName) ?: ProviderType.CUSTOM
            this.providerUserId = providerUserId
            this.providerAppId = providerAppId
        }
        //        ============================================= toString
        override fun toString(): String
        {
            // The raw string begins and ends with a newline, so entries nest as indented blocks
            // inside PlayerInfo.toString.
            return """
      providerName: ${providerName}
      providerType: ${providerType}
      providerUserId: ${providerUserId}
      providerAppId: ${providerAppId}
      providerEmail: ${providerEmail}
"""
        }

        companion object
        {
            // A fixed stream id keeps Java serialization from computing one from the class shape.
            // Changing this number makes previously serialized instances fail to deserialize.
            private const val serialVersionUID = 9834592837492L
        }
    }

    //    ============================================= ProfileInfo
    open class ProfileInfo : DataModel, Serializable
    {
        // A default of 0 is what the no-argument constructor leaves in place.
        var playerId: Long = 0
        var playerName: String
        var playerImageUrl: String

        constructor() : super()
        {
            playerName = ""
            playerImageUrl = ""
        }

        constructor(playerId: Long, playerName: String, playerImageUrl: String) : super()
        {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
        }

        //        ============================================= toString
        override fun toString(): String
        {
            // Uses the runtime class name, so a subclass that does not override toString prints
            // its own name here.
            return """${this.javaClass.simpleName} =
    playerId: ${playerId}
    playerName: ${playerName}
    playerImageUrl: ${playerImageUrl}

"""

        }

        companion object
        {
            private const val serialVersionUID = 4839752348329L
        }
    }
    // ============================================= ProviderType
    enum class ProviderType : Serializable{
        /**
         * The index values are not contiguous and are independent of ordinal. For example, VK is
         * the sixth constant (ordinal 5) but has index 6, and 5, 11, 13, 16 and 17 are unused.
         */
        GUEST(value = "GUEST", index = 0),
        HIVE(value = "HIVE", index = 1),
        FACEBOOK(value = "FACEBOOK", index = 2),
        GOOGLE(value = "GOOGLE", index = 3),
        QQ(value = "QQ", index = 4),
        VK(value = "VK", index = 6),
        WECHAT(value = "WECHAT", index = 7),
        APPLE(value = "APPLE", index = 8),
        SIGNIN_APPLE(value = "SIGNIN_APPLE", index = 9),
        LINE(value = "LINE", index = 10),
        WEVERSE(value = "WEVERSE", index = 12),
        GOOGLE_PLAY_GAMES(value = "GOOGLE_PLAY_GAMES", index = 14),
        HUAWEI(value = "HUAWEI", index = 15),
        STEAM(value = "STEAM", index = 18),
        X(value = "X", index = 19),
        TELEGRAM(value = "TELEGRAM", index = 20),
        /**
         * Target of the fallback in ProviderInfo's string constructor whenever getProviderType
         * finds no match.
         */
        CUSTOM(value = "CUSTOM", index = 98),
        AUTO(value = "AUTO", index = 99);

        /**
         * In every constant, value is spelled the same as the constant's name, so lookups by value
         * and by name agree.
         */
        val value: String
        val index: Int

        private constructor(value: String, index: Int)
        {
            this.value = value
            this.index = index
        }

        companion object
        {
            // Reverse index from value string to constant. It is filled once in the companion init
            // and only read afterward.
            private val map: MutableMap<String, ProviderType> = HashMap()

            init
            {
                // Every constant is registered, so any exact value string resolves.
                for (type in values())
                {
                    map[type.value] = type
                }
            }

            //            ============================================= getProviderType
            @JvmStatic
            fun getProviderType(key: String) : ProviderType?
            {
                // Exact, case-sensitive lookup that returns null for anything not registered. For
                // example, "GOOGLE" gives GOOGLE and "google" gives null.
                return map[key]
            }
        }
    }

    //    ============================================= PlayerInfo
    class PlayerInfo : ProfileInfo, Serializable
    {
        // Defaults are empty strings, so a PlayerInfo built with the no-argument constructor has
        // no token, device id or access token. None of the constructors sets accessToken.
        var playerToken: String = ""
        var did: String = ""
        var accessToken: String = ""
        // Standard providers keyed by enum, each mapped to at most one ProviderInfo.
        var providerInfoData: HashMap<ProviderType, ProviderInfo> = HashMap()
        // Providers outside the enum keyed by their own name string, kept apart from
        // providerInfoData.
        var customProviderInfoData: HashMap<String, ProviderInfo> = HashMap()

        constructor() : super()

        // The six-argument form leaves customProviderInfoData as the fresh empty map from its
        // initializer.
        constructor(playerId: Long, playerName: String, playerImageUrl: String, playerToken: String, did: String,
                    providerInfoData: HashMap<ProviderType, ProviderInfo>) : super()
        {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
            this.playerToken = playerToken
            this.did = did
            // The caller's map is stored by reference, not copied, so later changes to it are
            // visible through this PlayerInfo.
            this.providerInfoData = providerInfoData
        }

        constructor(playerId: Long, playerName: String, playerImageUrl: String, playerToken: String, did: String,
                    providerInfoData: HashMap<ProviderType, ProviderInfo>,
                    customProviderInfoData: HashMap<String, ProviderInfo>) : super()
        {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
            this.playerToken = playerToken
            this.did = did
            this.providerInfoData = providerInfoData
            this.customProviderInfoData = customProviderInfoData
        }

        //        ============================================= isGuest
        fun isGuest() : Boolean
        {
            // A player counts as a guest only when no provider of either kind is linked. The check
            // looks at map emptiness alone, not at which keys are present.
            return providerInfoData.isEmpty() && customProviderInfoData.isEmpty()
        }

        //        ============================================= serialize
        fun serialize() : String = Android.serialize(this) ?: ""

        //        ============================================= toString
        override fun toString(): String
        {
            // Both maps are HashMaps, so provider entries print in unspecified order. Each
            // ProviderInfo value expands through its own multi-line toString.
            val sb = StringBuilder().apply {
                append(PlayerInfo::class.java.simpleName)
                append(" =\n")
                append("    playerId : ")
                append(playerId)
                append("\n    playerName : ")
                append(playerName)
                append("\n    playerImageUrl : ")
                append(playerImageUrl)
                append("\n    playerToken : ")
                append(playerToken)
                append("\n    did : ")
                append(did)
                append("\n    providerInfoData : \n\n")
                providerInfoData.keys.forEach {
                    append("    $it : ")
                    append(providerInfoData[it])
                    append("\n")
                }
                append("    customProviderInfoData : \n\n")
                customProviderInfoData.keys.forEach {
                    append("    $it : ")
                    append(customProviderInfoData[it])
                    append("\n")
                }
            }

            return sb.toString()
        }

        companion object
        {
            // Fixed stream id for saved PlayerInfo data; see ProviderInfo for the effect of
            // changing it. serialize above turns a null result from Android.serialize into an
            // empty string, which deserialize then treats as blank.
            private const val serialVersionUID = 3738492374234L

//            ============================================= deserialize
            fun deserialize(hexString: String?): PlayerInfo?
            {
                // Round trip: deserialize(p.serialize()) rebuilds p. If serialization failed and
                // produced "", this returns null instead of throwing.
                return try
                {
                    // Null, empty or whitespace-only input gives null without touching
                    // Android.deserialize.
                    if (hexString.isNullOrBlank())
                    {
                        null
                    }
                    else
                    {
                        // The safe cast makes any object that is not a PlayerInfo come back as
                        // null.
                        val any = Android.deserialize(hexString)
                        (any as? PlayerInfo)
                    }
                }
                catch (e: Exception)
                {
                    // Any exception, such as a malformed hex string or an incompatible stream, is
                    // swallowed and reported as null.
                    null
                }
            }
        }
    }
    //    ============================================= AuthV4SetupListener
    fun interface AuthV4SetupListener
        {fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>?)}

    //    ============================================= checkBlacklist
    @JvmStatic
    fun checkBlacklist(isShow: Boolean, listener: AuthV4MaintenanceListener?)
    {
        // Forwards the blacklist check; isShow is passed through unchanged and the outcome reaches
        // the listener as a maintenance-info list. The return log is written once AuthV4Impl
        // returns, independent of when the listener fires.
        LoggerImpl.apiCalledLog(TAG, "isShow = ${isShow}, listener = ${listener}")

        AuthV4Impl.checkBlacklist(isShow, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //    ============================================= checkMaintenance
    @JvmStatic
    fun checkMaintenance(isShow: Boolean, listener: AuthV4MaintenanceListener?)
    {
        // Same shape as checkBlacklist, but routed to the maintenance check. Both share
        // AuthV4MaintenanceListener.
        LoggerImpl.apiCalledLog(TAG, "isShow = ${isShow}, listener = ${listener}")

        AuthV4Impl.checkMaintenance(isShow, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //    ============================================= AuthV4CheckProviderListener
    fun interface AuthV4CheckProviderListener
    {fun onDeviceProviderInfo(result: ResultAPI, providerInfo: ProviderInfo?)}

    //    ============================================= checkProvider
    @JvmStatic
    fun checkProvider(providerType: ProviderType, listener: AuthV4CheckProviderListener?)
    {
        // Logs the enum constant's name, then forwards. The answer arrives as a ProviderInfo
        // through the listener.
        LoggerImpl.apiCalledLog(TAG, "ProviderType = $providerType, listener = $listener")

        AuthV4Impl.checkProvider(providerType, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //    ============================================= setProviderChangedListener
    @JvmStatic
    fun setProviderChangedListener(listener: AuthV4CheckProviderListener?)
    {
        // Registers a listener with AuthV4Impl instead of running an operation. A null argument is
        // forwarded as is.
        LoggerImpl.apiCalledLog(TAG, "listener = ${listener}")

        AuthV4Impl.setProviderChangedListener(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //    ============================================= AuthV4MaintenanceActionType
    enum class AuthV4MaintenanceActionType(val value: Int)
    {
        /**
         * UNDEFINED carries -1; the other four use 0 to 3.
         */
        UNDEFINED(-1), TIMEOVER(0), OPEN_URL(1), EXIT(2), DONE(3);

        /**
         * Decimal text of the numeric code, e.g. EXIT gives "2".
         */
        val stringValue: String
            get() = value.toString()

        companion object
        {
            @JvmStatic
            fun findValue(value: Int): AuthV4MaintenanceActionType? {
                // Maps the codes 0 to 3 back to constants. Any other number, including -1, gives
                // null rather than UNDEFINED.
                return when (value)
                {
                    0 -> TIMEOVER
                    1 -> OPEN_URL
                    2 -> EXIT
                    3 -> DONE
                    else -> null
                }
            }
        }
    }

    //    ============================================= AuthV4MaintenanceExtraButton
    class AuthV4MaintenanceExtraButton(var action: AuthV4MaintenanceActionType, var url: String, var button: String)

    //    ============================================= AuthV4MaintenanceInfo
    open class AuthV4MaintenanceInfo : DataModel
    {
        // Stays 0 when the second constructor is used, since that one takes no type argument.
        var type: Int = 0
        var title: String
        var message: String
        var button: String
        var action: AuthV4MaintenanceActionType
        var url: String
        var remainingTime: Int
        var startDate: String
        var endDate: String
        // Only the second constructor sets the customer button and link; otherwise both stay
        // empty.
        var customerButton: String = ""
        var customerLink: String = ""
        // Extra buttons are set only by the third constructor; the other two leave this null.
        var exButtons: List<AuthV4MaintenanceExtraButton>? = null

        constructor(type: Int, title: String, message: String, button: String, action: AuthV4MaintenanceActionType,
                    url: String, remainingTime: Int, startDate: String, endDate: String) : super()
        {
            this.type = type
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
        }

        // Unlike the other two constructors, this one takes no type and no extra buttons, so type
        // stays 0 and exButtons stays null.
        constructor(title: String, message: String, button: String, action: AuthV4MaintenanceActionType,
                    url: String, remainingTime: Int, startDate: String, endDate: String,
                    customerButton: String, customerLink: String) : super()
        {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
            this.customerButton = customerButton
            this.customerLink = customerLink
        }

        // The list passed in is stored by reference as exButtons.
        constructor(type: Int, title: String, message: String, button: String,
                    action: AuthV4MaintenanceActionType, url: String, remainingTime: Int,
                    startDate: String, endDate: String, exButtons: MutableList<AuthV4MaintenanceExtraButton>) : super()
        {
            this.type = type
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
            this.exButtons = exButtons
        }

        override fun toString(): String
        {
            // Prints every scalar field but not exButtons.
            return """AuthV4MaintenanceInfo: 
    type: $type
    title: $title
    message: $message
    button: $button
    action: $action
    url: $url
    remainingTime: $remainingTime
    startDate: $startDate
    endDate: $endDate
    customerButton: $customerButton
    customerLink: $customerLink

"""
        }
    }

    //    ============================================= AuthV4MaintenanceListener
    fun interface AuthV4MaintenanceListener
    {fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>?)}

        //    ============================================= AuthV4SignInListener
    fun interface AuthV4SignInListener
    {fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?)}

    //        ============================================= AuthV4PlayerIdListListener
    fun interface AuthV4PlayerIdListListener
    {fun onAuthV4GetPlayerIdList(result: ResultAPI, playerIdList: ArrayList<Long>)}

    //        ============================================= AuthV4ConnectListener
    fun interface AuthV4ConnectListener
    {fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo?)}

    //        ============================================= AuthV4DeletePlayerIdListener
    fun interface AuthV4DeletePlayerIdListener
    {fun onAuthV4DeletePlayerId(result: ResultAPI)}

    //        ============================================= AuthV4DisconnectListener
    fun interface AuthV4DisconnectListener
    {fun onAuthV4Disconnect(result: ResultAPI)}

    //        ============================================= AuthV4SignOutListener
    fun interface AuthV4SignOutListener
    {fun onAuthV4SignOut(result: ResultAPI)}

    //        ============================================= AuthV4StorePlayerIdListener
    fun interface AuthV4StorePlayerIdListener
    {fun onAuthV4StorePlayerId(result: ResultAPI)}

    //        ============================================= AuthV4GetProfileListener
    fun interface AuthV4GetProfileListener
    {fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<ProfileInfo>?)}

    //        ============================================= AuthV4ProviderFriendsListener
    fun interface AuthV4ProviderFriendsListener
    {fun onGetProviderFriendsList(result: ResultAPI, providerType: ProviderType,
                                  providerUserIdList: MutableMap<String, Long>?)}

    //        ============================================= AuthV4AdultConfirmListener
    @Deprecated("25.7.0")
    fun interface AuthV4AdultConfirmListener
    {@Deprecated("25.7.0") fun onAuthV4AdultConfirm(result: ResultAPI)}

    //        ============================================= AuthV4ShowTermsListener
    fun interface AuthV4ShowTermsListener
    {fun onAuthV4ShowTerms(result: ResultAPI)}

    //        ============================================= AuthV4ShowProfileListener
    fun interface AuthV4ShowProfileListener
    {fun onAuthV4ShowProfile(result: ResultAPI)}

    //        ============================================= AuthV4ShowInquiryListener
    fun interface AuthV4ShowInquiryListener
    {fun onAuthV4ShowInquiry(result: ResultAPI)}

    //        ============================================= AuthV4ShowDeviceManagementListener
    fun interface AuthV4ShowDeviceManagementListener
    {fun onAuthV4ShowDeviceManagement(result: ResultAPI)}

    //        ============================================= AuthV4ShowMyInquiryListener
    fun interface AuthV4ShowMyInquiryListener
    {fun onAuthV4ShowMyInquiry(result: ResultAPI)}

    //        ============================================= AuthV4ShowChatbotInquiryListener
    fun interface AuthV4ShowChatbotInquiryListener
    {fun onAuthV4ShowChatbotInquiry(result: ResultAPI)}

    //        ============================================= AuthV4RefreshAccessTokenListener
    fun interface AuthV4RefreshAccessTokenListener
    {fun onAuthV4RefreshAccessToken(resultApi: ResultAPI, accessToken: String)}

    //        ============================================= AuthV4ResolveConflictListener
    fun interface AuthV4ResolveConflictListener
    {fun onAuthV4ResolveConflict(result: ResultAPI)}

    //        ============================================= AuthV4GetHashedDiListener
    fun interface AuthV4GetHashedDiListener
    {fun onAuthV4GetHashedDi(resultApi: ResultAPI, hashedDi: String?)}

    /**
     * Returns the provider list exactly as AuthV4Impl supplies it. This is one of the few wrappers
     * with a direct return value instead of a listener.
     */
    @JvmStatic
    fun getIdpList(): List<ProviderType> {
        LoggerImpl.apiCalledLog(TAG, "")

        val idpList: List<ProviderType> = AuthV4Impl.getIdpList()

        LoggerImpl.apiReturnLog(TAG, "getIDPList")

        return idpList
    }

    //        ============================================= playerDelete
    @JvmStatic
    fun playerDelete(listener: AuthV4SignOutListener?)
    {
        // Account deletion reports back through the sign-out listener type, with a result only.
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        AuthV4Impl.playerDelete(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= setFacebookPermission
    @JvmStatic
    fun setFacebookPermission(permission: MutableList<String>)
    {
        // The permission list is not written to the log; it is handed to AuthV4Impl as the same
        // mutable list object.
        LoggerImpl.apiCalledLog(TAG, "")

        AuthV4Impl.setFacebookPermission(permission)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= connect
    @JvmStatic
    fun connect(providerType: ProviderType, listener: AuthV4ConnectListener?)
    {
        // A conflict found while linking the provider is reported as the conflictPlayer argument
        // of the listener.
        LoggerImpl.apiCalledLog(TAG, "ProviderType = $providerType, listener = $listener")

        AuthV4Impl.connect(providerType, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= connectWithAuthKey
    @JvmStatic
    fun connectWithAuthKey(authKey: String?, listener: AuthV4ConnectListener?)
    {
        // Only the listener is logged, so the auth key never appears in the API log.
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        AuthV4Impl.connectWithAuthKey(authKey, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= disconnect
    @JvmStatic
    fun disconnect(providerType: ProviderType, listener: AuthV4DisconnectListener?)
    {
        // Unlinks a standard provider chosen by enum.
        LoggerImpl.apiCalledLog(TAG, "ProviderType = $providerType, listener = $listener")

        AuthV4Impl.disconnect(providerType, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= disconnectWithName
    @JvmStatic
    fun disconnectWithName(providerName: String?, listener: AuthV4DisconnectListener?)
    {
        LoggerImpl.apiCalledLog(TAG, "providerName = $providerName, listener = $listener")

        // Routes to the AuthV4Impl.disconnect overload that takes a name string, for providers
        // identified by name, such as custom ones.
        AuthV4Impl.disconnect(providerName, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun setup(listener: AuthV4SetupListener?)
    {
        // Only the return is logged for setup; there is no API-called line before the forward.
        AuthV4Impl.setup(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= getHashedDi
    @JvmStatic
    fun getHashedDi(listener: AuthV4GetHashedDiListener)
    {
        // The listener is non-nullable here, so the hashed value can always be delivered.
        LoggerImpl.apiCalledLog(TAG, "listener = ${listener}")

        AuthV4Impl.getHashedDi(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= isAutoSignIn
    @JvmStatic
    fun isAutoSignIn(): Boolean
    {
        LoggerImpl.apiCalledLog(TAG, "")

        // Reads a property on AuthV4Impl; no listener is involved and the value is returned
        // synchronously.
        val result: Boolean = AuthV4Impl.isAutoSignIn

        LoggerImpl.apiReturnLog(TAG, "isAutoSignIn : $result")

        return result
    }

    //        ============================================= resetAgreement
    @JvmStatic
    fun resetAgreement()
    {
        LoggerImpl.apiCalledLog(TAG, "")

        // Takes no arguments and has no listener, so completion is not reported back.
        AuthV4Impl.resetAgreement()

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= showSignIn
    @JvmStatic
    fun showSignIn(listener: AuthV4SignInListener?)
    {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        // Hands the provider choice to AuthV4Impl; the signed-in player comes back through the
        // listener.
        AuthV4Impl.showSignIn(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= signIn
    @JvmStatic
    fun signIn(providerType: ProviderType, listener: AuthV4SignInListener?)
    {
        // Logs the provider's value string rather than the constant's name; the two match for
        // every constant.
        LoggerImpl.apiCalledLog(TAG, "ProviderType = ${providerType.value}, listener = $listener")

        AuthV4Impl.signIn(providerType, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= signInWithStoredPlayerId
    @JvmStatic
    fun signInWithStoredPlayerId(playerId: Long, useAutoSignIn: Boolean, listener: AuthV4SignInListener?)
    {
        LoggerImpl.apiCalledLog(TAG, "playerId = $playerId, useAutoSignIn = $useAutoSignIn, listener = $listener")

        // Only the player id and the listener are forwarded to AuthV4Impl.
        AuthV4Impl.signInWithStoredPlayerId(playerId, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= signInWithAuthKey
    @JvmStatic
    fun signInWithAuthKey(authKey: String?, listener: AuthV4SignInListener?)
    {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        // As with connectWithAuthKey, the key is forwarded but never logged.
        AuthV4Impl.signInWithAuthKey(authKey, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= signOut
    @JvmStatic
    fun signOut(listener: AuthV4SignOutListener?)
    {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        // The result is delivered to the listener; no player info accompanies it.
        AuthV4Impl.signOut(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= storeCurrentPlayerId
    @JvmStatic
    fun storeCurrentPlayerId(listener: AuthV4StorePlayerIdListener?)
    {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        // Stores the currently signed-in player so that getStoredPlayerIdList and
        // signInWithStoredPlayerId can use it.
        AuthV4Impl.storeCurrentPlayerId(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= getStoredPlayerIdList
    @JvmStatic
    fun getStoredPlayerIdList(listener: AuthV4PlayerIdListListener?)
    {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        // The stored ids arrive as an ArrayList of Long in the listener.
        AuthV4Impl.getStoredPlayerIdList(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= deleteStoredPlayerId
    @JvmStatic
    fun deleteStoredPlayerId(playerId: Long, listener: AuthV4DeletePlayerIdListener?)
    {
        LoggerImpl.apiCalledLog(TAG, "playerId = $playerId, listener = $listener")

        // Removes one entry from the list kept by storeCurrentPlayerId.
        AuthV4Impl.deleteStoredPlayerId(playerId, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= showConflictSelection
    @JvmStatic
    fun showConflictSelection(currentPlayerData: Map<String, Any>?, conflictPlayerData: Map<String, Any>?,
                              listener: AuthV4SignInListener?)
    {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        // Both player maps are forwarded unchanged and may be null. Only the listener is logged.
        AuthV4Impl.showConflictSelection(currentPlayerData, conflictPlayerData, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= selectConflict
    @JvmStatic
    fun selectConflict(selectedPlayerId: Long, listener: AuthV4SignInListener?)
    {
        LoggerImpl.apiCalledLog(TAG, "PlayerInfo = $selectedPlayerId, listener = $listener")

        // The chosen player id is forwarded; the resulting player arrives as a PlayerInfo through
        // the sign-in listener.
        AuthV4Impl.selectConflict(selectedPlayerId, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= getPlayerInfo
    @JvmStatic
    fun getPlayerInfo(): PlayerInfo?
    {
        LoggerImpl.apiCalledLog(TAG, "")

        // Read straight from AuthV4Account rather than through AuthV4Impl.
        val playerInfo = AuthV4Account.playerInfo

        // Logs the full multi-line PlayerInfo text at info level, then only the id. The safe call
        // makes the return log show "null" when no player is held.
        LoggerImpl.iL(TAG, "PlayerInfo : $playerInfo")
        LoggerImpl.apiReturnLog(TAG, "getPlayerInfo : ${playerInfo?.playerId}")

        return playerInfo
    }

    //        ============================================= getProfile
    @JvmStatic
    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4GetProfileListener?)
    {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        // A null id list is forwarded as is; profiles come back as a ProfileInfo list.
        AuthV4Impl.getProfile(playerIdList, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }



    //        ============================================= getProviderFriendsList
    @JvmStatic
    fun getProviderFriendsList(providerType: ProviderType, listener: AuthV4ProviderFriendsListener?)
    {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        // The listener receives the provider type back along with a map from string ids to Long
        // values.
        AuthV4Impl.getProviderFriendsList(providerType, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= showAdultConfirm
    @Deprecated("25.7.0")
    @JvmStatic
    fun showAdultConfirm(listener: AuthV4AdultConfirmListener?)
    {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        // Deprecated entry point kept callable; the deprecation warning is issued to callers at
        // compile time.
        AuthV4Impl.showAdultConfirm(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= showTerms
    @JvmStatic
    fun showTerms(listener: AuthV4ShowTermsListener?)
    {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        // The result is delivered through the listener; no data accompanies it.
        AuthV4Impl.showTerms(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= showProfile
    @JvmStatic
    fun showProfile(playerId: Long, listener: AuthV4ShowProfileListener?)
    {
        LoggerImpl.apiCalledLog(TAG, "playerId = $playerId, listener = $listener")

        // Forwards the player id whose profile should be shown.
        AuthV4Impl.showProfile(playerId, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= showInquiry
    @JvmStatic
    fun showInquiry(listener: AuthV4ShowInquiryListener?)
    {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        // The result is delivered through the listener; no data accompanies it.
        AuthV4Impl.showInquiry(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= showDeviceManagement
    @JvmStatic
    fun showDeviceManagement(listener: AuthV4ShowDeviceManagementListener)
    {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        // The listener is non-nullable here, unlike the other show functions.
        AuthV4Impl.showDeviceManagement(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= showMyInquiry
    @JvmStatic
    fun showMyInquiry(listener: AuthV4ShowMyInquiryListener?)
    {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        // The result is delivered through the listener; no data accompanies it.
        AuthV4Impl.showMyInquiry(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= showChatbotInquiry
    @JvmStatic
    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4ShowChatbotInquiryListener?)
    {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        // additionalInfo is forwarded but kept out of the log.
        AuthV4Impl.showChatbotInquiry(additionalInfo, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= refreshAccessToken
    @JvmStatic
    fun refreshAccessToken(listener: AuthV4RefreshAccessTokenListener)
    {
        // Runs the refresh itself instead of delegating to AuthV4Impl.
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        // A fresh scope is created on every call and is never cancelled, so the refresh continues
        // even if the caller goes away.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            // The refresh runs on the IO dispatcher so that network or disk work stays off the
            // main thread.
            val resultApi = AuthV4Account.refreshWithResultApi()

            // The result is delivered on Dispatchers.Main, which requires the Android main looper,
            // so the listener can touch UI directly.
            withContext(Dispatchers.Main) {
                // The token is empty on failure, and also on success when AuthV4Account holds no
                // token. For example, a failed refresh passes (result, "").
                val accessToken: String =
                    if (resultApi.isSuccess()) {
                        AuthV4Account.accessToken ?: ""
                    } else {
                        ""
                    }
                listener.onAuthV4RefreshAccessToken(resultApi, accessToken)
            }
        }

        // launch does not block, so this line is logged before the refresh has finished.
        LoggerImpl.apiReturnLog(TAG, "")
    }

    //        ============================================= getAgeGateU13
    @Suppress("DEPRECATION")
    @Deprecated("4.10.1")
    val ageGateU13: Boolean
        get()
        {
            // This is a property without @JvmStatic, so Java code reaches it through
            // AuthV4.INSTANCE.getAgeGateU13().
            LoggerImpl.apiCalledLog(TAG, "")

            // The unqualified Configuration resolves within the com.galvivo package. It is not the
            // core Configuration consulted by Helper.
            val getAgeGateU13 = Configuration.ageGateU13

            LoggerImpl.apiReturnLog(TAG, "getAgeGateU13 : $getAgeGateU13")

            return getAgeGateU13
        }

    //        ============================================= resolveConflict
    @JvmStatic
    fun resolveConflict(listener: AuthV4ResolveConflictListener?)
    {
        // The result is delivered through the listener; no data accompanies it.
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        AuthV4Impl.resolveConflict(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @Deprecated("kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener)
    {
        val logStr = "listener = $listener"
        LoggerImpl.apiCalledLog(TAG, logStr)

        AuthV4Impl.requestPermissionViewData(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    //========================================================
    // Extension
    //========================================================
    object Helper
    {
        // Separate tag, so Helper calls are logged under "Helper" rather than "AuthV4".
        val TAG = Helper::class.java.simpleName

        // Builds the conflict description handed to Helper.showConflict. Game fields are collected
        // in gameData and attached to playerData under "game_data".
        class ConflictSingleViewInfo constructor(val playerId: Long)
        {
            /**
             * LinkedHashMap preserves insertion order, so the JSON keys come out in the order they
             * were added.
             */
            private val playerData = LinkedHashMap<String, Any>()

            /**
             * Replaced wholesale by setGameData and filled by setValue.
             */
            private var gameData: MutableMap<String, Any> = LinkedHashMap()

            // Attaches the current game data under "game_data" before handing out the map
            fun getPlayerData(): MutableMap<String, Any>
            {
                // The key is re-attached on every call, so the map returned always holds the
                // current gameData reference, even after setGameData swapped it.
                playerData["game_data"] = gameData
                return playerData
            }

            fun ToJSONObject(): JSONObject
            {
                // Any exception thrown while building, such as a JSONException from org.json,
                // yields an empty JSONObject with no playerId.
                return runCatching {
                    JSONObject().apply {
                        put("playerId", playerId)
                        val jsonObject = JSONObject()
                        // playerData is written only by getPlayerData or by callers holding the
                        // map it returns. Calling this first therefore gives {"playerId": id,
                        // "conflictSingleViewInfo": {}}.
                        playerData.keys.forEach {
                            jsonObject.put(it, playerData[it])
                        }

                        // The player's entries sit under this fixed key, beside playerId.
                        put("conflictSingleViewInfo", jsonObject)
                    }
                }.getOrDefault(JSONObject())
            }

            //        ============================================= setGameData
            fun setGameData(gameData: MutableMap<String, Any>)
            {
                // Replaces the map by reference. Values set earlier through setValue are lost, so
                // call this before setValue.
                this.gameData = gameData
            }

            //        ============================================= setValue
            fun setValue(key: String, value: Int)
            {
                // Numbers are stored as text, e.g. 3 becomes "3".
                setValue(key, value.toString())
            }

            /**
             * A Double is stored as its Kotlin string form, e.g. 2.5 becomes "2.5" and 1.0 becomes
             * "1.0".
             */
            fun setValue(key: String, value: Double)
            {
                setValue(key, value.toString())
            }

            fun setValue(key: String, value: String)
            {
                // Writes into whichever map setGameData installed last; an existing key is
                // overwritten.
                gameData[key] = value
            }
        }

        //        ============================================= getIdpList
        @JvmStatic
        fun getIdpList(): ArrayList<ProviderType>
        {
            LoggerImpl.apiCalledLog(TAG, "")

            // Copies the outer list into an ArrayList for callers that need that type. The outer
            // getIdpList logs as well, so each call produces two pairs of log lines.
            val idpList: ArrayList<ProviderType> = ArrayList(AuthV4.getIdpList())

            LoggerImpl.apiReturnLog(TAG, "getIDPList")
            return idpList
        }

        //        ============================================= showConflict
        @JvmStatic
        fun showConflict(listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, "listener = $listener")

            // Conflict UI without custom data; the helper chosen by the getter below decides what
            // is shown.
            helper.showConflict(listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= showConflict
        @JvmStatic
        fun showConflict(conflictData: ConflictSingleViewInfo, listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, "listener = $listener")

            // Passes the prepared ConflictSingleViewInfo object itself to the helper.
            helper.showConflict(conflictData, listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= connect
        @JvmStatic
        fun connect(providerType: ProviderType, listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, "listener = $listener")

            // Helper variant of connect; the outcome comes back with a PlayerInfo through the
            // helper listener.
            helper.connect(providerType, listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= disconnect
        @JvmStatic
        fun disconnect(providerType: ProviderType, listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, "listener = $listener")

            // Helper variant of disconnect, taking a non-null listener.
            helper.disconnect(providerType, listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= resolveConflict
        @JvmStatic
        fun resolveConflict(listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, "listener = $listener")

            // Resolution is delegated to whichever helper is active for this call.
            helper.resolveConflict(listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= signIn
        @JvmStatic
        fun signIn(listener: AuthV4HelperListener?)
        {
            LoggerImpl.apiCalledLog(TAG, "listener = $listener")

            // The listener may be null here, unlike most Helper entry points.
            helper.signIn(listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= switchAccount
        @JvmStatic
        fun switchAccount(listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, "listener = $listener")

            // Delegated to the active helper; the listener is non-null.
            helper.switchAccount(listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= syncAccount
        @JvmStatic
        fun syncAccount(providerType: ProviderType, listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, "listener = $listener")

            // Takes a provider type and delegates to the active helper.
            helper.syncAccount(providerType, listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= signOut
        @JvmStatic
        fun signOut(listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, "listener = $listener")

            // Delegated to the active helper rather than to AuthV4Impl.
            helper.signOut(listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= playerDelete
        @JvmStatic
        fun playerDelete(listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, "listener = $listener")

            // Account deletion through the active helper.
            helper.playerDelete(listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= showLeaderboard
        @JvmStatic
        fun showLeaderboard(listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, "listener = $listener")

            // The active helper decides how the leaderboard is shown.
            helper.showLeaderboard(listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= showAchievements
        @JvmStatic
        fun showAchievements(listener: AuthV4HelperListener?)
        {
            LoggerImpl.apiCalledLog(TAG, "listener = $listener")

            // The listener may be null for achievements.
            helper.showAchievements(listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= leaderboardsSubmitScore
        @JvmStatic
        fun leaderboardsSubmitScore(leaderboardId: String, score: Long)
        {
            LoggerImpl.apiCalledLog(TAG, leaderboardId)

            // Re-enters the listener overload with null, so one call writes two called-and-return
            // log pairs.
            leaderboardsSubmitScore(leaderboardId, score, null)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= achievementsUnlock
        @JvmStatic
        fun achievementsUnlock(achievementId: String)
        {
            LoggerImpl.apiCalledLog(TAG, achievementId)

            // Forwards with a null listener; see the listener overload below.
            achievementsUnlock(achievementId, null)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= achievementsReveal
        @JvmStatic
        fun achievementsReveal(achievementId: String)
        {
            LoggerImpl.apiCalledLog(TAG, achievementId)

            // Forwards with a null listener; see the listener overload below.
            achievementsReveal(achievementId, null)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= achievementsIncrement
        @JvmStatic
        fun achievementsIncrement(incrementalAchievementId: String, value: Int)
        {
            LoggerImpl.apiCalledLog(TAG, "$incrementalAchievementId, $value")

            // The increment amount is forwarded unchanged; this overload passes a null listener.
            achievementsIncrement(incrementalAchievementId, value, null)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= leaderboardsSubmitScore
        @JvmStatic
        fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4HelperListener?)
        {
            LoggerImpl.apiCalledLog(TAG, leaderboardId)

            // Every leaderboard and achievement call funnels through the helper getter.
            helper.leaderboardsSubmitScore(leaderboardId, score, listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= achievementsUnlock
        @JvmStatic
        fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener?)
        {
            LoggerImpl.apiCalledLog(TAG, achievementId)

            // The achievement id is forwarded unchanged.
            helper.achievementsUnlock(achievementId, listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= achievementsReveal
        @JvmStatic
        fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener?)
        {
            LoggerImpl.apiCalledLog(TAG, achievementId)

            // The achievement id is forwarded unchanged.
            helper.achievementsReveal(achievementId, listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= achievementsIncrement
        @JvmStatic
        fun achievementsIncrement(
            incrementalAchievementId: String,
            value: Int,
            listener: AuthV4HelperListener?
        )
        {
            LoggerImpl.apiCalledLog(TAG, "$incrementalAchievementId, $value")

            // Both the incremental achievement id and the amount are forwarded unchanged.
            helper.achievementsIncrement(incrementalAchievementId, value, listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        //        ============================================= getHelper
        private val helper: AuthV4Helper
            get()
            {
                // The flag is re-read on every access, so flipping
                // com.galvivo.core.Configuration.googleLegacySupport switches helpers on the next
                // call. It is true for AuthV4HelperLegacy and false for AuthV4HelperPlayGames.
                if (com.galvivo.core.Configuration.googleLegacySupport)
                {
                    return AuthV4HelperLegacy
                }
                else
                {
                    return AuthV4HelperPlayGames
                }
            }

        //        ============================================= AuthV4HelperListener
        interface AuthV4HelperListener
        {fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?)}
    }
}
