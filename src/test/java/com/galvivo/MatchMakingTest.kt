/*
 * Exercises matchmaking for the SDK's signed-in player against other players created on the test
 * server: one-on-one requests matched by points, cancelling a request, and group play with
 * joining, readiness, matching, kicking and leaving. The other players act through raw POSTs in
 * other, each asserted to answer result_code 0. The SDK's calls go through call, which turns a
 * callback into a return value by pumping the main looper. Server state carries from step to step
 * within a test, so the order matters. For example, the group must exist before its code can be
 * joined.
 */
package com.galvivo

import com.galvivo.MatchMaking.MatchMakingData
import com.galvivo.MatchMaking.MatchMakingGroupData
import com.galvivo.core.Configuration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.Player

@RunWith(RobolectricTestRunner::class)
class MatchMakingTest {
    /**
     * The signed-in player's id, expected among the matched players and group members.
     */
    private var me = 0L
    private val server get() = SignedInHost.server

    @Before
    fun start() { me = SignedInHost.start() }

    /**
     * send receives a callback that stores its argument. awaitMain then waits until that argument
     * is non-null, which is why T must be a non-null type.
     */
    private fun <T : Any> call(send: ((T) -> Unit) -> Unit): T {
        var done: T? = null
        send { done = it }
        return awaitMain { done }
    }

    /**
     * Packs the group listener's two arguments into a Pair, so call can wait for both of them at
     * once.
     */
    private fun group(send: (MatchMaking.MatchMakingGroupDataListener) -> Unit) =
        call<Pair<ResultAPI, MatchMakingGroupData>> { cb -> send { r, d -> cb(r to d) } }

    /**
     * Creates another player, then posts matchmaking/$call with the app id, that player's id and
     * the extra fields. The player is returned only if the server answers result_code 0.
     */
    private fun other(name: String, call: String, vararg fields: Pair<String, Any>): Player = server.players.create(name).also { p ->
        val body = JSONObject().put("appid", Configuration.appId).put("player_id", p.playerId)
        fields.forEach { (k, v) -> body.put(k, v) }
        assertEquals(0, SignedInHost.post(p, "matchmaking/$call", body).getInt("result_code"))
    }

    @Test
    fun playersOfNearPointsAreMatchedAndARequestIsCancelled() {
        // Match 1: the other player asks with 150 points and the SDK player with 100. The test
        // expects them close enough to be matched together.
        val near = other("near", "request", "matchId" to 1, "point" to 150)
        val data = call<MatchMakingData> { cb -> MatchMaking.requestMatchMaking(1, 100, "mine") { _, d -> cb(d) } }
        assertEquals("matched", data.matchingStatus)
        assertEquals(setOf(near.playerId, me), data.matchingPlayerInfoList!!.map { it.playerId }.toSet())

        // Match 3: 900 points against 100 must leave the request waiting. After deleteRequesting,
        // a status query for match 3 answers MatchMakingResponseError.
        other("far", "request", "matchId" to 3, "point" to 900)
        assertEquals("waiting", call<MatchMakingData> { cb -> MatchMaking.requestMatchMaking(3, 100, null) { _, d -> cb(d) } }.matchingStatus)
        assertEquals(0, call<ResultAPI> { cb -> MatchMaking.deleteRequesting(3) { cb(it) } }.errorCode)
        val status = call<Pair<ResultAPI, MatchMakingData>> { cb -> MatchMaking.getRequestingStatus(3) { r, d -> cb(r to d) } }
        assertEquals(ResultAPI.Code.MatchMakingResponseError, status.first.code)
    }

    @Test
    fun aGroupWithAReadyMemberIsMatchedAgainstAnother() {
        val code = group { MatchMaking.createGroup(2, 100, null, it) }.second.groupCode
        val member = other("member", "group_join", "matchId" to 2, "groupCode" to code, "point" to 120)
        // The member has joined but is not ready yet, so group matching fails at this point.
        assertEquals(ResultAPI.Code.MatchMakingResponseError, group { MatchMaking.requestGroupMatching(2, it) }.first.code)

        // The member marks itself ready with 120 points.
        SignedInHost.post(member, "matchmaking/group_update", JSONObject().put("appid", Configuration.appId)
            .put("player_id", member.playerId).put("matchId", 2).put("ready", true).put("point", 120))
        // A rival forms its own group in match 2 and asks for matching, so an opposing team
        // exists.
        other("rival", "group_create", "matchId" to 2, "point" to 110).also {
            SignedInHost.post(it, "matchmaking/group_matching_request", JSONObject().put("appid", Configuration.appId).put("player_id", it.playerId).put("matchId", 2))
        }
        // Matching now yields two teams. The group found by its code lists the creator first, then
        // the member.
        assertEquals(2, group { MatchMaking.requestGroupMatching(2, it) }.second.matchingTeamInfoList!!.size)
        assertEquals(listOf(me, member.playerId), group { MatchMaking.getGroupInfoByGroupCode(code, it) }.second.memberInfoList!!.map { it.playerId })

        // After the kick only the SDK player is left. Once that player leaves too, looking up the
        // group by user fails.
        assertEquals(listOf(me), group { MatchMaking.kickGroupUser(2, member.playerId, it) }.second.memberInfoList!!.map { it.playerId })
        assertEquals(0, call<ResultAPI> { cb -> MatchMaking.leaveGroup(2) { cb(it) } }.errorCode)
        assertEquals(ResultAPI.Code.MatchMakingResponseError, group { MatchMaking.getGroupInfoByUser(2, it) }.first.code)
    }
}
