/*
 * Runs v1 account sign-ins that pass web pages: a guest following an engagement link to the login
 * page, choosing another account and binding to it, and signing out of an account through the
 * logout page. start does not use SignedInHost.start. It starts the server and the process itself,
 * builds a V1HostActivity, and initializes AuthImpl only the first time, since that state lives on
 * across the tests of the process. The login and logout pages are driven through
 * OpenedPage.next(host) and their tap calls, with PostRecordingWebView set as a WebView shadow.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import com.galvivo.HostStart
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.SignedInHost
import com.galvivo.auth.AuthDataInterface.LoginType
import com.galvivo.idleMainUntil
import com.galvivo.platformhelper.PostRecordingWebView
import com.galvivo.social.OpenedPage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** v1 account sign-ins: the choice between a guest and an account, the engagement link, sign-out. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebView::class])
class AuthV1AccountTest {
    /**
     * Touching the getter starts the server lazily and sets hive.serverUrl from its address.
     */
    private val server get() = SignedInHost.server

    private lateinit var host: Activity

    @Before
    fun start() {
        // Must run before HostStart.run, so that the server URL property is set before the SDK
        // starts.
        server
        HostStart.run()
        host = Robolectric.buildActivity(V1HostActivity::class.java).setup().get()
        // AuthImpl stays initialized for the rest of the process, so a second initialize is
        // skipped.
        if (AuthImpl.isInitialize) return
        var init: ResultAPI? = null
        AuthImpl.initialize(object : AuthDataInterface.AuthInitializeListener {
            override fun onAuthInitialize(result0: ResultAPI, authInitResult: AuthDataInterface.AuthInitResult?) { init = result0 }
        }, null)
        idleMainUntil { init != null }
    }

    /**
     * page runs right after login starts, with the next page opened from host, so a test can tap
     * an account there. Only then does the helper wait for the listener.
     */
    private fun login(type: LoginType, page: ((OpenedPage) -> Unit)? = null): Triple<ResultAPI, LoginType?, AuthDataInterface.Account?> {
        var done: Triple<ResultAPI, LoginType?, AuthDataInterface.Account?>? = null
        AuthImpl.login(type) { r, t, current, _ -> done = Triple(r, t, current) }
        page?.invoke(OpenedPage.next(host))
        idleMainUntil { done != null }
        return done!!
    }

    @Test
    fun engagementLinkTakesAGuestToTheAccountItChooses() {
        // bob's social account has its own vid on the server, separate from the guest's.
        val bob = server.authSocial.addUser("bob")
        val bobVid = server.authSocial.accountVid(bob).vid
        val guest = login(LoginType.GUEST)
        assertTrue(guest.first.toString(), guest.first.isSuccess)

        // The link opens the login page; bob's account has its own vid, so the player is to choose.
        var end: Pair<ResultAPI, JSONObject?>? = null
        // Records only the end of the login view, with its result and parameters, and ignores
        // every other engagement event.
        Promotion.setEngagementListener(object : Promotion.EngagementListener {
            override fun onEngagement(result: ResultAPI, engagementEventType: Promotion.EngagementEventType,
                                      engagementEventState: Promotion.EngagementEventState, param: JSONObject?) {
                if (engagementEventType == Promotion.EngagementEventType.AUTH_LOGIN_VIEW && engagementEventState == Promotion.EngagementEventState.END) end = result to param
            }
        })
        // Engagement must be set ready before processURI, and the link must be taken.
        assertTrue(Promotion.setEngagementReady(true).isSuccess)
        assertTrue(Promotion.processURI("interwork://hive/auth/login"))
        // Half a second of main-looper time lets the login page open before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        OpenedPage.next(host).tap("bob")
        idleMainUntil { end != null }
        assertTrue(end!!.first.toString(), end!!.first.isSuccess)
        // Both the guest and bob have a vid, so the player must choose: loginType is SELECT,
        // currentAccount names the guest's vid and usedAccount names bob's.
        assertEquals("SELECT", end!!.second!!.getString("loginType"))
        assertTrue(end!!.second!!.toString(), end!!.second!!.getJSONObject("currentAccount").toString().contains(guest.third!!.vid!!))
        assertTrue(end!!.second!!.getJSONObject("usedAccount").toString().contains(bobVid))

        var bound: Pair<ResultAPI, AuthDataInterface.Account?>? = null
        // Binding to bob's vid must give an account with that vid and the session key the server
        // holds for it.
        AuthImpl.bindLogin(bobVid) { r, _, current, _ -> bound = r to current }
        idleMainUntil { bound != null }
        assertTrue(bound!!.first.toString(), bound!!.first.isSuccess)
        assertEquals(bobVid, bound!!.second!!.vid)
        assertEquals(server.authSocial.vids[bobVid]!!.sessionKey, bound!!.second!!.vidSession)
        // The choice is made: a second bind is refused.
        bound = null
        // The choice was already made, so a second bind fails with AuthInvalidParamLoginType.
        AuthImpl.bindLogin(bobVid) { r, _, current, _ -> bound = r to current }
        idleMainUntil { bound != null }
        assertEquals(ResultAPI.Code.AuthInvalidParamLoginType, bound!!.first.code)
    }

    @Test
    fun signOutOfAnAccountPassesTheLogoutPage() {
        server.authSocial.addUser("carol")
        // Signs in as carol only when no account with a uid is signed in yet, since an earlier
        // test may have left one.
        if (AuthImpl.getAccountV1()?.uid.isNullOrBlank()) assertTrue(login(LoginType.ACCOUNT) { it.tap("carol") }.first.isSuccess)

        var out: ResultAPI? = null
        AuthImpl.signOut(object : AuthDataInterface.AuthLogoutListener { override fun onAuthLogout(result: ResultAPI) { out = result } })
        val page = OpenedPage.next(host)
        // Sign-out must open the logout page, and tapping its logout entry finishes it.
        assertTrue(page.url.endsWith("socialweb/auth/logout_proc"))
        page.tap("logout")
        idleMainUntil { out != null }
        assertTrue(out.toString(), out!!.isSuccess)
        // The account is cleared, and exactly one sign_out request reached the server.
        assertEquals(null, AuthImpl.getAccountV1())
        // AUTO has nothing left to sign in with.
        assertEquals(1, server.requests("logincenter/sign_out").size)
        // With no session left, AUTO sign-in fails with AuthInvalidParamSessionKey.
        assertEquals(ResultAPI.Code.AuthInvalidParamSessionKey, login(LoginType.AUTO).first.code)
    }
}
