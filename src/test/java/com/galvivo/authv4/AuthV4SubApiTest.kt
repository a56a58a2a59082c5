/*
 * Tests adult confirmation, the hashed DI and a maintenance notice for a player that SignedInHost
 * has already signed in, with PostRecordingWebView recording the POSTs made by the SDK's web
 * views. verifyIdentityOnPage plays the user on a verification page: it takes the last recorded
 * POST and replays it over http to get the form's token, submits the form with the given birth
 * date, and hands the c2s link in the reply to the web view's client. Each test builds a fresh
 * host activity, and that activity's shadow records the SDK screens started from it.
 */
package com.galvivo.authv4

import android.app.Activity
import android.webkit.WebView
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.SignedInHost
import com.galvivo.awaitMain
import com.galvivo.platformhelper.PostRecordingWebView
import com.galvivo.ui.HiveUiActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter.BASIC_ISO_DATE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The user on the identity verification page of [webView]: fills its form in as born on [birth] (yyyyMMdd) and follows its answer. */
internal fun verifyIdentityOnPage(webView: WebView, birth: String) {
    // The recorded posts are cleared after the last one is taken, so a later call waits for the
    // next page's POST instead of reusing this one.
    val (url, posted) = awaitMain { PostRecordingWebView.posts.lastOrNull() }.also { PostRecordingWebView.posts.clear() }
    // Reads the value of the input named token from the form that the replayed POST returns.
    val token = Regex("name=\"token\" value=\"([^\"]*)\"").find(http(url, posted))!!.groupValues[1]
    val answer = http("$url?token=$token&name=Kim&birth=$birth&phone_code=82&phone_number=1012345678")
    // The reply's HTML writes & inside the href as &amp;, and the replace turns it back into the
    // address the client would follow.
    val link = Regex("href=\"(c2s://[^\"]+)\"").find(answer)!!.groupValues[1].replace("&amp;", "&")
    // The client must take over the c2s link, which it signals by returning true.
    assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link))
}

/** The signed-in host's calls of the adult-confirmation and in-app update modules. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebView::class])
class AuthV4SubApiTest {
    private val appId = "com.daldavel.storypick.android.google.global.normal.storypick12"
    private val server get() = SignedInHost.server
    private var player = 0L
    private lateinit var host: Activity

    @Before
    fun start() {
        player = SignedInHost.start()
        // Waits until the sign-in started by SignedInHost has finished before any test makes its
        // calls.
        com.galvivo.idleMainUntil { !AuthV4Impl.isInProgressSign }
        // Each test has an application of its own: the SDK's screens start from this test's activity.
        host = Robolectric.buildActivity(com.galvivo.HostActivity::class.java).setup().get()
    }

    @Test
    fun adultConfirmIsSkippedUnlessTheAppRequiresItThenThePageRecordsTheHashedDi() {
        fun adultConfirm(): () -> ResultAPI {
            var done: ResultAPI? = null
            AuthV4.showAdultConfirm { done = it }
            return { awaitMain { done } }
        }
        fun hashedDi(): Pair<ResultAPI, String?> {
            var done: Pair<ResultAPI, String?>? = null
            AuthV4.getHashedDi { result, di -> done = result to di }
            return awaitMain { done }
        }
        // With no stored hash and no adult-confirmation requirement, showAdultConfirm succeeds and
        // getHashedDi answers AuthV4InvalidServerResponse.
        server.adultConfirm.diHash.remove(player)
        assertTrue(adultConfirm()().isSuccess)
        assertEquals(ResultAPI.Code.AuthV4InvalidServerResponse, hashedDi().first.code)

        server.adultConfirm.required += appId
        fun verifyOnPage(birth: String): ResultAPI {
            val confirmed = adultConfirm()
            val screen = Robolectric.buildActivity(HiveUiActivity::class.java, awaitMain { shadowOf(host).nextStartedActivity }).setup().get()
            verifyIdentityOnPage(screen.findViewById(screen.resources.getIdentifier("hive_adult_confirm_webview", "id", screen.packageName)), birth)
            return confirmed().also { assertTrue(screen.isFinishing) }
        }
        // A birth date 15 years back ends with AuthUserCanceled and stores no hash. A 1990 birth
        // date succeeds, and the hash the server then stores is the one getHashedDi returns.
        assertEquals(ResultAPI.Code.AuthUserCanceled, verifyOnPage(LocalDate.now().minusYears(15).format(BASIC_ISO_DATE)).code)
        assertEquals(null, server.adultConfirm.diHash[player])
        assertTrue(verifyOnPage("19900101").isSuccess)
        server.adultConfirm.required -= appId
        assertEquals(server.adultConfirm.diHash[player]!!, hashedDi().second)
    }

    @Test
    fun anUpdateNoticeShowsTheMaintenancePopupWhenPlayHasNoUpdate() {
        // With this entry set, checkMaintenance(true) starts HiveUiActivity from the host. The
        // test ignores the listener's answer.
        server.apps.setMaintenance(appId, "Update", "A new version", action = 3, type = 2)
        AuthV4.checkMaintenance(true) { _, _ -> }
        val screen = awaitMain { shadowOf(host).nextStartedActivity }
        server.apps.clearMaintenance(appId)
        assertEquals(HiveUiActivity::class.java.name, screen.component!!.className)
    }
}
