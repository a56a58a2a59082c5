/*
 * Checks Google Play Games sign-in through AuthV4 on a host set up by GoogleHost with
 * legacySupport off. The calls covered are the plain signIn, the Helper's signIn, syncAccount,
 * connect and playerDelete, and then ProviderGoogle's achievement and leaderboard calls. Each test
 * calls signOut first, so a player left signed in by an earlier test cannot affect it. The player
 * the SDK reports is then compared with server.providers.links, a map keyed by provider name and
 * provider user id. Listener results are stored in local vars that stay null until the callback
 * runs, and are read back through awaitMain or helper.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.awaitMain
import com.galvivo.idleMainUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Play Games from the host's start on a device with Play services: its stand-in signs the device's player in at once. */
class PlayGamesSignInTest : GoogleHost(legacySupport = false) {
    @Test
    fun playGamesSignInSignsInThePlayerOfTheDevicesPlayGamesProfile() {
        signOut()
        val (result, player) = signIn(ProviderType.GOOGLE_PLAY_GAMES)
        assertTrue(result.toString(), result.isSuccess)
        val gamesId = player!!.providerInfoData[ProviderType.GOOGLE_PLAY_GAMES]!!.providerUserId
        // The signed-in player must be the one the server links to the Play Games user id found in
        // the player's own provider info.
        assertEquals(server.providers.links["GOOGLE_PLAY_GAMES" to gamesId], player.playerId)

        // Stays null until the listener runs, so awaitMain returns only the real answer. The id
        // ProviderGoogle reports must equal the provider user id from sign-in. The auth code is
        // ignored.
        var id: Pair<ResultAPI, String>? = null
        ProviderGoogle.getGooglePlayerId(object : ProviderGoogle.GooglePlayerIdListener {
            override fun onPlayerIdResult(resultAPI: ResultAPI, googlePlayerId: String, authCode: String) { id = resultAPI to googlePlayerId }
        })
        assertEquals(gamesId, awaitMain { id }.also { assertTrue(it.first.toString(), it.first.isSuccess) }.second)

        // The device's Play Games player is the one linked: the Helper's sync keeps the player.
        val (synced, kept) = helper { AuthV4.Helper.syncAccount(ProviderType.GOOGLE_PLAY_GAMES, it) }
        assertTrue(synced.toString(), synced.isSuccess)
        assertEquals(player.playerId, kept!!.playerId)
    }

    @Test
    fun helperSignInWhenSignedOutSignsInThroughPlayGamesAndPlayerDeleteEndsThePlayer() {
        signOut()
        val (result, player) = helper { AuthV4.Helper.signIn(it) }
        assertTrue(result.toString(), result.isSuccess)
        val gamesId = player!!.providerInfoData[ProviderType.GOOGLE_PLAY_GAMES]!!.providerUserId
        assertEquals(server.providers.links["GOOGLE_PLAY_GAMES" to gamesId], player.playerId)

        // Deleting the player must clear both the local player info and the server's link for this
        // Play Games id.
        val (deleted, _) = helper { AuthV4.Helper.playerDelete(it) }
        assertTrue(deleted.toString(), deleted.isSuccess)
        assertEquals(null, AuthV4.getPlayerInfo())
        assertEquals(null, server.providers.links["GOOGLE_PLAY_GAMES" to gamesId])
    }
    @Test
    fun helperConnectOfThePlayGamesPlayerOfAnotherPlayerReportsTheConflict() {
        signOut()
        // Links the Play Games account to one player (owner), then opens a new guest session.
        // Connecting that same account from the guest must then fail.
        val owner = signIn(ProviderType.GOOGLE_PLAY_GAMES).second!!.playerId
        signOut()
        val guest = signIn(ProviderType.GUEST).second!!.playerId
        val (result, conflict) = helper { AuthV4.Helper.connect(ProviderType.GOOGLE_PLAY_GAMES, it) }
        // The failure is checked both as the raw errorCode -11 and as the named code. The listener
        // carries the owner's player, while the current player stays the guest.
        assertEquals(-11 to ResultAPI.Code.AuthV4ConflictPlayer, result.errorCode to result.code)
        assertEquals(owner, conflict!!.playerId)
        assertEquals(guest, AuthV4.getPlayerInfo()!!.playerId)
    }
}

/** One test: the Play Games module keeps the activity of its first use for its screens, and Robolectric gives each test method its own. */
class PlayGamesScreensTest : GoogleHost(legacySupport = false) {
    @Test
    fun playGamesAchievementsAndLeaderboardsReachTheSignedInPlayerAndAClosedSessionSignsOut() {
        signOut()
        assertTrue(signIn(ProviderType.GOOGLE_PLAY_GAMES).first.isSuccess)
        // Adapts a plain (ResultAPI) -> Unit sink into the achievements listener, so each entry
        // below can be written as a lambda over the sink.
        val a = { l: (ResultAPI) -> Unit -> object : ProviderGoogle.GoogleAchievementsListener { override fun onAchievementsResult(resultAPI: ResultAPI) = l(resultAPI) } }
        // Each call stores its result in a fresh local, and awaitMain returns it before the next
        // call starts. This runs the four calls in order and gives one result each.
        val sent = listOf<((ResultAPI) -> Unit) -> Unit>(
            { ProviderGoogle.achievementsUnlock("a1", a(it)) }, { ProviderGoogle.achievementsReveal("a2", a(it)) },
            { ProviderGoogle.achievementsIncrement("a3", 2, a(it)) },
            { l -> ProviderGoogle.leaderboardsSubmitScore("b1", 10, object : ProviderGoogle.GoogleLeaderboardsListener { override fun onLeaderboardsResult(resultAPI: ResultAPI) = l(resultAPI) }) },
        ).map { call -> var r: ResultAPI? = null; call { r = it }; awaitMain { r } }
        // distinct() collapses the four error codes, so a list of just 0 means all four calls
        // succeeded.
        assertEquals(listOf(0), sent.map { it.errorCode }.distinct())

        // The achievements screen closed as Play Games does when its session ended: the Helper signs the player out.
        var shown: ResultAPI? = null
        AuthV4.Helper.showAchievements(object : AuthV4.Helper.AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) { shown = result }
        })
        // showAchievements starts a screen for a result on the most recent HiveActivity, and the
        // test waits until that start has been recorded.
        val screen = awaitMain { shadowOf(HiveActivity.recentActivity).nextStartedActivityForResult }
        // Answers the screen with request code 10001 and no data intent. The assertion below shows
        // the Helper reports this as AuthV4GoogleLogout.
        shadowOf(HiveActivity.recentActivity).receiveResult(screen.intent, 10001, null)
        assertEquals(ResultAPI.Code.AuthV4GoogleLogout, awaitMain { shown }.code)
        // The player info may clear after the listener has run, so it is polled instead of checked
        // once.
        idleMainUntil { AuthV4.getPlayerInfo() == null }
    }
}
