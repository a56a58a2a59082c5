/*
 * Adapts a Google sign-in module to the SocialV4 provider calls: reading the user's own profile,
 * checking and ending the connection, answering scheme requests, and registering the account with
 * the server. The module is looked up lazily, by the configured sign-in method. getMyGoogleProfile
 * is the core. It tries a silent sign-in, then an interactive one, and reports the account as a
 * one-item profile list. The scheme handlers and requestSocialConnect all call it and turn its
 * callback into JSON. The connection state is not stored here; it is whether the module currently
 * reports an account.
 */
package com.galvivo.socialv4.provider

import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialV4
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.GoogleSignInModule
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleCredentialSignIn
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleSignIn
import com.galvivo.social.SocialHiveImpl
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton, so the lazy module and hasTriedSilentSignIn are shared by every caller in the
 * process.
 */
internal object SocialV4ProviderGoogle: SocialV4ProviderAdapter(SocialV4.ProviderType.GOOGLE) {

    // Property에 처음 접근할 때 초기화(동기) 함수가 실행되고 값을 반환, 즉 필요 할 때 한 번만 초기화 해주도록 처리하는 방식
    private val googleSignIn: GoogleSignInModule? by lazy {
        // `as?` yields null when the lookup returns nothing or a module of another type. Every
        // method below then treats Google as unavailable: a silent no-op, `is_authorized` 0, or
        // the -9 failure in getMyGoogleProfile.
        if (ConfigurationImpl.googleSignInMethod == Configuration.GoogleSignInMethod.GoogleSignIn) {
            HiveModuleManager.getHiveModule(ProviderGoogleSignIn::class.java.name) as? ProviderGoogleSignIn
        } else {
            HiveModuleManager.getHiveModule(ProviderGoogleCredentialSignIn::class.java.name) as? ProviderGoogleCredentialSignIn
        }
    }

    /**
     * Credential flow, used only when the module is a ProviderGoogleCredentialSignIn. An existing
     * current account is reported at once with no sign-in. Otherwise sign-in is attempted. Each
     * failure path calls the listener with code -8, SocialGoogleResponseFailConnect, the module's
     * message and an empty list, so the listener is called once per request.
     */
    private fun getMyGoogleProfileWithGoogleCredential(googleSignInModule: GoogleSignInModule, listener: SocialV4GoogleProfileListener) {
        val currentAccount = googleSignInModule.getCurrentAccount()
        if(currentAccount != null) {
            LoggerImpl.d("[SocialV4ProviderGoogle] getMyGoogleProfile, getCurrentAccount exist.")
            handleProfile(listener, currentAccount)
        } else {
            // silentSignIn은 한 번만 시도하고, 이후에는 바로 signIn()을 사용
            if (hasTriedSilentSignIn) {
                googleSignInModule.signIn { isSuccess, message, account ->
                    if(isSuccess && account != null) {
                        LoggerImpl.d("[SocialV4ProviderGoogle] signIn(hasTriedSilentSignIn) Success.")
                        handleProfile(listener, account)
                    } else {
                        LoggerImpl.w("[SocialV4ProviderGoogle] signIn(hasTriedSilentSignIn) failed. : $message")
                        listener.onProfile(ResultAPI(
                            -8,
                            ResultAPI.Code.SocialGoogleResponseFailConnect,
                            message
                        ), arrayListOf<SocialV4GoogleProfile>())
                    }
                }
            } else {
                // Set before silentSignIn is issued and never reset in this object. A second call
                // that arrives before the first callback runs already skips the silent attempt and
                // goes to signIn.
                hasTriedSilentSignIn = true
                googleSignInModule.silentSignIn { isSuccess, message, account ->
                    if (isSuccess && account != null) {
                        LoggerImpl.d("[SocialV4ProviderGoogle] silentSignIn Success.")
                        handleProfile(listener, account)
                    } else {
                        LoggerImpl.w("[SocialV4ProviderGoogle]: silentSignIn failed. : $message\n Try signIn.")
                        // The inner lambda parameters shadow the outer ones, so `isSuccess`,
                        // `message` and `account` here refer to the interactive sign-in result.
                        googleSignInModule.signIn { isSuccess, message, account ->
                            if(isSuccess && account != null){
                                LoggerImpl.d("[SocialV4ProviderGoogle] signIn Success.")
                                handleProfile(listener, account)
                            } else {
                                LoggerImpl.w("[SocialV4ProviderGoogle] signIn failed. : $message")
                                listener.onProfile(ResultAPI(
                                    -8,
                                    ResultAPI.Code.SocialGoogleResponseFailConnect,
                                    message
                                ), arrayListOf<SocialV4GoogleProfile>())
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps one account into the list shape listeners expect. Callers only pass non-null accounts;
     * a null account would leave the listener uncalled.
     */
    private fun handleProfile(listener: SocialV4GoogleProfileListener, account: GoogleSignInModule.GoogleAccount?) {
        account?.let {
            LoggerImpl.d("[SocialV4ProviderGoogle] getMyGoogleProfile, handleProfile")
            // Success paths report a default-constructed ResultAPI, while failure paths build one
            // with -8. Callers tell them apart with isSuccess or isFailure.
            val resultAPI = ResultAPI()
            val profileList = ArrayList<SocialV4GoogleProfile>()
            val profileItem = SocialV4GoogleProfile().apply {
                // orEmpty turns missing account fields into "", so profile fields are never null.
                // For example, an account without a photo gives profileImageUrl "".
                userId = it.openId.orEmpty()
                userToken = it.openIdToken.orEmpty()
                email = it.email.orEmpty()
                displayName = it.displayName.orEmpty()
                profileImageUrl = it.photoUrl.orEmpty()
            }
            profileList.add(profileItem)

            listener.onProfile(resultAPI, profileList)
        }
    }

    /**
     * Sign-out result is only logged. isConnected turns false once the module stops reporting a
     * current account; with no module this does nothing.
     */
    override fun disconnect() {
        googleSignIn?.signOut {
                isSuccess: Boolean, message: String? -> LoggerImpl.d("SocialV4ProviderGoogle disconnect: $isSuccess($message)") }
    }

    /**
     * Google has no friend list here; "friends" is the user's own profile as a single-item list.
     */
    override fun getGoogleFriends(listener: SocialV4GoogleProfileListener): Int {
        return getMyGoogleProfile(listener)
    }

    /**
     * Returns 0 once a request has been started; the profile arrives later through the listener.
     * Returns -9 when no module exists, after calling the listener synchronously with -6 and
     * SocialGoogleCancelConnect. The plain ProviderGoogleSignIn branch always tries silentSignIn
     * first and ignores both getCurrentAccount and hasTriedSilentSignIn.
     */
    override fun getMyGoogleProfile(listener: SocialV4GoogleProfileListener): Int {
        googleSignIn?.let {
            // The lazy initializer only produces one of these two types, so one branch always runs
            // for a non-null module.
            when(it) {
                is ProviderGoogleSignIn -> it.silentSignIn { isSuccess, message, account ->
                    if (isSuccess && account != null) {
                        LoggerImpl.d("[SocialV4ProviderGoogle] silentSignIn Success.")
                        val resultAPI = ResultAPI()
                        val profileList = ArrayList<SocialV4GoogleProfile>()
                        val profileItem = SocialV4GoogleProfile().apply {
                            userId = account.openId.orEmpty()
                            userToken = account.openIdToken.orEmpty()
                            email = account.email.orEmpty()
                            displayName = account.displayName.orEmpty()
                            profileImageUrl = account.photoUrl.orEmpty()
                        }
                        profileList.add(profileItem)
                        listener.onProfile(resultAPI, profileList)
                    } else {
                        LoggerImpl.w("[SocialV4ProviderGoogle]: silentSignIn failed. : $message\n Try signIn.")
                        it.signIn { isSuccess, message, account ->
                            if (isSuccess && account != null) {
                                LoggerImpl.d("[SocialV4ProviderGoogle] signIn Success.")
                                val resultAPI = ResultAPI()
                                val profileList = ArrayList<SocialV4GoogleProfile>()
                                val profileItem = SocialV4GoogleProfile().apply {
                                    userId = account.openId.orEmpty()
                                    userToken = account.openIdToken.orEmpty()
                                    email = account.email.orEmpty()
                                    displayName = account.displayName.orEmpty()
                                    profileImageUrl = account.photoUrl.orEmpty()
                                }
                                profileList.add(profileItem)
                                listener.onProfile(resultAPI, profileList)
                            } else {
                                LoggerImpl.w("[SocialV4ProviderGoogle] signIn failed. : $message")
                                listener.onProfile(
                                    ResultAPI(
                                    -8, ResultAPI.Code.SocialGoogleResponseFailConnect, message
                                ), arrayListOf<SocialV4GoogleProfile>()
                                )
                            }
                        }
                    }
                }
                is ProviderGoogleCredentialSignIn -> getMyGoogleProfileWithGoogleCredential(it, listener)
            }

            // A non-local return from the enclosing function, so the `?: run` block is reached
            // only when googleSignIn is null.
            return 0
        } ?: run {
            listener.onProfile(ResultAPI(
                -6, ResultAPI.Code.SocialGoogleCancelConnect, "Google Sign-In is not available"
            ), arrayListOf<SocialV4GoogleProfile>())

            return -9
        }
    }

    override fun getServiceName(): String {
        // This value is sent as "service" in scheme JSON and as "service_type" in the
        // social/connect request.
        return "googleplus"
    }

    /**
     * Synchronous; error_code is always 0 and the answer is carried only by is_authorized, 1 or 0
     * from isConnected.
     */
    override fun handleSocialIsAuthorizedScheme(listener: SocialSchemeListener) {
        val jsonResult = JSONObject()

        // A put that throws is only logged; the listener still gets whatever keys were added
        // before it.
        try {
            jsonResult.put("service", serviceName)
            jsonResult.put("type", "social/is_authorized")
            jsonResult.put("error_code", 0)
            jsonResult.put("is_authorized", if(isConnected) 1 else 0)
        } catch (e: Exception) {
            LoggerImpl.w("handleSocialIsAuthorizedScheme e:${e.message}")
        }

        listener.onResult(jsonResult)
    }

    override fun handleSocialLogoutScheme(listener: SocialSchemeListener) {
        val jsonResult = JSONObject()

        try {
            jsonResult.put("service", serviceName)
            jsonResult.put("type", "social/logout")
            jsonResult.put("error_code", 0)

            // result 1 means sign-out was started, not confirmed, because disconnect's callback
            // only logs.
            if(isConnected) {
                disconnect()
                jsonResult.put("result", 1)
            } else {
                jsonResult.put("result", 0)
            }
        } catch (e: Exception) {
            LoggerImpl.w("handleSocialLogoutScheme e:${e.message}")
        }

        listener.onResult(jsonResult)
    }

    override fun handleSocialRequestFriendsScheme(listener: SocialSchemeListener) {
        val jsonResult = JSONObject()

        try {
            jsonResult.put("service", serviceName)
            jsonResult.put("type", "social/request_friends")
            // Always answers with an empty friends array.
            jsonResult.put("friends", JSONArray())
        } catch (e: Exception) {
            LoggerImpl.w("handleSocialRequestFriendsScheme e:${e.message}")
        }

        listener.onResult(jsonResult)
    }

    override fun handleSocialRequestUserProfileScheme(listener: SocialSchemeListener) {
        // Builds the response inside the profile callback, so the listener is answered
        // asynchronously. Only the first profile is used. A failed sign-in or an empty list gives
        // error_code -101, for example
        // {"service":"googleplus","type":"social/request_user_profile","error_code":-101}. If
        // building the JSON throws, an empty object is sent instead.
        getMyGoogleProfile(object: SocialV4GoogleProfileListener {
            override fun onProfile(
                resultAPI: ResultAPI,
                profileList: ArrayList<SocialV4GoogleProfile>?
            ) {
                val jsonResult = runCatching {
                    JSONObject().apply {
                        put("service", serviceName)
                        put("type", "social/request_user_profile")
                        // Null or empty lists become null here, which routes them to the -101
                        // branch.
                        val profileItem = profileList?.let { if (it.isNotEmpty()) it[0] else null }
                        if(resultAPI.isSuccess && profileItem != null) {
                            put("uid", profileItem.userId)
                            put("email", profileItem.email)
                            put("username", profileItem.displayName)
                            put("picture", profileItem.profileImageUrl)
                            put("error_code", 0)
                        } else {
                            put("error_code", -101)
                        }
                    }
                }.getOrDefault(JSONObject())
                listener.onResult(jsonResult)
            }
        })
    }

    /**
     * Same flow as the profile scheme, but it returns uid plus the account's openIdToken as
     * "token" instead of the display fields.
     */
    override fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener) {
        getMyGoogleProfile(object: SocialV4GoogleProfileListener {
            override fun onProfile(
                resultAPI: ResultAPI,
                profileList: ArrayList<SocialV4GoogleProfile>?
            ) {
                val jsonResult = runCatching {
                    JSONObject().apply {
                        put("service", serviceName)
                        put("type", "social/request_user_token")
                        val profileItem = profileList?.let { if (it.isNotEmpty()) it[0] else null }
                        if(resultAPI.isSuccess && profileItem != null) {
                            put("uid", profileItem.userId)
                            put("token", profileItem.userToken)
                            put("error_code", 0)
                        } else {
                            put("error_code", -101)
                        }
                    }
                }.getOrDefault(JSONObject())

                listener.onResult(jsonResult)
            }
        })
    }

    /**
     * Always reports a default ResultAPI and returns 0; whether the user is authorized is only in
     * the JSON string.
     */
    override fun isAuthorized(listener: SocialV4RequestListener): Int {
        val resultJson = runCatching {
            JSONObject().apply {
                put("is_authorized", if(isConnected) 1 else 0)
                put("service", serviceName)
                put("type", "social/is_authorized")
                put("error_code", 0)
            }
        }.getOrDefault(JSONObject())
        listener.onComplete(ResultAPI(), resultJson.toString())

        return 0
    }

    /**
     * True only while the module reports a current account; false when there is no module at all.
     */
    override fun isConnected(): Boolean {
        return googleSignIn?.getCurrentAccount() != null
    }

    /**
     * Obtains the profile first, which may sign the user in, and only then posts social/connect. A
     * failed profile result is forwarded with "{}". The return value is getMyGoogleProfile's 0 or
     * -9; in the -9 case the listener has already received the -6 failure.
     */
    override fun requestSocialConnect(listener: SocialV4RequestListener): Int {
        return getMyGoogleProfile(object: SocialV4GoogleProfileListener {
            override fun onProfile(
                resultAPI: ResultAPI,
                profileList: ArrayList<SocialV4GoogleProfile>?
            ) {
                if(resultAPI.isFailure()) {
                    listener.onComplete(resultAPI, JSONObject().toString())
                } else {
                    runCatching {
                        val json = JSONObject()
                        json.put("service_type", serviceName)
                        // Reads the module's current account again rather than profileList, so
                        // user_data reflects what the module reports at this moment.
                        json.put("user_data", getUserDataFromGoogleSignInApi())

                        SocialHiveImpl.asyncRequest("social/connect", json, object: SocialHive.AsyncRequestListener {
                            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                                // A null server payload is replaced with an empty object, so the
                                // listener always gets a JSON string.
                                listener.onComplete(result, (responseJsonData ?: JSONObject()).toString())
                            }
                        })
                    }
                }
            }
        })
    }

    /**
     * Shared by all calls to this singleton, but only the credential flow reads or writes it.
     */
    private var hasTriedSilentSignIn: Boolean = false
    /**
     * Builds the user_data object for social/connect. The keys differ from the scheme response:
     * "screen_name" here versus "username" there. Fields are put without orEmpty, so a null field
     * leaves its key out. Without a current account, it returns an error object with error_code
     * 2003 instead of user fields.
     */
    fun getUserDataFromGoogleSignInApi(): JSONObject {
        val result = JSONObject()
        val personNullable = googleSignIn?.getCurrentAccount()

        if(personNullable != null) {
            runCatching {
                result.apply {
                    put("uid", personNullable.openId)
                    put("email", personNullable.email)
                    put("screen_name", personNullable.displayName)
                    put("picture", personNullable.photoUrl)
                }
            }.onFailure {
                // A failed put is only logged; the partly filled object is still returned.
                LoggerImpl.w("getUserDataFromGoogleSignInApi e:${it.message}")
            }
        } else {
            runCatching {
                result.apply {
                    put("service", serviceName)
                    put("type", "social/request_user_profile")
                    put("error_code", 2003)
                    put("error_msg", "Can not get current Person.")
                }
            }.onFailure {
                LoggerImpl.w("getUserDataFromGoogleSignInApi e:${it.message}")
            }
        }

        return result
    }
}
