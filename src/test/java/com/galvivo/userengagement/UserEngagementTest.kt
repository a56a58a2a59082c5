/*
 * Follows a coupon link given to Promotion before the host signs in: processURI accepts it,
 * setEngagementReady is refused without a signed-in player, and once signed in and ready the
 * queued link runs. The listener gets begin, coupon start, coupon end and finish in that order,
 * and the backend records the player as the coupon's user. Sending the link again gives a server
 * error for the spent coupon, while a link with another scheme reaches the listener as an event
 * with its path and query.
 */
package com.galvivo.userengagement

import android.os.Looper
import com.galvivo.HostStart
import com.galvivo.Promotion
import com.galvivo.Promotion.EngagementEventState.BEGIN
import com.galvivo.Promotion.EngagementEventState.END
import com.galvivo.Promotion.EngagementEventState.FINISH
import com.galvivo.Promotion.EngagementEventState.START
import com.galvivo.Promotion.EngagementEventType.COUPON
import com.galvivo.Promotion.EngagementEventType.EVENT
import com.galvivo.Promotion.EngagementEventType.EVENT_TYPE
import com.galvivo.ResultAPI
import com.galvivo.SignedInHost
import com.galvivo.core.Configuration
import com.galvivo.idleMainUntil
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.PromotionStore.Coupon

/** Engagement links through Promotion from before the host's sign-in (a process of its own). */
@RunWith(RobolectricTestRunner::class)
class UserEngagementTest {
    /**
     * Holds one listener callback so the order of types and states can be checked afterwards.
     */
    private class Event(val result: ResultAPI, val type: Promotion.EngagementEventType, val state: Promotion.EngagementEventState, val param: JSONObject?)

    @Test
    fun aCouponLinkQueuedBeforeSignInIsConsumedOnceSignedInAndReady() {
        val server = SignedInHost.server
        HostStart.run()
        server.promotion.addCoupon(Coupon(Configuration.appId, "GIFT7", "100 gems"))
        val events = mutableListOf<Event>()
        Promotion.setEngagementListener(object : Promotion.EngagementListener {
            override fun onEngagement(result: ResultAPI, engagementEventType: Promotion.EngagementEventType,
                                      engagementEventState: Promotion.EngagementEventState, param: JSONObject?) {
                events += Event(result, engagementEventType, engagementEventState, param)
            }
        })
        val link = "interwork://hive/promotioncoupon?couponid=GIFT7"
        /**
         * processURI returns true for a link it recognizes and false for an unknown API path.
         */
        assertTrue(Promotion.processURI(link))
        assertFalse(Promotion.processURI("interwork://hive/nosuchapi"))
        /**
         * Before sign-in, ready is refused with UserEngagementNotLogined and the link stays
         * queued.
         */
        assertEquals(ResultAPI.Code.UserEngagementNotLogined, Promotion.setEngagementReady(true).code)

        val player = SignedInHost.start()
        /**
         * Signing in alone does not run the queued link; setEngagementReady does.
         */
        assertTrue(events.isEmpty())
        assertTrue(Promotion.setEngagementReady(true).isSuccess)
        idleMainUntil { events.any { it.state == FINISH } }
        assertEquals(listOf(EVENT_TYPE to BEGIN, COUPON to START, COUPON to END, EVENT_TYPE to FINISH), events.map { it.type to it.state })
        assertTrue(events[2].result.isSuccess)
        /**
         * The backend's coupon record, keyed "appId/couponId", lists the signed-in player as its
         * only user.
         */
        assertEquals(setOf("$player"), server.promotion.coupons["${Configuration.appId}/GIFT7"]!!.usedBy)

        // The same link again: the coupon is spent; a game link goes to the game.
        events.clear()
        Promotion.processURI(link)
        Promotion.processURI("mygame://game/event?id=7")
        /**
         * idleFor also runs main-looper work scheduled up to one second ahead, which a plain idle
         * would leave waiting.
         */
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        idleMainUntil { events.any { it.type == COUPON && it.state == END } }
        val coupon = events.single { it.type == COUPON && it.state == END }
        assertEquals(ResultAPI.Code.PromotionServerResponseError, coupon.result.code)
        /**
         * The server's own error code is passed on in the END event's param.
         */
        assertEquals(2003, coupon.param!!.getInt("code"))
        val game = events.single { it.type == EVENT && it.state == START }.param!!
        /**
         * The game link is split into its path as "api" and its query as "param".
         */
        assertEquals("/event" to "id=7", game.getString("api") to game.getString("param"))
    }
}
