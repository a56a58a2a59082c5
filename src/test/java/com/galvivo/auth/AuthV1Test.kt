/*
 * Checks v1 auth without web sign-in pages: initialization, guest sign-in, a repeated guest
 * sign-in, a guest's profile and logout, a maintenance notice, and the terms screen. The server is
 * SignedInHost's, shared with the other tests of the process. AuthImpl is initialized only once
 * per process, and initializeThenGuestLoginThenLogout relies on that by expecting exactly one
 * pre_login request. Results arrive through listeners, which each test waits for with
 * idleMainUntil. V1HostActivity passes the lifecycle to HiveActivity, each time after the
 * framework's own call.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.HostStart
import com.galvivo.SignedInHost
import com.galvivo.SocialHive
import com.galvivo.core.Configuration
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthDataInterface.LoginType
import com.galvivo.idleMainUntil
import com.galvivo.tap
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A v1 host's activity: forwards its lifecycle to HiveActivity. */
class V1HostActivity : Activity() {
    /**
     * super runs first, so the activity is fully created before HiveActivity receives it.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); HiveActivity.onCreate(this, savedInstanceState) }
    override fun onStart() { super.onStart(); HiveActivity.onStart(this) }
    override fun onResume() { super.onResume(); HiveActivity.onResume(this) }
    override fun onPause() { super.onPause(); HiveActivity.onPause(this) }
    override fun onStop() { super.onStop(); HiveActivity.onStop(this) }
}

@RunWith(RobolectricTestRunner::class)
class AuthV1Test {
    /** One server for the class, as the SDK's state lives on through its tests. */
    private val server get() = SignedInHost.server

    /**
     * Built anew for every test, so terms can look up the activity started from it.
     */
    private lateinit var host: Activity

    @Before
    fun start() {
        // Touching server first starts it and sets its URL before HostStart.run starts the SDK.
        server
        HostStart.run()
        host = Robolectric.buildActivity(V1HostActivity::class.java).setup().get()
        if (!AuthImpl.isInitialize) assertTrue(initialize().isSuccess)
    }

    /**
     * Waits for the initialize listener and returns its result. In this process that happens once,
     * from start.
     */
    private fun initialize(): ResultAPI {
        var result: ResultAPI? = null
        AuthImpl.initialize(object : AuthDataInterface.AuthInitializeListener {
            override fun onAuthInitialize(result0: ResultAPI, authInitResult: AuthDataInterface.AuthInitResult?) { result = result0 }
        }, null)
        idleMainUntil { result != null }
        return result!!
    }

    /**
     * Only the result and the current account are kept from the listener.
     */
    private fun login(type: LoginType): Pair<ResultAPI, AuthDataInterface.Account?> {
        var done: Pair<ResultAPI, AuthDataInterface.Account?>? = null
        AuthImpl.login(type) { r, _, current, _ -> done = r to current }
        idleMainUntil { done != null }
        return done!!
    }

    @Test
    fun initializeThenGuestLoginThenLogout() {
        // Only the one initialize made in start has called pre_login.
        assertEquals(1, server.requests("logincenter/pre_login").size)
        val (result, account) = login(LoginType.GUEST)
        assertTrue(result.toString(), result.isSuccess)
        // The server holds a record for the account's vid, and the session given to the SDK must
        // be that record's session key.
        val vid = server.authSocial.vids[account!!.vid]!!
        assertEquals(vid.sessionKey, account.vidSession)
        assertTrue(server.requests("logincenter/oauth_token").isNotEmpty())
        // A stored guest signs in again through AUTO only.
        assertEquals(ResultAPI.Code.AuthInvalidParamVID, login(LoginType.GUEST).first.code)

        // A guest has no social account, so no profile of its own.
        var profile: ResultAPI? = null
        // A guest has no social profile, so the call must fail with
        // SocialHIVEResponseFailGetMyProfile.
        SocialHive.getMyProfile(object : SocialHive.ProfileListener {
            override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) { profile = result }
        })
        idleMainUntil { profile != null }
        assertEquals(ResultAPI.Code.SocialHIVEResponseFailGetMyProfile, profile!!.code)

        var out: ResultAPI? = null
        // Logout must succeed and send exactly one logout request.
        AuthImpl.logout(object : AuthDataInterface.AuthLogoutListener { override fun onAuthLogout(result: ResultAPI) { out = result } })
        idleMainUntil { out != null }
        assertTrue(out.toString(), out!!.isSuccess)
        assertEquals(1, server.requests("logincenter/logout").size)
    }

    @Test
    fun maintenanceIsReportedFromTheServersNotice() {
        var info: AuthDataInterface.AuthMaintenanceInfo? = null
        var result: ResultAPI? = null
        val listener = object : AuthDataInterface.AuthMaintenanceListener {
            override fun onAuthMaintenance(result0: ResultAPI, authMaintenanceInfo: AuthDataInterface.AuthMaintenanceInfo?) {
                result = result0; info = authMaintenanceInfo
            }
        }
        // Without a notice on the server, the check succeeds and gives no maintenance info.
        AuthImpl.checkMaintenance(false, listener)
        idleMainUntil { result != null }
        assertTrue(result!!.isSuccess && info == null)

        // With a notice set with action 2, the test expects its title, and EXIT as the action.
        server.apps.setMaintenance(Configuration.appId, "Closed", "Back soon", action = 2)
        result = null
        AuthImpl.checkMaintenance(false, listener)
        idleMainUntil { result != null }
        assertEquals("Closed", info!!.title)
        assertEquals(AuthDataInterface.AuthMaintenanceActionType.EXIT, info!!.action)
    }

    @Test
    fun termsShowTheReviewPageOfTheAgreement() {
        var shown: ResultAPI? = null
        // The listener only runs once the terms screen is closed.
        AuthImpl.showTerms(object : AuthDataInterface.AuthShowTermsListener { override fun onAuthShowTerms(result: ResultAPI) { shown = result } })
        // Robolectric only records the intent, so the screen is built from it by hand on the next
        // line.
        idleMainUntil { shadowOf(host).peekNextStartedActivity() != null }
        val ui = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val webView = ui.findViewById<WebView>(Resource.getViewId(ui, "hive_authv4_webview"))
        // The web view must load the terms page from the server's activeuser/terms path, with a
        // query string.
        idleMainUntil { shadowOf(webView).lastLoadedUrl != null }
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("${server.baseUrl}/activeuser/terms?"))
        // Tapping the close button ends the screen, and the listener must report success.
        tap(ui.findViewById(Resource.getViewId(ui, "hive_authv4_close_button")))
        idleMainUntil { shown != null }
        assertTrue(shown.toString(), shown!!.isSuccess)
    }
}
