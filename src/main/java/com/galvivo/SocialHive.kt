/*
 * Exposes social features as calls on a singleton: the profile, messaging, dialog, badge, friend
 * and invitation methods log their arguments through LoggerImpl, forward to SocialHiveImpl and
 * then log the return. socialRequest works differently: it picks a handler by service name. Each
 * handler looks up a SocialV4ProviderAdapter and starts a provider call chosen by apiName. In the
 * provider callback it builds a JSONObject and hands it to the caller's SocialRequestListener.
 * Handlers return the provider call's own Int, 0, -9 or -16, as traced at each branch. Nested
 * DataModel classes hold request parameters and fill themselves from JSON through toDataModel,
 * where a missing key gives an empty string, 0 or false.
 */
package com.galvivo

import com.galvivo.base.DataModel
import com.galvivo.logger.LoggerImpl
import com.galvivo.social.SocialHiveImpl
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Deprecated("")
object SocialHive {
    /**
     * Tag passed to every LoggerImpl call in this object, so all entry and return logs from these
     * methods share one tag.
     */
    val TAG = "SocialHive"

    /**
     * Each constant carries a string value, and some values contain slashes, such as
     * "edit/profile/picture". showHiveDialog hands the constant itself to SocialHiveImpl.
     */
    enum class HiveDialogType(val value: String) {
        HOME("home"),
        GAME("game"),
        USER("user"),
        INQUIRY("inquiry"),
        MESSAGE("message"),
        CHATBOT("chatbot"),
        EDIT_PROFILE_PICTURE("edit/profile/picture"),  // WebView 에서 Hive Facebook 프로필 사진 변경
        EDIT_FACEBOOK("edit/facebook"), // WebView 에서 Hive Facebook 연동 탭 보기
        MYINQUIRY("myinquiry")
    }

    /**
     * Type of ProfileHive.relationRoute; each constant pairs with a lowercase string value.
     */
    enum class HiveRelationRoute(val value: String){
        DEFAULT("default"),
        HIVE("hive"),
        FACEBOOK("facebook"),
        GAME("game"),
        CONTACT("contact")
    }

    /**
     * Profile record delivered in lists through ProfileListener. Every field is nullable and
     * starts as null, so whatever fills it can leave any field unset.
     */
    class ProfileHive : DataModel() {
        var uid: String? = null
        var vid: String? = null
        var testAccount: Boolean? = null
        var userName: String? = null
        var profileImageUrl: String? = null
        var assnet: String? = null
        var comment: String? = null
        var email: String?  = null
        var facebookId: String?  = null
        var googleplusId: String?  = null
        var birthday: String?  = null
        var gender: String?  = null
        var country: String?  = null
        var gameFriend: Boolean?  = null
        var cached: Boolean? = null
        var relationRoute: HiveRelationRoute? = null
        var identifier: String? = null
    }

    /**
     * Payload for sendMessage and sendInvitationMessage. All properties have defaults, so an
     * instance built with no arguments holds empty strings and false flags.
     */
    class MessageContent(
        var vid: String = "",
        var uid: String = "",
        var message: String = "",
        var imageUrl: String = "",
        var thumbnailUrl: String = "",
        var usePush: Boolean = false,
        var invite: Boolean = false
    ) : DataModel() {
        /**
         * Six-argument form that delegates to the primary constructor with invite fixed to false.
         */
        constructor(
            vid: String,
            uid: String,
            message: String,
            imageUrl: String,
            thumbnailUrl: String,
            usePush: Boolean
        ) : this(vid, uid, message, imageUrl, thumbnailUrl, usePush, false)

        /**
         * Reads JSON keys whose names differ from the fields: "text" goes to message, "picture" to
         * imageUrl, "thumbnail" to thumbnailUrl and "push" to usePush. vid is never read here, so
         * it keeps whatever value it already had. Example: {"uid":"a","text":"hi"} gives uid "a",
         * message "hi", both URLs "", and usePush and invite false.
         */
        fun toDataModel(jsonData: JSONObject) {
            this.run {
                uid = jsonData.optString("uid")
                message = jsonData.optString("text")
                // The has checks choose the fallback explicitly when a key is absent. uid and
                // message rely on optString, which yields "" for a missing key.
                imageUrl = if(jsonData.has("picture")) jsonData.optString("picture") else ""
                thumbnailUrl = if(jsonData.has("thumbnail")) jsonData.optString("thumbnail") else ""
                usePush = if(jsonData.has("push")) jsonData.optBoolean("push") else false
                invite = if(jsonData.has("invite")) jsonData.optBoolean("invite") else false
            }
        }

    }
    /**
     * Single-string parameter filled from the "image" key; a missing key leaves "".
     */
    class UploadImageParam(
        var image: String = ""
    ) : DataModel() {
        fun toDataModel(jsonData: JSONObject) {
            this.run {
                image = jsonData.optString("image")
            }
        }
    }
    /**
     * Both fields come from keys of the same name, and either becomes "" when its key is absent.
     */
    class UploadSaveDataParam(
        var data: String = "",
        var hash: String = ""
    ) : DataModel() {
        fun toDataModel(jsonData: JSONObject) {
            this.run {
                data = jsonData.optString("data")
                hash = jsonData.optString("hash")
            }
        }
    }

    /**
     * The default count of 5 only applies to a constructed instance. toDataModel always overwrites
     * it with optInt, which returns 0 for a missing "count", so parsing {} leaves count at 0, not
     * 5.
     */
    class FriendsReceiveListParam(
        var count: Int = 5
    ) : DataModel() {
        fun toDataModel(jsonData: JSONObject) {
            this.run {
                count = jsonData.optInt("count")
            }
        }
    }

    /**
     * Holds one uid read from the "uid" key.
     */
    class FriendsRejectRequestParam(
        var uid: String = ""
    ) : DataModel() {
        fun toDataModel(jsonData: JSONObject) {
            this.run {
                uid = jsonData.optString("uid")
            }
        }
    }

    /**
     * The JSON keys are snake_case. showStatus defaults to true when constructed, but optBoolean
     * returns false for a missing "show_status", so parsing {"friend_uid":"x"} sets showStatus to
     * false.
     */
    class FriendsRequestParam(
        var friendUid: String = "",
        var showStatus: Boolean = true
    ) : DataModel() {
        fun toDataModel(jsonData: JSONObject) {
            this.run {
                friendUid = jsonData.optString("friend_uid")
                showStatus = jsonData.optBoolean("show_status")
            }
        }
    }

    /**
     * Note the key mapping: "appid" fills facebookAppId, while token, service and type use keys of
     * their own names.
     */
    class FriendsFacebookRequestParam(
        var token: String = "",
        var facebookAppId: String = "",
        var service: String = "",
        var type: String = ""
    ) : DataModel() {
        fun toDataModel(jsonData: JSONObject) {
            this.run {
                token = jsonData.optString("token")
                facebookAppId = jsonData.optString("appid")
                service = jsonData.optString("service")
                type = jsonData.optString("type")
            }
        }
    }

    /**
     * Filled from the snake_case "guest_uid" key.
     */
    class GuestAuthParam(
        var guestUid: String = ""
    ) : DataModel() {
        fun toDataModel(jsonData: JSONObject) {
            this.run {
                guestUid = jsonData.optString("guest_uid")
            }
        }
    }

    /**
     * Filled from the "uid" key; a missing key leaves "".
     */
    class GuestStatusSaveDataParam(
        var uid: String = ""
    ) : DataModel() {
        fun toDataModel(jsonData: JSONObject) {
            this.run {
                uid = jsonData.optString("uid")
            }
        }
    }

    /**
     * Has no toDataModel, so its values come only from the constructor or direct assignment.
     */
    class GuestGenerateParam(
        var signature: String = "",
        var publicKey: String = ""
    ) : DataModel()

    /**
     * Like GuestGenerateParam, it is filled only through the constructor or property assignment,
     * with guestUid added.
     */
    class GuestLoginParam(
        var guestUid:String = "",
        var signature: String = "",
        var publicKey: String = ""
    ) : DataModel()


    /**
     * Callback for asyncRequest and getInvitations. It receives the result and an optional JSON
     * body.
     */
    interface AsyncRequestListener {
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }

    /**
     * Callback shared by getMyProfile, setMyProfile, getProfiles and getFriends. The list is
     * nullable.
     */
    interface ProfileListener {
        fun onProfile(result: ResultAPI, profileList: ArrayList<ProfileHive>?)
    }

    /**
     * Every socialRequest handler reports through this callback. responseJsonData is null only on
     * the missing-provider paths; every other path passes a JSONObject, which may be empty.
     */
    interface SocialRequestListener {
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }

    /**
     * Callback for both sendMessage and sendInvitationMessage. It receives only the result.
     */
    interface SendMessageListener {
        fun onSendMessage(result: ResultAPI)
    }

    interface SendMessageListenerEx {
        fun onSendMessage(result: ResultAPI, responseJsonData: JSONObject?)
    }

    /**
     * Callback passed through by both showHiveDialog overloads.
     */
    interface ShowHiveDialogListener {
        fun onShowHiveDialog(result: ResultAPI)
    }

    interface ShowHiveDialogDataListener {
        fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?)
    }

    interface ShowPeppermintDialogListener {
        fun onPeppermintDialog(result: ResultAPI, responseJsonData: JSONObject?)
    }

    interface GetVidListener {
        fun onComplete(result: ResultAPI, vidList: ArrayList<String>?)
    }

    class ProfileGetUser : DataModel() {
        var adddate: String? = null
        var defaultImg: String? = null
        var idpId: String? = null
        var idpIndex: String? = null
        var imageType: String? = null
        var moddate: String? = null
        var playerId: String? = null
        var profileImg: String? = null
        var profileName: String? = null
        var publisherId: String? = null
        var status: String? = null
        var userId: String? = null
    }

    // 인증된 사용자의 프로필 가져오기.
    fun getMyProfile(listener: ProfileListener) {
        // Each wrapper follows the same three steps: log the call, delegate to SocialHiveImpl, log
        // the return. The return log marks when the delegate returns, not when ProfileListener is
        // called.
        val logParam = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, logParam)

        SocialHiveImpl.getMyProfile(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The string template prints the literal text null when jsonData is null. Otherwise it logs
     * the whole JSON body.
     */
    fun asyncRequest(subPath: String, jsonData: JSONObject?, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, "subPath: $subPath, jsonData: ${jsonData?.toString()}, listener: $listener")

        // The Int from SocialHiveImpl.asyncRequest is passed back unchanged; this method adds no
        // codes of its own.
        val ret = SocialHiveImpl.asyncRequest(subPath, jsonData, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return ret
    }



    // 인증된 사용자의 프로필 정보 갱신.
    fun setMyProfile(displayName: String, listener: ProfileListener) {
        // Only the listener goes into the entry log; displayName is passed to SocialHiveImpl
        // without being logged.
        val logParam = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, logParam)

        SocialHiveImpl.setMyProfile(displayName, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getProfiles(vidList: Array<String>, listener: ProfileListener) {
        // Formatting an Array with %s prints the array's identity string (type and hash), not the
        // vids it holds.
        val logParam = String.format("vidList = %s, listener = %s", vidList, listener)
        LoggerImpl.apiCalledLog(TAG, logParam)

        SocialHiveImpl.getProfiles(vidList, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }


    // Social Request.
    fun socialRequest(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {
        // Matching is exact and case-sensitive, so "Facebook" or "google" reaches the else branch.
        // There the result is -9 and the listener is never called. The service string is
        // forwarded, but each handler writes its own fixed service name into the JSON it builds.
        return if (service.equals("facebook")) {
            socialRequestFacebook(service, apiName, jsonData, listener)
        } else if (service.equals("googleplus")) {
            socialRequestGoogle(service, apiName, jsonData, listener)
        } else if (service.equals("huawei") || service.equals("oppo") || service.equals("vivo") || service.equals("xiaomi")) {
            socialRequestChina(service, apiName, jsonData, listener)
        } else {
            -9
        }
    }

    /**
     * Handles Facebook apiNames. A branch that returns the provider call's value passes that value
     * straight to the caller. A branch that returns 0 has started a call whose provider result is
     * ignored. An apiName with no matching branch, or a branch that exits without returning, ends
     * at -16.
     */
    fun socialRequestFacebook(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {
        // 페이스북 사용 여부 판단.
        val provider = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
        // Checked before the when, so every apiName gets the same response when Facebook is
        // absent: the listener is called with code -13 and a null JSON body, and -9 is returned.
        if (provider == null) {
            listener.onComplete(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Facebook does not exist"), null)
            return -9
        }

        when (apiName) {
        // 페이스북 Connect
            "social/connect" -> {
                return provider.requestConnect(object : SocialV4ProviderAdapter.SocialV4RequestListener {
                    override fun onComplete(resultAPI: ResultAPI?, responseData: String?) {
                        val result = resultAPI!!
                        // An empty responseData is skipped, so service, type and error_code are
                        // still reported. If a non-empty responseData is not valid JSON, the
                        // exception is swallowed and jObj stays empty. The listener then gets an
                        // object without service, type or error_code, because those puts sit
                        // inside the same try.
                        var jObj = JSONObject()
                        try {
                            if (!responseData.isNullOrEmpty()) {
                                jObj = JSONObject(responseData)
                            }
                        jObj.put("service", "facebook")
                        jObj.put("type", apiName)
                        // Only errorCode 0 keeps 0. Every other code, for example -6, is reported
                        // as error_code 2101, so the caller cannot tell failure reasons apart from
                        // this field.
                        if(result.errorCode == 0){
                            jObj.put("error_code", 0)
                        }else{
                            jObj.put("error_code", 2101)
                        }

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, jObj)
                    }
                })
            }
        // 유저 토큰 요청
            "social/request_user_token" -> {
                return provider.requestUserTokenWithResponseCallback(object : SocialV4ProviderAdapter.SocialV4RequestListener {
                    override fun onComplete(resultAPI: ResultAPI?, responseData: String?) {
                        val result = resultAPI!!
                        var jObj = JSONObject()
                        try {
                            // No service, type or error_code is added here; the listener gets the
                            // provider's JSON as is. A null or malformed responseData makes the
                            // constructor throw, the catch keeps jObj as the empty object, and the
                            // listener still fires.
                            jObj = JSONObject(responseData)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, jObj)
                    }
                })
            }
        // Shift Permission
            "social/set_permission" -> {
                // The caller's jsonData, possibly null, goes to the provider unchanged. The
                // response is parsed the same way as for the user token.
                return provider.setFacebookPermissions(jsonData, object : SocialV4ProviderAdapter.SocialV4RequestListener {
                    override fun onComplete(resultAPI: ResultAPI?, responseData: String?) {
                        var jObj = JSONObject()
                        try {
                            jObj = JSONObject(responseData)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(resultAPI!!, jObj)
                    }
                })
            }
        // FriendList Read
            "social/request_friends" -> {
                // The provider call's return value is not used. This branch returns 0 once the
                // request has started.
                provider.getFacebookFriends(object : SocialV4ProviderAdapter.SocialV4FacebookProfileListener {
                    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialV4ProviderAdapter.SocialV4FacebookProfile>?) {
                        val jObj = JSONObject()
                        try {
                            jObj.put("service", "facebook")
                            jObj.put("type", apiName)
                            // -6("ErrorCode does not exist") error code : SDK 정책상 user 가 cancel 된 경우.
                            if(result.code == ResultAPI.Code.Success){
                                jObj.put("error_code", 0)
                            // friends is added only for a non-empty list. A successful call with
                            // an empty or null list produces no friends key at all, whereas a
                            // failure carries friends: null. Example: two profiles with uids "a"
                            // and "b" give friends ["a","b"].
                            profileList?.takeIf { it.isNotEmpty() }?.let{
                                val friendsArray = JSONArray()
                                for(friendProfileInfo in profileList){
                                    friendsArray.put(friendProfileInfo.uid)
                                }
                                jObj.put("friends", friendsArray)

                            }
                            }else if (result.errorCode == -6){
                                jObj.put("error_code", 2004)
                                jObj.put("error_msg", result.errorMessage)
                            }else{
                                // -6 케이스를 제외한 나머지 케이스에 대해 res json format 을 맞추기 위해
                                // error_code: 2003 friends : null 으로 내려줌.
                                jObj.put("error_code", 2003)
                                jObj.put("error_msg", result.errorMessage)
                                jObj.put("friends", JSONObject.NULL)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        listener.onComplete(result, jObj)
                    }
                })
                return 0
            }
        // Facebook 가입 여부
            "social/is_authorized" -> {
                // Same parse pattern as the user token branch: the provider JSON is passed
                // through, or an empty object if parsing fails.
                return provider.isAuthorized(object: SocialV4ProviderAdapter.SocialV4RequestListener{
                    override fun onComplete(resultAPI: ResultAPI?, responseData: String?) {
                        val result = resultAPI!!
                        var jObj = JSONObject()
                        try {
                            jObj = JSONObject(responseData)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, jObj)
                    }

                })
            }
        // 로그아웃
            "social/logout" -> {
            }
        // Facebook 유저 프로필 이미지 요청
            "social/user_profile_image" -> {
                // A null jsonData or a missing user_id returns -9 without calling the listener.
                if (jsonData == null) return -9
                jsonData.takeIf { it.has("user_id") }?.let{
                    // The whole jsonData is forwarded once user_id is present, and the provider's
                    // return value becomes this method's result.
                    return provider.requestUserProfileImage(it, object: SocialV4ProviderAdapter.SocialV4RequestListener{
                        override fun onComplete(resultAPI: ResultAPI?, responseData: String?) {
                            val result = resultAPI!!
                            var jObj = JSONObject()
                            try {
                                jObj = JSONObject(responseData)
                                // The expected response shape is {"data":{"url":u}}, which becomes
                                // {"url":u}. Without a "data" object, optJSONObject yields null
                                // and the optString call throws. jObj then stays as parsed, with
                                // no "url" key added.
                                var dataUrl = jObj.optJSONObject("data").optString("url")
                                jObj.put("url",dataUrl)
                                jObj.remove("data")
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            listener.onComplete(result, jObj)
                        }

                    })
                } ?: return -9
            }

        // 유저 프로필 가져오기
            "social/request_user_profile" -> {
                provider.getMyFacebookProfile(object : SocialV4ProviderAdapter.SocialV4FacebookProfileListener {
                    override fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4ProviderAdapter.SocialV4FacebookProfile>?) {
                        // service and type come first, so they appear even on failure.
                        val jObj = JSONObject()
                        try {
                            jObj.put("service", "facebook")
                            jObj.put("type", apiName)
                            // Success yields error_code 0 together with error_msg. Only the first
                            // profile in the list is copied, under the keys uid, email, username
                            // and profileImageUrl. org.json drops a key whose put value is null,
                            // so a missing email simply leaves the key out.
                            if(resultAPI.isSuccess){
                                jObj.put("error_code",0)
                                jObj.put("error_msg", resultAPI.errorMessage)
                                profileList?.takeIf { it.isNotEmpty() }?.let{
                                    jObj.put("uid", it[0].uid)
                                    jObj.put("email", it[0].email)
                                    jObj.put("username", it[0].username)
                                    jObj.put("profileImageUrl", it[0].profileImageUrl)
                                }
                            }else{
                                // Every failure maps to 2003; unlike the friends branch, there is
                                // no separate cancel code.
                                jObj.put("error_code", 2003)
                                jObj.put("error_msg", resultAPI.errorMessage)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        listener.onComplete(resultAPI, jObj)
                    }
                })
                return 0
            }
        // Hive 에서 페이스북 공유하기.
            "social/share_app_activity" -> {
                // Needs jsonData with a "link" key; without one the method returns -9 and the
                // listener is never called. Only the link string reaches the provider.
                jsonData?.takeIf { it.has("link") }?.let{data ->
                    val link = data.optString("link")
                    provider.postFacebookWithContentURL(link, object: SocialV4ProviderAdapter.PostFacebookListener{
                        override fun onPostFacebook(resultAPI: ResultAPI?) {
                            val result = resultAPI!!
                            val jObj = JSONObject()
                            try {
                                jObj.put("service", "facebook")
                                jObj.put("type", apiName)

                                // errorCode 0 gives error_code 0. -6 gives 2004 with the fixed
                                // message "user cancelled" and result false. Any other code gives
                                // 2003 with the provider's message.
                                if (result.errorCode == 0) {
                                    jObj.put("error_code", result.errorCode)
                                } else if (result.errorCode == -6) {
                                    //user cancelled
                                    jObj.put("error_code", 2004)
                                    jObj.put("error_msg", "user cancelled")
                                    jObj.put("result", false)
                                } else {
                                    jObj.put("error_code", 2003)
                                    jObj.put("error_msg", result.errorMessage)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            listener.onComplete(result,jObj)
                        }

                    })
                    // 0 is returned here regardless of what postFacebookWithContentURL would
                    // report.
                    return 0
                }?: kotlin.run {
                    return -9
                }
            }
            "social/received_invite" -> {
                // The caller's jsonData is forwarded as is, and the response passes through in the
                // same parse-or-empty pattern.
                return provider.requestReceivedInvite(jsonData, object : SocialV4ProviderAdapter.SocialV4RequestListener {
                    override fun onComplete(resultAPI: ResultAPI?, responseData: String?) {
                        val result = resultAPI!!
                        var jObj = JSONObject()
                        try {
                            jObj = JSONObject(responseData)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, jObj)
                    }
                })
            }
        // 페이스북 초대
            "social/invite_dialog" -> {
                // The takeIf check can never fail once the safe call has passed. A null jsonData
                // falls through to return -9 without calling the listener.
                jsonData?.takeIf { it != null }?.let{data ->
                    val message = SocialV4ProviderAdapter.SocialV4FacebookMessage()
                    try {
                        // Created before the dialog opens and captured by the callback, which
                        // fills it once the dialog returns.
                        val jObj = JSONObject()
                        // A jsonData without "message" returns -9 and never calls the listener.
                        // With it, the message text is the only input copied into the
                        // SocialV4FacebookMessage.
                        data.takeIf { data.has("message") }?.let{ jsonObj ->
                            val messageBody = jsonObj.optString("message")

                            message.message = messageBody

                            provider?.let {provider ->
                                provider.showInvitationDialog(message, object : SocialV4ProviderAdapter.ShowInvitationDialogListener{
                                    override fun onShowInvitationDialog(resultAPI: ResultAPI?, invitedUserList: List<String?>?) {
                                        val result = resultAPI!!
                                        try{
                                            // 친구 목록이 있는 경우에만 receivers key으로 array of String 만들어서 jobj 생성/
                                            jObj.put("service", "facebook")
                                            jObj.put("type", apiName)
                                            // isSuccess gives 0 plus error_msg.
                                            // SocialFacebookCancelShowInvitation gives 2004. Every
                                            // other result gives 2003.
                                            if (result.isSuccess){
                                                //진행 성공.
                                                jObj.put("error_code", 0)
                                                jObj.put("error_msg", result.errorMessage)

                                                // receivers is added only when the dialog returned a
                                                // non-empty list, so a success with no invitees
                                                // carries no receivers key.
                                                if(invitedUserList != null && !invitedUserList.isEmpty()){
                                                    val invitedUserArr = JSONArray()
                                                    for(uid in invitedUserList){
                                                        invitedUserArr.put(uid)
                                                        jObj.put("receivers", invitedUserArr)
                                                    }
                                                }
                                            }else if(result.code == ResultAPI.Code.SocialFacebookCancelShowInvitation){
                                                //user 가 cancel 한 경우.
                                                jObj.put("error_code", 2004)
                                                jObj.put("error_msg", result.errorMessage)
                                            }else{
                                                // 기타 진행 오류.
                                                jObj.put("error_code", 2003)
                                                jObj.put("error_msg", result.errorMessage)
                                            }
                                        }catch (e: Exception){
                                            e.printStackTrace()
                                        }
                                        listener.onComplete(result, jObj)
                                    }

                                })
                            }
                            return 0

                        }?:kotlin.run{
                            return -9
                        }

                    }catch (e: Exception){
                        // This catch only covers setting up the dialog call. Exceptions inside the
                        // later callback are handled by that callback's own try.
                        e.printStackTrace()
                        return -9
                    }
                }?:kotlin.run{
                    return -9
                }
            }
        }
        // Reached when no branch above returned, including unmatched apiNames.
        return -16
    }

    /**
     * Mirrors the Facebook handler for the GOOGLE provider. A missing provider again gives the
     * listener -13 with CommonLibraryMissing and a null body, and the method returns -9.
     */
    fun socialRequestGoogle(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {
        // 구글 플러스 사용 여부 판단.
        val provider = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE)
        if (provider == null) {
            listener.onComplete(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Google Services do not exist"), null)
            return -9
        }

        when (apiName) {
        // 구글 플러스 계정 연동
            "social/connect" -> {
                return provider.requestSocialConnect(object : SocialV4ProviderAdapter.SocialV4RequestListener {
                    override fun onComplete(resultAPI: ResultAPI?, responseData: String?) {
                        val result = resultAPI!!
                        var jObj = JSONObject()
                        try {
                            if (!responseData.isNullOrEmpty()) {
                                jObj = JSONObject(responseData)
                            }
                            jObj.put("service", "googleplus")
                            jObj.put("type", apiName)
                            // Same mapping as the Facebook connect: 0 stays 0 and any other
                            // errorCode becomes 2101, here tagged with service "googleplus".
                            if(result.errorCode == 0){
                                jObj.put("error_code", 0)
                            }else{
                                jObj.put("error_code", 2101)
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, jObj)
                    }
                })
            }
        // 구글플러스 가입 여부
            "social/is_authorized" -> {
                return provider.isAuthorized(object: SocialV4ProviderAdapter.SocialV4RequestListener{
                    override fun onComplete(resultAPI: ResultAPI?, responseData: String?) {
                        val result = resultAPI!!
                        var jObj = JSONObject()
                        try {
                            // An empty or null responseData is skipped before parsing, so it
                            // yields {} without going through the catch.
                            if(!responseData.isNullOrEmpty()){
                                jObj = JSONObject(responseData)
                            }
                        }catch (e: Exception){
                            e.printStackTrace()
                        }
                        listener.onComplete(result, jObj)
                    }

                })
            }
        // 구글플러스 유저 프로필 이미지 요청
            "social/user_profile_image" -> {
            }
        // 유저 프로필 가져오기
            "social/request_user_profile" -> {
                // The provider's return value is not used, and 0 is returned after the call
                // starts.
                provider.getMyGoogleProfile(object : SocialV4ProviderAdapter.SocialV4GoogleProfileListener {
                    override fun onProfile(result: ResultAPI, profile: ArrayList<SocialV4ProviderAdapter.SocialV4GoogleProfile>?) {
                        val jObj = JSONObject()
                        try {
                            jObj.put("service", "googleplus")
                            jObj.put("type", apiName)
                            // error_code depends only on errorCode, but the profile fields below
                            // are copied whenever the list has a first entry, even on failure.
                            if(result.errorCode == 0){
                                jObj.put("error_code", 0)
                            }else{
                                jObj.put("error_code", 2003)
                            }

                            profile?.firstOrNull()?.let{
                                // The key names differ from the Facebook branch. uid, email,
                                // screen_name and picture are used here, where Facebook uses uid,
                                // email, username and profileImageUrl.
                                jObj.put("uid", it.userId)
                                jObj.put("email", it.email)
                                // displayName 을 유저 이름 필드에 넣는다.
                                jObj.put("screen_name", it.displayName)
                                jObj.put("picture", it.profileImageUrl)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        listener.onComplete(result, jObj)
                    }
                })
                return 0
            }
            "social/share_app_activity" -> {
                // No provider is called. The listener fires at once, before this method returns,
                // with ResultAPI(-2, SocialGoogleCancelConnect) and error_code -101 "not
                // supported". The branch has no return, so the method then returns -16.
                val jObj = JSONObject()
                try {
                    jObj.put("service", "googleplus")
                    jObj.put("type", apiName)

                    jObj.put("error_code", -101)
                    jObj.put("error_msg", "not supported")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                listener.onComplete(ResultAPI(-2, ResultAPI.Code.SocialGoogleCancelConnect), jObj)
            }
            "social/received_invite" -> {
            }
            "social/invite_dialog" -> {
            }
        }
        // Reached when no branch above returned, including unmatched apiNames and the share branch
        // above.
        return -16
    }

    fun socialRequestChina(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {

        // The provider comes from getAddedChinaProvider, not from the service argument, so all
        // four China service names share one lookup.
        val provider = SocialV4ProviderAdapter.getAddedChinaProvider()
        if (provider == null) {
            LoggerImpl.d(TAG, "Provider is null")
            // Unlike the Facebook and Google handlers, a missing provider is reported with -1 and
            // SocialInvalidParam. The body is null and the method returns -9.
            listener.onComplete(ResultAPI(-1, ResultAPI.Code.SocialInvalidParam), null)
            return -9
        }
        when (apiName) {
            "social/appexit" -> {
                LoggerImpl.i(TAG, "social/appexit handleSocialRequestAppExitScheme")
                // Only "social/appexit" is handled. The provider's JSONObject is passed through
                // together with a ResultAPI built with no arguments, and the method returns 0 once
                // the request has started.
                provider.handleSocialRequestAppExitScheme(object :SocialV4ProviderAdapter.SocialSchemeListener{
                    override fun onResult(jsonObject: JSONObject) {
                        listener.onComplete(ResultAPI(), jsonObject)
                    }

                })
                return 0
            }
        }
        // Reached for any China apiName other than "social/appexit".
        return -16
    }

    // 푸쉬 메시지를 전송합니다.
    fun sendMessage(messageContent: MessageContent, listener: SendMessageListener) {
        val logParam = String.format("messageContent = %s, listener = %s", messageContent.toString(), listener)
        LoggerImpl.apiCalledLog(TAG, logParam)

        // Forwards the whole MessageContent; sendInvitationMessage below differs only in the
        // SocialHiveImpl method it calls.
        SocialHiveImpl.sendMessage(messageContent, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    // 푸쉬 초대 메시지를 전송합니다.
    fun sendInvitationMessage(messageContent: MessageContent, listener: SendMessageListener) {
        val logParam = String.format("messageContent = %s, listener = %s", messageContent.toString(), listener)
        LoggerImpl.apiCalledLog(TAG, logParam)

        SocialHiveImpl.sendInvitationMessage(messageContent, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    // HTML Hive Dialog 표시.
    fun showHiveDialog(hiveDialogType: HiveDialogType, vid: String, listener: ShowHiveDialogListener) {
        val logParam = String.format("vid = %s, listener = %s", vid, listener)
        LoggerImpl.apiCalledLog(TAG, logParam)

        // Passes null for additionalInfo, so this overload and the next reach the same
        // SocialHiveImpl method. The entry log records only vid and listener, not the dialog type.
        SocialHiveImpl.showHiveDialog(hiveDialogType, vid, null, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showHiveDialog(hiveDialogType: HiveDialogType, vid: String, additionalInfo: String?, listener: ShowHiveDialogListener) {
        val logParam = String.format("vid = %s, listener = %s", vid, listener)
        LoggerImpl.apiCalledLog(TAG, logParam)

        SocialHiveImpl.showHiveDialog(hiveDialogType, vid, additionalInfo, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The snake_case key "video_link" fills videoLink. A missing key leaves the matching field as
     * "".
     */
    class WallWriteParam(
        var text: String = "",
        var picture: String = "",
        var videoLink: String = ""
    ) : DataModel() {
        fun toDataModel(jsonData: JSONObject) {
            this.run {
                text = jsonData.optString("text")
                picture = jsonData.optString("picture")
                videoLink = jsonData.optString("video_link")
            }
        }
    }

    /**
     * Badge record; messageCount stays 0 unless something sets it.
     */
    class SocialBadge : DataModel() {
        var messageCount: Int = 0
    }

    interface SocialBadgeListener {
        /**
         * badge is nullable, so a listener must handle a result that carries no SocialBadge.
         */
        fun onSocialBadge(result: ResultAPI, badge: SocialBadge?)
    }

    fun getBadgeInfo(listener: SocialBadgeListener) {
        val logParam = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, logParam)

        SocialHiveImpl.getBadgeInfo(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The log in getFriends prints the value string, so IN_GAME shows as "ingame".
     */
    enum class FriendType(val value: String) {
        IN_GAME("ingame"),
        OUT_GAME("outgame"),
        INVITED("invited"),
        ALL_GAME("allgame")
    }

    /**
     * The default of 0 matches what optInt returns for a missing "limit", so parsing {} leaves
     * limit at 0.
     */
    class GetFriendsParam(
        var limit: Int = 0
    ) : DataModel() {
        fun toDataModel(jsonData: JSONObject) {
            this.run {
                limit = jsonData.optInt("limit")
            }
        }
    }

    fun getFriends(friendType: FriendType, listener: ProfileListener) {
        // Logs friendType.value instead of the enum name, then forwards the enum itself.
        LoggerImpl.apiCalledLog(TAG, String.format("friendType = %s, listener = %s", friendType.value, listener))

        SocialHiveImpl.getFriends(friendType, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getInvitations(getFriendsParam: GetFriendsParam?, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // getFriendsParam may be null and is forwarded unchanged. The Int from SocialHiveImpl
        // becomes this method's result.
        val ret = SocialHiveImpl.getInvitations(getFriendsParam, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return ret
    }
}
