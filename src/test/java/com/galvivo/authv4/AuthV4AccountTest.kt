package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.SignedInHost
import com.galvivo.awaitMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account jobs of AuthV4 on the host's start: stored players, custom auth, links and conflicts, profiles, tokens. */
@RunWith(RobolectricTestRunner::class)
class AuthV4AccountTest {
    private val server get() = SignedInHost.server
    private val custom = "CUSTOM_GAME"

    @Before
    fun start() {
        SignedInHost.start()
        // The example's sign-in writes the player before its last steps end.
        awaitMain { true.takeUnless { AuthV4Impl.isInProgressSign } }
    }

    /** Each test leaves a player signed in, as the next one's start awaits. */
    @After
    fun signedInAgain() {
        if (AuthV4.getPlayerInfo() == null) assertTrue(signIn { AuthV4.signIn(AuthV4.ProviderType.GUEST, it) }.first.isSuccess)
    }

    private fun <T : Any> await(call: ((T) -> Unit) -> Unit): T {
        var done: T? = null
        call { done = it }
        return awaitMain { done }
    }

    private fun signIn(call: (AuthV4.AuthV4SignInListener) -> Unit) =
        await<Pair<ResultAPI, AuthV4.PlayerInfo?>> { done -> call { result, player -> done(result to player) } }

    private fun signOut() = await<ResultAPI> { done -> AuthV4.signOut { done(it) } }
    private fun store() = await<ResultAPI> { done -> AuthV4.storeCurrentPlayerId { done(it) } }
    private fun storedIds() = await<List<Long>> { done -> AuthV4.getStoredPlayerIdList { _, ids -> done(ids) } }
    private fun deleteStored(id: Long) = await<ResultAPI> { done -> AuthV4.deleteStoredPlayerId(id) { done(it) } }
    private fun connect(key: String) =
        await<Pair<ResultAPI, AuthV4.PlayerInfo?>> { done -> AuthV4.connectWithAuthKey(key) { result, other -> done(result to other) } }

    /** Signs the current player out and in with the custom auth key [key], which the game's server issued for [user]. */
    private fun signInAs(key: String, user: String = key): AuthV4.PlayerInfo {
        server.auth.customAuthKeys[key] = custom to user
        if (AuthV4.getPlayerInfo() != null) signOut().let { assertTrue(it.toString(), it.isSuccess) }
        val (result, player) = signIn { AuthV4.signInWithAuthKey(key, it) }
        assertTrue(result.toString(), result.isSuccess)
        return player!!
    }

    @Test
    fun storedPlayersAreListedSignedInAgainAndDeleted() {
        val first = AuthV4.getPlayerInfo()!!.playerId
        assertTrue(store().isSuccess)
        assertTrue(first in storedIds())

        assertTrue(signOut().isSuccess)
        val (again, player) = signIn { AuthV4.signInWithStoredPlayerId(first, false, it) }
        assertTrue(again.toString(), again.isSuccess)
        assertEquals(first, player!!.playerId)

        // Deleting another stored player ends that player's session on the server too.
        signInAs("stored-other")
        assertTrue(deleteStored(first).isSuccess)
        assertFalse(first in storedIds())
        assertFalse(first in server.auth.sessions.values)
    }

    @Test
    fun theStoreHoldsFiftyPlayersAtMost() {
        var n = 0
        while (storedIds().size < 50) {
            signInAs("limit-${n++}")
            assertTrue(store().isSuccess)
        }
        signInAs("limit-${n++}")
        assertEquals(ResultAPI.Code.AuthV4SessionProcessingFail, store().code)
        storedIds().forEach { assertTrue(deleteStored(it).isSuccess) }
    }

    @Test
    fun playerDeleteEndsThePlayerAndSignsOut() {
        val player = signInAs("deleted")
        assertTrue(await<ResultAPI> { done -> AuthV4.playerDelete { done(it) } }.isSuccess)
        assertNull(AuthV4.getPlayerInfo())
        assertTrue(player.playerId in server.auth.deleted)
        assertNotEquals(player.playerId, signInAs("deleted").playerId)
    }

    @Test
    fun signInWithAuthKeyGivesThePlayerOfTheKeysIdentity() {
        val player = signInAs("custom-a", "user-a")
        assertEquals("user-a", player.customProviderInfoData[custom]!!.providerUserId)
        assertEquals(player.playerId, signInAs("custom-a", "user-a").playerId)

        assertTrue(signOut().isSuccess)
        assertEquals(ResultAPI.Code.AuthV4InvalidParam, signIn { AuthV4.signInWithAuthKey("never-issued", it) }.first.code)
    }

    @Test
    fun aConnectThatMeetsAnotherPlayerKeepsTheConflictUntilResolvedOrBound() {
        val other = signInAs("conflict-b", "user-b")
        val current = signInAs("conflict-g", "user-g")

        val (conflict, conflictPlayer) = connect("conflict-b")
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer, conflict.code)
        assertEquals(other.playerId, conflictPlayer!!.playerId)
        assertTrue(await<ResultAPI> { done -> AuthV4.resolveConflict { done(it) } }.isSuccess)
        assertEquals(ResultAPI.Code.AuthV4InvalidConflictInfo, signIn { AuthV4.selectConflict(current.playerId, it) }.first.code)

        connect("conflict-b")
        val (bound, player) = signIn { AuthV4.selectConflict(current.playerId, it) }
        assertTrue(bound.toString(), bound.isSuccess)
        assertEquals("user-b", player!!.customProviderInfoData[custom]!!.providerUserId)
        assertEquals(current.playerId, server.auth.links[custom to "user-b"])

        assertTrue(await<ResultAPI> { done -> AuthV4.disconnectWithName(custom) { done(it) } }.isSuccess)
        assertNull(AuthV4.getPlayerInfo()!!.customProviderInfoData[custom])
        assertNull(server.auth.links[custom to "user-b"])
    }

    @Test
    fun selectingTheConflictingPlayerSwitchesToIt() {
        val other = signInAs("switch-b", "switch-user-b")
        val current = signInAs("switch-g", "switch-user-g")
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer, connect("switch-b").first.code)
        val (switched, player) = signIn { AuthV4.selectConflict(other.playerId, it) }
        assertTrue(switched.toString(), switched.isSuccess)
        assertEquals(other.playerId, player!!.playerId)
        assertEquals(current.playerId, server.auth.links[custom to "switch-user-g"])
    }
}
