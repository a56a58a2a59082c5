/*
 * Registers the matchmaking routes on BackendServer; each one needs an appid and an access token
 * whose player equals player_id, and its handler runs under one lock over in-memory lists of
 * waiting requests and groups. Matching runs on request, status, group matching requests and group
 * queries. Among the open requests of one game and match id, the longest-waiting one is matched
 * with the next in time order whose points lie within MATCH_POINT_RANGE, MATCH_SIZE at a time.
 * Requested groups are matched two at a time by their mean point.
 */
package stubs.backend

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for the backend's matchmaking: players (or groups) wait per game and match id; the
 * waiting ones whose points lie within [MATCH_POINT_RANGE] of the longest-waiting one are matched,
 * [MATCH_SIZE] players or two groups at a time, whenever a request or a status query arrives.
 * Routes `matchmaking/<name>` (see the SDK's protocol.matchmaking); the player is the owner of the
 * access token. `result_code`: 0 success, 1001 invalid parameter, 1002 not signed in, 1003 no such
 * request or group, 1004 not the group owner, 1005 members not ready, 1006 already in a group.
 */
internal fun BackendServer.matchMakingRoutes() {
    class Entry(val playerId: Long, var point: Int, var extraData: String, var ready: Boolean = false) {
        fun json() = jsonOf("playerId" to playerId, "ready" to ready, "point" to point, "extraData" to extraData)
    }
    class Match(val id: String = UUID.randomUUID().toString(), val infos: JSONArray)
    class Waiting(val game: Int, val matchId: Int, val entry: Entry, val time: Instant = Instant.now()) {
        var match: Match? = null
    }
    class Group(val code: String, val game: Int, val matchId: Int, var owner: Long) {
        val members = LinkedHashMap<Long, Entry>()
        var requested: Instant? = null
        var match: Match? = null
        val point get() = members.values.map { it.point }.average()
    }

    val lock = Any()
    val waiting = mutableListOf<Waiting>()
    val groups = mutableListOf<Group>()

    fun matchInfo(game: Int, matchId: Int) = jsonOf("gameIndex" to game, "matchId" to matchId)
    fun matchingInfo(match: Match?, key: String) =
        if (match == null) jsonOf("status" to "waiting") else jsonOf("status" to "matched", "matchingId" to match.id, key to match.infos)

    fun Waiting.json() = jsonOf("matchInfo" to matchInfo(game, matchId), "playerId" to entry.playerId, "requestingStatus" to "requested",
        "requestingInfo" to jsonOf("requestTimeUtc" to time.toString(), "point" to entry.point, "extraData" to entry.extraData),
        "matchingInfo" to matchingInfo(match, "privateInfos"))

    fun Group.json() = jsonOf("matchInfo" to matchInfo(game, matchId), "groupCode" to code, "ownerPlayerId" to owner,
        "memberInfos" to JSONArray(members.values.map { it.json() }),
        "requestingStatus" to if (requested != null) "requested" else "none",
        "requestingInfo" to requested?.let { jsonOf("requestTimeUtc" to it.toString()) },
        "matchingInfo" to if (requested != null) matchingInfo(match, "teamInfos") else null)

    fun match() {
        waiting.filter { it.match == null }.groupBy { it.game to it.matchId }.values.forEach { list ->
            val open = list.sortedBy { it.time }.toMutableList()
            while (open.size >= MATCH_SIZE) {
                val first = open.first()
                val chosen = open.filter { Math.abs(it.entry.point - first.entry.point) <= MATCH_POINT_RANGE }.take(MATCH_SIZE)
                if (chosen.size < MATCH_SIZE) { open.remove(first); continue }
                val match = Match(infos = JSONArray(chosen.map { jsonOf("playerId" to it.entry.playerId, "point" to it.entry.point, "extraData" to it.entry.extraData) }))
                chosen.forEach { it.match = match; open.remove(it) }
            }
        }
        groups.filter { it.requested != null && it.match == null }.groupBy { it.game to it.matchId }.values.forEach { list ->
            val open = list.sortedBy { it.requested }.toMutableList()
            while (open.size >= 2) {
                val first = open.removeAt(0)
                val other = open.firstOrNull { Math.abs(it.point - first.point) <= MATCH_POINT_RANGE } ?: continue
                open.remove(other)
                val match = Match(infos = JSONArray(listOf(first, other).mapIndexed { index, group ->
                    jsonOf("teamIndex" to index, "playerInfos" to JSONArray(group.members.values.map {
                        jsonOf("playerId" to it.playerId, "point" to it.point, "extraData" to it.extraData) }))
                }))
                first.match = match
                other.match = match
            }
        }
    }

    fun fail(code: Int, message: String) = BackendReply.result(null, code, message)

    fun answer(name: String, handler: (game: Int, playerId: Long, body: JSONObject) -> BackendReply) = route("matchmaking/$name") { req ->
        val body = req.json
        val appid = body.optString("appid")
        if (appid.isBlank()) return@route fail(1001, "appid is required")
        val player = req.player(players) ?: return@route fail(1002, "invalid access token")
        if (body.optLong("player_id") != player.playerId) return@route fail(1002, "player_id is not the token's player")
        synchronized(lock) { handler(apps.of(appid).gameIndex, player.playerId, body) }
    }

    fun JSONObject.matchId() = optInt("matchId", -1)
    fun groupOf(game: Int, matchId: Int, playerId: Long) = groups.firstOrNull { it.game == game && it.matchId == matchId && playerId in it.members }

    answer("request") { game, playerId, body ->
        val matchId = body.matchId().takeIf { it >= 0 } ?: return@answer fail(1001, "matchId is required")
        waiting.removeAll { it.game == game && it.matchId == matchId && it.entry.playerId == playerId }
        val request = Waiting(game, matchId, Entry(playerId, body.optInt("point"), body.optString("extraData")))
        waiting += request
        match()
        BackendReply.result(request.json())
    }
    answer("status") { game, playerId, body ->
        match()
        waiting.firstOrNull { it.game == game && it.matchId == body.matchId() && it.entry.playerId == playerId }
            ?.let { BackendReply.result(it.json()) } ?: fail(1003, "no request for match ${body.matchId()}")
    }
    answer("delete") { game, playerId, body ->
        if (waiting.removeAll { it.game == game && it.matchId == body.matchId() && it.entry.playerId == playerId }) BackendReply.result(JSONObject())
        else fail(1003, "no request for match ${body.matchId()}")
    }
    answer("group_create") { game, playerId, body ->
        val matchId = body.matchId().takeIf { it >= 0 } ?: return@answer fail(1001, "matchId is required")
        if (groupOf(game, matchId, playerId) != null) return@answer fail(1006, "already in a group of match $matchId")
        val code = generateSequence { UUID.randomUUID().toString().substring(0, 6).uppercase() }.first { c -> groups.none { it.code == c } }
        val group = Group(code, game, matchId, playerId).apply { members[playerId] = Entry(playerId, body.optInt("point"), body.optString("extraData")) }
        groups += group
        BackendReply.result(group.json())
    }
    answer("group_join") { game, playerId, body ->
        val group = groups.firstOrNull { it.game == game && it.code == body.optString("groupCode") && it.matchId == body.matchId() }
            ?: return@answer fail(1003, "no group ${body.optString("groupCode")} for match ${body.matchId()}")
        if (groupOf(game, group.matchId, playerId) != null) return@answer fail(1006, "already in a group of match ${group.matchId}")
        group.members[playerId] = Entry(playerId, body.optInt("point"), body.optString("extraData"))
        BackendReply.result(group.json())
    }
    answer("group_leave") { game, playerId, body ->
        val group = groupOf(game, body.matchId(), playerId) ?: return@answer fail(1003, "not in a group of match ${body.matchId()}")
        group.members.remove(playerId)
        if (group.members.isEmpty()) groups.remove(group) else if (group.owner == playerId) group.owner = group.members.keys.first()
        BackendReply.result(JSONObject())
    }
    answer("group_kick") { game, playerId, body ->
        val group = groupOf(game, body.matchId(), playerId) ?: return@answer fail(1003, "not in a group of match ${body.matchId()}")
        if (group.owner != playerId) return@answer fail(1004, "only the owner kicks")
        val target = body.optLong("targetPlayerId")
        if (target == playerId || group.members.remove(target) == null) return@answer fail(1001, "$target is not another member")
        BackendReply.result(group.json())
    }
    answer("group_update") { game, playerId, body ->
        val group = groupOf(game, body.matchId(), playerId) ?: return@answer fail(1003, "not in a group of match ${body.matchId()}")
        group.members[playerId]?.apply { ready = body.optBoolean("ready"); point = body.optInt("point"); extraData = body.optString("extraData") }
        BackendReply.result(group.json())
    }
    answer("group_matching_request") { game, playerId, body ->
        val group = groupOf(game, body.matchId(), playerId) ?: return@answer fail(1003, "not in a group of match ${body.matchId()}")
        if (group.owner != playerId) return@answer fail(1004, "only the owner requests matching")
        if (group.members.values.any { it.playerId != group.owner && !it.ready }) return@answer fail(1005, "not every member is ready")
        if (group.requested == null) { group.requested = Instant.now(); group.match = null }
        match()
        BackendReply.result(group.json())
    }
    answer("group_matching_delete") { game, playerId, body ->
        val group = groupOf(game, body.matchId(), playerId) ?: return@answer fail(1003, "not in a group of match ${body.matchId()}")
        if (group.owner != playerId) return@answer fail(1004, "only the owner deletes the matching request")
        group.requested = null
        group.match = null
        BackendReply.result(group.json())
    }
    answer("group_info_by_code") { game, _, body ->
        match()
        groups.firstOrNull { it.game == game && it.code == body.optString("groupCode") }?.let { BackendReply.result(it.json()) }
            ?: fail(1003, "no group ${body.optString("groupCode")}")
    }
    answer("group_info_by_user") { game, playerId, body ->
        match()
        groupOf(game, body.matchId(), playerId)?.let { BackendReply.result(it.json()) } ?: fail(1003, "not in a group of match ${body.matchId()}")
    }
}

/** How many players one individual match holds. */
internal const val MATCH_SIZE = 2

/** How far apart the points of players (or the mean points of groups) in one match may lie. */
internal const val MATCH_POINT_RANGE = 100
