package com.galvivo.authv4

import android.view.View
import android.webkit.WebView
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.SignedInHost
import com.galvivo.awaitMain
import com.galvivo.tap
import com.galvivo.platformhelper.PostRecordingWebView
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The stand-in's page at [url] as a browser gets it: posted [body] (as the SDK's web view posts it), else a GET. */
internal fun http(url: String, body: String? = null): String {
    // An error status makes inputStream throw an IOException, so a failing page fails the test.
    val connection = URL(url).openConnection() as HttpURLConnection
    // With a body the request becomes a POST writing its bytes; without one it stays a GET.
    if (body != null) connection.apply { requestMethod = "POST"; doOutput = true; outputStream.use { it.write(body.toByteArray()) } }
    // The bytes are decoded with the platform's default charset.
    return connection.inputStream.use { String(it.readBytes()) }
}

/** AuthV4.Helper and the provider sign-ins from the host's start, the guest signed in before each test. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebView::class])
class AuthV4HelperTest {
    /**
     * Held in the companion so it outlives each test instance: the first start's player id, the
     * guest every test returns to.
     */
    private companion object { var guest = 0L }
    private val server get() = SignedInHost.server

    @Before
    fun start() {
        // The host's own sign-in is over only once the account holds the player: a Helper call made before
        // that meets the setup still under way (-7), the race of an earlier test.
        SignedInHost.start().also { if (guest == 0L) guest = it }
        // The game's activity of this test: the SDK starts its screens from the recent activity, and
        // Robolectric records those of this test's application only.
        Robolectric.buildActivity(com.galvivo.HostActivity::class.java).setup()
    }

    @After
    fun backToTheGuest() {
        // Already the guest: nothing to do; any other player is signed out before a new GUEST
        // sign-in.
        if (AuthV4.getPlayerInfo()?.playerId == guest) return
        if (AuthV4.getPlayerInfo() != null) signOut()
        signIn(ProviderType.GUEST)
    }

    private fun helper(call: (AuthV4.Helper.AuthV4HelperListener) -> Unit): Pair<ResultAPI, AuthV4.PlayerInfo?> {
        var done: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null
        call(object : AuthV4.Helper.AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) { done = result to playerInfo }
        })
        // Waits on the main looper until the listener has set done.
        return awaitMain { done }
    }

    private fun signIn(type: ProviderType): ResultAPI {
        var done: ResultAPI? = null
        AuthV4.signIn(type) { result, _ -> done = result }
        return awaitMain { done }
    }

    private fun signOut() {
        var done: ResultAPI? = null
        AuthV4.signOut { done = it }
        // Fails the test on an unsuccessful sign-out.
        awaitMain { done }.also { assertTrue(it.toString(), it.isSuccess) }
    }

    /** The user on the membership page: the SDK posts to it, the user fills its form in, the answer's hive:// link ends it. */
    private fun signInOnMembershipPage(account: String, answer: () -> Any?) {
        // answer() must still be null when the screen is requested, so the pending call has not
        // finished before the user acts; the intent is read from HiveActivity.recentActivity.
        val intent = awaitMain { assertEquals(null, answer()); shadowOf(HiveActivity.recentActivity).nextStartedActivity }
        val ui = Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup().get()
        val webView = ui.findViewById<WebView>(Resource.getViewId(ui, "hive_authv4_webview"))
        // The SDK's post to the membership page: its URL and body.
        val (url, posted) = awaitMain { PostRecordingWebView.posts.lastOrNull() }
        val form = http(url, posted)
        // The form's did value is sent back with the account in the query, as the filled form
        // would be submitted.
        val did = Regex("name=\"did\" value=\"([^\"]*)\"").find(form)!!.groupValues[1]
        val link = Regex("href=\"(hive://[^\"]+)\"").find(http("$url?did=$did&account=$account"))!!.groupValues[1]
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link)
    }

    /**
     * Both records are emptied together, so neither a stale intent nor a stale post is read next.
     */
    private fun clearStarted() = shadowOf(HiveActivity.recentActivity).clearNextStartedActivities().also { PostRecordingWebView.posts.clear() }

    @Test
    fun helperSignInWhileSignedInAnswersAlreadyAuthorized() {
        val (result, player) = helper { AuthV4.Helper.signIn(it) }
        // While signed in, Helper.signIn answers -1 with AuthV4AlreadyAuthorized and no player.
        assertEquals(-1 to Code.AuthV4AlreadyAuthorized, result.errorCode to result.code)
        assertEquals(null, player)
    }

    @Test
    fun helperSignOutThenSignInFallsToAnImplicitPlayGamesSignInThatTheServerDoesNotOffer() {
        val (out, _) = helper { AuthV4.Helper.signOut(it) }
        assertTrue(out.toString(), out.isSuccess)
        assertEquals(null, AuthV4.getPlayerInfo())
        val (result, player) = helper { AuthV4.Helper.signIn(it) }
        // With nobody signed in, the Helper's sign-in answers -9 with
        // AuthV4HelperImplifiedLoginFail and no player.
        assertEquals(-9 to Code.AuthV4HelperImplifiedLoginFail, result.errorCode to result.code)
        assertEquals(null, player)
    }

    @Test
    fun withoutAConflictTheConflictCallsAnswerNotConflictedAndSyncFindsNoPlayGamesLink() {
        // Four conflict calls made with no pending conflict; distinct must reduce their answers to
        // one pair.
        val answers = listOf<(AuthV4.Helper.AuthV4HelperListener) -> Unit>(
            { AuthV4.Helper.switchAccount(it) }, { AuthV4.Helper.resolveConflict(it) }, { AuthV4.Helper.showConflict(it) },
            { AuthV4.Helper.showConflict(AuthV4.Helper.ConflictSingleViewInfo(guest), it) },
        ).map { helper(it).first }
        assertEquals(listOf(-1 to Code.AuthV4InvalidConflictInfo), answers.map { it.errorCode to it.code }.distinct())
        // syncAccount for Play Games answers -2 AuthV4NotSupportedProviderType, yet still gives
        // the current guest.
        val (sync, player) = helper { AuthV4.Helper.syncAccount(ProviderType.GOOGLE_PLAY_GAMES, it) }
        assertEquals(-2 to Code.AuthV4NotSupportedProviderType, sync.errorCode to sync.code)
        assertEquals(guest, player!!.playerId)
    }

    @Test
    fun helperAchievementsAndLeaderboardsNeedPlayGames() {
        val shown = listOf<(AuthV4.Helper.AuthV4HelperListener) -> Unit>({ AuthV4.Helper.showAchievements(it) }, { AuthV4.Helper.showLeaderboard(it) })
            .map { helper(it).first }
        // The server offers no Play Games sign-in, so the screens are not opened.
        assertEquals(listOf(-2 to Code.AuthV4GoogleNotSupported), shown.map { it.errorCode to it.code }.distinct())
        // Each send call answers its own response-fail code, compared in call order.
        val sent = listOf<(AuthV4.Helper.AuthV4HelperListener) -> Unit>(
            { AuthV4.Helper.achievementsUnlock("a1", it) }, { AuthV4.Helper.achievementsReveal("a2", it) },
            { AuthV4.Helper.achievementsIncrement("a3", 2, it) }, { AuthV4.Helper.leaderboardsSubmitScore("b1", 10, it) },
        ).map { helper(it).first }
        assertEquals(listOf(Code.AuthV4GoogleResponseFailAchievementsUnlock, Code.AuthV4GoogleResponseFailAchievementsReveal,
            Code.AuthV4GoogleResponseFailAchievementsIncrement, Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore), sent.map { it.code })
    }

    @Test
    fun hiveSignInGoesThroughTheMembershipPageAndSignsInTheLinkedPlayer() {
        signOut()
        // Cleared after the sign-out so the membership page's intent is the next one read.
        clearStarted()
        var done: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null
        AuthV4.signIn(ProviderType.HIVE) { result, player -> done = result to player }
        // done is passed so signInOnMembershipPage can check that the sign-in is still pending.
        signInOnMembershipPage("alice") { done }
        val (result, player) = awaitMain { done }
        assertTrue(result.toString(), result.isSuccess)
        // members maps the account name to its provider user id; links maps HIVE and that uid to
        // the player.
        val uid = server.providers.members["alice"]!!
        assertEquals(uid, player!!.providerInfoData[ProviderType.HIVE]!!.providerUserId)
        assertEquals(server.providers.links["HIVE" to uid], player.playerId)
        assertEquals(player.playerId, AuthV4.getPlayerInfo()?.playerId)
    }

    /** A Helper [call] that opens the membership page, where the user signs in as [account]. */
    private fun helperOnPage(account: String, call: (AuthV4.Helper.AuthV4HelperListener) -> Unit): Pair<ResultAPI, AuthV4.PlayerInfo?> {
        clearStarted()
        var done: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null
        call(object : AuthV4.Helper.AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) { done = result to playerInfo }
        })
        signInOnMembershipPage(account) { done }
        return awaitMain { done }
    }

    private fun helperConnect(account: String) = helperOnPage(account) { AuthV4.Helper.connect(ProviderType.HIVE, it) }

    @Test
    fun helperConnectLinksTheAccountAndDisconnectUnlinksIt() {
        val (result, player) = helperConnect("carol")
        assertTrue(result.toString(), result.isSuccess)
        // Connecting keeps the guest as the player and links carol's uid to it on the server.
        assertEquals(guest, player!!.playerId)
        val uid = server.providers.members["carol"]!!
        assertEquals(guest, server.providers.links["HIVE" to uid])
        assertEquals(uid, AuthV4.getPlayerInfo()!!.providerInfoData[ProviderType.HIVE]?.providerUserId)

        val (out, _) = helper { AuthV4.Helper.disconnect(ProviderType.HIVE, it) }
        assertTrue(out.toString(), out.isSuccess)
        assertEquals(null, server.providers.links["HIVE" to uid])
        assertEquals(null, AuthV4.getPlayerInfo()!!.providerInfoData[ProviderType.HIVE])
    }

    @Test
    fun helperConnectToAnotherPlayersAccountReportsTheConflictWhichTheConflictViewResolves() {
        val other = server.players.create("another-device")
        // bob's account is linked to another device's player beforehand, so connecting it meets
        // that player.
        server.providers.links["HIVE" to server.providers.member("bob")] = other.playerId
        val (result, conflict) = helperConnect("bob")
        assertEquals(-11 to Code.AuthV4ConflictPlayer, result.errorCode to result.code)
        assertEquals(other.playerId, conflict!!.playerId)

        // A guest is offered only to keep the current player.
        clearStarted()
        var done: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null
        AuthV4.Helper.showConflict(object : AuthV4.Helper.AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) { done = result to playerInfo }
        })
        val intent = awaitMain { shadowOf(HiveActivity.recentActivity).nextStartedActivity }
        val ui = Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup().get()
        val sub = ui.findViewById<View>(Resource.getViewId(ui, "hive_helper_conflict_dialog_sub_button"))
        // For a guest the sub button is hidden, leaving only the main button, which keeps the
        // current player.
        assertEquals(View.GONE, sub.visibility)
        tap(ui.findViewById(Resource.getViewId(ui, "hive_helper_conflict_dialog_main_button")))
        val (resolved, player) = awaitMain { done }
        assertEquals(-6 to Code.AuthV4PlayerResolved, resolved.errorCode to resolved.code)
        assertEquals(guest, player!!.playerId)
        // After the resolve no conflict is pending.
        assertEquals(Code.AuthV4InvalidConflictInfo, helper { AuthV4.Helper.resolveConflict(it) }.first.code)

        // The single view posts the game's values to the page under "game_data"; its choice switches once the
        // user signs in to the account.
        assertEquals(Code.AuthV4ConflictPlayer, helperConnect("bob").first.code)
        // An Int, a Double and a String: the page receives all three as strings in game_data, in
        // insertion order.
        val info = AuthV4.Helper.ConflictSingleViewInfo(guest).apply { setValue("Level", 42); setValue("Gold", 1234.5); setValue("Guild", "Night Owls") }
        clearStarted()
        done = null
        AuthV4.Helper.showConflict(info, object : AuthV4.Helper.AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) { done = result to playerInfo }
        })
        val single = Robolectric.buildActivity(HiveUiActivity::class.java, awaitMain { shadowOf(HiveActivity.recentActivity).nextStartedActivity }).setup().get()
        val (url, posted) = awaitMain { PostRecordingWebView.posts.lastOrNull() }
        val data = JSONObject(posted).getJSONArray("data").getJSONObject(0)
        assertEquals(other.playerId, data.getLong("player_id"))
        assertEquals("""{"Level":"42","Gold":"1234.5","Guild":"Night Owls"}""", data.getJSONObject("game_data").toString())
        val webView = single.findViewById<WebView>(Resource.getViewId(single, "hive_authv4_webview"))
        // The page's link for other's player id, matched while still HTML-escaped and decoded
        // before it is handed on.
        val link = Regex("href=\"(hive://[^\"]+playerid=${other.playerId})\"").find(http(url, posted))!!.groupValues[1]
        // Cleared before following, since the choice opens the membership page, which
        // signInOnMembershipPage reads next.
        clearStarted()
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link.replace("&amp;", "&"))
        signInOnMembershipPage("bob") { done }
        val (switched, now) = awaitMain { done }
        // Signing in to bob's account switches to other: -15 AuthV4PlayerChange.
        assertEquals(-15 to Code.AuthV4PlayerChange, switched.errorCode to switched.code)
        assertEquals(other.playerId, now!!.playerId)
    }

    @Test
    fun helperSwitchAccountAfterAConflictSignsInThePlayerOfTheAccount() {
        val other = server.players.create("third-device")
        server.providers.links["HIVE" to server.providers.member("dave")] = other.playerId
        // The connect leaves a pending conflict with other, which switchAccount then uses.
        assertEquals(Code.AuthV4ConflictPlayer, helperConnect("dave").first.code)

        val (result, player) = helperOnPage("dave") { AuthV4.Helper.switchAccount(it) }
        assertEquals(-15 to Code.AuthV4PlayerChange, result.errorCode to result.code)
        assertEquals(other.playerId, player!!.playerId)
        // The switch also replaces the signed-in player, not only the listener's answer.
        assertEquals(other.playerId, AuthV4.getPlayerInfo()?.playerId)
    }

    @Test
    fun providersWithoutAModuleInTheTreeAnswerLibraryMissing() {
        signOut()
        // Eleven provider types, each expected to answer -13 CommonLibraryMissing after the
        // sign-out.
        val missing = listOf(ProviderType.FACEBOOK, ProviderType.QQ, ProviderType.WECHAT, ProviderType.LINE, ProviderType.HUAWEI,
            ProviderType.VK, ProviderType.SIGNIN_APPLE, ProviderType.STEAM, ProviderType.X, ProviderType.TELEGRAM, ProviderType.WEVERSE)
        val answers = missing.map { signIn(it) }
        // distinct must reduce all eleven answers to that one pair.
        assertEquals(listOf(-13 to Code.CommonLibraryMissing), answers.map { it.errorCode to it.code }.distinct())
    }
}
