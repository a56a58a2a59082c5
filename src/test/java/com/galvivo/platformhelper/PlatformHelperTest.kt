/*
 * Calls PlatformHelper's permission, share, in-app browser and in-app web view methods from a host
 * activity. The activities they start are caught through Robolectric shadows and built by hand, so
 * the tests can play the user's part. PostRecordingWebView stands in for WebView.postUrl, so the
 * URL and body the SDK posts can be read back. Its list lives in a companion object and outlasts a
 * single test, so the web view tests either expect one entry or pick theirs out by URL.
 */
package com.galvivo.platformhelper

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsService
import com.galvivo.HostActivity
import com.galvivo.HostStart
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.SignedInHost
import com.galvivo.promotion.PromotionUAShareDialog
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.idleMainUntil
import com.galvivo.tap
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import com.galvivo.ui.HiveUiNonClearActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/** Keeps what the pages are posted with: Robolectric's WebView records loads but not posts. */
@Implements(WebView::class)
class PostRecordingWebView : ShadowWebView() {
    /**
     * Robolectric calls this in place of WebView.postUrl. Nothing is loaded; the URL and the body,
     * decoded as a String, are appended for the tests to inspect.
     */
    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) { posts += url to String(postData) }
    /**
     * The list is shared by every test in the process and is emptied only where a test clears it.
     */
    companion object { val posts = mutableListOf<Pair<String, String>>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebView::class])
class PlatformHelperTest {
    /**
     * HostStart.run in the initializer makes the SDK ready before the host activity is built.
     * JUnit makes a new instance for each test, so each test gets its own host, and that host's
     * shadow records permission requests and started activities.
     */
    init { HostStart.run() }
    private val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    @Test
    fun permissionsAreAskedAndTheAnswerSplitIntoGrantedAndDenied() {
        var answer: Triple<ResultAPI, List<String>, List<String>>? = null
        // The listener gets a result plus the asked permissions split into granted and denied
        // lists.
        PlatformHelper.requestUserPermissions(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), permissions { r, g, d -> answer = Triple(r, g, d) })
        val asked = shadowOf(host).lastRequestedPermission
        // Robolectric records the request but does not answer it, so the answer is handed back
        // through the host's onRequestPermissionsResult. The grant codes line up by index with
        // requestedPermissions: camera granted, audio denied.
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertTrue(answer!!.first.isSuccess)
        assertEquals(listOf(Manifest.permission.CAMERA), answer!!.second)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), answer!!.third)

        // An empty list is answered before the next line runs, with the
        // PlatformHelperEmptyPermissions code and no granted or denied lists to pass on.
        PlatformHelper.requestUserPermissions(emptyList(), permissions { r, _, _ -> answer = Triple(r, emptyList(), emptyList()) })
        assertEquals(ResultAPI.Code.PlatformHelperEmptyPermissions, answer!!.first.code)
    }

    @Test
    fun shareOpensAChooserForTheTextAndReportsItsEnd() {
        val shared = mutableListOf<Boolean?>()
        // For shareType 1 the text is put into a send intent, wrapped in a chooser and started for
        // a result from the host.
        PlatformHelper.share(PlatformShare(shareType = 1, subject = "Invite", text = "Join me"), sharing { shared += it })
        val chooser = shadowOf(host).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val send = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Join me", send.getStringExtra(Intent.EXTRA_TEXT))
        // Returning RESULT_OK to that request is what makes the listener get true.
        shadowOf(host).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        assertEquals(listOf<Boolean?>(true), shared)

        // shareType 2 with only text given is reported as false before the assertion runs, without
        // waiting on any activity result.
        PlatformHelper.share(PlatformShare(shareType = 2, text = "no media"), sharing { shared += it })
        assertEquals(listOf<Boolean?>(true, false), shared)
    }

    /**
     * These helpers wrap the SDK's listener interfaces around lambdas, so the tests can collect
     * answers in local variables and lists.
     */
    private fun permissions(f: (ResultAPI, List<String>, List<String>) -> Unit) = object : PlatformHelper.RequestUserPermissionsListener {
        override fun onRequestUserPermissions(result: ResultAPI, granted: List<String>, denied: List<String>) = f(result, granted, denied)
    }
    private fun sharing(f: (Boolean?) -> Unit) = object : PlatformHelper.PlatformHelperListener { override fun onShare(isSuccess: Boolean?) = f(isSuccess) }
    private fun browser(f: (ResultAPI) -> Unit) = object : PlatformHelper.InAppBrowserListener { override fun onInAppBrowser(result: ResultAPI) = f(result) }

    /**
     * Registers a fake browser package with the shadow package manager. Its activity resolves
     * ACTION_VIEW http links, and when customTabs is true a service is also added that answers the
     * Custom Tabs connection action, which is how a Custom Tabs capable browser is found.
     */
    private fun installBrowser(customTabs: Boolean) {
        val pm = shadowOf(host.packageManager)
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "Browser" } }
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://")), info)
        if (!customTabs) return
        val tabs = ComponentName("org.browser", "org.browser.Tabs")
        pm.addServiceIfNotPresent(tabs)
        pm.addIntentFilterForService(tabs, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
    }

    @Test
    fun inAppBrowserOpensACustomTabAndAnswersWhenItCloses() {
        installBrowser(customTabs = true)
        val results = mutableListOf<ResultAPI>()
        // A six-digit colour and a Custom Tabs browser send the call through
        // HiveUiNonClearActivity, which then starts the tab itself for a result.
        PlatformHelper.showInAppBrowser(PlatformHelper.InAppBrowserParam.Builder("https://example.org/").setNavigationColor("#112233").build(), browser { results += it })
        // The activity start is posted to the main looper, so the looper is run until the start
        // shows up.
        idleMainUntil { shadowOf(host).peekNextStartedActivity() != null }
        val launched = shadowOf(host).nextStartedActivity
        assertEquals(HiveUiNonClearActivity::class.java.name, launched.component!!.className)
        val ui = Robolectric.buildActivity(HiveUiNonClearActivity::class.java, launched).setup().get()
        // The tab is started from the intermediate activity, not the host, so its shadow is the
        // one that records it.
        val tab = shadowOf(ui).nextStartedActivityForResult
        assertEquals("https://example.org/", tab.intent.dataString)
        // Closing a custom tab comes back as RESULT_CANCELED. That still reports success once and
        // finishes the intermediate activity.
        shadowOf(ui).receiveResult(tab.intent, Activity.RESULT_CANCELED, null)
        assertTrue(results.single().isSuccess)
        assertTrue(ui.isFinishing)
    }

    @Test
    fun inAppBrowserRejectsABadColourAndFallsBackToTheBrowserWithoutCustomTabs() {
        installBrowser(customTabs = false)
        val results = mutableListOf<ResultAPI>()
        // "#12345" has five hex digits and is answered with errorCode -1. The second call, with no
        // colour and no Custom Tabs service, is answered with -2.
        PlatformHelper.showInAppBrowser(PlatformHelper.InAppBrowserParam.Builder("https://example.org/").setNavigationColor("#12345").build(), browser { results += it })
        PlatformHelper.showInAppBrowser(PlatformHelper.InAppBrowserParam.Builder("https://example.org/").build(), browser { results += it })
        assertEquals(listOf(-1, -2), results.map { it.errorCode })
        // Despite the -2, the page is still opened through a plain ACTION_VIEW intent for the same
        // URL.
        val view = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/", view.dataString)
    }

    @Test
    fun inAppWebViewPostsTheGamesDataOutsideTheWhitelistAndAnswersOnClose() {
        val results = mutableListOf<ResultAPI>()
        // setUseUserSession asks for the player's session to join the posted body. example.org is
        // off the whitelist, so the body goes out with the game's data alone.
        val param = PlatformHelper.InAppWebViewParam.Builder("https://example.org/page").setUseUserSession(true).setPostData("{\"event\":7}").build()
        PlatformHelper.showInAppWebView(param, object : PlatformHelper.InAppWebViewListener { override fun onInAppWebView(result: ResultAPI) { results += result } })
        idleMainUntil { shadowOf(host).peekNextStartedActivity() != null }
        val ui = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // The post comes from the web view the activity creates during setup, and it happens on
        // the main looper.
        idleMainUntil { PostRecordingWebView.posts.isNotEmpty() }
        val (url, body) = PostRecordingWebView.posts.single()
        assertEquals("https://example.org/page", url)
        assertEquals(7, JSONObject(body).getInt("event"))
        // The missing player_token shows that the session was withheld for a domain outside the
        // whitelist.
        assertFalse(JSONObject(body).has("player_token"))

        // SDK layout ids are looked up by resource name through Resource.getViewId, not through a
        // generated R class.
        tap(ui.findViewById(Resource.getViewId(ui, "hive_close_button")))
        assertTrue(results.single().isSuccess)
        assertTrue(ui.isFinishing)
    }

    @Test
    fun inAppWebViewPostsThePlayersSessionToAWhitelistedDomainAndSharesFromThePage() {
        // Signing in first provides the session that the page should receive.
        val playerId = SignedInHost.start()
        // The provision answer whitelists the backend's own host.
        val url = "${SignedInHost.server.baseUrl}/game/event"
        val param = PlatformHelper.InAppWebViewParam.Builder(url).setUseUserSession(true).setPostData("{\"event\":8}").build()
        PlatformHelper.showInAppWebView(param, object : PlatformHelper.InAppWebViewListener { override fun onInAppWebView(result: ResultAPI) {} })
        idleMainUntil { shadowOf(host).peekNextStartedActivity() != null }
        val ui = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // Earlier tests may have left posts in the shared list, so the wait and the read select
        // this URL's latest entry, and the list is emptied afterwards.
        idleMainUntil { PostRecordingWebView.posts.any { it.first == url } }
        val body = JSONObject(PostRecordingWebView.posts.last { it.first == url }.second)
        PostRecordingWebView.posts.clear()
        assertEquals(playerId.toString() to 8, body.getString("player_id") to body.getInt("event"))
        // The token posted is the vidSession the SDK holds for the account after sign-in.
        assertEquals(HiveLifecycle.account.vidSession, body.getString("player_token"))

        // A share link of the page opens the share screen with the decoded link.
        val webView = generateSequence(listOf<View>(ui.window.decorView)) { level -> level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }.takeIf { it.isNotEmpty() } }
            .flatten().filterIsInstance<WebView>().first()
        // The web view is found by walking the decor view one level of children per step, until a
        // level is empty. A true return means the client handled the hivesocial share link itself
        // instead of loading it.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "hivesocial://sharesns?title=Join&url=https%3A%2F%2Fexample.org%2Finvite%3Fc%3D1"))
        idleMainUntil { shadowOf(host).peekNextStartedActivity() != null }
        val share = shadowOf(host).nextStartedActivity
        // The share screen is the SDK's UI activity started with the Promotion child style.
        // Building it shows a PromotionUAShareDialog.
        assertEquals("Promotion", share.getStringExtra("hive_ui_activity_child_style"))
        Robolectric.buildActivity(HiveUiActivity::class.java, share).setup()
        val dialog = ShadowDialog.getLatestDialog() as PromotionUAShareDialog
        assertTrue(dialog.isShowing)
    }
}
