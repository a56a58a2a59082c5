/*
 * Exposes the SDK's social features as one singleton that other code calls directly. Each entry
 * point first checks that authentication is initialized. It then either opens a UI activity driven
 * by a lifecycle object (dialogs, hub, guest pages) or calls HiveGraph and LoginCenter and passes
 * the outcome to the caller's listener. Profile and message paths convert between vids and uids,
 * checking HiveUserCache before LoginCenter, and write resolved profiles back to the cache.
 * asyncRequest maps string subpaths onto the private request methods. Shared state is the
 * hub-in-progress flag, the clear-background flag, the guest-button flag and a synchronized
 * uid-to-vid map filled while sending messages.
 */
package com.galvivo.social

import android.content.Intent
import android.text.TextUtils
import androidx.collection.ArrayMap
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.SocialHive
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthNetwork
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Crypto
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveSocial
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.logincenter.GetVid
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections

/**
 * Stateful singleton: every caller shares the flags and the uid-to-vid map below. Most public
 * methods return an Int status at once, and the real result reaches the listener later, often from
 * a worker thread.
 */
object SocialHiveImpl : HiveSocial {

    /**
     * Maximum number of uids sent in one profileGetUser or profileGetUserEx call. The paging loops
     * compute pages as 1 + count / 300 when count exceeds 300, else 1. For example, 301 uids give
     * 2 pages and 600 give 3 pages, where the third page is empty and skipped.
     */
    private const val PROFILE_LIST_PAGE_SIZE: Int = 300

    /**
     * Maps uids to vids learned while sending messages, and is read back by getVidFromUidWithMap.
     * Worker threads write to this synchronized map.
     */
    private val uidToVid = Collections.synchronizedMap(hashMapOf<String, String>())

    /**
     * Set to true only by setAuthDialogClear; nothing in this object sets it back to false. While
     * it is true, authHub leaves the hive_ui_clear_background extra off its intent, so the
     * launched activity falls back to whatever default it uses for a missing extra.
     */
    internal var isClear: Boolean = false
    /**
     * Re-entry guard shared by authHub, logoutHub, guestAcquireUid and guestBind. Each of them
     * refuses with -8 while it is true and sets it before launching. This object never clears it,
     * so another flow must reset it before any of these four can run again.
     */
    internal var isAuthHubInProgress = false

    /**
     * Plain stored switch with a setter and getter pair; nothing in this object reads it when
     * building dialogs.
     */
    private var isShowGuestLoginButton = false

    /**
     * Interface entry point for callers that only want a ResultAPI back. It passes a null data
     * listener, so only onShowHiveDialog fires.
     */
    override fun showHiveDialog(
        hiveDialogType: SocialHive.HiveDialogType,
        vid: String,
        additionalInfo: String?,
        listener: SocialHive.ShowHiveDialogListener
    ) {
        internalShowHiveDialog(hiveDialogType, vid, additionalInfo, listener, null)
    }

    /**
     * Overload for callers that want the dialog's JSON data too. It passes a null result listener,
     * so only onShowHiveDialogWithData fires.
     */
    fun showHiveDialog(
        hiveDialogType: SocialHive.HiveDialogType,
        vid: String,
        additionalInfo: String?,
        listener: SocialHive.ShowHiveDialogDataListener
    ) {
        internalShowHiveDialog(hiveDialogType, vid, additionalInfo, null, listener)
    }

    /**
     * Opens the social web page for an arbitrary subpath. When not initialized, it reports -7
     * through the listener and also returns -9, so callers see both signals. Otherwise it returns
     * 0 once the activity launch is requested, before the dialog produces any result.
     */
    override fun showHiveDialog(subpath: String, listener: SocialHive.ShowHiveDialogDataListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onShowHiveDialogWithData(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        LoggerImpl.i("showHiveDialog subpath : $subpath")

        showHiveSocialDialog(subpath, listener)
        return 0
    }

    /**
     * One-way switch that makes later authHub calls skip the clear-background extra;
     * getAuthDialogClear reads it back.
     */
    fun setAuthDialogClear() {
        isClear = true
    }

    fun getAuthDialogClear(): Boolean {
        return isClear
    }

    /**
     * Starts the hub login flow in a UI activity and returns before it completes. A second call
     * while the flag is set returns -8 without launching. The flag is raised before launch so that
     * rapid repeat calls are refused.
     */
    fun authHub(jsonData: JSONObject?, listener: SocialHive.ShowPeppermintDialogListener): Int {
        if (isAuthHubInProgress) {
            LoggerImpl.i("authHub is already process")
            return -8
        }

        isAuthHubInProgress = true

        // The background is made clear only when no peppermint value is stored, i.e. when getValue
        // yields null or an empty string.
        val isEmptyPeppermint = TextUtils.isEmpty(Property.INSTANCE.getValue(SocialKeys.PEPPERMINT))

        val intent = Intent()
        // When setAuthDialogClear was called earlier, the extra is omitted entirely rather than
        // written as false.
        if (!isClear) {
            intent.putExtra("hive_ui_clear_background", isEmptyPeppermint)
        }

        // Uses the most recently tracked activity as the launch host. AuthHubActivityLifecycle
        // receives jsonData and the listener and owns the rest of the flow, including the callback
        // to the caller.
        HiveUiActivity.launch(
                HiveActivity.recentActivity,
                intent,
                AuthHubActivityLifecycle(jsonData, listener)
        )

        LoggerImpl.i("authHub return ResultAPI.PeppermintErrCode.HUB_E_SUCCESS")
        // 0 only means the launch was requested; the hub outcome arrives later through the
        // listener.
        return 0
    }

    /**
     * Same guard-and-launch pattern as authHub, but the clear-background extra is always written
     * here, ignoring isClear. The outcome is delivered by LogoutHubLifecycle.
     */
    fun logoutHub(listener: SocialHive.ShowPeppermintDialogListener): Int {
        if (isAuthHubInProgress) {
            LoggerImpl.i("logoutHub is already process")
            return -8
        }

        isAuthHubInProgress = true

        val isEmptyPeppermint = TextUtils.isEmpty(Property.INSTANCE.getValue(SocialKeys.PEPPERMINT))

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", isEmptyPeppermint)

        HiveUiActivity.launch(
                HiveActivity.recentActivity,
                intent,
                LogoutHubLifecycle(listener)
        )

        LoggerImpl.i("logoutHub return ResultAPI.PeppermintErrCode.HUB_E_SUCCESS")

        return 0
    }

    /**
     * Opens the guest-acquire page through showGuestApiDialog, which always launches with an
     * opaque background. The listener is wrapped in GuestAcquireUidDataListener, which turns
     * dialog data into the callback to the caller.
     */
    fun guestAcquireUid(listener: SocialHive.ShowPeppermintDialogListener): Int {
        if (isAuthHubInProgress) {
            LoggerImpl.i("guestAcquireUid is already process")
            return -8
        }

        isAuthHubInProgress = true

        val url = UrlManager.SocialWeb.guestAcquire
        showGuestApiDialog(url, GuestAcquireUidDataListener(listener))

        LoggerImpl.i("logoutHub return ResultAPI.PeppermintErrCode.HUB_E_SUCCESS")

        return 0
    }

    /**
     * Builds the bind URL from the two uids as raw path segments, without encoding. For example,
     * guest "10" and candidate "20" give guestBind + "/10/20".
     */
    fun guestBind(guestUid: String, candidateUid: String, listener: SocialHive.ShowPeppermintDialogListener): Int {
        if (isAuthHubInProgress) {
            LoggerImpl.i("guestBind is already process")
            return -8
        }

        isAuthHubInProgress = true

        val url = UrlManager.SocialWeb.guestBind + "/" + guestUid + "/" + candidateUid
        showGuestApiDialog(url, GuestBindDataListener(listener))

        LoggerImpl.i("guestBind return ResultAPI.PeppermintErrCode.HUB_E_SUCCESS")

        return 0
    }

    fun setGuestLoginButton(isShow: Boolean) {
        isShowGuestLoginButton = isShow
    }

    fun getGuestLoginButton(): Boolean {
        return isShowGuestLoginButton
    }

    /**
     * Resolves vids to profiles on a worker thread and replies once through the listener. Cached
     * vids reuse their cached uid, and the rest go to LoginCenter.getUid. All resolved uids are
     * fetched with HiveGraph.users. Any vid left unresolved comes back as a placeholder profile
     * with uid null.
     */
    fun getProfiles(vidLists: Array<String>?, listener: SocialHive.ProfileListener?) {
        if (!AuthImpl.isInitialize) {
            listener?.onProfile(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return
        }

        // Both checks run on the caller's thread, so these two errors arrive synchronously, before
        // any thread starts.
        if (vidLists == null || vidLists.isEmpty()) {
            listener?.onProfile(ResultAPI(-1, Code.SocialHIVEInvalidParamGetProfiles, "Request vidLists is null or empty"), null)
            return
        }

        // The work runs on a separate thread because LoginCenter's request() returns its response
        // directly, which means the thread waits on the network.
        Thread {
            // A mutable copy of the caller's vids. Every resolved vid is removed from it, so at
            // the end it holds exactly the vids that need placeholder profiles.
            val requestVidList = ArrayList(vidLists.toMutableList())
            // Keyed by uid, so two vids that resolve to the same uid keep only the last vid
            // written.
            val requestUidToVidMap = ArrayMap<String, String>()

            // 캐시에 있는 vid는 캐시의 uid를 사용.
            vidLists.forEach { vid ->
                HiveUserCache.getProfileByVID(vid)?.let { profile ->
                    requestVidList.remove(vid)
                    requestUidToVidMap.put(profile.uid, vid)
                }
            }

            // The network lookup is skipped entirely when the cache answered every vid.
            if (requestVidList.isNotEmpty()) {
                // LoginCenter로 uid List 가져오기

                val getUidResponse = AuthNetwork.LoginCenter.getUid(requestVidList).request()

                getUidResponse.let {
                    if (it.response.isSuccess) {
                        // The server's uid list is paired with the request by position. Any length
                        // difference makes that pairing impossible, so the whole call fails
                        // instead of guessing.
                        if (requestVidList.size != it.response.uidList.size) {
                            listener?.onProfile(ResultAPI(-1, Code.SocialHIVEInvalidParamGetProfiles, "Request vidLists has not vaild vid"), null)
                            return@Thread
                        }
                        else {
                            // Pairs by position: uidList[i] belongs to requestVidList[i]. A blank
                            // uid or "0" is not mapped, so that vid stays pending and later gets a
                            // placeholder. For example, vids [a,b] with uids ["7","0"] map only
                            // 7→a.
                            for (i in 0 until it.response.uidList.size) {
                                val r_uid = it.response.uidList[i]
                                val r_vid = requestVidList[i]

                                if (r_uid.isNotBlank() && r_uid != "0") {
                                    requestUidToVidMap.put(r_uid, r_vid)
                                }
                            }
                        }
                    }
                    else {
                        // LoginCenter's error text is passed through as the message, with -8.
                        listener?.onProfile(ResultAPI(-8, Code.SocialHIVEResponseFailGetProfiles, it.response.error), null)
                        return@Thread
                    }

                }

            }

            // Social의 users API로 유저 정보 가져오기

            HiveGraph.users(requestUidToVidMap.keys) { resultApi, users, profileList ->
                if (resultApi.isFailure) {
                    // The users call failed. Nothing is cached, and the caller receives the
                    // server's error message with -8.
                    listener?.onProfile(ResultAPI(-8, Code.SocialHIVEResponseFailGetProfiles, users.response.errorMsg), null)
                    return@users
                }

                // Every requested uid must come back exactly once. For example, asking for 3 uids
                // and getting 2 profiles fails the whole call with -1, even though 2 profiles were
                // found.
                if (profileList.size != requestUidToVidMap.size) {
                    listener?.onProfile(ResultAPI(-1, Code.SocialHIVEResponseFailGetProfiles, "Response profile does not match vid count"), null)
                    return@users
                }

                val profiles = ArrayList<SocialHive.ProfileHive>()
                profileList.forEach {
                    // The vid is restored from the uid map because the users response carries uids
                    // only. Removing the vid afterwards marks it as answered.
                    it.vid = requestUidToVidMap[it.uid]     // 입력받은 리스트의 순서와 다를 수 있음.
                    profiles.add(it)
                    it.vid?.let { vid -> requestVidList.remove(vid) }
                }

                // Caching happens before placeholders are appended, so placeholder entries with a
                // null uid never reach HiveUserCache.
                HiveUserCache.addProfiles(profiles)

                // Each vid still pending becomes a bare profile with only vid set. Callers
                // therefore get one entry per requested vid, but not in request order.
                if (requestVidList.isNotEmpty()) {
                    requestVidList.forEach {
                        profiles.add(SocialHive.ProfileHive().apply {
                            vid = it
                            uid = null
                        })
                    }
                }

                listener?.onProfile(ResultAPI(), profiles)
            }
        }
        .start()
    }

    /**
     * Variant of getProfiles that uses usersInfo and then enriches names and images through paged
     * profileGetUser calls. It returns -9 for not-initialized and for a null or empty list, each
     * after notifying the listener. It returns 0 once the worker thread is started.
     */
    fun requestUsersInfoWithVidList(vidList: Array<String>?, listener: SocialHive.ProfileListener): Int {
        LoggerImpl.i("requestUsersInfoWithVidList")

        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        if (vidList == null || vidList.isEmpty()) {
            listener.onProfile(ResultAPI(-1, Code.SocialHIVEInvalidParamGetProfiles, "VidList is null or empty"), null)
            return -9
        }

        Thread {
            // Same pending-list technique as getProfiles: vids are removed as they resolve, and
            // whatever remains becomes a placeholder.
            val requestVidList = ArrayList(vidList.toMutableList())
            val requestUIdListWithToVidMap = ArrayMap<String, String>()

            // 캐시에 있는 vid는 캐시의 uid를 사용.
            vidList.forEach { vid ->
                HiveUserCache.getProfileByVID(vid)?.let { profile ->
                    requestVidList.remove(vid)
                    requestUIdListWithToVidMap.put(profile.uid, vid)
                }
            }

            if (requestVidList.isNotEmpty()) {
                // LoginCenter로 uid List 가져오기

                val getUidResponse = AuthNetwork.LoginCenter.getUid(requestVidList).request()

                getUidResponse.let {
                    // Unlike getProfiles, the failure check comes first here, but the outcomes
                    // match: -8 with the server error, and nothing cached.
                    if (!it.response.isSuccess) {
                        listener.onProfile(ResultAPI(-8, Code.SocialHIVEResponseFailGetProfiles, it.response.error), null)
                        return@Thread
                    }

                    // Any length difference breaks positional pairing, so the call fails with -1.
                    if (requestVidList.size != it.response.uidList.size) {
                        listener.onProfile(ResultAPI(-1, Code.SocialHIVEInvalidParamGetProfiles, "Invalid vidlist"), null)
                        return@Thread
                    }

                    // Positional pairing as in getProfiles; a blank uid or "0" leaves its vid
                    // pending.
                    for (i in 0 until it.response.uidList.size) {
                        val r_uid = it.response.uidList[i]
                        val r_vid = requestVidList[i]

                        if (r_uid.isNotBlank() && r_uid != "0") {
                            requestUIdListWithToVidMap.put(r_uid, r_vid)
                        }
                    }
                }
            }

            // Social의 users/info API로 유저 정보 가져오기

            HiveGraph.usersInfo(requestUIdListWithToVidMap.keys) { resultApi, users, profileList ->
                if (resultApi.isFailure) {
                    // The usersInfo failure path passes the server error message and -8; no paging
                    // runs.
                    listener.onProfile(ResultAPI(-8, Code.SocialHIVEResponseFailGetProfiles, users.response.errorMsg), null)
                    return@usersInfo
                }

                // An empty profile list is treated as failure here, whereas getProfiles only
                // checks counts.
                if (profileList.size == 0) {
                    listener.onProfile(ResultAPI(Code.SocialHIVEResponseFailGetProfiles, "ProfileList is empty."), null)
                    return@usersInfo
                }

                // A second thread runs the paging loop so that the usersInfo callback returns
                // promptly. Only this thread touches profilesWithVid and requestVidList after this
                // point.
                Thread {
                    val profilesWithVid = ArrayList<SocialHive.ProfileHive>()
                    val uidListCount = requestUIdListWithToVidMap.size
                    // Page count example: 250 uids give 1 page, 301 give 2, and 600 give 3. The
                    // last page of an exact multiple is empty and skipped by the isNotEmpty check.
                    val uidListPages = if (uidListCount > PROFILE_LIST_PAGE_SIZE) {
                        1 + requestUIdListWithToVidMap.size / PROFILE_LIST_PAGE_SIZE
                    } else 1

                    var pageCnt = 0
                    while (pageCnt < uidListPages) {
                        // The keys are copied to an array on every page. The map is not modified
                        // during the loop, so each page sees the same ordering.
                        val targetUidList = getPagedUidList(requestUIdListWithToVidMap.keys.toTypedArray(), pageCnt, PROFILE_LIST_PAGE_SIZE)

                        if (targetUidList.isNotEmpty()) {
                            // profileGetUser reports success through res.isSuccess, while the Ex
                            // variant used elsewhere reports it through res == 0.
                            HiveGraph.profileGetUser(targetUidList) { res, profileGetUser, profileGetUserList ->
                                if (res.isSuccess) {
                                    // Matches returned user info to usersInfo profiles by uid,
                                    // which costs profiles times entries comparisons per page. A
                                    // profile with no matching entry is never added to
                                    // profilesWithVid, so its vid stays pending and is answered
                                    // with a placeholder.
                                    for (userInfo in profileGetUserList) {
                                        for (profileHive in profileList) {
                                            if (profileHive.uid.equals(userInfo.userId)) {
                                                profileHive.profileImageUrl = userInfo.profileImg
                                                profileHive.userName = userInfo.profileName
                                                profileHive.vid = requestUIdListWithToVidMap[profileHive.uid]
                                                profilesWithVid.add(profileHive)
                                                profileHive.vid?.let { vid -> requestVidList.remove(vid) }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        pageCnt++
                    }

                    // Only profiles that were enriched by profileGetUser are cached; placeholders
                    // are added after this step.
                    HiveUserCache.addProfiles(profilesWithVid)

                    if (requestVidList.isNotEmpty()) {
                        requestVidList.forEach {
                            profilesWithVid.add(SocialHive.ProfileHive().apply {
                                vid = it
                                uid = null
                            })
                        }
                    }

                    // The result is always success here, even when every entry is a placeholder.
                    listener.onProfile(ResultAPI(), profilesWithVid)
                }.start()
            }
        }.start()

        return 0
    }

    /**
     * Fetches the signed-in user's profile without creating a thread of its own. On success it
     * caches the profile and returns a one-element list with the server's ResultAPI. A null
     * profile or a failure both produce the same GetMyProfile error with no data.
     */
    fun getMyProfile(listener: SocialHive.ProfileListener) {
        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return
        }

        HiveGraph.userMe { resultApi, userMe, profileHive ->
            if (resultApi.isSuccess && profileHive != null) {
                val profiles = arrayListOf(profileHive)
                HiveUserCache.addProfile(profileHive)
                listener.onProfile(resultApi, profiles)
            }
            else {
                listener.onProfile(ResultAPI(Code.SocialHIVEResponseFailGetMyProfile, ""), null)
            }
        }
    }

    /**
     * Fetches the signed-in user with userMeEx on a worker thread, then refreshes the image and
     * name through profileGetUserEx. Returns -9 only when not initialized, and otherwise 0 before
     * any network call finishes.
     */
    fun getMyProfileEx(listener: SocialHive.ProfileListener): Int {
        LoggerImpl.i("getMyProfileEx")

        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        Thread {
            HiveGraph.userMeEx { resultApi, userMeEx, profileHive ->
                if (resultApi.isFailure) {
                    listener.onProfile(ResultAPI(-8, Code.SocialHIVEResponseFailGetProfiles, userMeEx.response.errorMsg), null)
                    return@userMeEx
                }

                // The uid is required because the refresh call is keyed by it. A missing profile
                // or uid ends with a GetMyProfile error carrying a message.
                if (profileHive != null && !profileHive.uid.isNullOrEmpty()) {
                    // profileGetUserEx API로 본인 profile 정보 업데이트
                    HiveGraph.profileGetUserEx(arrayListOf(profileHive.uid!!)) { res, profileGetUserMe, profileGetUserMes ->
                        if (res == 0) {
                            // When the refresh fails (res != 0), the loop is skipped and the
                            // unrefreshed userMeEx profile is still cached and returned as
                            // success.
                            for (userInfo in profileGetUserMes) {
                                if (profileHive.uid.equals(userInfo.userId)) {
                                    profileHive.profileImageUrl = userInfo.profileImg
                                    profileHive.userName = userInfo.profileName
                                }
                            }
                        }

                        HiveUserCache.addProfile(profileHive)
                        val profiles = arrayListOf(profileHive)
                        listener.onProfile(ResultAPI(), profiles)
                    }
                }
                else {
                    listener.onProfile(ResultAPI(Code.SocialHIVEResponseFailGetMyProfile, "My profile info is null or empty."), null)
                }
            }
        }.start()

        return 0
    }

    /**
     * Changes the display name through userModify. A null or blank name is rejected with -1 before
     * any request. On success the listener receives Code.Success with no profile list, so callers
     * must refetch to see the new name.
     */
    fun setMyProfile(displayName: String?, listener: SocialHive.ProfileListener) {
        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return
        }

        if (displayName.isNullOrBlank()) {
            listener.onProfile(ResultAPI(-1, Code.SocialHIVEResponseFailSetMyProfile, ""), null)
            return
        }

        HiveGraph.userModify(displayName) { result, userModify ->
            if (result.isSuccess) {
                listener.onProfile(ResultAPI(0, Code.Success, ""), null)
            }
            else {
                listener.onProfile(ResultAPI(Code.SocialHIVEResponseFailSetMyProfile, result.message), null)
            }
        }
    }

    /**
     * The asyncRequest counterpart of setMyProfile. It returns -9 only when not initialized. A
     * blank name is reported to the listener but returns 0, so the caller's return value does not
     * show that rejection.
     */
    private fun setMyProfileEx(displayName: String?, listener: SocialHive.ProfileListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        if (displayName.isNullOrBlank()) {
            listener.onProfile(ResultAPI(-1, Code.SocialHIVEResponseFailSetMyProfile, ""), null)
            return 0
        }

        HiveGraph.userModify(displayName) { result, userModify ->
            if (result.isSuccess) {
                listener.onProfile(ResultAPI(0, Code.Success, ""), null)
            }
            else {
                listener.onProfile(ResultAPI(Code.SocialHIVEResponseFailSetMyProfile, result.message), null)
            }
        }

        return 0
    }

    /**
     * Runs getOauthAccessToken on the IO dispatcher and returns 0 right away. The token JSON
     * therefore reaches the listener on a background thread, and getOauthAccessToken's own return
     * value is discarded.
     */
    fun refreshOauthAccessToken(listener: SocialHive.AsyncRequestListener): Int {
        CoroutineScope(Dispatchers.IO).launch {
            getOauthAccessToken(listener)
        }
        return 0
    }

    /**
     * Public shortcut that calls the private getFriendsEx with no extra paging parameters.
     */
    fun getFriendsEx(friendType: SocialHive.FriendType, listener: SocialHive.ProfileListener) : Int {
        return getFriendsEx(friendType, null, listener)
    }

    fun getFriends(friendType: SocialHive.FriendType, listener: SocialHive.ProfileListener) {
        getFriends(friendType, null, listener)
    }

    /**
     * Forwards the invitation query to HiveGraph. On failure the server data is dropped and a
     * fixed GetFriends network error is sent with null data.
     */
    fun getInvitations(getFriendsParam: SocialHive.GetFriendsParam?, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        HiveGraph.getInvitations(getFriendsParam) { resultApi, resultData ->
            if (resultApi.isSuccess) {
                listener.onComplete(ResultAPI(), resultData)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorGetFriends, ""), null)
            }
        }

        return 0
    }

    /**
     * Routes a subpath string to a handler and returns that handler's status. Handlers that need a
     * body return -9 when jsonData is null or when parsing it into the typed parameter throws.
     * Subpaths not listed go either to requestUserProfile (the "user/<int>" form) or to
     * requestUndefinedRequest.
     */
    fun asyncRequest(subPath: String, jsonData: JSONObject?, listener: SocialHive.AsyncRequestListener): Int {
        when (subPath) {
            "aca_login_play_games_service" ->                 return requestAcaLoginPlayGamesService(jsonData, listener)
            "aca_login_play_games_service_set" ->             return requestAcaLoginPlayGamesServiceSet(jsonData, listener)

            "savedata/download" ->                  return requestDownloadSaveData(listener)
            "savedata/upload" -> {
                // A null jsonData skips the let block, and an exception from toDataModel is
                // swallowed after printing. Either way control reaches the -9 below, and the
                // listener is never called.
                jsonData?.let {
                    try {
                        val requestData = SocialHive.UploadSaveDataParam()
                        requestData.toDataModel(jsonData)

                        return requestUploadSaveData(requestData, listener)
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                return -9
            }
            "savedata/delete" ->                    return requestDeleteSaveData(listener)
            "guest/create" ->                       return requestGuestCreate(listener)
            "guest/auth" -> {
                jsonData?.let {
                    try {
                        val requestData = SocialHive.GuestAuthParam()
                        requestData.toDataModel(jsonData)

                        return requestGuestAuth(requestData, listener)
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                return -9
            }

            "device/registered" ->              return getDeviceRegistered(listener)
            "aca_user_quit_request" ->                         return requestUserDelete(listener)
            "user/me" ->                        return getMyProfileEx(AsyncRequestSelfProfileListener(subPath, listener))
            "user/me/notifications" ->          return requestUserMeNotification(listener)
            "user/modify_info" -> {
                try {
                    // Only bodies containing a "comment" key are accepted; its string value
                    // becomes the new display name through setMyProfileEx.
                    if (jsonData?.has("comment") == true && jsonData.optString("comment") != null) {
                        return setMyProfileEx(jsonData.optString("comment"),
                            AsyncRequestCommentProfileListener(subPath, jsonData, listener))
                    }
                    else
                        return -9
                }
                catch (e: Exception) {
                    e.printStackTrace()
                    return -9
                }
            }

            "friends" ->                        return getFriendsEx(SocialHive.FriendType.ALL_GAME, AsyncRequestFriendProfileListener(subPath, listener))
            "friends/game" ->                   return getFriendsEx(SocialHive.FriendType.IN_GAME, AsyncRequestFriendDetailProfileListener(subPath, listener))
            "friends/other" ->                  return getFriendsEx(SocialHive.FriendType.OUT_GAME, AsyncRequestFriendRequestProfileListener(subPath, listener))
            "message/noticount" ->              return requestMessageNotiCount(listener)
            "guest/status_savedata" -> {
                jsonData?.let {
                    try {
                        val requestData = SocialHive.GuestStatusSaveDataParam()
                        requestData.toDataModel(jsonData)

                        return requestGuestStatusSaveData(requestData, listener)
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                return -9
            }
            "message/write" -> {
                jsonData?.let {
                    try {
                        val messageContent = SocialHive.MessageContent()
                        messageContent.toDataModel(jsonData)

                        return sendMessageExWithUid(messageContent, AsyncRequestSendMessageListener(subPath, listener))
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                return -9
            }
            "friends/request" -> {
                jsonData?.let {
                    try {
                        val requestData = SocialHive.FriendsRequestParam()
                        requestData.toDataModel(jsonData)

                        return requestFriends(requestData, listener)
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                return -9
            }
            "friends/reject_request" -> {
                jsonData?.let {
                    try {
                        val requestData = SocialHive.FriendsRejectRequestParam()
                        requestData.toDataModel(jsonData)

                        return requestFriendsReject(requestData, listener)
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                return -9
            }
            "friends/receive_list" -> {
                jsonData?.let {
                    try {
                        val requestData = SocialHive.FriendsReceiveListParam()
                        requestData.toDataModel(jsonData)

                        return requestFriendsReceiveList(requestData, listener)
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                return -9
            }
            "friends/facebook" -> {
                jsonData?.let {
                    try {
                        val requestData = SocialHive.FriendsFacebookRequestParam()
                        requestData.toDataModel(jsonData)

                        return requestFriendsFacebook(requestData, listener)
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                return -9
            }
            "social/connect" ->             return requestSocialConnect(jsonData, listener)
            "wall/write" -> {
                jsonData?.let {
                    try {
                        val requestData = SocialHive.WallWriteParam()
                        requestData.toDataModel(jsonData)

                        return requestWallWrite(requestData, listener)
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                return -9
            }
            "users" -> {
                try {
                    // The body must carry "uid_list" as a JSON array; getJSONArray throws
                    // otherwise, which the catch below turns into -9. Each element is read with
                    // optString into a same-length string array.
                    if (jsonData != null && jsonData.has("uid_list")) {
                        // fill up UID values from api parameter
                        val jsonArray = jsonData.getJSONArray("uid_list")
                        val uidList = Array(jsonArray.length()) { "" }.apply {
                            for (i in 0 until jsonArray.length()) {
                                this[i] = jsonArray.optString(i)
                            }
                        }

                        return requestUsersInfoWithUidList(uidList, AsyncRequestUsersProfileListener(subPath, listener))
                    }

                    return -9
                }
                catch (e: Exception) {
                    e.printStackTrace()
                    return -9
                }
            }
            "upload/image_with_json" -> {
                jsonData?.let {
                    try {
                        val requestData = SocialHive.UploadImageParam()
                        requestData.toDataModel(jsonData)

                        return requestUploadImage(requestData, listener)
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                return -9
            }

            "message/get_invitations" -> {
                jsonData?.let {
                    try {
                        val requestData = SocialHive.GetFriendsParam()
                        requestData.toDataModel(jsonData)

                        return getInvitations(requestData, AsyncRequestMessagesListener(subPath, listener))
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                return -9
            }

            else -> {
                // The fallback routes by pattern: "user/" followed by an Int-parsable segment goes
                // to the profile lookup, and everything else goes to the generic request path.
                if (isUserHubUidApi(subPath)) {
                    return requestUserProfile(subPath, jsonData, AsyncRequestUserProfileListener(subPath, listener))
                }
                else {
                    return requestUndefinedRequest(subPath, listener)
                }
            }
        }
    }

    /**
     * Reads the message badge count without the initialization check that the other calls make. On
     * failure only the code is replaced and the badge is null.
     */
    fun getBadgeInfo(listener: SocialHive.SocialBadgeListener) {
        HiveGraph.messageNotiCount { result, messageNotiCount, badge ->
            if (result.isSuccess) {
                listener.onSocialBadge(result, badge)
            }
            else {
                listener.onSocialBadge(ResultAPI(Code.SocialHIVEResponseFailGetBadgeInfo, ""), null)
            }
        }
    }

    /**
     * Takes uids and returns their vids from LoginCenter.getVid on a new thread, in the same order
     * as the input. A length mismatch returns -8 and a failed response returns -1, both with null
     * data.
     */
    fun getUidFromVid(uidList: ArrayList<String>, listener: SocialHive.GetVidListener) {
        Thread {
            val result: ArrayList<String> = ArrayList()
            val getVidResponse = AuthNetwork.LoginCenter.getVid(uidList).request() as GetVid
            if (getVidResponse.response.isSuccess) {
                if (uidList.size != getVidResponse.response.vidList.size) {
                    listener.onComplete(
                            ResultAPI(
                                    -8,
                                    Code.SocialHIVEResponseFail,
                                    "invalid vid included"
                            ),
                            null
                    )
                }
                else {
                    for (vid in getVidResponse.response.vidList) {
                        result.add(vid)
                    }
                    listener.onComplete(ResultAPI(0, Code.Success), result)
                }
            }
            else {
                listener.onComplete(
                        ResultAPI(
                                -1,
                                Code.SocialHIVEResponseFail,
                                "getVid response fail"
                        ),
                        null
                )
            }
        }
                .start()
    }

    /**
     * Guest creation is a guest-key request with an empty uid and an empty challenge.
     * GuestCreateListener interprets the response.
     */
    private fun requestGuestCreate(listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        return requestGuestKey("", "", GuestCreateListener(listener))
    }

    /**
     * Both branches pass the server's JSON through. On failure only the ResultAPI is swapped for
     * the GuestGenerate error code.
     */
    internal fun requestGuestGenerate(guestGenerateParam: SocialHive.GuestGenerateParam, listener: SocialHive.AsyncRequestListener) {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return
        }

        HiveGraph.requestGuestGenerate(guestGenerateParam) { resultApi, guestGenerate ->
            if (resultApi.isSuccess) {
                listener.onComplete(resultApi, guestGenerate.response.jsonResponseData)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorGuestGenerate, ""), guestGenerate.response.jsonResponseData)
            }
        }
    }

    /**
     * Null uid and challenge become empty strings through orEmpty. The JSON response is forwarded
     * on both success and failure.
     */
    private fun requestGuestKey(guestUid: String?, challenge: String?, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        HiveGraph.requestGuestKey(guestUid.orEmpty(), challenge.orEmpty()) { resultApi, guestKey ->
            if (resultApi.isSuccess) {
                listener.onComplete(resultApi, guestKey.response.jsonResponseData)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorGuestKey, ""), guestKey.response.jsonResponseData)
            }
        }

        return 0
    }

    /**
     * After a successful guest login, guestLoginFlow continues on the IO dispatcher with the
     * verifier that was generated earlier. A failure stops here with the GuestLogin error and null
     * data.
     */
    internal fun requestGuestLogin(guestLoginParam: SocialHive.GuestLoginParam, verifier: String, listener: SocialHive.AsyncRequestListener) {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return
        }

        HiveGraph.requestGuestLogin(guestLoginParam) { resultApi, guestLogin ->
            if (resultApi.isSuccess) {
                CoroutineScope(Dispatchers.IO).launch {
                    guestLoginFlow(guestLogin, resultApi, verifier, guestLoginParam, listener)
                }
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorGuestLogin, ""), null)
            }
        }
    }

    /**
     * Reads vids recorded by sendMessageWithParam and returns "0" when the uid was never recorded,
     * rather than null.
     */
    fun getVidFromUidWithMap(uid: String): String? {
        if (uidToVid.containsKey(uid)) {
            return uidToVid[uid]
        }
        return "0"
    }

    /**
     * Fetches friends on a worker thread. It then fills profile images page by page through
     * profileGetUserEx and, unless the account's vidType is "v0", attaches vids from LoginCenter
     * before caching. It returns -9 only when not initialized, and otherwise 0 before any network
     * reply.
     */
    private fun getFriendsEx(friendsType: SocialHive.FriendType, getFriendsParam: SocialHive.GetFriendsParam?, listener: SocialHive.ProfileListener): Int {
        LoggerImpl.i("getFriendsEx")

        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        Thread {
            HiveGraph.getFriends(true, friendsType, getFriendsParam) { resultApi, resultData ->
                if (resultApi.isSuccess) {
                    try {
                        val uidArr = ArrayList<String>()
                        for (data in resultData) {
                            // A null uid becomes "" so that uidArr stays index-aligned with
                            // resultData, which the vid assignment below relies on.
                            val uid = data.uid ?: ""
                            uidArr.add(uid)
                        }

                        Thread {
                            // 페이지 단위로 프로필 이미지 조회
                            val uidListCount = resultData.size
                            // Page math matches the other loops: more than 300 friends give 1 +
                            // size / 300 pages, and trailing empty pages are skipped.
                            val uidListPages = if (uidListCount > PROFILE_LIST_PAGE_SIZE) {
                                1 + resultData.size / PROFILE_LIST_PAGE_SIZE
                            } else 1
                            LoggerImpl.i("[SocialHiveImpl] getFriendsEx, profileList.size : ${resultData.size}, uidListPages : " + uidListPages)

                            var pageCnt = 0
                            while (pageCnt < uidListPages) {
                                LoggerImpl.i("[SocialHiveImpl] getFriendsEx, pageCnt : $pageCnt")

                                val targetUidList = getPagedUidList(uidArr.toTypedArray(), pageCnt, PROFILE_LIST_PAGE_SIZE)
                                LoggerImpl.dL("[SocialHiveImpl] getFriendsEx, targetUidList.size : ${targetUidList.size}")

                                if (targetUidList.isNotEmpty()) {
                                    // Only profileImageUrl is refreshed here; names from the
                                    // friends call are kept, unlike the usersInfo paths.
                                    HiveGraph.profileGetUserEx(targetUidList) { res, profileGetUser, profileGetUserList ->
                                        if (res == 0) {
                                            for (userInfo in profileGetUserList) {
                                                for (profileHive in resultData) {
                                                    if (profileHive.uid.equals(userInfo.userId)) {
                                                        profileHive.profileImageUrl = userInfo.profileImg
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                pageCnt++
                            }

                            // When vidType equals "v0", vids are neither fetched nor assigned, the
                            // profiles are not cached, and the list is returned as is.
                            if (HiveLifecycle.account.vidType != "v0") {
                                LoggerImpl.i("[SocialHiveImpl] getFriendsEx, find vid")
                                val getvid = AuthNetwork.LoginCenter.getVid(uidArr).request() as GetVid
                                if (getvid.response.isSuccess) {
                                    try {
                                        // Vids are assigned by position only when the counts
                                        // match. If they differ, the profiles still get cached
                                        // without vids and success is still reported.
                                        if (uidArr.size == getvid.response.vidList.size) {
                                            for (i in 0 until getvid.response.vidList.size) {
                                                resultData[i].vid = getvid.response.vidList[i]
                                            }
                                        }

                                        HiveUserCache.addProfiles(resultData)
                                    }
                                    catch (e: Exception) {
                                        LoggerImpl.w("getFriendsEx, Exception : $e")
                                        // An exception while assigning or caching reports -1 but
                                        // still hands over the partly filled list.
                                        listener.onProfile(ResultAPI(-1, Code.SocialHIVEResponseFailGetFriends, ""), resultData)
                                        return@Thread
                                    }
                                }
                                else {
                                    listener.onProfile(ResultAPI(-1, Code.SocialHIVENetworkErrorGetFriends, ""), null)
                                    return@Thread
                                }
                            }

                            listener.onProfile(ResultAPI(), resultData)
                        }
                        .start()
                    }
                    catch (t: Throwable) {
                        t.printStackTrace()
                        listener.onProfile(ResultAPI(ResultAPI.RESULT_COMMON_UNKNOWN, Code.SocialHIVEResponseFailGetFriends, ""), null)
                    }
                }
                else {
                    listener.onProfile(ResultAPI(Code.SocialHIVENetworkErrorGetFriends, ""), null)
                }
            }
        }
        .start()

        return 0
    }

    /**
     * Used by the "message/write" route. Both uid and message must be non-blank, and the uid is
     * sent as given, with no vid lookup and no cache access.
     */
    private fun sendMessageExWithUid(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListenerEx): Int {
        if (!AuthImpl.isInitialize) {
            listener.onSendMessage(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        if (messageContent.uid == null || messageContent.uid!!.isBlank() || messageContent.message == null || messageContent.message!!.isBlank()) {
            listener.onSendMessage(
                    ResultAPI(-1, Code.SocialHIVEInvalidParamSendMessage, "uid and text must input."),
                    null
            )
            return -9
        }

        sendMessageWithUidParam(messageContent, listener)

        return 0
    }

    /**
     * Public send that needs a uid or a vid; the message text is not checked here. When a vid is
     * present it takes precedence in sendMessageWithParam, even if a uid is also set.
     */
    fun sendMessageEx(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListenerEx): Int {
        if (!AuthImpl.isInitialize) {
            listener.onSendMessage(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        if ((messageContent.uid == null || messageContent.uid!!.isBlank()) && (messageContent.vid == null  || messageContent.vid!!.isBlank())) {
            listener.onSendMessage(
                    ResultAPI(-1, Code.SocialHIVEInvalidParamSendMessage, "uid or vid must input."),
                    null
            )
            return -9
        }

        sendMessageWithParam(messageContent, listener)

        return 0
    }

    /**
     * Normalizes the target to a comma-separated uid list on a worker thread, recording each
     * uid-to-vid pair in uidToVid, and then writes the message. If a lookup fails, isSuccessAll
     * turns false and the send ends with a SendMessage failure.
     */
    private fun sendMessageWithParam(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListenerEx) {
        Thread {
            var isSuccessAll = true
            val uidListFromVid: ArrayList<String> = ArrayList()
            if (messageContent.vid == null || messageContent.vid!!.isBlank()) {
                if (messageContent.uid != null && !messageContent.uid!!.isBlank()) {
                    // The uid string is split on commas, and each uid is looked up with getVid.
                    val uidStrArr = ArrayList(messageContent.uid!!.split(","))
                    val getVidResposne = AuthNetwork.LoginCenter.getVid(uidStrArr).request() as GetVid
                    if (getVidResposne.response.isSuccess) {
                        // When counts match, only uids with a real vid (non-empty and not "0") are
                        // kept. For example, uids "11,22" with vids [x,"0"] send to "11" only. On
                        // a count mismatch or an empty reply, every uid is kept.
                        if (getVidResposne.response.vidList.size > 0 && getVidResposne.response.vidList.size == uidStrArr.size) {
                            for (i in 0 until getVidResposne.response.vidList.size) {
                                if (!TextUtils.isEmpty(getVidResposne.response.vidList[i]) && getVidResposne.response.vidList[i] != "0") {
                                    uidToVid[uidStrArr[i]] = getVidResposne.response.vidList[i]
                                    uidListFromVid.add(uidStrArr[i])
                                }
                            }
                        }
                        else {
                            for (targetUid in uidStrArr) {
                                uidListFromVid.add(targetUid)
                            }
                        }
                    }
                    else {
                        isSuccessAll = false
                    }
                }
            }
            else {
                // Vids are converted to uids by position. Every returned uid is added, including
                // blank or "0", but only valid ones are recorded in uidToVid. On a count mismatch
                // nothing is added, which leads to the not-found error below.
                val vidStrArr = ArrayList(messageContent.vid!!.split(","))
                val getUidResposne = AuthNetwork.LoginCenter.getUid(vidStrArr).request()
                if (getUidResposne.response.isSuccess) {
                    if (getUidResposne.response.uidList.size > 0 && getUidResposne.response.uidList.size == vidStrArr.size) {
                        for (i in 0 until getUidResposne.response.uidList.size) {
                            val r_uid = getUidResposne.response.uidList[i]
                            val r_vid = vidStrArr[i]
                            uidListFromVid.add(r_uid)
                            if (!TextUtils.isEmpty(r_uid) && r_uid != "0") {
                                uidToVid[r_uid] = r_vid
                            }
                        }
                    }
                }
                else {
                    isSuccessAll = false
                }
            }

            if (isSuccessAll) {
                try {
                    // Joins the collected uids; an empty list yields "", which the blank check
                    // below rejects.
                    messageContent.uid = uidListFromVid.joinToString(",")
                }
                catch (e: Exception) {
                    e.printStackTrace()
                    listener.onSendMessage(
                            ResultAPI(
                                    Code.SocialHIVEResponseFailSendMessage,
                                    "invalid uid list"
                            ),
                            null
                    )
                    return@Thread
                }

                if (messageContent.uid == null || messageContent.uid!!.isBlank()) {
                    listener.onSendMessage(
                            ResultAPI(
                                    -1,
                                    Code.SocialHIVEInvalidParamSendMessage,
                                    "uid can not found in cache or at server. you may correct value"
                            ),
                            null
                    )
                }
                else {
                    // The invite flag comes from the message content itself, and on success the
                    // server's content JSON is passed to the listener.
                    HiveGraph.messageWrite(messageContent, messageContent.invite) { resultApi, messageWrite ->
                        if (resultApi.isSuccess) {
                            listener.onSendMessage(resultApi, messageWrite.response.contentJSONObject)
                        }
                        else {
                            listener.onSendMessage(
                                    ResultAPI(Code.SocialHIVENetworkErrorSendMessage, ""),
                                    null
                            )
                        }
                    }
                }
            }
            else {
                listener.onSendMessage(
                        ResultAPI(Code.SocialHIVEResponseFailSendMessage, ""),
                        null
                )
            }
        }
                .start()
    }

    /**
     * Writes the message on a new thread with no lookups, using the uid and invite flag exactly as
     * given.
     */
    private fun sendMessageWithUidParam(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListenerEx) {
        Thread {
            HiveGraph.messageWrite(messageContent, messageContent.invite) { resultApi, messageWrite ->
                if (resultApi.isSuccess) {
                    listener.onSendMessage(resultApi, messageWrite.response.contentJSONObject)
                } else {
                    listener.onSendMessage(
                        ResultAPI(Code.SocialHIVENetworkErrorSendMessage, ""),
                        null
                    )
                }
            }
        }
            .start()
    }

    /**
     * Older send API whose listener has no data argument. A non-blank uid is used directly.
     * Otherwise vids are resolved, first from HiveUserCache and then from LoginCenter for the
     * rest. The message is always sent as a non-invite.
     */
    fun sendMessage(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListener) {
        if (!AuthImpl.isInitialize) {
            listener.onSendMessage(ResultAPI(-7, Code.SocialHIVENotInitialized, ""))
            return
        }

        Thread {
            if (messageContent.uid == null || messageContent.uid!!.isBlank()) {

                val vidList = messageContent.vid
                if (vidList == null || vidList.isBlank()) {
                    listener.onSendMessage(
                            ResultAPI(-1, Code.SocialHIVEInvalidParamSendMessage, "uid or vid must input.")
                    )
                    return@Thread
                }

                var isComlete = true
                val targetVidStrArr = ArrayList(messageContent.vid!!.split(","))
                val uidListFromVid = ArrayList<String>()

                // The loop iterates over a snapshot so that cached vids can be removed from the
                // live list. A cached profile with a null uid contributes "", which adds an empty
                // entry to the joined string.
                for (targetVid in targetVidStrArr.toList()) {
                    HiveUserCache.getProfileByVID(targetVid) ?.let {
                        targetVidStrArr.remove(targetVid)
                        uidListFromVid.add(it.uid ?: "")
                    }
                }

                if (targetVidStrArr.isNotEmpty()) {
                    // LoginCenter로 uid List 가져오기

                    val getUidResposne = AuthNetwork.LoginCenter.getUid(targetVidStrArr).request()

                    if (getUidResposne.response.isSuccess) {
                        // Server uids are appended only when the counts match. On a mismatch they
                        // are dropped but isComlete stays true, so only cached uids are sent. The
                        // joined order is cached uids first, then server uids.
                        if (targetVidStrArr.size == getUidResposne.response.uidList.size) {
                            for (uid in getUidResposne.response.uidList) {
                                uidListFromVid.add(uid)
                            }
                        }
                    }
                    else {
                        isComlete = false
                    }
                }

                if (isComlete) {
                    messageContent.uid = uidListFromVid.joinToString(",")
                }
                else {
                    listener.onSendMessage(ResultAPI(Code.SocialHIVEResponseFailSendMessage, ""))
                    return@Thread    // finish thread
                }
            }

            // message write

            if (messageContent.uid!!.isBlank()) {
                listener.onSendMessage(
                        ResultAPI(-1, Code.SocialHIVEInvalidParamSendMessage, "uid can not found in cache or at server. you may correct value")
                )
                return@Thread
            }

            HiveGraph.messageWrite(messageContent, false) { resultApi, messageWrite ->
                if (resultApi.isSuccess) {
                    listener.onSendMessage(resultApi)
                }
                else {
                    listener.onSendMessage(ResultAPI(Code.SocialHIVENetworkErrorSendMessage, ""))
                }
            }

        }.start()


    }

    /**
     * Sends with the invite flag forced to true. It requires a uid and does no vid conversion.
     */
    fun sendInvitationMessage(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListener) {
        if (!AuthImpl.isInitialize) {
            listener.onSendMessage(ResultAPI(-7, Code.SocialHIVENotInitialized, ""))
            return
        }

        if (messageContent.uid == null || messageContent.uid!!.isBlank()) {
            listener.onSendMessage(
                    ResultAPI(-1, Code.SocialHIVEInvalidParamSendInvitationMessage, "You must input uid value.")
            )
            return
        }

        HiveGraph.messageWrite(messageContent, true) { resultApi, messageWrite ->
            if (resultApi.isSuccess) {
                listener.onSendMessage(resultApi)
            }
            else {
                listener.onSendMessage(ResultAPI(Code.SocialHIVENetworkErrorSendInvitationMessage, ""))
            }
        }
    }

    /**
     * Reports the stored OAuth access token synchronously through the listener. When not signed
     * in, or when the token is blank, the ResultAPI stays at -9 InvalidSession and the JSON
     * carries error_code 1300 with a message. The method returns 0 in every case.
     */
    fun getOauthAccessToken(listener: SocialHive.AsyncRequestListener): Int {
        var result = ResultAPI(-9, Code.SocialHIVEInvalidSession)
        val accessToken = HiveLifecycle.account.oauthToken?.accessToken ?: ""
        val error: Int
        val errorMessage: String

        if (!HiveLifecycle.isSignIn()) {
            error = 1300
            errorMessage = "Sign-in is required."
        }
        else if (accessToken.isBlank()) {
            error = 1300
            errorMessage = "Access token does not exist."
        }
        else {
            result = ResultAPI()
            error = 0
            errorMessage = "Success"
        }

        // runCatching means that a failure to build the JSON yields null data instead of an
        // exception, while the ResultAPI is still delivered.
        val response = runCatching {
            JSONObject().apply {
                put("error_code", error)
                put("error_msg", errorMessage)
                put("access_token", accessToken)
            }
        }

        listener.onComplete(result, response.getOrNull())

        return 0
    }

    /**
     * Queries device registration without an initialization check. The server JSON is forwarded on
     * both outcomes, and only the code changes on failure.
     */
    private fun getDeviceRegistered(listener: SocialHive.AsyncRequestListener): Int {
        HiveGraph.requestDeviceRegistered { resultApi, resultData ->
            if (resultApi.isSuccess) {
                listener.onComplete(resultApi, resultData.response.contentJSONObject)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorDeviceRegistered, ""), resultData.response.contentJSONObject)
            }
        }
        return 0
    }

    // Hub 창 종료 시 전달할 결과 JSON.
    internal fun getSocialDialogResultJson(result: ResultAPI, data: JSONObject?): JSONObject? {
        LoggerImpl.i("getSocialDialogResultJson")

        // A missing data object is replaced with a new one, so the error fields can always be
        // attached.
        var data: JSONObject? = data
        if (data == null)
            data = JSONObject()

        try {
            data?.put("error_msg", result.errorMessage)

            // An existing error_code of 1801 is kept as is. Otherwise, ResultAPI code -99 writes
            // 1100, -6 writes 2001 and 0 writes 0, and any other code leaves error_code unchanged
            // or absent. For example, errorCode -6 with no prior error_code produces error_code
            // 2001.
            if (data?.has("error_code") != true || data.optInt("error_code", -1) != 1801) {
                if (result.errorCode == -99) {
                    data?.put("error_code", 1100)
                }
                else if (result.errorCode == -6) {
                    data?.put("error_code", 2001)
                }
                else if (result.errorCode == 0) {
                    data?.put("error_code", 0)
                }
            }
        }
        catch (e: Exception) {
            LoggerImpl.w("getSocialDialogResultJson, exception : $e")
        }

        return data
    }

    // profile 목록을 JSONData로 변환.
    internal fun getJSONFromProfileHive(type: String, jsonData: JSONObject, profileList: ArrayList<SocialHive.ProfileHive>?): JSONObject {
        LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive")
        if (profileList != null) {
            try {
                // A single profile, or an empty list, is flattened onto jsonData as top-level
                // fields unless the type is "friend" or "users". With an empty list,
                // profileList[0] throws, the catch prints it, and jsonData comes back unchanged.
                if (profileList.size <= 1 && type != "friend" && type != "users") { // friend, users 로 들어오는 경우는 list로 보내도록 한다.
                    LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, profileList size is 1")
                    jsonData?.put("uid", profileList[0].uid)
                    jsonData?.put("id", profileList[0].identifier)
                    jsonData?.put("name", profileList[0].userName)
                    jsonData?.put("fbid", profileList[0].facebookId)
                    jsonData?.put("googleplus_id", profileList[0].googleplusId)
                    jsonData?.put("sinaweibo_id", null)
                    jsonData?.put("email", profileList[0].email)
                    jsonData?.put("picture", profileList[0].profileImageUrl)
                    jsonData?.put("country", profileList[0].country)
                    jsonData?.put("birthday", profileList[0].birthday)
                    jsonData?.put("gender", profileList[0].gender)
                    jsonData?.put("cached", profileList[0].cached)
                    jsonData?.put("is_test_account", profileList[0].testAccount)
                    jsonData?.put("comment", profileList[0].comment)
                    LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, jsonData set")
                }
                else {
                    LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, profileList size : " + profileList.size)

                    val jsonArr = JSONArray()
                    for (i in profileList.indices) {
                        val obj = JSONObject()
                        // Friend entries carry a reduced field set plus four route flags. All four
                        // start false and the entry's relationRoute sets at most one of them to
                        // true.
                        if (type == "friend") {
                            obj.put("uid", profileList[i].uid)
                            obj.put("id", profileList[i].identifier)
                            obj.put("name", profileList[i].userName)
                            obj.put("fbid", profileList[i].facebookId)
                            obj.put("picture", profileList[i].profileImageUrl)
                            obj.put("country", profileList[i].country)
                            obj.put("game_friend", profileList[i].gameFriend)
                            obj.put("is_test_account", profileList[i].testAccount)

                            // Set value for check where is listed.
                            obj.put("is_facebook", false)
                            obj.put("is_hive", false)
                            obj.put("is_game", false)
                            obj.put("is_contact", false)

                            when (profileList[i].relationRoute) {
                                SocialHive.HiveRelationRoute.HIVE -> obj.put("is_hive", true)
                                SocialHive.HiveRelationRoute.FACEBOOK -> obj.put("is_facebook", true)
                                SocialHive.HiveRelationRoute.GAME -> obj.put("is_game", true)
                                SocialHive.HiveRelationRoute.CONTACT -> obj.put("is_contact", true)
                                else -> {}
                            }
                        }
                        else {
                            obj.put("uid", profileList[i].uid)
                            obj.put("id", profileList[i].identifier)
                            obj.put("name", profileList[i].userName)
                            obj.put("fbid", profileList[i].facebookId)
                            obj.put("googleplus_id", profileList[i].googleplusId)
                            obj.put("sinaweibo_id", null)
                            obj.put("email", profileList[i].email)
                            obj.put("picture", profileList[i].profileImageUrl)
                            obj.put("country", profileList[i].country)
                            obj.put("birthday", profileList[i].birthday)
                            obj.put("gender", profileList[i].gender)
                            obj.put("cached", profileList[i].cached)
                            obj.put("is_test_account", profileList[i].testAccount)
                            obj.put("comment", profileList[i].comment)
                        }

                        jsonArr.put(obj)
                    }
                    LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, jsonArr set")

                    // The array goes under friend_list for the "friend" type and under user_list
                    // for every other type, including single profiles with the "users" type.
                    if (type == "friend") {
                        jsonData?.put("friend_list", jsonArr)
                    }
                    else {
                        jsonData?.put("user_list", jsonArr)
                    }
                }

            }
            catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return jsonData
    }

    /**
     * Chooses the base URL by prefix. For example, "message/list" gives
     * SocialFriendWeb.undefinedRequest + "message/list", and "user/me" gives
     * SocialWeb.undefinedRequest + "user/me".
     */
    internal fun getUrlWithSubpath(subpath: String): String {
        if (subpath.startsWith("message")) {
            return UrlManager.SocialFriendWeb.undefinedRequest + subpath
        }
        return UrlManager.SocialWeb.undefinedRequest + subpath
    }

    /**
     * Stores only the app id through ConfigurationImpl; the gameIndex and serverType arguments are
     * not read.
     */
    fun peppermintInitialize(appId: String, gameIndex: String?, serverType: Int) {
        ConfigurationImpl.setPeppermintInitAppId(appId)
    }

    @Deprecated("")
    fun peppermintUnInitialize() {

    }


    /**
     * Maps a dialog type to its base URL, with CHATBOT sharing the INQUIRY URL and unlisted types
     * giving "". For MESSAGE with a non-blank vid, it resolves the uid (cache, then a blocking
     * LoginCenter call) and appends "/view/<uid>". It must therefore be called off the main
     * thread.
     */
    private fun findShowHiveDialogUrl(hiveDialogType: SocialHive.HiveDialogType, vid: String): String {
        var url = when (hiveDialogType) {
            SocialHive.HiveDialogType.HOME ->       UrlManager.SocialWeb.home
            SocialHive.HiveDialogType.INQUIRY ->    UrlManager.CustomerCenter.inquiry
            SocialHive.HiveDialogType.CHATBOT ->    UrlManager.CustomerCenter.inquiry
            SocialHive.HiveDialogType.GAME ->       UrlManager.SocialWeb.game
            SocialHive.HiveDialogType.USER ->       UrlManager.SocialWeb.profile
            SocialHive.HiveDialogType.MESSAGE ->    UrlManager.SocialFriendWeb.message
            else ->                                 ""                  // Not exist url.
        }

        if (hiveDialogType == SocialHive.HiveDialogType.MESSAGE) {
            if (!vid.isBlank()) {
                // 메시지 대상 vid를 uid로 변환
                var uid = ""
                val profile = HiveUserCache.getProfileByVID(vid)
                if (profile == null) {
                    val result = AuthNetwork.LoginCenter.getUid(arrayListOf(vid)).request()

                    result.response.let {
                        // Accepts only a single-uid reply. Otherwise uid stays "" and the plain
                        // message URL is used.
                        if (it.isSuccess && it.uidList.size == 1) {
                            uid = it.uidList[0]
                        }
                    }
                }
                else {
                    uid = profile.uid ?: ""
                }

                // A uid of "0" or blank is treated as unresolved, so no view path is appended.
                if (uid.isNotBlank() && uid != "0") {
                    url = "$url/view/$uid"
                }

                LoggerImpl.i("SOCIAL_URL_TEST", url)
            }
        }

        LoggerImpl.i("SOCIAL_URL_TEST", url)
        return url
    }

    /**
     * Shared body of both showHiveDialog overloads. Exactly one listener is non-null, and both are
     * passed to HiveDialogLifecycle, which delivers the dialog's outcome.
     */
    private fun internalShowHiveDialog(
            hiveDialogType: SocialHive.HiveDialogType,
            vid: String, additionalInfo: String?,
            resultListener: SocialHive.ShowHiveDialogListener?,
            dataListener: SocialHive.ShowHiveDialogDataListener?
    ) {

        if (!AuthImpl.isInitialize) {
            LoggerImpl.d("[SocialHiveImpl] Need Auth initialize first.")
            resultListener?.onShowHiveDialog(ResultAPI(-7, Code.SocialHIVENotInitialized, ""))
            dataListener?.onShowHiveDialogWithData(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return
        }

        // MYINQUIRY는 로그인(peppermint)이 필요하다.
        if (hiveDialogType == SocialHive.HiveDialogType.MYINQUIRY) {
            // MYINQUIRY needs a stored peppermint value. A null or blank value fails with -9
            // InvalidSession before any thread starts.
            val peppermint = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT)
            if (peppermint == null || peppermint.isBlank()) {
                LoggerImpl.d("[SocialHiveImpl] Need account log in first.")
                resultListener?.onShowHiveDialog(ResultAPI(-9, Code.SocialHIVEInvalidSession))
                dataListener?.onShowHiveDialogWithData(ResultAPI(-9, Code.SocialHIVEInvalidSession), null)
                return
            }
        }

        // Runs on a new thread because the URL lookup for MESSAGE may block on LoginCenter.
        Thread {
            val url = findShowHiveDialogUrl(hiveDialogType, vid)

            val intent = Intent()
            intent.putExtra("hive_ui_clear_background", true)

            HiveUiActivity.launch(
                    HiveActivity.recentActivity,
                    intent,
                    HiveDialogLifecycle(hiveDialogType, url, additionalInfo, resultListener, dataListener)
            )

        }
        .start()
    }

    /**
     * Older friends fetch. It calls getFriends with false as the first argument, resolves vids
     * with the callback form of getVid instead of a worker thread, skips image paging and the
     * vidType check, and forwards the server's ResultAPI on success.
     */
    private fun getFriends(friendType: SocialHive.FriendType, getFriendsParam: SocialHive.GetFriendsParam?, listener: SocialHive.ProfileListener) {
        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return
        }

        HiveGraph.getFriends(false, friendType, getFriendsParam) { resultApi, resultData ->
            if (resultApi.isSuccess) {
                try {
                    val uidArr = ArrayList<String>()
                    for (data in resultData) {
                        val uid = data.uid ?: ""
                        uidArr.add(uid)
                    }

                    // LoginCenter로 vid 조회

                    AuthNetwork.LoginCenter.getVid(uidArr).request { getvid ->
                        if (getvid.response.isSuccess) {
                            try {
                                // Vids are assigned by position only when the counts match;
                                // otherwise profiles are cached and returned without vids.
                                if (uidArr.size == getvid.response.vidList.size) {
                                    for (i in 0 until getvid.response.vidList.size) {
                                        resultData[i].vid = getvid.response.vidList[i]
                                    }
                                }

                                HiveUserCache.addProfiles(resultData)
                                listener.onProfile(resultApi, resultData)
                            }
                            catch (e: Exception) {
                                e.printStackTrace()
                                listener.onProfile(ResultAPI(-1, Code.SocialHIVEResponseFailGetFriends, ""), resultData)
                            }
                        }
                        else {
                            listener.onProfile(ResultAPI(Code.SocialHIVENetworkErrorGetFriends, ""), null)
                        }
                    }
                }
                catch (t: Throwable) {
                    t.printStackTrace()
                    listener.onProfile(ResultAPI(ResultAPI.RESULT_COMMON_UNKNOWN, Code.SocialHIVEResponseFailGetFriends, ""), null)
                }
            }
            else {
                listener.onProfile(ResultAPI(Code.SocialHIVENetworkErrorGetFriends, ""), null)
            }
        }
    }

    /**
     * Launches the social web dialog for a subpath with a clear background;
     * HiveSocialDialogLifecycle returns the dialog's data to the listener.
     */
    private fun showHiveSocialDialog(subpath: String, listener: SocialHive.ShowHiveDialogDataListener) {
        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)

        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            intent,
            HiveSocialDialogLifecycle(subpath, listener)
        )
    }

    /**
     * Guest pages always launch with the clear-background extra set to false.
     */
    private fun showGuestApiDialog(url: String, listener: SocialHive.ShowHiveDialogDataListener) {
        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", false)

        HiveUiActivity.launch(
                HiveActivity.recentActivity,
                intent,
                GuestApiDialogLifecycle(url, listener)
        )

    }

    /**
     * Checks only that the "showGuestLogin" key exists; its value is ignored.
     */
    private fun showTransparentView(jsonData: JSONObject?): Boolean {
        return jsonData != null && jsonData.has("showGuestLogin")
    }


    /**
     * Same pass-through shape as the request methods below: check initialization, call HiveGraph,
     * then on success forward the server ResultAPI with its content JSON. On failure, substitute a
     * fixed error code but still pass the content JSON along.
     */
    private fun requestAcaLoginPlayGamesService(jsonData: JSONObject?, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.requestAcaLoginPlayGamesService(jsonData) { resultApi, resultData ->
            if (resultApi.isSuccess) {
                listener.onComplete(resultApi, resultData.response.contentJSONObject)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorGuestStatusSaveData, ""), resultData.response.contentJSONObject)
            }
        }
        return 0
    }

    /**
     * The settings variant of the call above, using the same error code on failure.
     */
    private fun requestAcaLoginPlayGamesServiceSet(jsonData: JSONObject?, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.requestAcaLoginPlayGamesServiceSet(jsonData) { resultApi, resultData ->
            if (resultApi.isSuccess) {
                listener.onComplete(resultApi, resultData.response.contentJSONObject)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorGuestStatusSaveData, ""), resultData.response.contentJSONObject)
            }
        }
        return 0
    }

    /**
     * Save-data download takes no parameters; the failure code is specific to download.
     */
    private fun requestDownloadSaveData(listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.downloadSaveData { resultApi, resultData ->
            if (resultApi.isSuccess) {
                listener.onComplete(resultApi, resultData.response.contentJSONObject)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorSaveDataDownload, ""), resultData.response.contentJSONObject)
            }
        }
        return 0
    }

    /**
     * Uploads the typed save-data parameter built by asyncRequest from the JSON body.
     */
    private fun requestUploadSaveData(uploadSaveData: SocialHive.UploadSaveDataParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.uploadSaveData(uploadSaveData) { resultApi, resultData ->
            if (resultApi.isSuccess) {
                listener.onComplete(resultApi, resultData.response.contentJSONObject)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorSaveDataUpload, ""), resultData.response.contentJSONObject)
            }
        }
        return 0
    }

    /**
     * Deletes save data, reporting the delete-specific error code on failure.
     */
    private fun requestDeleteSaveData(listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.deleteSaveData { resultApi, resultData ->
            if (resultApi.isSuccess) {
                listener.onComplete(resultApi, resultData.response.contentJSONObject)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorSaveDataDelete, ""), resultData.response.contentJSONObject)
            }
        }
        return 0
    }

    /**
     * Fetches the user's notification data, with its own failure code.
     */
    private fun requestUserMeNotification(listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.userMeNotification { resultApi, resultData ->
            if (resultApi.isSuccess) {
                listener.onComplete(resultApi, resultData.response.contentJSONObject)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorUserMeNotification, ""), resultData.response.contentJSONObject)
            }
        }
        return 0
    }

    /**
     * Passes the raw JSON body through to the connect call, and reports failure with the
     * GuestLogin network code.
     */
    private fun requestSocialConnect(jsonData: JSONObject?, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        HiveGraph.requestSocialConnect(jsonData) { resultApi, resultData ->
            if (resultApi.isSuccess) {
                listener.onComplete(resultApi, resultData.response.contentJSONObject)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorGuestLogin, ""), resultData.response.contentJSONObject)
            }
        }
        return 0
    }

    /**
     * Forwards the guest save-data status query built from the JSON body.
     */
    private fun requestGuestStatusSaveData(guestStatusSaveDataParam: SocialHive.GuestStatusSaveDataParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.guestStatusSaveData(guestStatusSaveDataParam) { resultApi, resultData ->
            if (resultApi.isSuccess) {
                listener.onComplete(resultApi, resultData.response.contentJSONObject)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorGuestStatusSaveData, ""), resultData.response.contentJSONObject)
            }
        }
        return 0
    }

    /**
     * Posts to the wall with the parsed parameter, using the WallWrite error code on failure.
     */
    private fun requestWallWrite(wallWriteParam: SocialHive.WallWriteParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.wallWrite(wallWriteParam) { resultApi, resultData ->
            if (resultApi.isSuccess) {
                listener.onComplete(resultApi, resultData.response.contentJSONObject)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorWallWrite, ""), resultData.response.contentJSONObject)
            }
        }
        return 0
    }

    /**
     * Same HiveGraph call as getBadgeInfo, but it returns the raw content JSON instead of the
     * badge object and ignores the badge.
     */
    private fun requestMessageNotiCount(listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.messageNotiCount { resultApi, resultData, badge ->
            if (resultApi.isSuccess) {
                listener.onComplete(resultApi, resultData.response.contentJSONObject)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorMessageNotiCount, ""), resultData.response.contentJSONObject)
            }
        }
        return 0
    }

    /**
     * A guest uid is required. Without one, the GuestAuth error is reported and -9 is returned
     * without any request.
     */
    internal fun requestGuestAuth(guestAuthParam: SocialHive.GuestAuthParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        if (!TextUtils.isEmpty(guestAuthParam.guestUid)) {
            // Attempt to fetch the guestKey from the Server
            val codeVerifier = Crypto.generateCodeVerifier()
            val codeChallenge = Crypto.generateCodeChallenge(codeVerifier)
            return requestGuestKey(guestAuthParam.guestUid, codeChallenge, GuestAuthListener(guestAuthParam, codeVerifier, listener))
        }
        else {
            listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorGuestAuth, ""), null)
            return -9
        }
    }

    /**
     * Fetches profiles for uids with usersInfo, then refreshes names and images through paged
     * profileGetUserEx calls. It returns -9 for not-initialized or for a null or empty list, and
     * otherwise 0 once the thread starts. No vids are involved.
     */
    private fun requestUsersInfoWithUidList(uidList: Array<String>?, listener: SocialHive.ProfileListener): Int {
        LoggerImpl.i("requestUsersInfoWithUidList")

        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        if (uidList.isNullOrEmpty()) {
            listener.onProfile(ResultAPI(-1, Code.SocialHIVEInvalidParamGetProfiles, "UidList is null or empty"), null)
            return -9
        }

        Thread {
            val requestUIdListWithUidToUidMap = ArrayMap<String, String>()
            // Only the keys matter: putting every uid into the map removes duplicates. For
            // example, ["5","5","7"] becomes two keys, 5 and 7, which also sets the page count.
            uidList.forEach { requestUIdListWithUidToUidMap.put(it, "") }       // to remove overlap uids

            // Social의 users/info API로 유저 정보 가져오기

            HiveGraph.usersInfo(requestUIdListWithUidToUidMap.keys) { resultApi, users, profileList ->
                if (resultApi.isFailure) {
                    listener.onProfile(ResultAPI(-8, Code.SocialHIVEResponseFailGetProfiles, users.response.errorMsg), null)
                    return@usersInfo
                }

                if (profileList.size == 0) {
                    listener.onProfile(ResultAPI(Code.SocialHIVEResponseFailGetProfiles, "ProfileList is empty."), null)
                    return@usersInfo
                }

                Thread {
                    val uidListCount = requestUIdListWithUidToUidMap.size
                    val uidListPages = if (uidListCount > PROFILE_LIST_PAGE_SIZE) {
                        1 + requestUIdListWithUidToUidMap.size / PROFILE_LIST_PAGE_SIZE
                    } else 1
                    LoggerImpl.i("[SocialHiveImpl] requestUsersInfoWithUidList, uidToVidMap.size : ${requestUIdListWithUidToUidMap.size}, uidListPages : " + uidListPages)

                    var pageCnt = 0
                    while (pageCnt < uidListPages) {
                        LoggerImpl.i("[SocialHiveImpl] requestUsersInfoWithUidList, pageCnt : $pageCnt")

                        val targetUidList = getPagedUidList(requestUIdListWithUidToUidMap.keys.toTypedArray(), pageCnt, PROFILE_LIST_PAGE_SIZE)
                        LoggerImpl.dL("[SocialHiveImpl] requestUsersInfoWithUidList, targetUidList.size : ${targetUidList.size}")

                        if (targetUidList.isNotEmpty()) {
                            // The Ex profile call signals success with res == 0 and updates both
                            // the image and the name of each uid match.
                            HiveGraph.profileGetUserEx(targetUidList) { res, profileGetUser, profileGetUserList ->
                                if (res == 0) {
                                    for (userInfo in profileGetUserList) {
                                        for (profileHive in profileList) {
                                            if (profileHive.uid.equals(userInfo.userId)) {
                                                profileHive.profileImageUrl = userInfo.profileImg
                                                profileHive.userName = userInfo.profileName
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        pageCnt++
                    }

                    // Every usersInfo profile is cached and returned, including ones that the
                    // paging loop did not enrich.
                    HiveUserCache.addProfiles(profileList)
                    listener.onProfile(ResultAPI(), profileList)
                }.start()
            }
        }.start()

        return 0
    }

    /**
     * Sends a friend request built from the JSON body, using the FriendsRequest error code on
     * failure.
     */
    private fun requestFriends(friendsRequestParam: SocialHive.FriendsRequestParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.friendsRequest(friendsRequestParam) { resultApi, resultData ->
            if (resultApi.isSuccess) {
                listener.onComplete(resultApi, resultData.response.contentJSONObject)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorFriendsRequest, ""), resultData.response.contentJSONObject)
            }
        }
        return 0
    }

    /**
     * Account removal. When not initialized, the listener still gets a small JSON object tagged
     * with type "user/delete". On success, HiveLifecycle.onSignOut runs before the listener is
     * called, so the listener already sees the signed-out state.
     */
    private fun requestUserDelete(listener: SocialHive.AsyncRequestListener): Int {
        LoggerImpl.i("requestUserDelete")

        if (!AuthImpl.isInitialize) {
            val json = JSONObject()
            try {
                json.put("type", "user/delete")
            }
            catch (e: JSONException) {
                e.printStackTrace()
            }

            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized), json)
            return -9
        }

        HiveGraph.requestUserDelete { resultApi, resultData ->
            if (resultApi.isSuccess) {
                HiveLifecycle.onSignOut()
                listener.onComplete(resultApi, resultData.response.contentJSONObject)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVEResponseFail, ""), resultData.response.contentJSONObject)
            }
        }
        return 0
    }

    /**
     * Rejects a friend request, with its own failure code.
     */
    private fun requestFriendsReject(friendsRejectRequestParam: SocialHive.FriendsRejectRequestParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.rejectRequest(friendsRejectRequestParam) { resultApi, resultData ->
            if (resultApi.isSuccess) {
                listener.onComplete(resultApi, resultData.response.contentJSONObject)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorFriendsRejectRequest, ""), resultData.response.contentJSONObject)
            }
        }

        return 0
    }

    /**
     * Lists received friend requests, with its own failure code.
     */
    private fun requestFriendsReceiveList(friendsReceiveListParam: SocialHive.FriendsReceiveListParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.friendsReceiveList(friendsReceiveListParam) { resultApi, resultData ->
            if (resultApi.isSuccess) {
                listener.onComplete(resultApi, resultData.response.contentJSONObject)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorFriendsReceiveList, ""), resultData.response.contentJSONObject)
            }
        }

        return 0
    }

    /**
     * Shares the FriendsRequest failure code with requestFriends.
     */
    private fun requestFriendsFacebook(friendsFacebookRequestParam: SocialHive.FriendsFacebookRequestParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.friendsFacebookRequest(friendsFacebookRequestParam) { resultApi, resultData ->
            if (resultApi.isSuccess) {
                listener.onComplete(resultApi, resultData.response.contentJSONObject)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorFriendsRequest, ""), resultData.response.contentJSONObject)
            }
        }
        return 0
    }

    /**
     * Uploads an image using the parameter parsed from "upload/image_with_json".
     */
    private fun requestUploadImage(uploadImageParam: SocialHive.UploadImageParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.uploadImage(uploadImageParam) { resultApi, resultData ->
            if (resultApi.isSuccess) {
                listener.onComplete(resultApi, resultData.response.contentJSONObject)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorUploadImage, ""), resultData.response.contentJSONObject)
            }
        }
        return 0
    }

    /**
     * Fallback for unlisted subpaths, with no initialization check. Failure reuses the GuestLogin
     * network code while still passing the content JSON along.
     */
    private fun requestUndefinedRequest(subPath: String, listener: SocialHive.AsyncRequestListener): Int {
        HiveGraph.requestUndefinedRequest(subPath) { resultApi, resultData ->
            if (resultApi.isSuccess) {
                listener.onComplete(resultApi, resultData.response.contentJSONObject)
            }
            else {
                listener.onComplete(ResultAPI(Code.SocialHIVENetworkErrorGuestLogin, ""), resultData.response.contentJSONObject)
            }
        }
        return 0
    }

    /**
     * Fetches one user by a "user/<int>" subpath on a worker thread, refreshes that user's image
     * and name through profileGetUserEx, caches the result and returns it in a one-element list.
     */
    private fun requestUserProfile(subPath: String, jsonData: JSONObject?, listener: SocialHive.ProfileListener): Int {
        LoggerImpl.i("requestUserProfile")

        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(-7, Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        Thread {
            HiveGraph.userEx(subPath, jsonData) { resultAPI, userEx, resultData ->
                if (resultAPI.isFailure) {
                    listener.onProfile(ResultAPI(-8, Code.SocialHIVEResponseFailGetProfiles, userEx.response.errorMsg), null)
                    return@userEx
                }

                // A null result or a missing uid ends the flow, because the refresh step is keyed
                // by uid.
                if (resultData == null || resultData.uid.isNullOrEmpty()) {
                    listener.onProfile(ResultAPI(Code.SocialHIVEResponseFailGetProfiles, "User profile info is null or empty."), null)
                    return@userEx
                }

                // profileGetUserEx API로 profile 정보 업데이트

                HiveGraph.profileGetUserEx(arrayListOf(resultData.uid!!)) { res, profileGetUser, profileGetUserList ->
                    if (res == 0) {
                        for (userInfo in profileGetUserList) {
                            if (resultData.uid.equals(userInfo.userId)) {
                                resultData.profileImageUrl = userInfo.profileImg
                                resultData.userName = userInfo.profileName
                            }
                        }
                    }

                    // Reached whether or not the refresh succeeded, and reports the original
                    // userEx ResultAPI.
                    HiveUserCache.addProfile(resultData)
                    listener.onProfile(resultAPI, arrayListOf(resultData))
                }
            }
        }.start()

        return 0
    }

    // "user/{숫자}" 형태의 subPath인지 확인.
    private fun isUserHubUidApi(subPath: String): Boolean {
        // Splits on "/" and requires the first segment to be "user" and the second to parse as an
        // Int. "user/42" and "user/42/x" match. "user/me" does not, and neither does
        // "user/3000000000", because it overflows Int.
        LoggerImpl.i("isUserHubUidApi")
        return subPath.split("/").takeIf {
            it.size >= 2 && it[0] == "user" && it[1].toIntOrNull() != null
        } != null
    }

    /**
     * Returns the slice of uids for one zero-based page. For example, with 650 uids and page 2,
     * start is 600 and end is 899 clamped to 649, giving 50 uids. Page 3 gives start 900, which is
     * past the end, so the result is empty.
     */
    private fun getPagedUidList(fullUidList: Array<String>, pageNum: Int, pageSize: Int = PROFILE_LIST_PAGE_SIZE): ArrayList<String> {
        LoggerImpl.i("[SocialHiveImpl] getPageUidList, fullUidList.size : " + fullUidList.size)

        val pagedUidList = ArrayList<String>()

        var start = (pageNum) * pageSize
        var end = (pageNum + 1) * pageSize - 1
        // Clamping keeps the last page inside the array. An empty input makes end -1, and the loop
        // then adds nothing.
        if (end > fullUidList.size - 1) end = fullUidList.size - 1

        while (start <= end) {
            pagedUidList.add(fullUidList[start])
            LoggerImpl.i("[SocialHiveImpl] getPageUidList, cnt : $start, uid : " + fullUidList[start])

            start++
        }
        LoggerImpl.i("[SocialHiveImpl] getPageUidList, pagedUidList.size : " + pagedUidList.size)

        return pagedUidList
    }
}
