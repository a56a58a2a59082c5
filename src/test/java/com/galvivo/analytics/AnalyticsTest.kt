package com.galvivo.analytics

import com.daldavel.hive.adkit.HIVEAnalyticsLogPlugin
import com.daldavel.storypick.android.google.global.normal.storypick12.MainActivity
import com.galvivo.Analytics
import com.galvivo.HostStart
import com.galvivo.idleMainUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    companion object {
        val server = BackendServer()
        val url: String by lazy { server.start() }
    }

    @Before
    fun start() {
        System.setProperty("hive.serverUrl", url)
        HostStart.run()
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun logs(category: String) = server.pushAnalytics.analyticsLogs().filter { it.optString("category") == category }

    @Test
    fun queuedLogsAreSentInBatches() {
        repeat(12) { assertTrue(Analytics.sendAnalyticsLog(JSONObject().put("category", "game_log").put("n", it))) }
        idleMainUntil(30) { logs("game_log").size == 12 }
        assertEquals((0 until 12).toList(), logs("game_log").map { it.getInt("n") })
        assertTrue(server.pushAnalytics.analyticsBatches.all { it.length() <= 5 })
    }

    @Test
    fun adKitLogsReachTheServer() {
        HIVEAnalyticsLogPlugin.AdLog("show", "unit", "key", "net", "place", "", 0.0)
        HIVEAnalyticsLogPlugin.AdRevenueEventLog("unit", "net", 2500.0, "place", "banner")
        idleMainUntil(30) { logs("hive_ad_watch_log").isNotEmpty() }
        assertEquals("unit", logs("hive_ad_watch_log").single().getString("adUnitId"))
    }
}
