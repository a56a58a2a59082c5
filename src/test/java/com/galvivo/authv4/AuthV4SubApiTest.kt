package com.galvivo.authv4

import android.app.Activity
import android.webkit.WebView
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.SignedInHost
import com.galvivo.awaitMain
import com.galvivo.ui.HiveUiActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The signed-in host's calls of the adult-confirmation and in-app update modules. */
@RunWith(RobolectricTestRunner::class)
class AuthV4SubApiTest {
    private val appId = "com.daldavel.storypick.android.google.global.normal.storypick12"
    private val server get() = SignedInHost.server
    private var player = 0L
    private lateinit var host: Activity

    @Before
    fun start() {
        player = SignedInHost.start()
        com.galvivo.idleMainUntil { !AuthV4Impl.isInProgressSign }
        // Each test has an application of its own: the SDK's screens start from this test's activity.
        host = Robolectric.buildActivity(com.galvivo.HostActivity::class.java).setup().get()
    }

    @Test
    fun hashedDiIsTheOneTheVerificationGave() {
        fun hashedDi(): Pair<ResultAPI, String?> {
            var done: Pair<ResultAPI, String?>? = null
            AuthV4.getHashedDi { result, di -> done = result to di }
            return awaitMain { done }
        }
        server.adultConfirm.diHash.remove(player)
        assertEquals(ResultAPI.Code.AuthV4InvalidServerResponse, hashedDi().first.code)
        server.adultConfirm.diHash[player] = "d1-hash"
        assertEquals("d1-hash", hashedDi().second)
    }

    @Test
    fun adultConfirmIsSkippedUnlessTheAppRequiresItThenTheVerificationPageAnswers() {
        fun adultConfirm(): () -> ResultAPI {
            var done: ResultAPI? = null
            AuthV4.showAdultConfirm { done = it }
            return { awaitMain { done } }
        }
        server.adultConfirm.diHash.remove(player)
        assertTrue(adultConfirm()().isSuccess)

        server.adultConfirm.required += appId
        val confirmed = adultConfirm()
        val screen = Robolectric.buildActivity(HiveUiActivity::class.java, awaitMain { shadowOf(host).nextStartedActivity }).setup().get()
        val webView = screen.findViewById<WebView>(screen.resources.getIdentifier("hive_adult_confirm_webview", "id", screen.packageName))
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "c2s://adultAuthResult?result=Y"))
        server.adultConfirm.required -= appId
        assertTrue(confirmed().isSuccess)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun anUpdateNoticeShowsTheMaintenancePopupWhenPlayHasNoUpdate() {
        server.apps.setMaintenance(appId, "Update", "A new version", action = 3, type = 2)
        AuthV4.checkMaintenance(true) { _, _ -> }
        val screen = awaitMain { shadowOf(host).nextStartedActivity }
        server.apps.clearMaintenance(appId)
        assertEquals(HiveUiActivity::class.java.name, screen.component!!.className)
    }
}
