/*
 * Exercises AuthV4's account calls on a host signed in through SignedInHost, whose server every
 * test shares and inspects. The calls covered are stored players, custom auth keys, connect
 * conflicts, screens, token refresh, the provider list and the permission view. Every
 * listener-style call becomes a plain value through await, which stores the listener's answer and
 * waits for it with awaitMain. Screens take one path: the SDK asks for a HiveUiActivity,
 * openScreen builds it from the recorded intent, page fetches what its web view was sent over
 * HTTP, and follow hands one of that HTML's links back to the web view client. After each test a
 * guest is signed in again if no player remains.
 */
package com.galvivo.authv4

import android.Manifest
import android.app.Activity
import android.webkit.WebView
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.SignedInHost
import com.galvivo.awaitMain
import com.galvivo.tap
import com.galvivo.base.Property
import com.galvivo.platformhelper.PostRecordingWebView
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The account jobs of AuthV4 on the host's start: stored players, custom auth, links and conflicts, profiles, tokens. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebView::class])
class AuthV4AccountTest {
    /**
     * A getter, so each use reads SignedInHost's current server rather than one captured at
     * construction.
     */
    private val server get() = SignedInHost.server
    /**
     * The provider name custom keys are issued under, and the key for customProviderInfoData and
     * the server's links.
     */
    private val custom = "CUSTOM_GAME"

    @Before
    fun start() {
        SignedInHost.start()
        // Each test has an application of its own: the SDK's screens start from this test's activity.
        Robolectric.buildActivity(com.galvivo.HostActivity::class.java).setup()
    }

    /** Each test leaves a player signed in, as the next one's start awaits. */
    @After
    fun signedInAgain() {
        // Signs in a guest only when no player is left, as after playerDelete or a test ending
        // signed out; a signed-in player is kept.
        if (AuthV4.getPlayerInfo() == null) assertTrue(signIn { AuthV4.signIn(AuthV4.ProviderType.GUEST, it) }.first.isSuccess)
    }

    /**
     * Passes call a setter for done, then lets awaitMain wait until that setter has run; awaitMain
     * turns the nullable done into T, so the answer must be non-null.
     */
    private fun <T : Any> await(call: ((T) -> Unit) -> Unit): T {
        var done: T? = null
        call { done = it }
        return awaitMain { done }
    }

    /**
     * Packs the two-argument sign-in listener's result and player into one Pair so await can carry
     * it.
     */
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
        // The key is registered on the server first, mapped to custom and user; registering the
        // same key again just replaces the entry.
        server.auth.customAuthKeys[key] = custom to user
        // Signs out first so signInWithAuthKey starts with no session; with nobody signed in the
        // sign-out is skipped.
        if (AuthV4.getPlayerInfo() != null) signOut().let { assertTrue(it.toString(), it.isSuccess) }
        val (result, player) = signIn { AuthV4.signInWithAuthKey(key, it) }
        assertTrue(result.toString(), result.isSuccess)
        // A successful sign-in must carry a player, or the !! fails the test.
        return player!!
    }

    /** The SDK screen the host was asked to start, brought up as Android would. */
    private fun openScreen(): Activity = Robolectric.buildActivity(HiveUiActivity::class.java,
        awaitMain { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }).setup().get()

    /** What a browser shows in the screen's web view [id]: the page it was sent to, fetched from the stand-in. */
    private fun page(screen: Activity, id: String = "hive_authv4_webview"): Pair<WebView, String> {
        val webView = screen.findViewById<WebView>(Resource.getViewId(screen, id))
        // A POST recorded by PostRecordingWebView wins over the URL the web view loaded, so tests
        // clear posts first or an earlier screen's post would be read; with neither, awaitMain
        // keeps waiting.
        val (url, body) = awaitMain { PostRecordingWebView.posts.lastOrNull() ?: shadowOf(webView).lastLoadedUrl?.let { it to null } }
        // http POSTs the recorded body, or does a GET when the body is null from a plain load.
        return webView to http(url, body)
    }

    /** A tap on the page's (first) hive:// link that holds [containing]. */
    private fun follow(webView: WebView, page: String, containing: String = "") {
        // Takes hrefs with a hive or c2s scheme, turns &amp; into & as a browser would, and keeps
        // the first containing the text; the empty default matches the first link, and no match
        // throws NoSuchElementException.
        val link = Regex("href=\"((?:hive|c2s)[^\"]*)\"").findAll(page).map { it.groupValues[1].replace("&amp;", "&") }.first { containing in it }
        // The client's override is called directly, as a tap on that link would reach it, so the
        // SDK handles the link.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link)
    }

    @Test
    fun storedPlayersAreListedSignedInAgainAndDeleted() {
        val first = AuthV4.getPlayerInfo()!!.playerId
        // Stores the player from the host's start, kept as first.
        assertTrue(store().isSuccess)
        assertTrue(first in storedIds())

        assertTrue(signOut().isSuccess)
        // Signs the stored player back in with false as the second argument; the player id must be
        // the same as before.
        val (again, player) = signIn { AuthV4.signInWithStoredPlayerId(first, false, it) }
        assertTrue(again.toString(), again.isSuccess)
        assertEquals(first, player!!.playerId)

        // A stored custom-key player signs in again with its link.
        val other = signInAs("stored-other").playerId
        // The custom-key player is stored as well, so both ids are in the list before the
        // sign-out.
        assertTrue(store().isSuccess)
        assertTrue(signOut().isSuccess)
        val (back, same) = signIn { AuthV4.signInWithStoredPlayerId(other, false, it) }
        assertTrue(back.toString(), back.isSuccess)
        assertEquals("stored-other", same!!.customProviderInfoData[custom]?.providerUserId)

        // Deleting another stored player ends that player's session on the server too.
        assertTrue(deleteStored(first).isSuccess)
        assertFalse(first in storedIds())
        // The server's session values are player ids, so the deleted player must appear in none of
        // them.
        assertFalse(first in server.auth.sessions.values)
    }

    @Test
    fun theStoreHoldsFiftyPlayersAtMost() {
        var n = 0
        // Signs in and stores new custom-key players until the list holds 50, counting any that
        // earlier tests left stored; n gives each key its own user.
        while (storedIds().size < 50) {
            signInAs("limit-${n++}")
            assertTrue(store().isSuccess)
        }
        // One more distinct player past the limit: storing it answers AuthV4SessionProcessingFail.
        signInAs("limit-${n++}")
        assertEquals(ResultAPI.Code.AuthV4SessionProcessingFail, store().code)
        // Deletes every stored id so later tests start well below the limit.
        storedIds().forEach { assertTrue(deleteStored(it).isSuccess) }
    }

    @Test
    fun playerDeleteEndsThePlayerAndSignsOut() {
        val player = signInAs("deleted")
        assertTrue(await<ResultAPI> { done -> AuthV4.playerDelete { done(it) } }.isSuccess)
        assertNull(AuthV4.getPlayerInfo())
        // The server lists the player as deleted, and signing in again with the same key gives a
        // new player id.
        assertTrue(player.playerId in server.auth.deleted)
        assertNotEquals(player.playerId, signInAs("deleted").playerId)
    }

    @Test
    fun signInWithAuthKeyGivesThePlayerOfTheKeysIdentity() {
        val player = signInAs("custom-a", "user-a")
        assertEquals("user-a", player.customProviderInfoData[custom]!!.providerUserId)
        // The same key and user sign in to the same player id again.
        assertEquals(player.playerId, signInAs("custom-a", "user-a").playerId)

        assertTrue(signOut().isSuccess)
        // A key never put in customAuthKeys is answered with AuthV4InvalidParam.
        assertEquals(ResultAPI.Code.AuthV4InvalidParam, signIn { AuthV4.signInWithAuthKey("never-issued", it) }.first.code)
    }

    @Test
    fun aConnectThatMeetsAnotherPlayerKeepsTheConflictUntilResolvedOrBound() {
        val other = signInAs("conflict-b", "user-b")
        val current = signInAs("conflict-g", "user-g")

        // conflict-b's user is already linked to other, so connecting it answers
        // AuthV4ConflictPlayer with other as the conflicting player.
        val (conflict, conflictPlayer) = connect("conflict-b")
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer, conflict.code)
        assertEquals(other.playerId, conflictPlayer!!.playerId)
        // resolveConflict drops the pending conflict, so a later selectConflict answers
        // AuthV4InvalidConflictInfo.
        assertTrue(await<ResultAPI> { done -> AuthV4.resolveConflict { done(it) } }.isSuccess)
        assertEquals(ResultAPI.Code.AuthV4InvalidConflictInfo, signIn { AuthV4.selectConflict(current.playerId, it) }.first.code)

        // A second connect raises the conflict again; selecting current then binds user-b to it,
        // as the server's links show.
        connect("conflict-b")
        val (bound, player) = signIn { AuthV4.selectConflict(current.playerId, it) }
        assertTrue(bound.toString(), bound.isSuccess)
        assertEquals("user-b", player!!.customProviderInfoData[custom]!!.providerUserId)
        assertEquals(current.playerId, server.auth.links[custom to "user-b"])

        // Disconnecting by name removes user-b from the player info and its link from the server.
        assertTrue(await<ResultAPI> { done -> AuthV4.disconnectWithName(custom) { done(it) } }.isSuccess)
        assertNull(AuthV4.getPlayerInfo()!!.customProviderInfoData[custom])
        assertNull(server.auth.links[custom to "user-b"])
    }

    @Test
    fun selectingTheConflictingPlayerSwitchesToIt() {
        val other = signInAs("switch-b", "switch-user-b")
        val current = signInAs("switch-g", "switch-user-g")
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer, connect("switch-b").first.code)
        // Selecting other switches to that player, while switch-user-g stays linked to current on
        // the server.
        val (switched, player) = signIn { AuthV4.selectConflict(other.playerId, it) }
        assertTrue(switched.toString(), switched.isSuccess)
        assertEquals(other.playerId, player!!.playerId)
        assertEquals(current.playerId, server.auth.links[custom to "switch-user-g"])
    }

    @Test
    fun showConflictSelectionShowsBothPlayersAndThePagesChoiceSwitches() {
        val other = signInAs("shown-b", "shown-user-b")
        val current = signInAs("shown-g", "shown-user-g")
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer, connect("shown-b").first.code)
        // Cleared so page reads this screen's post and no earlier one.
        PostRecordingWebView.posts.clear()
        var chosen: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null
        // The maps are each player's game data; the page must show the other player's id, its
        // custom link and level=9.
        AuthV4.showConflictSelection(mapOf("player_id" to current.playerId, "level" to 3),
            mapOf("player_id" to other.playerId, "level" to 9)) { r, p -> chosen = r to p }
        val (webView, page) = page(openScreen())
        assertTrue(page, page.contains("<h1>bs</h1>") && page.contains("<p>${other.playerId}</p><p>$custom:shown-user-b</p><p>level=9</p>"))
        // Follows the link carrying other's player id, the page's choice of that player.
        follow(webView, page, "playerid=${other.playerId}")
        val (result, player) = awaitMain { chosen }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(other.playerId, player!!.playerId)
    }

    @Test
    fun showSignInOffersTheServersProvidersAndSignsInWithTheChosenOne() {
        assertTrue(signOut().isSuccess)
        // Cleared so the sign-in screen's own post is read.
        PostRecordingWebView.posts.clear()
        var signedIn: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null
        AuthV4.showSignIn { r, p -> signedIn = r to p }
        val (webView, page) = page(openScreen())
        // Picks the GUEST link among the providers the page offers.
        follow(webView, page, "idp=GUEST")
        val (result, player) = awaitMain { signedIn }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(AuthV4.getPlayerInfo()!!.playerId, player!!.playerId)
    }

    @Test
    fun getProfileReadsTheServersProfilesAndShowProfileRereadsOnClose() {
        val me = AuthV4.getPlayerInfo()!!.playerId
        // A player created on the server directly, with a name and image URL as its profile.
        val other = server.players.create("another-device").playerId
        server.auth.profiles[other] = "Lee" to "http://img/lee"
        val (result, profiles) = await<Pair<ResultAPI, List<AuthV4.ProfileInfo>?>> { done ->
            AuthV4.getProfile(arrayListOf(me, other)) { r, list -> done(r to list) }
        }
        assertTrue(result.isSuccess)
        assertEquals("Lee", profiles!!.single { it.playerId == other }.playerName)

        // My profile is changed after the first read, with an empty image string.
        server.auth.profiles[me] = "Kim" to ""
        PostRecordingWebView.posts.clear()
        var shown: ResultAPI? = null
        AuthV4.showProfile(me) { shown = it }
        val (webView, page) = page(openScreen())
        assertTrue(page, page.contains("<h1>Kim</h1>"))
        // Follows the first link on the profile page; afterwards getPlayerInfo must hold the
        // server's new name.
        follow(webView, page)
        assertTrue(awaitMain { shown }.isSuccess)
        assertEquals("Kim", AuthV4.getPlayerInfo()!!.playerName)
    }

    @Test
    fun refreshAccessTokenGetsTheServersNewTokenAndReportsARevokedOne() {
        val player = server.players[AuthV4.getPlayerInfo()!!.playerId]!!
        // The refreshed token must equal the access token the server holds for the player.
        val (fresh, token) = await<Pair<ResultAPI, String>> { done -> AuthV4.refreshAccessToken { r, t -> done(r to t) } }
        assertTrue(fresh.toString(), fresh.isSuccess)
        assertEquals(player.accessToken, token)

        // The operator revokes the player's tokens: the refresh fails and leaves the session as it is.
        server.players.issue(player)
        val (failed, none) = await<Pair<ResultAPI, String>> { done -> AuthV4.refreshAccessToken { r, t -> done(r to t) } }
        assertEquals(ResultAPI.Code.AuthV4InvalidSession, failed.code)
        // The failed refresh answers an empty token, and the same player stays signed in.
        assertEquals("", none)
        assertEquals(player.playerId, AuthV4.getPlayerInfo()?.playerId)
    }

    @Test
    fun theIdpListIsTheServersAndProvidersWithoutTheirLibraryAnswerSo() {
        // The list must equal the server's idps, entry by entry and in order, compared by each
        // provider's value.
        assertEquals(server.auth.idps, AuthV4.getIdpList().map { it.value })
        val (checked, info) = await<Pair<ResultAPI, AuthV4.ProviderInfo?>> { done -> AuthV4.checkProvider(AuthV4.ProviderType.GUEST) { r, i -> done(r to i) } }
        // For GUEST both checkProvider and getProviderFriendsList answer CommonLibraryMissing, and
        // checkProvider gives no info.
        assertEquals(ResultAPI.Code.CommonLibraryMissing, checked.code)
        assertNull(info)
        val friends = await<ResultAPI> { done -> AuthV4.getProviderFriendsList(AuthV4.ProviderType.GUEST) { r, _, _ -> done(r) } }
        assertEquals(ResultAPI.Code.CommonLibraryMissing, friends.code)
    }

    @Test
    fun showTermsOpensTheServersTermsPageUntilClosedAndResetAgreementForgetsIt() {
        PostRecordingWebView.posts.clear()
        var shown: ResultAPI? = null
        AuthV4.showTerms { shown = it }
        val screen = openScreen()
        assertTrue(page(screen).second.contains("<h1>Terms</h1>"))
        // Tapping the close button ends the screen, and only then does the listener's answer
        // arrive.
        tap(screen.findViewById(Resource.getViewId(screen, "hive_authv4_close_button")))
        assertTrue(awaitMain { shown }.isSuccess)

        // After resetAgreement the stored review URL property reads null.
        AuthV4.resetAgreement()
        assertNull(Property.INSTANCE.getValue("authv4.agreement_review_url"))
    }

    @Test
    fun showInquiryAndShowMyInquiryOpenTheCustomerCentersPagesUntilClosed() {
        val me = AuthV4.getPlayerInfo()!!.playerId
        // Each pair is a show call and the title its page must carry next to the player id; both
        // run the same steps with posts cleared and a screen of their own.
        for ((show, title) in listOf<Pair<((ResultAPI) -> Unit) -> Unit, String>>(
            { done: (ResultAPI) -> Unit -> AuthV4.showInquiry { done(it) } } to "Inquiry",
            { done: (ResultAPI) -> Unit -> AuthV4.showMyInquiry { done(it) } } to "My inquiries")) {
            PostRecordingWebView.posts.clear()
            var shown: ResultAPI? = null
            show { shown = it }
            val screen = openScreen()
            // These customer-center screens use the view ids webView and closeButton, not the
            // hive_authv4 ones.
            val page = page(screen, "webView").second
            assertTrue(page, page.contains("<h1>$title</h1><p>$me</p>"))
            tap(screen.findViewById(Resource.getViewId(screen, "closeButton")))
            assertTrue(awaitMain { shown }.isSuccess)
        }
    }

    @Test
    fun showChatbotInquiryOpensTheChatbotWithTheGamesInfoUntilClosed() {
        val me = AuthV4.getPlayerInfo()!!.playerId
        PostRecordingWebView.posts.clear()
        var shown: ResultAPI? = null
        // The JSON argument's topic must show on the page as topic=payment after the player id.
        AuthV4.showChatbotInquiry("{\"topic\":\"payment\"}") { shown = it }
        val screen = openScreen()
        val page = page(screen, "webView").second
        assertTrue(page, page.contains("<h1>Chatbot</h1><p>$me</p><p>topic=payment</p>"))
        tap(screen.findViewById(Resource.getViewId(screen, "closeButton")))
        assertTrue(awaitMain { shown }.isSuccess)
    }

    @Test
    fun requestPermissionViewDataExplainsTheUngrantedPermissionsUntilGranted() {
        // Asked afresh each time, so each answer reflects the manifest and grants as they stand.
        fun viewData() = await<Pair<ResultAPI, com.galvivo.Permission.PermissionViewData?>> { done ->
            AuthV4.requestPermissionViewData { r, d -> done(r to d) }
        }
        // The host's manifest asks no permission the view explains.
        assertEquals(ResultAPI.Code.AuthV4SkipPermissionView, viewData().first.code)

        // A game whose manifest asks for the camera, with the system's definition Robolectric leaves out.
        val app = RuntimeEnvironment.getApplication()
        // Makes the app's manifest request CAMERA and registers a dangerous PermissionInfo for it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions = arrayOf(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).addPermissionInfo(android.content.pm.PermissionInfo().apply {
            name = Manifest.permission.CAMERA
            protectionLevel = android.content.pm.PermissionInfo.PROTECTION_DANGEROUS
        })
        val (result, data) = viewData()
        assertEquals(ResultAPI.Code.Success, result.code)
        // The view names the ungranted permission by its group, android.permission-group.CAMERA.
        assertEquals(listOf("android.permission-group.CAMERA"), data!!.permissions.map { it.nativePermissionName })

        // Once CAMERA is granted, the view is skipped again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(ResultAPI.Code.AuthV4SkipPermissionView, viewData().first.code)
    }
}
