/*
 * Logs a user in with Facebook by asking the SocialV4 Facebook adapter for the user's own profile
 * and keeping its uid as providerUserId. The profile is cached in profileFacebook, and getProfile
 * later copies it into userName and userProfileImage before deferring to the base class. Every
 * adapter request goes through facebookProfiles. Login and logout results go back through
 * toMainThread, while getFriends posts to mainThreadHandler itself. Reading isLogIn always re-asks
 * the adapter whether it is connected.
 */
package com.galvivo.authv4.provider

import android.text.TextUtils
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.logger.LoggerImpl
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter.SocialV4FacebookProfile

internal object AuthV4ProviderFacebook : AuthV4ProviderAdapter(AuthV4.ProviderType.FACEBOOK) {
    private var loggedIn: Boolean = false
    private var profileFacebook: SocialV4FacebookProfile? = null

    // The Facebook SDK sits behind the SocialV4 Facebook adapter, which only a Facebook module
    // registers; without it every call answers library-missing. The adapter exposes no access
    // token, so userToken keeps the base's stored value.
    private val facebook: SocialV4ProviderAdapter?
        get() = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)

    /**
     * Runs an adapter member such as getMyFacebookProfile with a listener that forwards onProfile
     * straight to block. When no adapter is registered, block is called at once on the caller's
     * thread with -13 and a null list.
     */
    private fun facebookProfiles(
        request: SocialV4ProviderAdapter.(SocialV4ProviderAdapter.SocialV4FacebookProfileListener) -> Unit,
        block: (ResultAPI, ArrayList<SocialV4FacebookProfile>?) -> Unit
    ) {
        val adapter = facebook
            ?: return block(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "[Provider Facebook] Facebook library missing."), null)
        adapter.request(object : SocialV4ProviderAdapter.SocialV4FacebookProfileListener {
            override fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4FacebookProfile>?) =
                block(resultAPI, profileList)
        })
    }

    override var isLogIn: Boolean
        get() {
            // Each read overwrites loggedIn with the adapter's connection state, or false without
            // an adapter, so a value set through the setter lasts only until the next read.
            loggedIn = facebook?.isConnected() ?: false
            return loggedIn
        }
        set(value) {
            loggedIn = value
        }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] Login")

        facebookProfiles(SocialV4ProviderAdapter::getMyFacebookProfile) { resultApi, listProfile ->
            LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] Login$resultApi")

            var responseApi: ResultAPI = resultApi

            if(responseApi.isSuccess() && listProfile != null) {
                // Only a list of exactly one profile updates the uid and login state; zero or
                // several profiles leave providerUserId as it was.
                if(listProfile.isNotEmpty() && listProfile.size == 1) {
                    val profile: SocialV4FacebookProfile = listProfile[0]
                    myProviderInfo.providerUserId = profile.uid
                    isLogIn = true
                    profileFacebook = profile
                }
                // Success still needs a non-empty providerUserId; a single profile with an empty
                // uid turns the result into -8 invalid response data.
                if(TextUtils.isEmpty(myProviderInfo.providerUserId)) {
                    responseApi = ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4FacebookInvalidResponseData,
                        "facebook profile uid is empty."
                    )
                }
            } else {
                // Maps two SocialV4 failure codes onto AuthV4 codes: a cancel becomes -6 and a
                // response failure becomes -8 with the adapter's message. Any other failure
                // reaches the listener unchanged.
                when(responseApi.getCode()) {
                    ResultAPI.Code.SocialFacebookCancelGetProfile -> {
                        responseApi =
                            ResultAPI(
                                -6,
                                ResultAPI.Code.AuthV4FacebookCancel,
                                "Login is canceled!"
                            )
                    }

                    ResultAPI.Code.SocialFacebookResponseFailGetProfile -> {
                        responseApi =
                            ResultAPI(
                                -8,
                                ResultAPI.Code.AuthV4FacebookResponseError,
                                responseApi.getErrorMessage()
                            )
                    }

                    else -> {
                        /* keep the error as it is */
                    }
                }
            }
            LoggerImpl.dL(AuthV4.TAG, "[Provider Facebook] providerInfo: $myProviderInfo")
            LoggerImpl.dR(AuthV4.TAG, "[Provider Facebook] providerInfo")
            toMainThread(responseApi, listener)
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] Logout")
        // With no adapter, the disconnect is skipped, but the id and flag are still cleared and
        // the listener always gets a default ResultAPI.
        facebook?.disconnect()
        myProviderInfo.providerUserId = ""
        isLogIn = false

        val result = ResultAPI()
        toMainThread(result, listener)
    }

    override fun logout(
        listener: ProviderLogoutListener,
        bRemoveProviderAlso: Boolean
    ) {
        // bRemoveProviderAlso has no effect here: this behaves exactly like the plain logout.
        logout(listener)
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider ${idpType}] getProfile.")
        // Before any login that kept a profile, both fields are set to null.
        userProfileImage = profileFacebook?.profileImageUrl
        userName = profileFacebook?.username
        super.getProfile(listener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] getFriends")

        facebookProfiles(SocialV4ProviderAdapter::getFacebookFriends) { result, list ->
            var memberIds: ArrayList<String>? = null
            val resultApi: ResultAPI

            // On success the listener always gets a non-null list, which is empty when Facebook
            // returned null or no friends, with code 0. On failure the adapter's own result is
            // replaced by -8 and the list stays null.
            if (result.isSuccess()) {
                memberIds = ArrayList<String>()
                if (list == null || list.isEmpty() || list.size <= 0) {
                    LoggerImpl.w(AuthV4.TAG, "[Provider Facebook] getFriends Friend : 0.")
                    resultApi =
                        ResultAPI(
                            0,
                            ResultAPI.Code.Success,
                            "[Provider Facebook] getFriends Friend : 0."
                        )
                } else {
                    val size = list.size
                    for (i in 0 until size) {
                        memberIds.add(list[i].uid)
                    }
                    resultApi = ResultAPI()
                }
            } else {
                LoggerImpl.w(AuthV4.TAG, "[Provider Facebook] getFriends Fail.")
                resultApi =
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4FacebookResponseFailGetFriends,
                        "[Provider Facebook] getFriends Fail."
                    )
            }
            // Keeps a fixed reference for the posted lambda, which runs later on the main thread.
            val friendIds = memberIds
            mainThreadHandler.post {
                listener.onProviderFriendsListener(resultApi, friendIds)
            }
        }
    }

    /**
     * Facebook always reports a provisional key, whereas the Google provider checks its server
     * client id.
     */
    override val isProvisionalKey: Boolean
        get() = true
}
