/*
 * Checks analytics against the test server: queued logs sent in batches, the queue limit, ad-kit
 * logs, order kept after a failed send, concurrent-user reports and the consent-mode screen. Each
 * test signs in through SignedInHost and builds a HostActivity, which gives the SDK's screens an
 * activity to start from. Robolectric only records started intents, so consentScreen takes the
 * recorded intent and builds that screen by hand. Sending is asynchronous, and the server keeps
 * logs for the whole process. Tests therefore wait on what the server recorded, filtered by a
 * category used by that test alone.
 */
package com.galvivo.analytics

import android.os.Looper
import android.view.View
import com.daldavel.hive.adkit.HIVEAnalyticsLogPlugin
import com.galvivo.Analytics
import com.galvivo.HostActivity
import com.galvivo.ResultAPI
import com.galvivo.SignedInHost
import com.galvivo.analytics.consentmode.R
import com.galvivo.awaitMain
import com.galvivo.core.Configuration
import com.galvivo.idleMainUntil
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.tap
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.HiveUiNonClearActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * Shared with the other tests of this process, so earlier tests' logs and reports remain on
     * it.
     */
    private val server get() = SignedInHost.server

    /**
     * Built anew for every test, so the intents it records belong to this test alone.
     */
    private lateinit var host: HostActivity

    @Before
    fun start() {
        SignedInHost.start()
        // An activity of this test's application, where the SDK's screens start from.
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }

    /**
     * Only the logs whose category field matches. A log without that field gives an empty string
     * and never matches a non-empty category.
     */
    private fun logs(category: String) = server.pushAnalytics.analyticsLogs().filter { it.optString("category") == category }

    /** The consent screen the last call opened. */
    private fun consentScreen(): HiveUiActivity {
        // Waits until an activity was started from host, and takes that intent off the queue, so
        // each call consumes one screen.
        val launched = awaitMain { shadowOf(host).nextStartedActivity }
        assertEquals(HiveUiNonClearActivity::class.java.name, launched.component!!.className)
        return Robolectric.buildActivity(HiveUiNonClearActivity::class.java, launched).setup().get()
    }

    @Test
    fun queuedLogsAreSentInBatches() {
        // Each call returns true when the log is accepted into the queue.
        repeat(12) { assertTrue(Analytics.sendAnalyticsLog(JSONObject().put("category", "game_log").put("n", it))) }
        idleMainUntil(30) { logs("game_log").size == 12 }
        // All 12 must arrive in the order sent, 0 through 11.
        assertEquals((0 until 12).toList(), logs("game_log").map { it.getInt("n") })
        // No batch may carry more than 5 logs, so 12 logs take at least 3 batches.
        assertTrue(server.pushAnalytics.analyticsBatches.all { it.length() <= 5 })
    }

    @Test
    fun theQueueRefusesLogsPastItsLimit() {
        // A limit of 3 lets some of the 20 logs be refused. The finally block restores 50, so
        // later tests in the process are not limited.
        Analytics.setMaxQueueSize(3)
        val accepted = try {
            (0 until 20).filter { Analytics.sendAnalyticsLog(mapOf("category" to "limited_log", "n" to it)) }
        } finally {
            Analytics.setMaxQueueSize(50)
        }
        // accepted holds the n of each log the queue took. The server must get exactly those, in
        // the same order.
        assertTrue(accepted.size < 20)
        idleMainUntil(30) { logs("limited_log").size == accepted.size }
        assertEquals(accepted, logs("limited_log").map { it.getInt("n") })
    }

    @Test
    fun adKitLogsReachTheServer() {
        // The show log has an empty reward type and a zero amount. It must arrive as a single
        // hive_ad_watch_log carrying its adUnitId.
        HIVEAnalyticsLogPlugin.AdLog("show", "unit", "key", "net", "place", "", 0.0)
        HIVEAnalyticsLogPlugin.AdRevenueEventLog("unit", "net", 2500.0, "place", "banner")
        idleMainUntil(30) { logs("hive_ad_watch_log").isNotEmpty() }
        assertEquals("unit", logs("hive_ad_watch_log").single().getString("adUnitId"))
        // A reward log carries the reward's type and amount.
        HIVEAnalyticsLogPlugin.AdLog("reward", "unit", "key", "net", "place", "coin", 5.0)
        // Waits for the reward log in particular, since the show log is already on the server.
        val log = awaitMain(30) { logs("hive_ad_watch_log").firstOrNull { it.optString("eventType") == "reward" } }
        assertEquals("coin", log.getString("rewardType"))
        assertEquals(5.0, log.getDouble("rewardAmount"), 0.0)
    }

    @Test
    fun logsOfAFailedSendKeepTheirOrder() {
        // The server is made unavailable for one request, yet all three logs must still arrive, in
        // order 0, 1, 2.
        server.unavailable.set(1)
        repeat(3) { assertTrue(Analytics.sendAnalyticsLog(JSONObject().put("category", "retried_log").put("n", it))) }
        idleMainUntil(30) { logs("retried_log").size == 3 }
        assertEquals(listOf(0, 1, 2), logs("retried_log").map { it.getInt("n") })
    }

    @Test
    fun signedInPlayersAreReportedAsConcurrentUsers() {
        // The account's vid is a string, so it is converted to Long to match the report's vid.
        val vid = HiveLifecycle.account.vid!!.toLong()
        idleMainUntil(30) { server.pushAnalytics.ccuReports.any { it.vid == vid } }
        val report = server.pushAnalytics.ccuReports.first { it.vid == vid }
        // A signed-in player's report must be active, not standby, and carry the configured server
        // id.
        assertFalse(report.standby)
        assertEquals(Configuration.serverId, report.serverId)
    }

    @Test
    fun consentGivenOnTheScreenIsKeptAndAppliedToTheTrackers() {
        var dismissed: Pair<ResultAPI, List<Analytics.ConsentMode.ConsentStatus>>? = null
        // The first display is closed with the close button, which must report
        // AnalyticsConsentModeCanceled.
        Analytics.showConsentMode(null) { result, list -> dismissed = result to list }
        tap(consentScreen().findViewById<View>(R.id.hive_consent_mode_button_close))
        assertEquals(ResultAPI.Code.AnalyticsConsentModeCanceled, awaitMain { dismissed }.first.code)

        // Cleared so that awaitMain waits for the second display's result, not the first one's.
        dismissed = null
        Analytics.showConsentMode(null) { result, list -> dismissed = result to list }
        val screen = consentScreen()
        // Tapping the sub button, then the main button, must grant consent for both providers,
        // main and appsflyer, with none expired. appsflyer's ad_personalization then reads
        // granted.
        tap(screen.findViewById<View>(R.id.hive_consent_mode_sub_button))
        tap(screen.findViewById<View>(R.id.hive_consent_mode_main_button))
        val (result, statuses) = awaitMain { dismissed }
        assertTrue(result.isSuccess)
        assertEquals(listOf("main", "appsflyer"), statuses.map { it.providerName })
        assertTrue(statuses.all { it.isGrantedDataUsage && !it.isExpired })
        assertEquals("granted", Analytics.getConsent("appsflyer")["ad_personalization"])
    }

    @Test
    fun theConsentScreenIsShownOnlyWhenRequired() {
        val form = Analytics.ConsentMode.ConsentForm("singular", 30, "Usage", "Usage of data", "Ads", "Personal ads")
        val mode = Analytics.ConsentMode("Consent", listOf(form), "")
        var dismissed: ResultAPI? = null
        // Outside the EEA with false passed, the call succeeds without opening a screen. Idling
        // the looper first makes sure no intent is still pending before the null check.
        Analytics.showConsentModeIfRequire(false, mode) { result, _ -> dismissed = result }
        assertTrue(awaitMain { dismissed }.isSuccess)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(host).nextStartedActivity)

        // As the provision answer marks a device in the EEA.
        Configuration.isEEACountry = true
        // In the EEA the screen must open with its close button hidden, and the main button must
        // finish it successfully. The finally block resets the flag for the tests after.
        try {
            dismissed = null
            Analytics.showConsentModeIfRequire(false, mode) { result, _ -> dismissed = result }
            val screen = consentScreen()
            assertEquals(View.GONE, screen.findViewById<View>(R.id.hive_consent_mode_button_close).visibility)
            tap(screen.findViewById<View>(R.id.hive_consent_mode_main_button))
            assertTrue(awaitMain { dismissed }.isSuccess)
        } finally {
            Configuration.isEEACountry = false
        }
    }
}
