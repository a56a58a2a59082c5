package com.galvivo

import com.galvivo.base.DataModel
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveMatchMaking
import org.json.JSONArray
import org.json.JSONObject

/**
 * MatchMaking 관련 기능을 담당하는 Object 클래스입니다.
 *
 * 매치메이킹 요청을 MatchMaking 모듈에 전달하고 그 결과를 콜백을 통해 제공합니다.
 * 콜백은 주요 함수마다 별도 Interface로 제공되며, 결과는 [ResultAPI] 형식으로 전달됩니다.
 */
object MatchMaking {
    /**
     * This lookup runs once, on first use. If the module is not registered at that moment, the
     * value stays null for the life of the process, and every call below answers with the
     * library-missing error.
     */
    private val matchMaking: HiveMatchMaking? by lazy {
        val module = HiveModuleManager.getHiveModule(HiveMatchMaking::class.java.name)
        module as? HiveMatchMaking
    }

    /**
     * MatchingType
     *
     */
    enum class MatchingType(val value: String) {
        /** 개인 매칭입니다.
         * */
        PLAYER("player"),
        /** 팀 매칭입니다.
         * */
        TEAM("team"),
        /** 없음입니다.
         * */
        UNKNOWN("unknown")
    }
    data class MatchMemberInfo(var playerId: Long = 0,
                               var ready: Boolean = false,
                               var point: Int = 0,
                               var extraData: String = ""
    ) {
        /**
         * A null object leaves every field at its default. optLong and optBoolean give 0 and false
         * for missing keys, and optString gives an empty string.
         */
        constructor(jsonData: JSONObject?) : this() {
            if (jsonData != null) {
                playerId = jsonData.optLong("playerId")
                ready = jsonData.optBoolean("ready")
                point = jsonData.optInt("point", 0)
                extraData = jsonData.optString("extraData")
            }
        }
    }

    data class MatchingResultPlayerInfo(var playerId: Long = 0,
                                        var point: Int = 0,
                                        var extraData: String = ""
    ) {
        /**
         * A null object keeps playerId 0, point 0 and an empty extraData.
         */
        constructor(jsonData: JSONObject?) : this() {
            if (jsonData != null) {
                playerId = jsonData.optLong("playerId")
                point = jsonData.optInt("point", 0)
                extraData = jsonData.optString("extraData")
            }
        }
    }

    /**
     * -1 marks a team whose index was absent in the source data.
     */
    data class MatchingResultTeamInfo(var teamIndex:Int = -1,
                                      var playerInfos: ArrayList<MatchingResultPlayerInfo> = ArrayList()
    ) {
        constructor(jsonData: JSONObject?) : this() {
            if (jsonData != null) {
                // The default of -1 keeps a missing index apart from a real index 0.
                teamIndex = jsonData.optInt("teamIndex", -1)
                playerInfos = createMatchingPlayerInfoList(jsonData.optJSONArray("playerInfos"))
            }
        }
    }

    /**
     * IMatchMakingData
     *
     * 매칭 정보 데이터 Class입니다.
     * @property requestGameIndex 초기 값은 0입니다.
     * @property requestMatchId 초기 값은 0입니다.
     * @property matchingStatus 매칭 상태 문자열입니다.
     * @property matchingId 매칭이 완료된 경우 값이 할당되며 초기 값은 빈 문자열입니다.
     * @property matchingType [MatchingType]
     */
    open class IMatchMakingData(): DataModel() {
        var requestGameIndex: Int = 0
        var requestMatchId: Int = 0
        var requestStatus: String = ""
        var requestTimeUtc: String = ""
        var matchingStatus: String = ""
        var matchingId: String = ""
        /**
         * This is set only by a subclass constructor when a matched result is parsed. The base
         * constructor always leaves it UNKNOWN.
         */
        var matchingType: String = MatchingType.UNKNOWN.value

        constructor(jsonData: JSONObject?) : this() {
            if (jsonData != null) {
                // One variable is reused for the three nested objects. Each section is read only
                // when its object is present; otherwise its fields keep their defaults.
                var objInfo = jsonData.optJSONObject("matchInfo")
                if (objInfo != null) {
                    requestGameIndex = objInfo.optInt("gameIndex", 0)
                    requestMatchId = objInfo.optInt("matchId", 0)
                }
                // This is read from the top level, not from "requestingInfo", while the request
                // time below comes from "requestingInfo".
                requestStatus = jsonData.optString("requestingStatus")
                objInfo = jsonData.optJSONObject("requestingInfo")
                if (objInfo != null) {
                    requestTimeUtc = objInfo.optString("requestTimeUtc")
                }
                objInfo = jsonData.optJSONObject("matchingInfo")
                if (objInfo != null) {
                    matchingStatus = objInfo.optString("status")
                    matchingId = objInfo.optString("matchingId")
                }
            }
        }

        /**
         * The output keys differ from the input keys the constructor reads, for example
         * "requestStatus" against "requestingStatus". The result of toJson can't be passed back to
         * the JSON constructor to rebuild the same object.
         */
        open fun toJson(): JSONObject {
            val jsonObject = JSONObject()
            // runCatching swallows any JSONException. On failure the object is returned with only
            // the keys put before the error.
            runCatching {
                jsonObject.put("requestGameIndex", requestGameIndex)
                jsonObject.put("requestMatchId", requestMatchId)
                jsonObject.put("requestStatus", requestStatus)
                jsonObject.put("requestTimeUtc", requestTimeUtc)
                jsonObject.put("matchingStatus", matchingStatus)
                jsonObject.put("matchingId", matchingId)
                jsonObject.put("matchingType", matchingType)
            }
            return jsonObject
        }
    }

    /**
     * MatchMakingData 데이터 Class입니다.
     *
     * [IMatchMakingData] Class를 상속 받은 Class입니다.
     *
     * @property requestPlayerId 값은 로그인한 계정의 Player Id를 가지고 있습니다.
     * @property requestPoint request point
     * @property requestExtraData 매치메이킹의 Request Extra data
     * @property matchingPlayerInfoList 매칭이 완료된 경우 그 데이터가 할당되어 있습니다.
     * @property matchingTeamInfoList 매칭이 완료된 경우 그 데이터가 할당되어 있습니다.
     */
    class MatchMakingData : IMatchMakingData {
        var requestPlayerId: Long = 0
        var requestPoint: Int = 0
        var requestExtraData: String = ""
        /**
         * Null means no player result was parsed. An empty list means a player result with no
         * entries.
         */
        var matchingPlayerInfoList: ArrayList<MatchingResultPlayerInfo>? = null
        var matchingTeamInfoList: ArrayList<MatchingResultTeamInfo>? = null

        constructor() : super()

        constructor(jsonData: JSONObject?) : super(jsonData) {
            if (jsonData != null) {
                // The player id is read from the top level, while point and extra data come from
                // "requestingInfo".
                requestPlayerId = jsonData.optLong("playerId")
                val info = jsonData.optJSONObject("requestingInfo")
                if (info != null) {
                    requestPoint = info.optInt("point", 0)
                    requestExtraData = info.optString("extraData")
                }
                // matchingStatus is already filled here because the super constructor runs before
                // this body. Result lists are parsed only for the "matched" status. Otherwise both
                // lists stay null and matchingType stays UNKNOWN.
                if (matchingStatus == "matched") {
                    val obj = jsonData.optJSONObject("matchingInfo")
                    if (obj != null) {
                        // privateInfos is checked first, so when both keys exist only the player
                        // list is filled and the type is PLAYER. When neither key exists, both
                        // lists stay null and the type stays UNKNOWN.
                        if (obj.has("privateInfos")) {
                            matchingPlayerInfoList = createMatchingPlayerInfoList(obj.optJSONArray("privateInfos"))
                            matchingType = MatchingType.PLAYER.value
                        }
                        else if (obj.has("teamInfos")) {
                            matchingTeamInfoList = createMatchingTeamInfoList(obj.optJSONArray("teamInfos"))
                            matchingType = MatchingType.TEAM.value
                        }
                    }
                }
            }
        }

        override fun toJson(): JSONObject {
            val jsonObject = super.toJson()
            runCatching {
                jsonObject.put("requestPlayerId", requestPlayerId)
                jsonObject.put("requestPoint", requestPoint)
                jsonObject.put("requestExtraData", requestExtraData)

                if (matchingPlayerInfoList != null) {
                    val playerJSONArray = JSONArray()
                    for (item in matchingPlayerInfoList!!) {
                        // Each player is wrapped on its own, so a failing entry is skipped and the
                        // remaining players are still written.
                        runCatching {
                            val playerInfo = JSONObject()
                            playerInfo.put("playerId", item.playerId)
                            playerInfo.put("point", item.point)
                            playerInfo.put("extraData", item.extraData)

                            playerJSONArray.put(playerInfo)
                        }
                    }
                    jsonObject.put("matchingPlayerInfoList", playerJSONArray)
                }
                if (matchingTeamInfoList != null) {
                    val teamJSONArray = JSONArray()
                    // There is no per-team wrapper. A failure while writing a team ends the outer
                    // runCatching, so later teams and the list key itself are not written.
                    for (item in matchingTeamInfoList!!) {
                        val teamInfo = JSONObject()
                        teamInfo.put("teamIndex", item.teamIndex)
                        val playerJSONArray = JSONArray()
                        for (playerInfo in item.playerInfos) {
                            runCatching {
                                val player = JSONObject()
                                player.put("playerId", playerInfo.playerId)
                                player.put("point", playerInfo.point)
                                player.put("extraData", playerInfo.extraData)

                                playerJSONArray.put(player)
                            }
                        }
                        teamInfo.put("playerInfos", playerJSONArray)

                        teamJSONArray.put(teamInfo)
                    }
                    jsonObject.put("matchingTeamInfoList", teamJSONArray)
                }
            }
            return jsonObject
        }
    }

    /**
     * MatchMakingGroupData 데이터 Class입니다.
     *
     * @property groupCode Group Code를 가지고 있습니다.<br>
     * @property ownerPlayerId Group 생성자/방장의 Player Id를 가지고 있습니다.<br>
     * @property memberInfoList  멤버리스트 값을 가지고 있습니다.<br>
     * @property matchingTeamInfoList 팀 매칭이 완료된 경우 그 데이터가 할당되어 있습니다.<br>
     */
    class MatchMakingGroupData : IMatchMakingData {
        var groupCode: String = ""
        var ownerPlayerId: Long = 0
        /**
         * Null only when built without JSON.
         */
        var memberInfoList: ArrayList<MatchMemberInfo>? = null
        var matchingTeamInfoList: ArrayList<MatchingResultTeamInfo>? = null

        constructor() : super()

        constructor(jsonData: JSONObject?) : super(jsonData) {
            if (jsonData != null) {
                groupCode = jsonData.optString("groupCode")
                ownerPlayerId = jsonData.optLong("ownerPlayerId")
                // After JSON parsing this list is never null; a missing "memberInfos" array gives
                // an empty list. Only the no-argument constructor leaves it null.
                memberInfoList = createMatchMemberInfoList(jsonData.optJSONArray("memberInfos"))
                // Unlike MatchMakingData, only teamInfos is read here, so a matched group result
                // is either TEAM or keeps the UNKNOWN type.
                if (matchingStatus == "matched") {
                    val obj = jsonData.optJSONObject("matchingInfo")
                    if (obj != null && obj.has("teamInfos")) {
                        matchingTeamInfoList = createMatchingTeamInfoList(obj.optJSONArray("teamInfos"))
                        matchingType = MatchingType.TEAM.value
                    }
                }
            }
        }

        override fun toJson(): JSONObject {
            val jsonObject = super.toJson()
            runCatching {
                jsonObject.put("groupCode", groupCode)
                jsonObject.put("ownerPlayerId", ownerPlayerId)
                if (memberInfoList != null) {
                    val memberJsonArray = JSONArray()
                    for (item in memberInfoList!!) {
                        // A failing member is skipped, while the other members are still written.
                        runCatching {
                            val memberInfo = JSONObject()
                            memberInfo.put("playerId", item.playerId)
                            memberInfo.put("ready", item.ready)
                            memberInfo.put("point", item.point)
                            memberInfo.put("extraData", item.extraData)

                            memberJsonArray.put(memberInfo)
                        }
                    }
                    jsonObject.put("memberInfoList", memberJsonArray)
                }
                if (matchingTeamInfoList != null) {
                    val teamJSONArray = JSONArray()
                    // As above, a failure on one team ends the outer block, and
                    // "matchingTeamInfoList" is then left out.
                    for (item in matchingTeamInfoList!!) {
                        val teamInfo = JSONObject()
                        teamInfo.put("teamIndex", item.teamIndex)
                        val playerJSONArray = JSONArray()
                        for (playerInfo in item.playerInfos) {
                            runCatching {
                                val player = JSONObject()
                                player.put("playerId", playerInfo.playerId)
                                player.put("point", playerInfo.point)
                                player.put("extraData", playerInfo.extraData)

                                playerJSONArray.put(player)
                            }
                        }
                        teamInfo.put("playerInfos", playerJSONArray)

                        teamJSONArray.put(teamInfo)
                    }
                    jsonObject.put("matchingTeamInfoList", teamJSONArray)
                }
            }
            return jsonObject
        }
    }

    private fun getLibraryMissingError(): ResultAPI {
        // Every public method returns this same result when the module is missing, so callers can
        // check one code.
        return ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing,"MatchMaking library missing.")
    }

    /**
     * A null array gives an empty list, not null. An entry that is not an object still adds an
     * item with default values, so the output size always equals the array length.
     */
    private fun createMatchingPlayerInfoList(playersInfoArray: JSONArray?) : ArrayList<MatchingResultPlayerInfo> {
        playersInfoArray?.let {
            val playerInfoList = ArrayList<MatchingResultPlayerInfo>()
            for (index in 0 until playersInfoArray.length()) {
                val playerInfo = MatchingResultPlayerInfo(playersInfoArray.optJSONObject(index))
                playerInfoList.add(playerInfo)
            }

            return playerInfoList
        }

        return ArrayList()
    }

    /**
     * A null array gives an empty list. A non-object entry becomes a team with teamIndex -1 and no
     * players.
     */
    private fun createMatchingTeamInfoList(teamArray: JSONArray?) : ArrayList<MatchingResultTeamInfo> {
        teamArray?.let {
            val teamInfoList = ArrayList<MatchingResultTeamInfo>()
            for (index in 0 until teamArray.length()) {
                val teamInfo = MatchingResultTeamInfo(teamArray.optJSONObject(index))
                teamInfoList.add(teamInfo)
            }

            return teamInfoList
        }

        return ArrayList()
    }

    /**
     * A null array gives an empty list. A non-object entry becomes a member with playerId 0, ready
     * false and point 0.
     */
    private fun createMatchMemberInfoList(memberInfoArray: JSONArray?) : ArrayList<MatchMemberInfo> {
        memberInfoArray?.let {
            val memberInfoList = ArrayList<MatchMemberInfo>()
            for (index in 0 until memberInfoArray.length()) {
                val memberInfo = MatchMemberInfo(memberInfoArray.optJSONObject(index))
                memberInfoList.add(memberInfo)
            }

            return memberInfoList
        }

        return ArrayList()
    }

    /**
     * MatchMakingDataListener
     *
     * 매치메이킹 결과 데이터 Listener 입니다.
     */
    fun interface MatchMakingDataListener {
        /**
         * 결과 데이터 Callback 함수입니다.
         *
         * @param result 결과 성공 결과 오류 정보를 가지고 있습니다. 결과의 성공/오류를 확인하어야 합니다.
         * @param data 매치메이킹 결과 데이터 Class를 가지고 있습니다.
         */
        fun onMatchMakingData(result: ResultAPI, data: MatchMakingData)
    }

    /**
     * MatchMakingResultListener
     *
     * 매치메이킹 기능에 대하여 결과를 받는 Listener 입니다.
     */
    fun interface MatchMakingResultListener {
        /**
         * Callback 함수입니다.
         *
         * @param result 결과 성공 결과 오류 정보를 가지고 있습니다. 결과의 성공/오류를 확인하어야 합니다.
         */
        fun onMatchMakingResult(result: ResultAPI)
    }

    /**
     * MatchMakingGroupDataListener
     *
     * 그룹화 매칭 기능에 대한 결과 데이터 Listener 입니다.
     */
    fun interface MatchMakingGroupDataListener {
        /**
         * 결과 데이터 Callback 함수입니다.
         *
         * @param result 결과 성공 결과 오류 정보를 가지고 있습니다. 결과의 성공/오류를 확인하어야 합니다.
         * @param data MatchMakingGroupData Class를 가지고 있습니다.
         */
        fun onMatchMakingGroupData(result: ResultAPI, data: MatchMakingGroupData)
    }

    /**
     * 매칭 요청을 삭제합니다.
     *
     * 결과는 [MatchMakingResultListener] callback 함수를 통해서 전달됩니다.
     *
     * @param matchId 매칭 Id입니다.
     * @param listener 결과 callback 함수입니다.
     */
    @JvmStatic
    fun deleteRequesting(matchId: Int, listener: MatchMakingResultListener) {
        // The return inside let leaves the whole function once the call is handed to the module,
        // so the elvis branch runs only when no module was found. In that case error always holds
        // the library-missing result. The same pattern repeats in every public method below.
        val error = matchMaking?.let {
            it.deleteRequesting(matchId, listener)
            return
        } ?: run {
            getLibraryMissingError()
        }

        // Only reached when no module exists, because the module branch returns early.
        listener.onMatchMakingResult(error)
    }

    /**
     * 매칭 정보를 조회합니다.
     *
     * 결과는 [MatchMakingDataListener] callback 함수를 통해서 전달됩니다.
     *
     * @param matchId 매칭 Id.
     * @param listener 결과 callback 함수입니다.
     */
    @JvmStatic
    fun getRequestingStatus(matchId: Int, listener: MatchMakingDataListener) {
        val error = matchMaking?.let {
            it.getRequestingStatus(matchId, listener)
            return
        } ?: run {
            getLibraryMissingError()
        }

        // The listener always gets a non-null data object; on error it is a fresh instance with
        // default values.
        listener.onMatchMakingData(error, MatchMakingData())
    }

    /**
     * 매칭을 요청합니다.
     *
     * 결과는 [MatchMakingDataListener] callback 함수를 통해서 전달됩니다.
     *
     * @param matchId 매칭 Id입니다.
     * @param point 자신의 Point 값입니다.
     * @param extraData 자신의 추가 Data 값입니다.
     * @param listener 결과 callback 함수입니다.
     */
    @JvmStatic
    fun requestMatchMaking(matchId: Int, point: Int, extraData: String?, listener: MatchMakingDataListener) {
        val error = matchMaking?.let {
            it.requestMatchMaking(matchId, point, extraData, listener)
            return
        } ?: run {
            getLibraryMissingError()
        }

        // An empty data object goes with the error, so the listener can read fields without a null
        // check.
        listener.onMatchMakingData(error, MatchMakingData())
    }

    /**
     * 그룹정보를 초대 코드를 통해서 가져옵니다.
     *
     * 결과는 [MatchMakingGroupDataListener] callback 함수를 통해서 전달됩니다.
     *
     * @param groupCode 그룹 코드입니다.
     * @param listener 결과 callback 함수입니다.
     */
    @JvmStatic
    fun getGroupInfoByGroupCode(groupCode: String, listener: MatchMakingGroupDataListener) {
        val error = matchMaking?.let {
            it.getGroupInfoByGroupCode(groupCode, listener)
            return
        } ?: run {
            getLibraryMissingError()
        }

        // An empty group object is passed, so its lists are null.
        listener.onMatchMakingGroupData(error, MatchMakingGroupData())
    }

    /**
     * 그룹 정보를 사용자를 통해서 가져옵니다.
     *
     * 결과는 [MatchMakingGroupDataListener] callback 함수를 통해서 전달됩니다.
     *
     * @param matchId 매칭 Id입니다.
     * @param listener 결과 callback 함수입니다.
     */
    @JvmStatic
    fun getGroupInfoByUser(matchId: Int, listener: MatchMakingGroupDataListener) {
        val error = matchMaking?.let {
            it.getGroupInfoByUser(matchId, listener)
            return
        } ?: run {
            getLibraryMissingError()
        }

        listener.onMatchMakingGroupData(error, MatchMakingGroupData())
    }

    /**
     * 그룹 생성하고 만들어진 그룹 정보를 제공합니다.
     *
     * 결과는 [MatchMakingGroupDataListener] callback 함수를 통해서 전달됩니다.
     *
     * @param matchId 매칭 Id입니다.
     * @param point 자신의 포인트 값입니다.
     * @param extraData 그룹 생성에 필요한 정보입니다.
     * @param listener 결과 callback 함수입니다.
     */
    @JvmStatic
    fun createGroup(matchId: Int, point: Int, extraData: String?, listener: MatchMakingGroupDataListener) {
        val error = matchMaking?.let {
            it.createGroup(matchId, point, extraData, listener)
            return
        } ?: run {
            getLibraryMissingError()
        }

        listener.onMatchMakingGroupData(error, MatchMakingGroupData())
    }

    /**
     * 그룹에 멤버로 그룹에 가입합니다.
     *
     * 결과는 [MatchMakingGroupDataListener] callback 함수를 통해서 전달됩니다.
     *
     * @param matchId 매칭 Id입니다.
     * @param groupCode 그룹 코드입니다.
     * @param point 자신의 포인트 값입니다.
     * @param extraData 자신의 추가 Data 값입니다.
     * @param listener 결과 callback 함수입니다.
     */
    @JvmStatic
    fun joinGroup(matchId: Int, groupCode: String, point: Int, extraData: String?, listener: MatchMakingGroupDataListener) {
        val error = matchMaking?.let {
            it.joinGroup(matchId, groupCode, point, extraData, listener)
            return
        } ?: run {
            getLibraryMissingError()
        }

        listener.onMatchMakingGroupData(error, MatchMakingGroupData())
    }

    /**
     * 그룹에서 탈퇴합니다.
     *
     * 결과는 [MatchMakingResultListener] callback 함수를 통해서 전달됩니다.
     *
     * @param matchId 매칭 Id입니다.
     * @param listener 결과 callback 함수입니다.
     */
    @JvmStatic
    fun leaveGroup(matchId: Int, listener: MatchMakingResultListener) {
        val error = matchMaking?.let {
            it.leaveGroup(matchId, listener)
            return
        } ?: run {
            getLibraryMissingError()
        }

        listener.onMatchMakingResult(error)
    }

    /**
     * 그룹에서 멤버를 추방합니다.
     *
     * 결과는 [MatchMakingGroupDataListener] callback 함수를 통해서 전달됩니다.
     *
     * @param matchId 매칭 Id입니다.
     * @param targetPlayerId 추방 대상 Player Id입니다.
     * @param listener 결과 callback 함수입니다.
     */
    @JvmStatic
    fun kickGroupUser(matchId: Int, targetPlayerId: Long, listener: MatchMakingGroupDataListener) {
        val error = matchMaking?.let {
            it.kickGroupUser(matchId, targetPlayerId, listener)
            return
        } ?: run {
            getLibraryMissingError()
        }

        listener.onMatchMakingGroupData(error, MatchMakingGroupData())
    }

    /**
     * 그룹 멤버의 데이터를 변경합니다.
     *
     * 결과는 [MatchMakingGroupDataListener] callback 함수를 통해서 전달됩니다.
     *
     * @param matchId 매칭 Id입니다.
     * @param ready Ready 상태 정보 변경
     * @param point Point 값 정보 변경
     * @param extraData Extra data 변경
     * @param listener 결과 callback 함수입니다.
     */
    @JvmStatic
    fun updateGroupUser(matchId: Int, ready: Boolean, point: Int, extraData: String?, listener: MatchMakingGroupDataListener) {
        val error = matchMaking?.let {
            it.updateGroupUser(matchId, ready, point, extraData, listener)
            return
        } ?: run {
            getLibraryMissingError()
        }

        listener.onMatchMakingGroupData(error, MatchMakingGroupData())
    }

    /**
     * 그룹화 매칭 매칭을 요청합니다.
     *
     * 결과는 [MatchMakingGroupDataListener] callback 함수를 통해서 전달됩니다.
     *
     * @param matchId 매칭 Id입니다.
     * @param listener 결과 callback 함수입니다.
     */
    @JvmStatic
    fun requestGroupMatching(matchId: Int, listener: MatchMakingGroupDataListener) {
        val error = matchMaking?.let {
            it.requestGroupMatching(matchId, listener)
            return
        } ?: run {
            getLibraryMissingError()
        }

        listener.onMatchMakingGroupData(error, MatchMakingGroupData())
    }

    /**
     * 그룹화 매칭 매치를 삭제합니다.
     *
     * 결과는 [MatchMakingGroupDataListener] callback 함수를 통해서 전달됩니다.
     *
     * @param matchId 매칭 Id입니다.
     * @param listener 결과 callback 함수입니다.
     */
    @JvmStatic
    fun deleteGroupMatching(matchId: Int, listener: MatchMakingGroupDataListener) {
        val error = matchMaking?.let {
            it.deleteGroupMatching(matchId, listener)
            return
        } ?: run {
            getLibraryMissingError()
        }

        listener.onMatchMakingGroupData(error, MatchMakingGroupData())
    }
}
