/*
 * Runs the v1 SocialHive calls against the server's authSocial users after an account login made
 * through a WebView page. OpenedPage connects the SDK's WebView screens to the server:
 * PostRecordingWebView records each POST the SDK loads into its WebView, next replays that POST
 * over HTTP to get the page's HTML, and tap passes one of that page's links back to the WebView
 * client. Setup initializes AuthImpl, befriends alice and bob, gives bob a vid and logs alice in
 * by tapping her link. When AuthImpl is already initialized, setup stops after creating the host.
 * profiles and async turn listener calls into return values by running the main looper until the
 * callback has run.
 */
package com.galvivo.social

import android.app.Activity
import android.webkit.WebView
import com.galvivo.HostStart
import com.galvivo.ResultAPI
import com.galvivo.SignedInHost
import com.galvivo.SocialHive
import com.galvivo.auth.AuthDataInterface
import com.galvivo.auth.AuthDataInterface.LoginType
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.V1HostActivity
import com.galvivo.idleMainUntil
import com.galvivo.platformhelper.PostRecordingWebView
import com.galvivo.ui.Resource
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A page the SDK opened: the activity hosting it, and the page as the stand-in serves it for what the SDK posted. */
class OpenedPage(val ui: Activity, val url: String, val html: String, private val webViewId: String) {
    /**
     * Looked up by name through Resource.getViewId on each access, using the id name passed to
     * next.
     */
    private val webView: WebView get() = ui.findViewById(Resource.getViewId(ui, webViewId))
    /**
     * Takes the href of the anchor whose id matches and turns &amp; back into &, so a link with
     * several query parameters comes out as a usable URL. It throws when the page has no such
     * anchor.
     */
    private fun link(id: String) = Regex("<a id=\"$id\" href=\"([^\"]*)\"").find(html)!!.groupValues[1].replace("&amp;", "&")

    /** Follows the page's link [id], as a tap on it would. */
    fun tap(id: String) {
        // Calls the SDK's WebViewClient directly, so the SDK's own URL handling decides what the
        // link does, as it would for a tap.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link(id))
    }

    companion object {
        /** The SDK's next activity on [host], started, with the page it posted into its WebView [webViewId]. */
        fun next(host: Activity, webViewId: String = "social_HiveWebview"): OpenedPage {
            // peek waits without taking the Intent; nextStartedActivity then takes it, so the next
            // call waits for a newer start.
            idleMainUntil { shadowOf(host).peekNextStartedActivity() != null }
            val intent = shadowOf(host).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val ui = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            idleMainUntil { PostRecordingWebView.posts.isNotEmpty() }
            // Posts are taken oldest first, so a post left behind would be returned by the
            // following next call.
            val (url, body) = PostRecordingWebView.posts.removeAt(0)
            // Sends the recorded body to the recorded URL again, so html is what the server
            // returns for the SDK's own request.
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
            return OpenedPage(ui, url, connection.inputStream.use { String(it.readBytes()) }, webViewId)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebView::class])
class SocialHiveTest {
    private val server get() = SignedInHost.server

    private lateinit var host: Activity
    /**
     * Each use calls addUser again, and the tests compare these values across calls, so addUser
     * must return the same uid for the same name.
     */
    private val alice get() = server.authSocial.addUser("alice")
    private val bob get() = server.authSocial.addUser("bob")

    /**
     * Returns the result and list from the first onProfile call, after running the main looper
     * until it arrives.
     */
    private fun profiles(call: (SocialHive.ProfileListener) -> Unit): Pair<ResultAPI, List<SocialHive.ProfileHive>?> {
        var done: Pair<ResultAPI, List<SocialHive.ProfileHive>?>? = null
        call(object : SocialHive.ProfileListener {
            override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) { done = result to profileList }
        })
        idleMainUntil { done != null }
        return done!!
    }

    private fun async(subPath: String, json: JSONObject?): Pair<ResultAPI, JSONObject?> {
        var done: Pair<ResultAPI, JSONObject?>? = null
        // asyncRequest returns 0 when it accepts the call; that return is checked before waiting
        // for onComplete.
        assertEquals(0, SocialHive.asyncRequest(subPath, json, object : SocialHive.AsyncRequestListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) { done = result to responseJsonData }
        }))
        idleMainUntil { done != null }
        return done!!
    }

    @Before
    fun start() {
        server
        HostStart.run()
        // Every test gets a new V1HostActivity; OpenedPage.next watches it for the activities the
        // SDK starts.
        host = Robolectric.buildActivity(V1HostActivity::class.java).setup().get()
        // Initialization, the friend setup and the login run only while AuthImpl is not yet
        // initialized; later tests in the same process reuse alice's session.
        if (AuthImpl.isInitialize) return
        // Before the v1 initialize the social calls answer NotInitialized.
        assertEquals(ResultAPI.Code.SocialHIVENotInitialized, profiles { SocialHive.getMyProfile(it) }.first.code)

        var init: ResultAPI? = null
        AuthImpl.initialize(object : AuthDataInterface.AuthInitializeListener {
            override fun onAuthInitialize(result0: ResultAPI, authInitResult: AuthDataInterface.AuthInitResult?) { init = result0 }
        }, null)
        idleMainUntil { init != null }
        server.authSocial.befriend(alice, bob)
        // Gives bob a vid, which the tests later look up in authSocial.vids.
        server.authSocial.accountVid(bob)

        // The host signs in with an account: the login page, where alice is chosen.
        var login: Pair<ResultAPI, LoginType?>? = null
        AuthImpl.login(LoginType.ACCOUNT) { r, type, _, _ -> login = r to type }
        // The login page must be open before the callback can fire, so the tap comes before
        // waiting on login.
        OpenedPage.next(host).tap("alice")
        idleMainUntil { login != null }
        assertTrue(login.toString(), login!!.first.isSuccess)
        assertEquals(LoginType.ACCOUNT, login!!.second)
    }

    @Test
    fun myProfileIsReadAndItsCommentSet() {
        val (result, mine) = profiles { SocialHive.getMyProfile(it) }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(alice, mine!!.single().uid)
        // The profile's vid must equal the vid of the signed-in v1 account.
        assertEquals(AuthImpl.getAccountV1()!!.vid, mine.single().vid)

        assertTrue(profiles { SocialHive.setMyProfile("Hello", it) }.first.isSuccess)
        assertEquals("Hello", server.authSocial.users[alice]!!.comment)
        // A comment of a single space is refused with SocialHIVEResponseFailSetMyProfile.
        assertEquals(ResultAPI.Code.SocialHIVEResponseFailSetMyProfile, profiles { SocialHive.setMyProfile(" ", it) }.first.code)
    }

    @Test
    fun profilesOfVidsAndFriendsAreResolved() {
        val bobVid = server.authSocial.vids.values.single { it.uid == bob }.vid
        // Profiles come back in the order requested; the unknown vid "404" still gets an entry,
        // with a null uid.
        val (result, list) = profiles { SocialHive.getProfiles(arrayOf(bobVid, "404"), it) }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(listOf(bob to bobVid, null to "404"), list!!.map { it.uid to it.vid })

        // ALL_GAME must return bob as alice's only friend, with the vid given in setup.
        val (friendsResult, friends) = profiles { SocialHive.getFriends(SocialHive.FriendType.ALL_GAME, it) }
        assertTrue(friendsResult.toString(), friendsResult.isSuccess)
        assertEquals(listOf(bob to bobVid), friends!!.map { it.uid to it.vid })
    }

    @Test
    fun messagesAndInvitationsReachTheInboxAndTheBadgeCountsThem() {
        val bobVid = server.authSocial.vids.values.single { it.uid == bob }.vid
        var sent: ResultAPI? = null
        val listener = object : SocialHive.SendMessageListener { override fun onSendMessage(result: ResultAPI) { sent = result } }
        // A message goes by vid and an invitation by uid; both land in bob's inbox, with invite
        // set to 0 and 1.
        SocialHive.sendMessage(SocialHive.MessageContent(vid = bobVid, message = "hi"), listener)
        idleMainUntil { sent != null }
        assertTrue(sent.toString(), sent!!.isSuccess)
        sent = null
        SocialHive.sendInvitationMessage(SocialHive.MessageContent(uid = bob, message = "join"), listener)
        idleMainUntil { sent != null }
        assertTrue(sent.toString(), sent!!.isSuccess)
        assertTrue(server.authSocial.users[bob]!!.inbox.map { it.getString("text") to it.getInt("invite") }.containsAll(listOf("hi" to 0, "join" to 1)))

        // alice's badge counts what she was sent.
        server.authSocial.users[alice]!!.inbox += JSONObject().put("from", bob).put("text", "hey")
        var badge: Pair<ResultAPI, SocialHive.SocialBadge?>? = null
        SocialHive.getBadgeInfo(object : SocialHive.SocialBadgeListener {
            override fun onSocialBadge(result: ResultAPI, badge0: SocialHive.SocialBadge?) { badge = result to badge0 }
        })
        idleMainUntil { badge != null }
        assertTrue(badge!!.first.isSuccess)
        // The badge's messageCount must equal the size of alice's inbox, including the entry added
        // directly above.
        assertEquals(server.authSocial.users[alice]!!.inbox.size, badge!!.second!!.messageCount)
    }

    @Test
    fun asyncRequestRunsItsSubPaths() {
        // Each sub-path is checked through what the server did or holds: user/me returns alice,
        // friends/game includes bob, message/write fills bob's inbox, and get_invitations returns
        // alice's invitation.
        val (me, meJson) = async("user/me", null)
        assertTrue(me.toString(), me.isSuccess)
        assertEquals(alice, meJson!!.getString("uid"))
        val (game, gameJson) = async("friends/game", null)
        assertTrue(game.toString(), game.isSuccess)
        assertTrue(gameJson.toString(), gameJson.toString().contains("\"uid\":\"$bob\""))
        assertTrue(async("message/write", JSONObject().put("uid", bob).put("text", "yo")).first.isSuccess)
        assertTrue(server.authSocial.users[bob]!!.inbox.any { it.getString("text") == "yo" })
        server.authSocial.users[alice]!!.inbox += JSONObject().put("from", bob).put("text", "come").put("invite", 1)
        val (invitations, invitationsJson) = async("message/get_invitations", JSONObject())
        assertTrue(invitations.toString(), invitations.isSuccess)
        assertTrue(invitationsJson.toString(), invitationsJson.toString().contains("come"))
        // A sub-path that needs its parameters is refused without them.
        assertEquals(-9, SocialHive.asyncRequest("message/write", null, object : SocialHive.AsyncRequestListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {}
        }))
    }

    @Test
    fun hiveDialogsShowTheirPagesAndReportTheClose() {
        val results = mutableListOf<ResultAPI>()
        // The HOME dialog opens socialweb/home for alice; its close link reports
        // SocialHIVESocialDialogClosed and finishes the dialog's activity.
        SocialHive.showHiveDialog(SocialHive.HiveDialogType.HOME, "", object : SocialHive.ShowHiveDialogListener {
            override fun onShowHiveDialog(result: ResultAPI) { results += result }
        })
        val home = OpenedPage.next(host)
        assertTrue(home.url.endsWith("socialweb/home"))
        assertTrue(home.html, home.html.contains("<p id=\"viewer\">alice</p>"))
        home.tap("close")
        idleMainUntil { results.isNotEmpty() }
        assertEquals(ResultAPI.Code.SocialHIVESocialDialogClosed, results.single().code)
        assertTrue(home.ui.isFinishing)

        // A message dialog for a vid opens the page of that user.
        val bobVid = server.authSocial.vids.values.single { it.uid == bob }.vid
        // A MESSAGE dialog for bob's vid opens a URL ending in bob's uid.
        SocialHive.showHiveDialog(SocialHive.HiveDialogType.MESSAGE, bobVid, object : SocialHive.ShowHiveDialogListener {
            override fun onShowHiveDialog(result: ResultAPI) { results += result }
        })
        val message = OpenedPage.next(host)
        assertTrue(message.url, message.url.endsWith("socialfriendweb/message/view/$bob"))
        assertTrue(message.html.contains("<p id=\"user\">bob</p>"))

        // The module's dialog of a sub-path, as UserEngagement opens it.
        var data: JSONObject? = null
        // SocialHiveImpl.showHiveDialog returns 0 on accepting the sub-path; closing the ranking
        // page passes data whose error_code is 2001.
        assertEquals(0, SocialHiveImpl.showHiveDialog("game/ranking", object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) { data = jsonData }
        }))
        val ranking = OpenedPage.next(host)
        assertTrue(ranking.url.endsWith("socialweb/game/ranking"))
        ranking.tap("close")
        idleMainUntil { data != null }
        assertEquals(2001, data!!.getInt("error_code"))
    }

    @Test
    fun socialRequestNeedsTheServicesModule() {
        var result: ResultAPI? = null
        val listener = object : SocialHive.SocialRequestListener {
            override fun onComplete(result0: ResultAPI, responseJsonData: JSONObject?) { result = result0 }
        }
        // For facebook the call returns -9 and the listener has already run with
        // CommonLibraryMissing, since result is read without running the looper. For mastodon it
        // also returns -9, but the listener is not called.
        assertEquals(-9, SocialHive.socialRequest("facebook", "social/connect", null, listener))
        assertEquals(ResultAPI.Code.CommonLibraryMissing, result!!.code)
        result = null
        assertEquals(-9, SocialHive.socialRequest("mastodon", "social/connect", null, listener))
        assertEquals(null, result)
    }
}
