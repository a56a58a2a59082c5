/*
 * Runs the Promotion API against the stub backend's promotion store after a sign-in. Tests set up
 * campaigns or other store entries, call a show or get method, then play the user: they build the
 * activity the SDK started, fetch the page its web view was posted, and follow that page's links
 * through the web view client. Every listener callback is appended to results, so tests read the
 * first entry for the opening and the last for the outcome. Effects on the server are checked
 * through the store's logs and recorded requests.
 */
package com.galvivo.promotion

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType.CLOSED
import com.galvivo.Promotion.PromotionViewResultType.NEED_TO_EXIT
import com.galvivo.Promotion.PromotionViewResultType.OPENED
import com.galvivo.Promotion.PromotionViewResultType.START_PLAYBACK
import com.galvivo.Promotion.PromotionViewResultType.FINISH_PLAYBACK
import com.galvivo.Promotion.PromotionViewType.BANNER
import com.galvivo.Promotion.PromotionViewType.BANNERLEGACY
import com.galvivo.Promotion.PromotionViewType.NEWS
import com.galvivo.Promotion.PromotionViewType.NOTICE
import com.galvivo.ResultAPI
import com.galvivo.HostActivity
import com.galvivo.SignedInHost
import com.galvivo.core.Configuration
import com.galvivo.core.webview.HiveWebView
import com.galvivo.idleMainUntil
import com.galvivo.platformhelper.PostRecordingWebView
import com.galvivo.promotion.ui.news.NewsV2Activity
import com.galvivo.tap
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.backend.PromotionStore.Campaign
import stubs.backend.PromotionStore.Exit
import stubs.backend.PromotionStore.Review

/** Promotion as a host calls it once signed in; the tests share one process, so each closes what it opens. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebView::class])
class PromotionTest {
    /**
     * The stub backend that SignedInHost signs in against, holding the promotion store the tests
     * fill.
     */
    private val server = SignedInHost.server
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds each callback of the shared listener in the order it arrived, as a result and view
     * result type pair.
     */
    private val results = mutableListOf<Pair<ResultAPI, Promotion.PromotionViewResultType>>()
    private val listener = Promotion.PromotionViewListener { r, t -> results += r to t }

    /**
     * Set in start to the signed-in player's id; the invitation test uses it as the install's
     * player.
     */
    private var player = 0L

    @Before
    fun start() {
        // The test signs in again, builds a host activity in this test's new application, and
        // empties the campaign list so campaigns from earlier tests do not show.
        player = SignedInHost.start()
        // Robolectric gives each test a new application: the game's screen of this one is where the SDK starts its own.
        Robolectric.buildActivity(HostActivity::class.java).setup()
        server.promotion.campaigns.clear()
    }

    /**
     * Adds a campaign for this app, with its title and message derived from pid. By default it is
     * an event campaign with a great-sized banner, no key, link, badge or video.
     */
    private fun campaign(pid: Int, type: String, style: String = "", key: String = "", link: String = "", camp: String = "event", size: String = "great", badge: Boolean = false, video: String = "") =
        server.promotion.add(Campaign(Configuration.appId, pid, type, "title $pid", "message $pid", key, style, link = link, typeCamp = camp, typeBanner = size, badge = badge, video = video))

    /** Creates the screen the SDK started for its dialog. */
    private fun startedUi(): HiveUiActivity {
        // The SDK starts its UI from the application context, so the start is looked for on the
        // application's shadow, not on the host activity.
        idleMainUntil { shadowOf(app).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /**
     * Moves the main looper's clock forward by millis and runs whatever falls due, for steps that
     * work on a timer rather than a condition.
     */
    private fun idleMain(millis: Long = 200) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Depth-first search that returns the first view of the given class, the starting view
     * included, or null when there is none.
     */
    private fun <T : View> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }

    /** The page last posted to a promotion web view, as the web view gets it from the server. */
    private fun lastPage(): Pair<String, String> {
        idleMainUntil { PostRecordingWebView.posts.isNotEmpty() }
        val (url, body) = PostRecordingWebView.posts.last()
        // Robolectric's web view loads nothing, so the last captured post is replayed against the
        // server over HttpURLConnection. This returns the HTML the page would have shown.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        return url to connection.inputStream.use { String(it.readBytes()) }
    }

    /** Taps the link [id] of the page in the dialog showing: its web view is offered the link's URL. */
    private fun follow(id: String) {
        // The link is found in the HTML by its id, and &amp; is turned back into & because the
        // href is HTML-escaped. If no link has that id, the !! throws here.
        val href = Regex("id=\"$id\" href=\"([^\"]+)\"").find(lastPage().second)!!.groupValues[1].replace("&amp;", "&")
        // Promotion pages are shown in a dialog, so the HiveWebView is taken from the latest
        // dialog's decor view.
        val web = ShadowDialog.getLatestDialog().window!!.decorView.find(HiveWebView::class.java)!!
        // Offering the URL to the web view client is how a tap on the link reaches the SDK's
        // handling of its own link schemes.
        shadowOf(web as WebView).webViewClient.shouldOverrideUrlLoading(web, href)
        idleMain()
    }

    @Test
    fun newsAndNoticeOpenFromTheUpdatedMenusAndOpenAgainOnceClosed() {
        campaign(2, "news")
        campaign(3, "notice", camp = "notice")
        // updatePromotionData fetches the menus, and NewsV2Activity.navigation is set once they
        // have arrived.
        Promotion.updatePromotionData()
        idleMainUntil { NewsV2Activity.navigation != null }
        for (type in listOf(NEWS, NOTICE)) {
            results.clear()
            // OPENED comes through the listener before the test builds the started news activity.
            Promotion.showPromotion(type, true, listener)
            idleMainUntil { results.isNotEmpty() }
            assertEquals(OPENED, results.single().second)
            val news = Robolectric.buildActivity(NewsV2Activity::class.java, shadowOf(app).nextStartedActivity).setup()
            // Finishing and destroying the news activity reports CLOSED, after which the next type
            // can open in the same test.
            news.get().finish()
            news.destroy()
            assertEquals(CLOSED, results.last().second)
        }
    }

    @Test
    fun bannersShowOneAfterAnotherAndALinkOpensTheBrowserAndCloses() {
        campaign(10, "banner", "banner")
        campaign(11, "banner", "banner", link = "https://example.org/sale")
        // BANNERLEGACY shows the banners one page at a time: pid 10 first, then pid 11 once the
        // first is closed.
        Promotion.showPromotion(BANNERLEGACY, false, listener)
        val ui = startedUi()
        idleMainUntil { results.isNotEmpty() }
        assertEquals(OPENED, results.single().second)
        assertTrue(lastPage().first.endsWith("pid=10"))
        follow("close")
        assertTrue(lastPage().first.endsWith("pid=11"))
        // Following pid 11's link opens the browser at that link and ends the view with CLOSED,
        // finishing the UI activity.
        follow("link")
        assertEquals("https://example.org/sale", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(CLOSED, results.last().second)
        assertTrue(ui.isFinishing)
    }

    @Test
    fun anImageBannerShowsItsImageAndATapOpensItsLink() {
        val png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="
        // The image is given inline as a data URI, so no network fetch is needed to show it.
        server.promotion.add(Campaign(Configuration.appId, 14, "banner_detail", "t", "m", style = "banner", image = png, link = "https://example.org/detail"))
        Promotion.showPromotion(BANNER, false, listener)
        val ui = startedUi()
        idleMainUntil { results.isNotEmpty() }
        assertEquals(OPENED, results.single().second)
        val image = ShadowDialog.getLatestDialog().findViewById<ImageView>(Resource.getViewId(ui, "promotion_view_custom_imageview"))
        idleMainUntil { server.promotion.logs("news_log_open_banner").isNotEmpty() }
        // A tap on the image opens the campaign link in the browser and logs news_log_click_banner
        // carrying pid 14.
        image.performClick()
        idleMainUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("https://example.org/detail", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(14, server.promotion.logs("news_log_click_banner").single().getJSONObject("promotion").getInt("pid"))
        // The banner's own close button reports CLOSED.
        ShadowDialog.getLatestDialog().findViewById<View>(Resource.getViewId(ui, "promotion_view_banner_close_btn")).performClick()
        assertEquals(CLOSED, results.last().second)
    }

    @Test
    fun aBannerTurnedOffForTodayIsNotShownAgainToday() {
        campaign(12, "banner", "banner")
        Promotion.showPromotion(BANNERLEGACY, false, listener)
        startedUi()
        idleMainUntil { results.isNotEmpty() }
        // The offauto link turns the banner off for today and closes the view, giving OPENED then
        // CLOSED.
        follow("offauto")
        assertEquals(listOf(OPENED, CLOSED), results.map { it.second })
        results.clear()
        // The second show still starts the UI, but it reports CLOSED alone and finishes without
        // opening a banner.
        Promotion.showPromotion(BANNERLEGACY, false, listener)
        val again = startedUi()
        idleMainUntil { results.isNotEmpty() }
        assertEquals(listOf(CLOSED), results.map { it.second })
        assertTrue(again.isFinishing)
    }

    @Test
    fun aVideoLinkPlaysTheVideoAndReportsItsEnd() {
        // The video value is query text: its video_id reaches the player as the videoId extra, and
        // with end=2 the player finishes within the three seconds idled below.
        campaign(23, "custom_view", "fullscreen", key = "trailer", video = "video_id=abc123&autoplay=1&end=2")
        Promotion.showCustomContents(Promotion.PromotionCustomType.VIEW, "trailer", listener)
        val ui = startedUi()
        idleMainUntil { results.isNotEmpty() }
        follow("video")
        // Following the video link reports START_PLAYBACK and starts the player for a result from
        // the UI activity.
        assertEquals(START_PLAYBACK, results.last().second)
        val play = shadowOf(ui).nextStartedActivityForResult
        assertEquals("abc123", play.intent.getStringExtra("videoId"))
        val video = Robolectric.buildActivity(PromotionWebVideoActivity::class.java, play.intent).setup().get()
        idleMain(3000)
        assertTrue(video.isFinishing)
        // The player's result is handed back to the UI activity by hand. That turns it into
        // FINISH_PLAYBACK and a video_end log for pid 23.
        shadowOf(ui).receiveResult(play.intent, shadowOf(video).resultCode, shadowOf(video).resultIntent)
        assertEquals(FINISH_PLAYBACK, results.last().second)
        idleMainUntil { server.promotion.logs("video_end").isNotEmpty() }
        assertEquals(23, server.promotion.logs("video_end").single().getJSONObject("promotion").getInt("pid"))
        follow("close")
        assertEquals(CLOSED, results.last().second)
    }

    @Test
    fun customContentsShowTheCampaignOfTheirKey() {
        // Two custom views differ only in key, and asking for "shop" shows pid 20 alone.
        campaign(20, "custom_view", "fullscreen", key = "shop")
        campaign(21, "custom_view", "fullscreen", key = "other")
        Promotion.showCustomContents(Promotion.PromotionCustomType.VIEW, "shop", listener)
        val ui = startedUi()
        idleMainUntil { results.isNotEmpty() }
        assertEquals(OPENED, results.single().second)
        assertTrue(lastPage().first.endsWith("pid=20"))
        follow("close")
        assertEquals(CLOSED, results.last().second)
        assertTrue(ui.isFinishing)
    }

    @Test
    fun aWindowOpenLinkWhoseUrlHasAPercentSignOpensTheBrowser() {
        campaign(25, "custom_view", "fullscreen", key = "sale")
        Promotion.showCustomContents(Promotion.PromotionCustomType.VIEW, "sale", listener)
        startedUi()
        idleMainUntil { results.isNotEmpty() }
        val web = ShadowDialog.getLatestDialog().window!!.decorView.find(HiveWebView::class.java)!!
        // The target URL is URL-encoded inside the windowopen link, so after one decoding its own
        // percent sign reaches the browser intent unchanged.
        shadowOf(web as WebView).webViewClient.shouldOverrideUrlLoading(web,
            "hivepromotion://windowopen?type=external&url=" + java.net.URLEncoder.encode("https://example.org/50%off", "UTF-8"))
        idleMain()
        assertEquals("https://example.org/50%off", shadowOf(app).nextStartedActivity.dataString)
        // Closing keeps the dialog from lingering into later tests of the same process.
        follow("close")
    }

    @Test
    fun directContentsOpenOnTheGameWindowAndTheirBackLinkReportsGoBack() {
        campaign(24, "direct", "fullscreen", key = "now")
        // On the game window the content is drawn in a dialog over the current activity, so no SDK
        // activity is started.
        Promotion.showCustomContentsOnGameWindow(Promotion.PromotionCustomType.DIRECT, "now", listener)
        idleMainUntil { results.isNotEmpty() }
        assertEquals(OPENED, results.single().second)
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
        assertTrue(lastPage().first.endsWith("pid=24"))
        // The back link reports GOBACK and dismisses the dialog.
        follow("back")
        assertEquals(Promotion.PromotionViewResultType.GOBACK, results.last().second)
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun viewInfoGivesThePageAndItsPostData() {
        campaign(22, "custom_board", "fullscreen", key = "board")
        var info: List<Promotion.PromotionViewInfo>? = null
        // getViewInfo shows nothing. It returns the page URL and the body to post, and the body's
        // promotion object carries the content key asked for.
        Promotion.getViewInfo(Promotion.PromotionCustomType.BOARD, "board", object : Promotion.PromotionViewInfoListener {
            override fun onReceiveInfo(result: ResultAPI, viewInfo: ArrayList<Promotion.PromotionViewInfo>?) { info = viewInfo }
        })
        idleMainUntil { info != null }
        assertTrue(info!!.single().url.endsWith("pid=22"))
        assertEquals("board", JSONObject(info!!.single().postString).getJSONObject("promotion").getString("content_key"))
    }

    @Test
    fun offerwallShowsTheOffersAndItsStateFollowsTheServer() {
        campaign(30, "offerwall", link = "https://example.org/offer")
        // The offerwall opens like the other views; afterwards offerwallState reads ENABLED
        // because the server lists an offerwall campaign.
        Promotion.showOfferwall(listener)
        val ui = startedUi()
        idleMainUntil { results.isNotEmpty() }
        assertEquals(OPENED, results.single().second)
        assertEquals(Promotion.OfferwallState.ENABLED, Promotion.offerwallState)
        // The offer's link appears URL-encoded in the page HTML.
        assertTrue(lastPage().second.contains("https://example.org/offer".let { java.net.URLEncoder.encode(it, "UTF-8") }))
        follow("close")
        assertEquals(CLOSED, results.last().second)
        assertTrue(ui.isFinishing)
    }

    @Test
    fun exitAsksAndReportsNeedToExitWhenExitIsChosen() {
        // The exit entry is keyed by app id; its title is what the dialog shows.
        server.promotion.exits[Configuration.appId] = Exit("Leaving?", "See you")
        Promotion.showExit(listener)
        val ui = startedUi()
        idleMainUntil { results.isNotEmpty() }
        assertEquals(OPENED, results.single().second)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Leaving?", dialog.findViewById<TextView>(Resource.getViewId(ui, "hive_default_popup_dialog_title")).text.toString())
        // The main button is the exit choice. It reports NEED_TO_EXIT and logs moregames_click
        // with type_button "exit".
        tap(dialog.findViewById(Resource.getViewId(ui, "hive_default_popup_dialog_main_button")))
        idleMainUntil { results.size == 2 }
        assertEquals(NEED_TO_EXIT, results.last().second)
        idleMainUntil { server.promotion.logs("moregames_click").isNotEmpty() }
        assertEquals("exit", server.promotion.logs("moregames_click").last().getJSONObject("promotion").getString("type_button"))
    }

    @Test
    fun badgesNameTheContentsWithNewCampaigns() {
        // Only pid 40 is flagged with a badge, so one CUSTOMVIEW badge named "shop" comes back and
        // the board gives none.
        campaign(40, "custom_view", "fullscreen", key = "shop", badge = true)
        campaign(41, "custom_board", "fullscreen", key = "board")
        var badges: List<Promotion.PromotionBadge>? = null
        Promotion.getBadgeInfo(object : Promotion.PromotionBadgeInfoListener {
            override fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<Promotion.PromotionBadge>?) { badges = badgeInfoList }
        })
        idleMainUntil { badges != null }
        assertEquals(listOf(Promotion.PromotionBadgeTarget.CUSTOMVIEW to "shop"), badges!!.map { it.target to it.contentsKey })
    }

    @Test
    fun bannerInfoListsTheRunningBannersOfTheCampaignAndSize() {
        // The three banners differ in campaign type or size, and EVENT with SMALL matches pid 50
        // alone.
        campaign(50, "banner", "banner", camp = "event", size = "small")
        campaign(51, "banner", "banner", camp = "event", size = "great")
        campaign(52, "banner", "banner", camp = "notice", size = "small")
        var banners: List<Promotion.PromotionBanner>? = null
        Promotion.getBannerInfo(Promotion.PromotionCampaignType.EVENT, Promotion.PromotionBannerType.SMALL, object : Promotion.PromotionBannerInfoListener {
            override fun onReceiveInfo(result: ResultAPI, bannerInfoList: ArrayList<Promotion.PromotionBanner>?) { banners = bannerInfoList }
        })
        idleMainUntil { banners != null }
        assertEquals(listOf(50), banners!!.map { it.pid })
    }

    @Test
    fun invitationDataAndSenderFollowTheInstallsTheLinksBrought() {
        // Fetches the invitation data and waits for its callback; called before and after the
        // installs to compare.
        fun data(): Promotion.AppInvitationData {
            var data: Promotion.AppInvitationData? = null
            Promotion.getAppInvitationData(object : Promotion.AppInvitationDataListener {
                override fun onAppInvitationData(result: ResultAPI, appInvitationData: Promotion.AppInvitationData?) { data = appInvitationData }
            })
            idleMainUntil { data != null }
            return data!!
        }
        // This player's common invite link, which the friend's install reports as its referrer.
        val link = data().inviteCommonLink
        // A friend installs through this player's link; this player had installed (on another phone) through a third's.
        val (friend, third) = server.players.create("friend-phone") to server.players.create("third-phone")
        // Reports an install to promotion/cpi as player by, with a device id, the installing
        // player's id and the referrer link.
        fun cpi(by: stubs.backend.Player, did: String, vid: Long, referrer: String) =
            SignedInHost.post(by, "promotion/cpi", JSONObject().put("appid", Configuration.appId).put("did", did).put("vid", "$vid").put("referrer", referrer))
        // The third player's own common link is taken from the promotion/ua_user answer.
        val thirdLink = SignedInHost.post(third, "promotion/ua_user", JSONObject().put("game", JSONObject().put("appid", Configuration.appId))
            .put("user", JSONObject().put("vid", "${third.playerId}"))).getJSONObject("invite_link").getString("common")
        cpi(friend, friend.did, friend.playerId, link)
        // This report says this player installed on "old-phone" through the third's link, which
        // makes the third player this player's sender.
        cpi(friend, "old-phone", player, thirdLink)

        // Exactly one install came through this player's link, so the single campaign counts 1.
        assertEquals(1, data().eachCampaignList.single().count)
        var sender: Promotion.AppInvitationSenderInfo? = null
        Promotion.getAppInvitationSenderInfo(object : Promotion.AppInvitationSenderInfoListener {
            override fun onAppInvitationSenderInfo(result: ResultAPI, appInvitationSenderInfo: Promotion.AppInvitationSenderInfo?) { sender = appInvitationSenderInfo }
        })
        idleMainUntil { sender != null }
        assertEquals("${third.playerId}", sender!!.senderVid)
    }

    @Test
    fun uaShareCopiesTheMessageAndTaggedLinkAndReportsItsClose() {
        val shared = mutableListOf<ResultAPI>()
        Promotion.showUAShare("Join me", "https://example.org/invite", object : Promotion.PromotionShareListener {
            override fun onPromotionShare(result: ResultAPI) { shared += result }
        })
        val ui = startedUi()
        val dialog = ShadowDialog.getLatestDialog()
        val buttons = mutableListOf<PromotionUAShareButton>()
        fun collect(v: View) { if (v is PromotionUAShareButton) buttons += v else if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
        collect(dialog.window!!.decorView)
        // The URL button copies the message and link to the clipboard, with st set to the URL
        // type's identifier appended to the link.
        tap(buttons.first { it.getButtonSNSType() == PromotionUAShareDialog.SnsType.URL })
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertEquals("Join me\nhttps://example.org/invite?st=${PromotionUAShareDialog.SnsType.URL.identifier}", clip)
        // The close image ends the share with one successful result and finishes the UI activity.
        tap(dialog.findViewById(Resource.getViewId(ui, "promotion_ua_share_btn_close_image")))
        idleMainUntil { shared.isNotEmpty() }
        assertTrue(shared.single().isSuccess)
        assertTrue(ui.isFinishing)
    }

    @Test
    fun nativeReviewWithoutPlayServicesFallsBackToTheReviewDialog() {
        // No Play services here: the code shows its own review dialog instead of the Play review flow.
        server.promotion.reviews[Configuration.appId] = Review("Rate us", "please", "${server.baseUrl}/store")
        // showNativeReview takes no listener, so the outcome is read from the server's
        // review_click log: the close button logs "no".
        Promotion.showNativeReview()
        val ui = startedUi()
        idleMain()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Rate us", dialog.findViewById<TextView>(Resource.getViewId(ui, "hive_default_popup_dialog_title")).text.toString())
        tap(dialog.findViewById(Resource.getViewId(ui, "hive_default_popup_dialog_close")))
        idleMainUntil { server.promotion.logs("review_click").isNotEmpty() }
        assertEquals("no", server.promotion.logs("review_click").last().getJSONObject("promotion").getString("type_button"))
        assertTrue(ui.isFinishing)
    }

    @Test
    fun theAdditionalInfoGoesWithThePromotionRequests() {
        // The additional info travels with promotion requests as the game's additionalinfo field.
        // It is reset to empty before the assertion, so later tests do not send this value.
        Promotion.setAdditionalInfo("{\"complete\":[7]}")
        var badges: List<Promotion.PromotionBadge>? = null
        Promotion.getBadgeInfo(object : Promotion.PromotionBadgeInfoListener {
            override fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<Promotion.PromotionBadge>?) { badges = badgeInfoList }
        })
        idleMainUntil { badges != null }
        Promotion.setAdditionalInfo("")
        assertEquals("{\"complete\":[7]}", server.requests("promotion/badge").last().json.getJSONObject("game").getString("additionalinfo"))
    }

    @Test
    fun theReviewDialogOpensTheStoreOnReviewAndCloses() {
        server.promotion.reviews[Configuration.appId] = Review("Rate us", "please", "${server.baseUrl}/store")
        Promotion.showReview(listener)
        val ui = startedUi()
        idleMainUntil { results.isNotEmpty() }
        assertEquals(OPENED, results.single().second)
        // The main button opens the store URL of the review entry in the browser, reports CLOSED
        // and logs review_click with "ok".
        tap(ShadowDialog.getLatestDialog().findViewById(Resource.getViewId(ui, "hive_default_popup_dialog_main_button")))
        assertEquals("${server.baseUrl}/store", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(CLOSED, results.last().second)
        assertTrue(ui.isFinishing)
        idleMainUntil { server.promotion.logs("review_click").isNotEmpty() }
        assertEquals("ok", server.promotion.logs("review_click").last().getJSONObject("promotion").getString("type_button"))
        // The server asks a player who went to the store no more; the other review tests ask this player again.
        server.promotion.logs.removeIf { it.first == "review_click" }
    }

    @Test
    fun customReviewReportsOpenedThenClosedOnItsCloseButton() {
        // With a customReview object set and the plain title, message and URL left empty,
        // showReview opens a screen built from that object's fields.
        server.promotion.reviews[Configuration.appId] = Review("", "", "", customReview = JSONObject()
            .put("title", "rate us").put("msg", "please").put("review_button_msg", "rate").put("review_button_url", "${server.baseUrl}/store"))
        Promotion.showReview(listener)
        val review = startedUi()
        // OPENED has already been reported by the time the screen is built, with no idling needed.
        assertEquals(OPENED, results.single().second)
        // R here is this package's resource class, so close_imageView is the promotion module's
        // own id.
        review.findViewById<View>(R.id.close_imageView).performClick()
        assertEquals(CLOSED, results.last().second)
    }
}
