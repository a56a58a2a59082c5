/*
 * Runs one refund-to-repayment path end to end against the stub backend. A receipt with a refund
 * time is planted for the signed-in player, and the next automatic sign-in opens the repayment
 * screen instead of finishing. The sign-in callback stays unset until the same receipt object,
 * which the stub server holds, is marked repaid, the screen is refreshed and its start button is
 * tapped.
 */
package com.galvivo.iapv4

import android.widget.TextView
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SignedInHost
import com.galvivo.awaitMain
import com.galvivo.core.Configuration
import com.galvivo.iapv4.repayment.R
import com.galvivo.idleMainUntil
import com.galvivo.tap
import com.galvivo.ui.HiveUiActivity
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.Iap

/** The repayment screen a player owing refunded purchases meets at sign-in. */
@RunWith(RobolectricTestRunner::class)
class RepaymentTest {
    @Test
    fun aRefundedPlayerSeesTheScreenAndStartsOnceRepaid() {
        // SignedInHost.start signs a player in and returns the id that the receipt and the
        // screen's codes are checked against below.
        val player = SignedInHost.start()
        val iap = SignedInHost.server.iap
        // The operator records that the store refunded a purchase of the player.
        iap.addProduct(Configuration.appId, 2, Iap.Product("gem100", "consumable", "Gems", "100 gems", 1.99, "USD"))
        // The player id goes in as text, and the 2 matches the number the product was added under,
        // which ties this refund to the product above.
        val receipt = Iap.Receipt(Configuration.appId, player.toString(), 2, "gem100", "GPA.1", "token-1")
        // Any set refunded time counts as a refund, so the screen starts with 0 of 1 cases repaid.
        receipt.refunded = Instant.now()
        iap.receipts += receipt
        // The game's next start: the stored player signs in automatically.
        var setUp: Boolean? = null
        // The second argument of the setup callback must be true, because the player stored by the
        // sign-in above is picked up as an automatic sign-in.
        AuthV4.setup { _, isAutoSignIn, _, _ -> setUp = isAutoSignIn }
        assertTrue(awaitMain { setUp })
        var signedIn: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null
        AuthV4.signIn(AuthV4.ProviderType.AUTO) { r, info -> signedIn = r to info }
        // With a refund outstanding, sign-in does not finish. The SDK starts its own UI activity
        // from its most recent activity, and that launch intent is taken here.
        val launched = awaitMain { shadowOf(HiveActivity.recentActivity).nextStartedActivity }
        // Robolectric does not run started activities, so the screen is built by hand from the
        // captured intent and taken through its lifecycle with setup().
        val screen = Robolectric.buildActivity(HiveUiActivity::class.java, launched).setup().get()
        val title = screen.findViewById<TextView>(R.id.hive_repayment_rectangle_2_title)
        val start = screen.findViewById<TextView>(R.id.hive_repayment_rectangle_2_start_game_button)
        // The title counts repaid cases out of refunded ones: one refund, none repaid yet.
        assertEquals("Refunded items (0/1 cases)", title.text.toString())
        // The customer support code shown is the player id itself.
        assertEquals("CS Code : $player", screen.findViewById<TextView>(R.id.hive_repayment_rectangle_2_cs_code).text.toString())
        assertFalse(start.isEnabled)
        // The sign-in listener has not fired yet, because the repayment screen holds it back while
        // the start button is disabled.
        assertEquals(null, signedIn)

        // Repaid (as customer support records it); the refresh button shows it and the game may start.
        receipt.repaid = true
        // Refresh asks the stub server again, and the server sees repaid set on the receipt it
        // shares with this test. The answer arrives later on the main looper, hence the wait on
        // the title.
        tap(screen.findViewById(R.id.hive_repayment_rectangle_2_refresh))
        idleMainUntil { title.text.toString() == "Refunded items (1/1 cases)" }
        assertTrue(start.isEnabled)
        tap(start)
        // Tapping start releases the held sign-in, which then reports success for the same player
        // that was refunded.
        val (result, info) = awaitMain { signedIn }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(ResultAPI.Code.Success, result.code)
        assertEquals(player, info!!.playerId)
    }
}
