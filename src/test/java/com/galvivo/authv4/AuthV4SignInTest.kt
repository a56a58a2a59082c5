/*
 * Runs the SDK's AuthV4 calls in Robolectric against one BackendServer stub shared by the whole
 * class, covering setup, guest and automatic sign-in, sign-out, agreement pages, and blacklist and
 * maintenance checks. Before each test, start points the SDK at the stub's URL through the
 * hive.serverUrl system property, runs HostStart and creates a HostActivity, whose lifecycle calls
 * go on to HiveActivity. After each test, stop signs out if a player is still signed in, so the
 * next test begins without a session. The private helpers turn each callback call into a plain
 * return value: the callback fills a local var, and awaitMain returns that var once it is
 * non-null. Tests that add agreements, blocked players or maintenance to the server clear them
 * again, because later tests share that server.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.HostStart
import com.galvivo.ResultAPI
import com.galvivo.awaitMain
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendServer
import stubs.backend.jsonOf

/** The host game's activity: forwards its lifecycle to the SDK. */
class HostActivity : Activity() {
    /**
     * The platform's own onCreate runs first, and then the SDK receives the created activity along
     * with the same saved state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HiveActivity.onCreate(this, savedInstanceState)
    }

    /**
     * Each resume reaches the SDK after the platform has handled it.
     */
    override fun onResume() {
        super.onResume()
        HiveActivity.onResume(this)
    }
}

@RunWith(RobolectricTestRunner::class)
class AuthV4SignInTest {
    private companion object {
        /** One server for the class, as the SDK's state (did, stored player) outlives each test. */
        val server = BackendServer()
        /**
         * This runs once, when the companion is first used, and gives the base URL that every
         * test's start then writes into hive.serverUrl.
         */
        val url = server.start()
    }
    private val appId = "com.daldavel.storypick.android.google.global.normal.storypick12"

    @Before
    fun start() {
        // This is set ahead of HostStart.run and the host activity on every test, so the SDK is
        // pointed at this class's stub.
        System.setProperty("hive.serverUrl", url)
        HostStart.run()
        // setup() takes the activity through create, start and resume, so HiveActivity.onCreate
        // and onResume both run with it.
        Robolectric.buildActivity(HostActivity::class.java).setup()
    }

    @After
    fun stop() {
        // Sign-out is only called when a player remains, so a test that already signed out does
        // not trigger a second sign-out.
        if (AuthV4.getPlayerInfo() != null) signOut()
    }

    /**
     * Returns setup's result, the auto sign-in flag and the did, and drops the callback's fourth
     * argument.
     */
    private fun setup(): Triple<ResultAPI, Boolean, String?> {
        var done: Triple<ResultAPI, Boolean, String?>? = null
        AuthV4.setup { result, isAutoSignIn, did, _ -> done = Triple(result, isAutoSignIn, did) }
        return awaitMain { done }
    }

    private fun signIn(type: AuthV4.ProviderType): Pair<ResultAPI, AuthV4.PlayerInfo?> {
        var done: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null
        AuthV4.signIn(type) { result, player -> done = result to player }
        return awaitMain { done }
    }

    private fun signOut(): ResultAPI {
        var done: ResultAPI? = null
        AuthV4.signOut { done = it }
        return awaitMain { done }
    }

    @Test
    fun guestSignInGetsTheIssuedPlayerAndASecondSignInReportsTheSession() {
        // At this point the teardown has left no signed-in player, so the first setup reports that
        // no automatic sign-in is possible.
        val (setup, isAutoSignIn, did) = setup()
        assertTrue(setup.toString(), setup.isSuccess)
        assertFalse(isAutoSignIn)

        val (result, player) = signIn(AuthV4.ProviderType.GUEST)
        assertTrue(result.toString(), result.isSuccess)
        // The stub records the player it issued for each did, so the signed-in player must be that
        // one, and getPlayerInfo must report the same id.
        assertEquals(server.auth.guests[did], player!!.playerId)
        assertEquals(player.playerId, AuthV4.getPlayerInfo()?.playerId)

        // A second guest sign-in while the session is still open does not sign in again. It
        // answers AuthV4SessionExist instead.
        assertEquals(ResultAPI.Code.AuthV4SessionExist, signIn(AuthV4.ProviderType.GUEST).first.code)
    }

    @Test
    fun theStoredPlayerSignsInAutomaticallyUntilSignOut() {
        setup()
        val player = signIn(AuthV4.ProviderType.GUEST).second!!

        // With a player stored, setup reports that auto sign-in is possible, and an AUTO sign-in
        // then brings back the same player id.
        assertTrue(setup().second)
        val (auto, again) = signIn(AuthV4.ProviderType.AUTO)
        assertTrue(auto.toString(), auto.isSuccess)
        assertEquals(player.playerId, again!!.playerId)

        // After sign-out, both setup and isAutoSignIn() report that no automatic sign-in is
        // possible.
        assertTrue(signOut().isSuccess)
        assertFalse(setup().second)
        assertFalse(AuthV4.isAutoSignIn())
    }

    @Test
    fun setupShowsEachAgreementPageInTurnUntilAllAreAgreed() {
        // Builds one address per type, for example "$url/terms/review?type=terms".
        // substringAfter('=') then gives "terms" as the type in the server's entry.
        val pages = listOf("terms", "privacy").map { "$url/terms/review?type=$it" }
        pages.forEach { server.auth.agreements += jsonOf("show" to true, "type" to it.substringAfter('='), "url" to it) }
        var done: ResultAPI? = null
        AuthV4.setup { result, _, _, _ -> done = result }
        // Setup starts HiveUiActivity from the application context. The test builds that activity
        // itself from the recorded intent, because Robolectric does not launch started activities.
        val screen = Robolectric.buildActivity(HiveUiActivity::class.java,
            awaitMain { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }).setup().get()
        val web = screen.findViewById<WebView>(Resource.getViewId(screen, "hive_authv4_webview"))
        for (page in pages) {
            // The page loads once its address gets the theme: the one before stays until then.
            awaitMain { shadowOf(web).lastLoadedUrl?.takeIf { it.startsWith(page) } }
            // The test hands this address to the page's client, as a navigation would. The loop
            // then expects the next page to load, and after the last page it expects setup to end.
            shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "c2s://activeuser")
        }
        // The agreements are cleared before setup's result is awaited, so later tests on the
        // shared server see no agreement pages.
        server.auth.agreements.clear()
        assertTrue(awaitMain { done }.isSuccess)
    }

    @Test
    fun signOutOfASessionTheServerAlreadyEndedSignsOut() {
        setup()
        signIn(AuthV4.ProviderType.GUEST)
        // Once the stub no longer holds any session, sign-out must still succeed and clear the
        // local player.
        server.auth.sessions.clear()
        assertTrue(signOut().isSuccess)
        assertEquals(null, AuthV4.getPlayerInfo())
    }

    @Test
    fun blacklistAndMaintenanceChecksReportWhatTheServerHolds() {
        setup()
        val player = signIn(AuthV4.ProviderType.GUEST).second!!
        // Both checks take the same listener type. The list in the answer is null when the server
        // holds nothing.
        fun check(call: (AuthV4.AuthV4MaintenanceListener) -> Unit): Pair<ResultAPI, List<AuthV4.AuthV4MaintenanceInfo>?> {
            var done: Pair<ResultAPI, List<AuthV4.AuthV4MaintenanceInfo>?>? = null
            call { result, list -> done = result to list }
            return awaitMain { done }
        }
        // With no block, the list is null. After the player is blocked under a message, the list
        // has a single entry carrying that message.
        assertEquals(null, check { AuthV4.checkBlacklist(false, it) }.second)
        server.auth.blocked[player.playerId] = "cheating"
        assertEquals("cheating", check { AuthV4.checkBlacklist(false, it) }.second!!.single().message)
        server.auth.blocked.clear()

        // Without maintenance, firstOrNull is null whether the list is null or empty. With
        // maintenance set, the list holds one entry with its title.
        assertEquals(null, check { AuthV4.checkMaintenance(false, it) }.second?.firstOrNull())
        server.apps.setMaintenance(appId, "Down", "Back soon")
        assertEquals("Down", check { AuthV4.checkMaintenance(false, it) }.second!!.single().title)
        server.apps.clearMaintenance(appId)
    }

    @Test
    fun maintenanceShowsThePopupAndItsButtonEndsSetupWithTheMaintenanceCode() {
        server.apps.setMaintenance(appId, "Down", "Back soon", action = 2)
        var done: ResultAPI? = null
        AuthV4.setup { result, _, _, _ -> done = result }
        val intent = awaitMain { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        // The maintenance popup is shown as a dialog from this screen, so the screen must be
        // created before the dialog can appear.
        Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup()
        val dialog = awaitMain { ShadowDialog.getLatestDialog() }
        val button = dialog.findViewById<android.view.View>(
            dialog.context.resources.getIdentifier("hive_default_popup_dialog_main_button", "id", dialog.context.packageName))
        // Waits until layout has given the button a width, so that a touch at (1, 1) lands inside
        // it.
        awaitMain { button.width.takeIf { it > 0 } }
        // A down followed by an up at the same point makes a tap. The arguments to obtain are
        // downTime, eventTime, action, x, y and metaState.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), it, 1f, 1f, 0))
        }
        // The maintenance entry is cleared only after setup has answered, so the popup has been
        // built from it.
        assertEquals(ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, awaitMain { done }.code)
        server.apps.clearMaintenance(appId)
    }
}
