/*
 * Starts the game's MainActivity with Configuration.useHercules on. It checks what the SDK hands
 * to Hercules, read back from HerculesState: the game id and device id, the player id after
 * sign-in, and the state reported when the activity pauses.
 */
package com.galvivo.hercules

import com.daldavel.security.Hercules
import com.daldavel.storypick.android.google.global.normal.storypick12.MainActivity
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HostStart
import com.galvivo.idleMainUntil
import com.galvivo.standalone.HiveLifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer
import stubs.hercules.HerculesState

@RunWith(RobolectricTestRunner::class)
class HerculesSetupTest {
    companion object {
        /**
         * Kept in the companion, so one server serves every test of the class. The lazy url starts
         * it on first use only, so start() can run before each test without starting it again.
         */
        val server = BackendServer()
        val url: String by lazy { server.start() }
    }

    @Before
    fun start() {
        System.setProperty("hive.serverUrl", url)
        HostStart.run()
    }

    @Test
    fun setupWithHerculesOnInitializesItAndSignInHandsThePlayerId() {
        Configuration.useHercules = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Sign-in and the hand-off of the player id happen after setup returns, so the test waits
        // for both, with 30 passed as the wait limit.
        idleMainUntil(30) { HiveLifecycle.isSignIn() && HerculesState.get("player_id") != null }
        assertEquals(com.galvivo.core.Configuration.gameId, HerculesState.get("game_id"))
        assertEquals(HiveLifecycle.account.did, HerculesState.get("device_id"))
        assertEquals(HiveLifecycle.account.vid, HerculesState.get("player_id"))
        // Pausing reports "paused" together with the paused activity's class name as state_hash.
        activity.pause()
        assertEquals("paused", HerculesState.get("state"))
        assertEquals(MainActivity::class.java.toString(), HerculesState.get("state_hash"))
    }
}
