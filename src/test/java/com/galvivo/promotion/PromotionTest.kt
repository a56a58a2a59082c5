package com.galvivo.promotion

import com.daldavel.storypick.android.google.global.normal.storypick12.MainActivity
import com.galvivo.HostStart
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType.CLOSED
import com.galvivo.Promotion.PromotionViewResultType.OPENED
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.idleMainUntil
import com.galvivo.promotion.ui.news.NewsV2Activity
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import stubs.backend.PromotionStore.Campaign
import stubs.backend.PromotionStore.Review

@RunWith(RobolectricTestRunner::class)
class PromotionTest {
    private val server = BackendServer()
    private val results = mutableListOf<Pair<ResultAPI, Promotion.PromotionViewResultType>>()
    private val listener = Promotion.PromotionViewListener { r, t -> results += r to t }

    @Before
    fun start() {
        System.setProperty("hive.serverUrl", server.start())
        HostStart.run()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idleMainUntil { HiveLifecycle.isSdkSetup() }
    }

    @After
    fun stop() = server.stop()

    private fun campaign(pid: Int, type: String) = server.promotion.add(Campaign(Configuration.appId, pid, type, "title $pid", "message $pid"))

    @Test
    fun newsOpensFromTheUpdatedMenusAndOpensAgainOnceClosed() {
        campaign(2, "news")
        Promotion.updatePromotionData()
        idleMainUntil { NewsV2Activity.navigation != null }
        repeat(2) {
            results.clear()
            Promotion.showPromotion(Promotion.PromotionViewType.NEWS, true, listener)
            idleMainUntil { results.isNotEmpty() }
            assertEquals(OPENED, results.single().second)
            val news = Robolectric.buildActivity(NewsV2Activity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
            news.get().finish()
            news.destroy()
            assertEquals(CLOSED, results.last().second)
        }
    }

    @Test
    fun customReviewReportsOpenedThenClosedOnItsCloseButton() {
        server.promotion.reviews[Configuration.appId] = Review("", "", "", customReview = JSONObject()
            .put("title", "rate us").put("msg", "please").put("review_button_msg", "rate").put("review_button_url", "${server.baseUrl}/store"))
        Promotion.showReview(listener)
        idleMainUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val review = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        assertEquals(OPENED, results.single().second)
        review.get().findViewById<android.view.View>(com.galvivo.promotion.R.id.close_imageView).performClick()
        assertEquals(CLOSED, results.last().second)
    }
}
