/*
 * Sends requests to the social server and turns their answers into `ResultAPI` values and
 * `SocialHive` profile objects. Almost every request carries a "cookies" JSON object built by
 * `getDefaultData`. That object merges caller-added extras with configuration, device and account
 * values read at the moment of the call, so anything changed before a request goes out with it.
 * Response codes pass through one private `toResultAPI` mapper. Friend and profile arrays are
 * parsed by `toProfileHive` or `toProfileGetUser`. Most methods hand a callback to
 * `protocol.request`. `getFriends` and `getInvitations` call the blocking `request()` on a new
 * thread. `profileGetUser` and `profileGetUserEx` call it on the caller's own thread.
 */
package com.galvivo.social

import android.os.Build
import android.text.TextUtils
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Android
import com.galvivo.base.Crypto
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Result
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.socialapi.AcaLoginPlayGamesService
import com.galvivo.protocol.socialapi.AcaLoginPlayGamesServiceSet
import com.galvivo.protocol.socialapi.AcaUserQuitRequest
import com.galvivo.protocol.socialapi.DeviceRegistered
import com.galvivo.protocol.socialapi.DeviceUsePgs
import com.galvivo.protocol.socialapi.GuestGenerate
import com.galvivo.protocol.socialapi.GuestKey
import com.galvivo.protocol.socialapi.GuestLogin
import com.galvivo.protocol.socialapi.GuestStatusSaveData
import com.galvivo.protocol.socialapi.ProfileGetUser
import com.galvivo.protocol.socialapi.SocialApi
import com.galvivo.protocol.socialapi.SocialConnect
import com.galvivo.protocol.socialapi.UndefinedRequest
import com.galvivo.protocol.socialapi.UserEx
import com.galvivo.protocol.socialapi.UserMe
import com.galvivo.protocol.socialapi.UserMeEx
import com.galvivo.protocol.socialapi.UserMeNotification
import com.galvivo.protocol.socialapi.UserModify
import com.galvivo.protocol.socialapi.Users
import com.galvivo.protocol.socialapi.UsersInfo
import com.galvivo.protocol.socialapi.WallWrite
import com.galvivo.protocol.socialfriendapi.FriendsAll
import com.galvivo.protocol.socialfriendapi.FriendsAllEx
import com.galvivo.protocol.socialfriendapi.FriendsFacebookRequest
import com.galvivo.protocol.socialfriendapi.FriendsInGame
import com.galvivo.protocol.socialfriendapi.FriendsInGameEx
import com.galvivo.protocol.socialfriendapi.FriendsInvite
import com.galvivo.protocol.socialfriendapi.FriendsOutGame
import com.galvivo.protocol.socialfriendapi.FriendsOutGameEx
import com.galvivo.protocol.socialfriendapi.FriendsReceiveList
import com.galvivo.protocol.socialfriendapi.FriendsRejectRequest
import com.galvivo.protocol.socialfriendapi.FriendsRequest
import com.galvivo.protocol.socialfriendapi.MessageNotiCount
import com.galvivo.protocol.socialfriendapi.MessageWrite
import com.galvivo.protocol.socialfriendapi.SocialFriendApi
import com.galvivo.protocol.socialotherapi.SaveDataDelete
import com.galvivo.protocol.socialotherapi.SaveDataDownload
import com.galvivo.protocol.socialotherapi.SaveDataUpload
import com.galvivo.protocol.socialotherapi.SocialOtherApi
import com.galvivo.protocol.socialotherapi.UploadImage
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.userengagement.appendQueryParameters
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.Charset

object HiveGraph {

    val PEPPERMINT_QPYOU_COOKIE_URL: String = ".cookie-host.example"

    /**
     * Extra cookie entries added by callers. `getDefaultData` copies them first, so any fixed key
     * written after the copy (such as "appid" or "platform") replaces a same-named extra.
     */
    var additionalDefaultData: HashMap<String, String> = HashMap()

    /**
     * Adds or replaces one extra entry; a null key is ignored. It shares the object's monitor with
     * `removeDefaultData` and `getDefaultData`.
     */
    @Synchronized
    fun addDefaultData(key: String?, value: String) {
        if (key != null) {
            additionalDefaultData[key] = value
        }
    }

    /**
     * Removes one extra entry. A null key or a key that is not present changes nothing.
     */
    @Synchronized
    fun removeDefaultData(key: String?) {
        if (key != null) {
            additionalDefaultData.remove(key)
        }
    }

    /**
     * Returns a new map on every call, so a caller that changes the result does not touch the
     * stored extras. For example, if the extras hold "platform" -> "ios", the result still has
     * "platform" -> "android", because the fixed entries are written after the copy.
     */
    @Synchronized
    fun getDefaultData(): Map<String, String> {
        // Copying the extras before the fixed keys is what gives the fixed keys priority.
        val map = HashMap<String, String>(additionalDefaultData)
        map["peppermint_version"] = ConfigurationImpl.peppermintNativeVersion
        // An empty or missing init app id falls back to Configuration.appId.
        val peppermintInitAppId = ConfigurationImpl.peppermintInitAppId.takeUnless { TextUtils.isEmpty(it) }
        map["appid"] = peppermintInitAppId ?: Configuration.appId
        // A null device model or did becomes an empty string, so every value in the map stays a
        // non-null String.
        map["device"] = Android.deviceModel ?: ""
        map["platform"] = "android"
        map["os_version"] = Build.VERSION.RELEASE
        map["did"] = HiveLifecycle.did ?: ""
        map["enable_cookie"] = "no"

        // The stored peppermint value is added only when it is non-blank. A blank or missing value
        // leaves the key out instead of sending it empty. The same rule applies to
        // peppermint_guest below.
        val peppermint = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT)
        if (!peppermint.isNullOrBlank()) {
            map["peppermint"] = peppermint
        }
        val peppermintGuest = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT_GUEST)
        if (!peppermintGuest.isNullOrBlank()) {
            map["peppermint_guest"] = peppermintGuest
        }

        // The current time is used as the key for the hashed device identifiers
        val timestamp = System.currentTimeMillis().toString()
        val androidId = Android.androidId
        val advertisingId = Android.advertisingId
        // The two hub keys are written only after both encodings succeed. An exception in either
        // leaves both keys out, and the map is still returned.
        try {
            // A missing id is encoded as the literal text "null", so the key still gets a value
            // instead of being skipped.
            val hubCk3 = encodeHashAES(timestamp, androidId ?: "null")
            val hubCk4 = encodeHashAES(timestamp, advertisingId ?: "null")
            map["hub_ck3"] = hubCk3
            map["hub_ck4"] = hubCk4
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // "android_id" has its own try block, so a failure here does not remove the hub keys
        // written above, and the reverse also holds.
        try {
            map["android_id"] = encodeHashAES(timestamp, androidId ?: "null")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // `vid_type` and `vid` are added only when the current account has them. A null value
        // leaves the key out.
        val account = HiveLifecycle.account
        account.vidType?.let { map["vid_type"] = it }
        account.vid?.let { map["vid"] = it }
        LoggerImpl.dL("androidId=$androidId")
        return map
    }

    /**
     * Concatenates the MD5 hash of the key, the MD5 hash of the text and,
     * when available, the AES-encrypted text.
     */
    fun encodeHashAES(enKey: String, plainText: String): String {
        val type = com.galvivo.core.Crypto.HashType.MD5
        val keyHash = Crypto.createHash(type, enKey.toByteArray(Charset.forName("UTF-8")))
        val textHash = Crypto.createHash(type, plainText.toByteArray(Charset.forName("UTF-8")))
        // Everything uses UTF-8 bytes. If `encryptAES` returns null, the encrypted part is dropped
        // and only the two hashes are joined, instead of the method failing.
        val encrypted = Crypto.encryptAES(type, enKey, plainText.toByteArray(Charset.forName("UTF-8")), 2)
        // The key hash always comes first. Within one `getDefaultData` call the same timestamp is
        // the key for every field, so those values share the same leading key hash.
        return if (encrypted != null) {
            StringBuilder().append(keyHash).append(textHash).append(String(encrypted, Charsets.UTF_8)).toString()
        } else {
            StringBuilder().append(keyHash).append(textHash).toString()
        }
    }

    /**
     * Each response type exposes result, `errorCode` and `errorMsg`, and all three extensions hand
     * them to the same private mapper.
     */
    fun SocialApi.SocialApiResponse.toResultAPI(): ResultAPI =
        toResultAPI(result, errorCode, errorMsg)

    fun SocialOtherApi.SocialOtherApiResponse.toResultAPI(): ResultAPI =
        toResultAPI(result, errorCode, errorMsg)

    fun SocialFriendApi.SocialFriendApiResponse.toResultAPI(): ResultAPI =
        toResultAPI(result, errorCode, errorMsg)

    /**
     * A failed core result wins over any server code and gives (-5, `SocialHIVEResponseFail`, core
     * message). Otherwise code 0 gives Success. 1101, 1201 and 1300 give -8 with a fixed message
     * that replaces the server's. 2300 gives `RefundUser` with error code 0 and the server
     * message. Any other code gives -8 and keeps the server message. For example, 1300 with "x"
     * becomes (-8, `SocialHIVEResponseFail`, "hive-Authorization Failed"), while 500 with "x"
     * becomes (-8, `SocialHIVEResponseFail`, "x").
     */
    private fun toResultAPI(coreResult: Result, responseCode: Int, responseMsg: String?): ResultAPI {
        if (coreResult.isFailure) {
            return ResultAPI(-5, ResultAPI.Code.SocialHIVEResponseFail, coreResult.message)
        }
        var message = responseMsg
        var errorCode = 0
        val code: ResultAPI.Code
        when (responseCode) {
            0 -> {
                code = ResultAPI.Code.Success
            }
            1101 -> {
                code = ResultAPI.Code.SocialHIVEResponseFail
                message = "hive-DB ERROR Failed"
                errorCode = -8
            }
            1201 -> {
                code = ResultAPI.Code.SocialHIVEResponseFail
                message = "hive-Server ERROR failed"
                errorCode = -8
            }
            1300 -> {
                code = ResultAPI.Code.SocialHIVEResponseFail
                message = "hive-Authorization Failed"
                errorCode = -8
            }
            2300 -> {
                code = ResultAPI.Code.RefundUser
            }
            else -> {
                code = ResultAPI.Code.SocialHIVEResponseFail
                errorCode = -8
            }
        }
        return ResultAPI(errorCode, code, message)
    }

    /**
     * Every field is read with a null fallback, so a key missing from the server object leaves
     * that field null instead of an empty string.
     */
    private fun JSONObject.toProfileGetUser(): SocialHive.ProfileGetUser {
        val user = SocialHive.ProfileGetUser()
        user.playerId = optString("player_id", null)
        user.userId = optString("user_id", null)
        user.publisherId = optString("publisher_id", null)
        user.idpIndex = optString("idp_index", null)
        user.profileName = optString("profile_name", null)
        user.defaultImg = optString("default_img", null)
        user.profileImg = optString("profile_img", null)
        user.imageType = optString("image_type", null)
        user.status = optString("status", null)
        user.adddate = optString("adddate", null)
        user.moddate = optString("moddate", null)
        user.idpId = optString("idp_id", null)
        return user
    }

    /**
     * Fields read with `optString` and no fallback (uid, id, assnet) become "" when missing, while
     * fields given a null fallback stay null. A missing or zero "is_test_account" gives false and
     * any non-zero number gives true. A missing "cached" gives false.
     */
    private fun JSONObject.toProfileHive(): SocialHive.ProfileHive {
        val hive = SocialHive.ProfileHive()
        hive.uid = optString("uid")
        hive.identifier = optString("id")
        hive.userName = optString("name", null)
        hive.email = optString("email", null)
        hive.facebookId = optString("fbid", null)
        hive.profileImageUrl = optString("picture", null)
        hive.country = optString("country", null)
        hive.birthday = optString("birthday", null)
        hive.gender = optString("gender", null)
        hive.comment = optString("comment", null)
        hive.testAccount = optInt("is_test_account") != 0
        hive.cached = optBoolean("cached")
        hive.assnet = optString("assnet")
        // `gameFriend` is set only when the key exists, so an absent key leaves the default in
        // place. `getFriends` depends on this to fill the value from the friend type.
        if (has("game_friend")) {
            hive.gameFriend = optBoolean("game_friend")
        }
        // The first true flag in the order hive, facebook, game, contact decides the route. For
        // example, an object with both `is_facebook` and `is_game` true becomes FACEBOOK, and one
        // with no flags becomes DEFAULT.
        hive.relationRoute = (
            when {
                optBoolean("is_hive") -> SocialHive.HiveRelationRoute.HIVE
                optBoolean("is_facebook") -> SocialHive.HiveRelationRoute.FACEBOOK
                optBoolean("is_game") -> SocialHive.HiveRelationRoute.GAME
                optBoolean("is_contact") -> SocialHive.HiveRelationRoute.CONTACT
                else -> SocialHive.HiveRelationRoute.DEFAULT
            }
        )
        return hive
    }

    /**
     * Sends only the cookies parameter. If building the cookie JSON throws, the error is printed
     * and the request is still sent without cookies. The other cookie-only methods below follow
     * the same pattern.
     */
    @Deprecated("")
    fun deleteSaveData(callback: (ResultAPI, SaveDataDelete) -> Unit) {
        val protocol = Protocol<SaveDataDelete>()
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    /**
     * The retry count comes from a stored property as an integer, defaulting to 0 when unset. The
     * callback receives `usePgs` and `maxRetryPgs` from the response whether or not the result is
     * a success.
     */
    fun deviceUsePgs(callback: (ResultAPI, DeviceUsePgs, Boolean, Int) -> Unit) {
        val protocol = Protocol<DeviceUsePgs>()
        val retryPgs = Property.INSTANCE.getValue(SocialKeys.RETRY_PGS, "0").toInt()
        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        protocol.setParam(HiveKeys.KEY_retrypgs, retryPgs)
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // `vid_type` is set outside the try block, so it is sent even when the cookie JSON cannot
        // be built.
        protocol.request {
            callback(it.response.toResultAPI(), it, it.response.usePgs, it.response.maxRetryPgs)
        }
    }

    @Deprecated("")
    fun downloadSaveData(callback: (ResultAPI, SaveDataDownload) -> Unit) {
        val protocol = Protocol<SaveDataDownload>()
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    /**
     * The "appid" parameter here is the Facebook app id taken from the param object. The
     * configured app id travels separately inside the cookies.
     */
    fun friendsFacebookRequest(
        friendsFacebookRequestParam: SocialHive.FriendsFacebookRequestParam,
        callback: (ResultAPI, FriendsFacebookRequest) -> Unit
    ) {
        // Every parameter is set inside one try block. If any of them throws, the ones after it,
        // including cookies, are skipped and the request is still sent.
        val protocol = Protocol<FriendsFacebookRequest>()
        try {
            protocol.setParam("token", friendsFacebookRequestParam.token)
            protocol.setParam("appid", friendsFacebookRequestParam.facebookAppId)
            protocol.setParam("service", friendsFacebookRequestParam.service)
            protocol.setParam("type", friendsFacebookRequestParam.type)
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    fun friendsReceiveList(
        friendsReceiveListParam: SocialHive.FriendsReceiveListParam,
        callback: (ResultAPI, FriendsReceiveList) -> Unit
    ) {
        val protocol = Protocol<FriendsReceiveList>()
        try {
            // The count is passed through as given; no default or range check is applied here.
            protocol.setParam("count", friendsReceiveListParam.count)
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    fun friendsRequest(
        friendsRequestParam: SocialHive.FriendsRequestParam,
        callback: (ResultAPI, FriendsRequest) -> Unit
    ) {
        val protocol = Protocol<FriendsRequest>()
        try {
            // `friend_uid` and `show_status` come straight from the param object, in that order,
            // before the cookies.
            protocol.setParam("friend_uid", friendsRequestParam.friendUid)
            protocol.setParam("show_status", friendsRequestParam.showStatus)
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    /**
     * The protocol type depends on `friendType`, and for the three game lists also on
     * `isV2Request`, which selects the Ex variants. INVITED ignores `isV2Request`. `resultAPI` and
     * `friendJsonArray` are vals assigned exactly once per branch, so the `when` must stay
     * exhaustive over `FriendType`. The callback runs on the new thread, not on the caller's
     * thread.
     */
    fun getFriends(
        isV2Request: Boolean,
        friendType: SocialHive.FriendType,
        getFriendsParam: SocialHive.GetFriendsParam?,
        callback: (ResultAPI, ArrayList<SocialHive.ProfileHive>) -> Unit
    ) {
        // The friend requests are sent synchronously, so they run on a worker thread
        Thread {
            val list = ArrayList<SocialHive.ProfileHive>()
            val resultAPI: ResultAPI
            val friendJsonArray: JSONArray?
            when (friendType) {
                SocialHive.FriendType.ALL_GAME -> {
                    if (!isV2Request) {
                        val protocol = Protocol<FriendsAll>()
                        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
                        try {
                            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        // `request()` without a callback returns the finished protocol, whose
                        // response is read right away on this thread.
                        val response = protocol.request().response
                        resultAPI = response.toResultAPI()
                        friendJsonArray = response.friendJsonArray
                    } else {
                        val protocol = Protocol<FriendsAllEx>()
                        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
                        try {
                            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        val response = protocol.request().response
                        resultAPI = response.toResultAPI()
                        friendJsonArray = response.friendJsonArray
                    }
                }
                SocialHive.FriendType.IN_GAME -> {
                    if (!isV2Request) {
                        val protocol = Protocol<FriendsInGame>()
                        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
                        try {
                            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        val response = protocol.request().response
                        resultAPI = response.toResultAPI()
                        friendJsonArray = response.friendJsonArray
                    } else {
                        val protocol = Protocol<FriendsInGameEx>()
                        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
                        try {
                            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        val response = protocol.request().response
                        resultAPI = response.toResultAPI()
                        friendJsonArray = response.friendJsonArray
                    }
                }
                SocialHive.FriendType.OUT_GAME -> {
                    if (!isV2Request) {
                        val protocol = Protocol<FriendsOutGame>()
                        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
                        try {
                            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        val response = protocol.request().response
                        resultAPI = response.toResultAPI()
                        friendJsonArray = response.friendJsonArray
                    } else {
                        val protocol = Protocol<FriendsOutGameEx>()
                        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
                        try {
                            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        val response = protocol.request().response
                        resultAPI = response.toResultAPI()
                        friendJsonArray = response.friendJsonArray
                    }
                }
                SocialHive.FriendType.INVITED -> {
                    val protocol = Protocol<FriendsInvite>()
                    // With a null `getFriendsParam` no limit is sent at all. With a param, -1
                    // becomes 50, 0 is sent as 0 and 20 is sent as 20.
                    if (getFriendsParam != null) {
                        // A negative limit falls back to 50
                        if (getFriendsParam.limit < 0) {
                            protocol.setParam("limit", 50)
                        } else {
                            protocol.setParam("limit", getFriendsParam.limit)
                        }
                    }
                    protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
                    try {
                        protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    val response = protocol.request().response
                    resultAPI = response.toResultAPI()
                    friendJsonArray = response.friendJsonArray
                }
            }
            // A null array produces an empty list, but the mapped result is still passed. Entries
            // that are not JSON objects are skipped.
            if (friendJsonArray != null) {
                for (i in 0 until friendJsonArray.length()) {
                    val json = friendJsonArray.optJSONObject(i) ?: continue
                    val isInGame = friendType == SocialHive.FriendType.IN_GAME
                    val hive = json.toProfileHive()
                    // Only entries whose JSON lacked "game_friend" are filled in: true for
                    // IN_GAME, false for every other type. For example, an OUT_GAME entry without
                    // the key gets false, and an IN_GAME entry with "game_friend": false keeps
                    // false.
                    if (hive.gameFriend == null) {
                        hive.gameFriend = isInGame
                    }
                    list.add(hive)
                }
            }
            callback(resultAPI, list)
        }.start()
    }

    /**
     * Sends no vid_type. It returns the raw content object instead of parsed profiles, and the
     * callback runs on the new thread.
     */
    fun getInvitations(
        getFriendsParam: SocialHive.GetFriendsParam?,
        callback: (ResultAPI, JSONObject?) -> Unit
    ) {
        Thread {
            val protocol = Protocol<FriendsInvite>()
            // A limit is sent only when it is positive, so 0 or a negative value sends no limit.
            // This differs from the INVITED branch of `getFriends`, which sends 50 for a negative
            // limit and 0 for zero.
            if (getFriendsParam != null && getFriendsParam.limit > 0) {
                protocol.setParam("limit", getFriendsParam.limit)
            }
            try {
                protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val response = protocol.request().response
            callback(response.toResultAPI(), response.contentJSONObject)
        }.start()
    }

    @Deprecated("")
    fun guestStatusSaveData(
        guestStatusSaveDataParam: SocialHive.GuestStatusSaveDataParam,
        callback: (ResultAPI, GuestStatusSaveData) -> Unit
    ) {
        val protocol = Protocol<GuestStatusSaveData>()
        try {
            protocol.setParam("uid", guestStatusSaveDataParam.uid)
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    /**
     * The badge is built fresh inside the callback from the response's message count, whatever the
     * result code is.
     */
    fun messageNotiCount(callback: (ResultAPI, MessageNotiCount, SocialHive.SocialBadge) -> Unit) {
        val protocol = Protocol<MessageNotiCount>()
        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        protocol.request {
            val badge = SocialHive.SocialBadge()
            badge.messageCount = it.response.messageCount
            callback(it.response.toResultAPI(), it, badge)
        }
    }

    fun messageWrite(
        messageContent: SocialHive.MessageContent,
        isInvite: Boolean,
        callback: (ResultAPI, MessageWrite) -> Unit
    ) {
        val protocol = Protocol<MessageWrite>()
        // Network retry is turned off for this request only. Other requests in this object keep
        // the protocol's default.
        protocol.retryNetwork = false
        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
        // The message fields are set outside the try block, so they are sent even if the cookie
        // JSON fails.
        protocol.setParam(HiveKeys.KEY_uid, messageContent.uid)
        protocol.setParam(HiveKeys.KEY_text, messageContent.message)
        protocol.setParam(HiveKeys.KEY_picture, messageContent.imageUrl)
        protocol.setParam(HiveKeys.KEY_thumbnail, messageContent.thumbnailUrl)
        protocol.setParam(HiveKeys.KEY_push, messageContent.usePush)
        protocol.setParam(HiveKeys.KEY_invite, isInvite)
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Runs after every parameter is set and before the request is sent.
        protocol.appendQueryParameters(protocol)
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    /**
     * Blocks the calling thread on `request()`, and the callback has already run when this method
     * returns. `user_id` is always sent as a JSON array, even for a single id. The appid is
     * `peppermintInitAppId` when it is non-empty, otherwise `ConfigurationImpl.appId`.
     */
    fun profileGetUser(
        uidList: Collection<String>,
        callback: (ResultAPI, ProfileGetUser, ArrayList<SocialHive.ProfileGetUser>) -> Unit
    ) {
        val protocol = Protocol<ProfileGetUser>()
        try {
            protocol.setParam("user_id", JSONArray(uidList))
            // Cookies are set before appid in the same try block, so an exception while building
            // the cookies skips the appid parameter.
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
            if (ConfigurationImpl.peppermintInitAppId.length > 0) {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.peppermintInitAppId)
            } else {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val user = protocol.request()
        val list = ArrayList<SocialHive.ProfileGetUser>()
        // A null data array gives an empty list, and non-object entries are skipped. The mapped
        // result is passed either way.
        val dataListJsonArray = user.response.dataListJsonArray
        if (dataListJsonArray != null) {
            for (i in 0 until dataListJsonArray.length()) {
                val json = dataListJsonArray.optJSONObject(i) ?: continue
                list.add(json.toProfileGetUser())
            }
        }
        callback(user.response.toResultAPI(), user, list)
    }

    /**
     * Works like `profileGetUser`, but the callback gets the raw server result code instead of a
     * `ResultAPI`. Errors are logged through `LoggerImpl` as warnings rather than printed. The
     * appid is set before cookies, so a cookie failure does not drop it.
     */
    fun profileGetUserEx(
        uidList: Collection<String>,
        callback: (Int, ProfileGetUser, ArrayList<SocialHive.ProfileGetUser>) -> Unit
    ) {
        val protocol = Protocol<ProfileGetUser>()
        try {
            // A single id is sent as a plain value instead of an array
            if (uidList.size == 1) {
                // For example, ["a"] is sent as "a", while ["a","b"] and an empty list are sent as
                // arrays.
                protocol.setParam("user_id", JSONArray(uidList).get(0))
            } else {
                protocol.setParam("user_id", JSONArray(uidList))
            }
            if (ConfigurationImpl.peppermintInitAppId.length > 0) {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.peppermintInitAppId)
            } else {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            }
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            LoggerImpl.w("profileGetUserEx, JSONException : $e")
        } catch (e: Exception) {
            LoggerImpl.w("profileGetUserEx, Exception : $e")
        }
        val user = protocol.request()
        val list = ArrayList<SocialHive.ProfileGetUser>()
        val dataListJsonArray = user.response.dataListJsonArray
        if (dataListJsonArray != null) {
            for (i in 0 until dataListJsonArray.length()) {
                val json = dataListJsonArray.optJSONObject(i) ?: continue
                list.add(json.toProfileGetUser())
            }
        }
        callback(user.response.resultCode, user, list)
    }

    /**
     * Sends the uid to reject plus the cookies; a failure in either is printed and the request
     * still goes out.
     */
    fun rejectRequest(
        friendsRejectRequestParam: SocialHive.FriendsRejectRequestParam,
        callback: (ResultAPI, FriendsRejectRequest) -> Unit
    ) {
        val protocol = Protocol<FriendsRejectRequest>()
        try {
            protocol.setParam("uid", friendsRejectRequestParam.uid)
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    /**
     * Copies every top-level key and value of `jsonData` into the request as-is and sends no
     * cookies. A null `jsonData` sends the request with no parameters.
     * `requestAcaLoginPlayGamesServiceSet` and `requestSocialConnect` work the same way.
     */
    fun requestAcaLoginPlayGamesService(
        jsonData: JSONObject?,
        callback: (ResultAPI, AcaLoginPlayGamesService) -> Unit
    ) {
        val protocol = Protocol<AcaLoginPlayGamesService>()
        if (jsonData != null) {
            val keys = jsonData.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                protocol.setParam(key, jsonData.opt(key))
            }
        }
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    fun requestAcaLoginPlayGamesServiceSet(
        jsonData: JSONObject?,
        callback: (ResultAPI, AcaLoginPlayGamesServiceSet) -> Unit
    ) {
        val protocol = Protocol<AcaLoginPlayGamesServiceSet>()
        if (jsonData != null) {
            val keys = jsonData.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                protocol.setParam(key, jsonData.opt(key))
            }
        }
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    /**
     * The request carries only the cookies parameter.
     */
    fun requestDeviceRegistered(callback: (ResultAPI, DeviceRegistered) -> Unit) {
        val protocol = Protocol<DeviceRegistered>()
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    /**
     * Sets the request type, an empty sub path and the caller's public key on the underlying
     * request object before adding the parameters. No cookies are attached. `expire_time` is the
     * current time in whole seconds as text; for example, 1234567 ms becomes "1234".
     */
    fun requestGuestGenerate(
        guestGenerateParam: SocialHive.GuestGenerateParam,
        callback: (ResultAPI, GuestGenerate) -> Unit
    ) {
        val protocol = Protocol<GuestGenerate>()
        val request = protocol.getProtocol()
        request.requestType = 1
        request.subPath = ""
        request.publicKey = guestGenerateParam.publicKey
        protocol.setParam("signature", guestGenerateParam.signature)
        protocol.setParam("appid", ConfigurationImpl.peppermintInitAppId)
        // The did comes from `AuthImpl.DID` here, not from `HiveLifecycle` as in the cookie map.
        protocol.setParam("did", AuthImpl.DID)
        protocol.setParam("native_version", ConfigurationImpl.peppermintNativeVersion)
        protocol.setParam("hive_country", ConfigurationImpl.hiveCountry)
        protocol.setParam("expire_time", (System.currentTimeMillis() / 1000).toString())
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    /**
     * With an empty `guestUid` the request is still sent, but with none of its parameters.
     * Otherwise it carries the primary client id and the challenge, using the PKCE method name
     * "S256".
     */
    fun requestGuestKey(
        guestUid: String,
        challenge: String,
        callback: (ResultAPI, GuestKey) -> Unit
    ) {
        val protocol = Protocol<GuestKey>()
        if (!TextUtils.isEmpty(guestUid)) {
            protocol.setParam("guest_uid", guestUid)
            protocol.setParam(HiveKeys.KEY_client_id, com.galvivo.core.Configuration.primaryClientId)
            protocol.setParam(HiveKeys.KEY_code_challenge, challenge)
            protocol.setParam(HiveKeys.KEY_code_challenge_method, "S256")
        }
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    /**
     * Builds the same signed request as `requestGuestGenerate` and adds `guest_uid`.
     */
    fun requestGuestLogin(
        guestLoginParam: SocialHive.GuestLoginParam,
        callback: (ResultAPI, GuestLogin) -> Unit
    ) {
        val protocol = Protocol<GuestLogin>()
        val request = protocol.getProtocol()
        request.requestType = 1
        request.subPath = ""
        request.publicKey = guestLoginParam.publicKey
        protocol.setParam("signature", guestLoginParam.signature)
        protocol.setParam("appid", ConfigurationImpl.peppermintInitAppId)
        protocol.setParam("did", AuthImpl.DID)
        protocol.setParam("native_version", ConfigurationImpl.peppermintNativeVersion)
        protocol.setParam("hive_country", ConfigurationImpl.hiveCountry)
        protocol.setParam("expire_time", (System.currentTimeMillis() / 1000).toString())
        protocol.setParam("guest_uid", guestLoginParam.guestUid)
        // The current uid is replaced before the request is sent, so it holds the guest uid even
        // if this login later fails.
        AuthImpl.peppermintCurrentUid = guestLoginParam.guestUid
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    fun requestSocialConnect(
        jsonData: JSONObject?,
        callback: (ResultAPI, SocialConnect) -> Unit
    ) {
        val protocol = Protocol<SocialConnect>()
        if (jsonData != null) {
            val keys = jsonData.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                protocol.setParam(key, jsonData.opt(key))
            }
        }
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    /**
     * Uses request type 2 with the caller's sub path exactly as given, and sends no parameters or
     * cookies.
     */
    fun requestUndefinedRequest(
        subPath: String,
        callback: (ResultAPI, UndefinedRequest) -> Unit
    ) {
        val protocol = Protocol<UndefinedRequest>()
        val request = protocol.getProtocol()
        request.requestType = 2
        request.subPath = subPath
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    /**
     * Unlike the profile requests, appid is always `peppermintInitAppId`, with no fallback to
     * `ConfigurationImpl.appId`. The did and uid come from the current `HiveLifecycle` account.
     */
    fun requestUserDelete(callback: (ResultAPI, AcaUserQuitRequest) -> Unit) {
        val protocol = Protocol<AcaUserQuitRequest>()
        try {
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.peppermintInitAppId)
            protocol.setParam(HiveKeys.KEY_did, HiveLifecycle.account.did)
            protocol.setParam(HiveKeys.KEY_uid, HiveLifecycle.account.uid)
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    /**
     * The image value is passed through unchanged, together with the cookies.
     */
    fun uploadImage(
        uploadImageParam: SocialHive.UploadImageParam,
        callback: (ResultAPI, UploadImage) -> Unit
    ) {
        val protocol = Protocol<UploadImage>()
        try {
            protocol.setParam("image", uploadImageParam.image)
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    /**
     * Sends the caller's data and hash unchanged, together with the cookies.
     */
    @Deprecated("")
    fun uploadSaveData(
        uploadSaveDataParam: SocialHive.UploadSaveDataParam,
        callback: (ResultAPI, SaveDataUpload) -> Unit
    ) {
        val protocol = Protocol<SaveDataUpload>()
        try {
            protocol.setParam("data", uploadSaveDataParam.data)
            protocol.setParam("hash", uploadSaveDataParam.hash)
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    /**
     * A profile is parsed only when the response reports success. Otherwise the callback gets null
     * alongside the mapped result.
     */
    fun userEx(
        subPath: String,
        jsonData: JSONObject?,
        callback: (ResultAPI, UserEx, SocialHive.ProfileHive?) -> Unit
    ) {
        val protocol = Protocol<UserEx>()
        // Only the last path segment is used as the sub path
        val paths = subPath.split("/")
        protocol.getProtocol().subPath = paths[paths.size - 1]
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
            if (jsonData != null) {
                // Missing "guest_uid" or "did" keys in `jsonData` are sent as "", since
                // `optString` without a fallback returns an empty string.
                protocol.setParam(HiveKeys.KEY_guest_uid, jsonData.optString("guest_uid"))
                protocol.setParam(HiveKeys.KEY_did, jsonData.optString("did"))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        protocol.request {
            val hive = if (it.response.isSuccess) it.response.contentJSONObject.toProfileHive() else null
            callback(it.response.toResultAPI(), it, hive)
        }
    }

    /**
     * On success the profile's vid is taken from the stored `ACCOUNT_VID` property, not from the
     * response, because `toProfileHive` never sets it. On failure the profile is null.
     */
    fun userMe(callback: (ResultAPI, UserMe, SocialHive.ProfileHive?) -> Unit) {
        val protocol = Protocol<UserMe>()
        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        protocol.request {
            val hive = if (it.response.isSuccess) {
                it.response.contentJSONObject.toProfileHive().also { profile ->
                    profile.vid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
                }
            } else {
                null
            }
            callback(it.response.toResultAPI(), it, hive)
        }
    }

    /**
     * Same as `userMe`, but without the vid_type parameter.
     */
    fun userMeEx(callback: (ResultAPI, UserMeEx, SocialHive.ProfileHive?) -> Unit) {
        val protocol = Protocol<UserMeEx>()
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        protocol.request {
            val hive = if (it.response.isSuccess) {
                it.response.contentJSONObject.toProfileHive().also { profile ->
                    profile.vid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
                }
            } else {
                null
            }
            callback(it.response.toResultAPI(), it, hive)
        }
    }

    /**
     * The request carries only the cookies parameter.
     */
    fun userMeNotification(callback: (ResultAPI, UserMeNotification) -> Unit) {
        val protocol = Protocol<UserMeNotification>()
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    /**
     * `vid_type` and the new comment are set before the try block, so they are sent even if the
     * cookies cannot be built.
     */
    fun userModify(comment: String, callback: (ResultAPI, UserModify) -> Unit) {
        val protocol = Protocol<UserModify>()
        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
        protocol.setParam(HiveKeys.KEY_comment, comment)
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    /**
     * The profile list is built in the callback from the response's uid list. A null list or
     * non-object entries give fewer or no profiles, and the mapped result is passed either way.
     */
    fun users(
        uidList: Collection<String>,
        callback: (ResultAPI, Users, ArrayList<SocialHive.ProfileHive>) -> Unit
    ) {
        val protocol = Protocol<Users>()
        try {
            protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
            protocol.setParam(HiveKeys.KEY_uid_list, JSONArray(uidList))
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        protocol.request {
            val list = ArrayList<SocialHive.ProfileHive>()
            val uidListJsonArray = it.response.uidListJsonArray
            if (uidListJsonArray != null) {
                for (i in 0 until uidListJsonArray.length()) {
                    val json = uidListJsonArray.optJSONObject(i) ?: continue
                    list.add(json.toProfileHive())
                }
            }
            callback(it.response.toResultAPI(), it, list)
        }
    }

    /**
     * Same as `users`, but sends no vid_type.
     */
    fun usersInfo(
        uidList: Collection<String>,
        callback: (ResultAPI, UsersInfo, ArrayList<SocialHive.ProfileHive>) -> Unit
    ) {
        val protocol = Protocol<UsersInfo>()
        try {
            protocol.setParam(HiveKeys.KEY_uid_list, JSONArray(uidList))
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        protocol.request {
            val list = ArrayList<SocialHive.ProfileHive>()
            val uidListJsonArray = it.response.uidListJsonArray
            if (uidListJsonArray != null) {
                for (i in 0 until uidListJsonArray.length()) {
                    val json = uidListJsonArray.optJSONObject(i) ?: continue
                    list.add(json.toProfileHive())
                }
            }
            callback(it.response.toResultAPI(), it, list)
        }
    }

    /**
     * Text, picture and video link are set in that order before the cookies. An exception in any
     * of them skips the ones after it, and the request is still sent.
     */
    @Deprecated("")
    fun wallWrite(
        wallWriteParam: SocialHive.WallWriteParam,
        callback: (ResultAPI, WallWrite) -> Unit
    ) {
        val protocol = Protocol<WallWrite>()
        try {
            protocol.setParam("text", wallWriteParam.text)
            protocol.setParam("picture", wallWriteParam.picture)
            protocol.setParam("video_link", wallWriteParam.videoLink)
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        protocol.request {
            callback(it.response.toResultAPI(), it)
        }
    }
}
