/*
 * Runs the market selection page end to end for a game with products in market 2 (paid through
 * PaidPlay) and market 4. showMarketSelection starts a HiveUiActivity whose web view posts to the
 * server, and PostRecordingWebView, installed as a shadow, records that post. The test sends the
 * post itself, reads the page, and feeds one of the page's links to the web view client, which
 * ends the selection.
 */
package com.galvivo.iapv4

import android.view.ViewGroup
import android.webkit.WebView
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.iapv4.IapHost.server
import com.galvivo.idleMainUntil
import com.galvivo.platformhelper.PostRecordingWebView
import com.galvivo.ui.HiveUiActivity
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.backend.Iap

/** The market selection page, for a game sold in two markets (Play, and one whose library the host lacks). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebView::class])
class IapV4MarketSelectionTest {
    @Before
    fun start() {
        // Installed before the market is connected, so the billing client the SDK builds comes
        // from PaidPlay.
        PaidPlay.install(server, PaidPlay.inapp("gem100", 2_490_000))
        IapHost.start(Iap.Product("gem100", "consumable", "Gems", "100 gems", 1.99, "USD"))
        // Added directly because IapHost.start registers products only on its first run in the
        // process.
        server.iap.addProduct(Configuration.appId, 4, Iap.Product("ruby", "consumable", "Ruby", "a ruby", 0.99, "USD"))
        IapHost.marketConnect().let { assertTrue(it.toString(), it.first.isSuccess) }
    }

    /** Shows the market selection, follows the link of [choice] on the page the stand-in serves for the post, and returns the answer. */
    private fun selectMarket(choice: String): Pair<ResultAPI, List<IAPV4.IAPV4Type>?> {
        // Cleared so that a post from an earlier selection is not taken for this one. single()
        // below needs exactly one.
        PostRecordingWebView.posts.clear()
        var answer: Pair<ResultAPI, List<IAPV4.IAPV4Type>?>? = null
        IAPV4.showMarketSelection(object : IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) { answer = result to iapV4TypeList }
        })
        // The page opens as a started activity, and no answer may exist yet because nothing has
        // been chosen.
        idleMainUntil { answer != null || shadowOf(HiveActivity.recentActivity).peekNextStartedActivity() != null }
        assertEquals(null, answer)
        // Robolectric only records started activities, so the intent is taken and the activity is
        // built by hand.
        Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(HiveActivity.recentActivity).nextStartedActivity).setup()
        idleMainUntil { PostRecordingWebView.posts.isNotEmpty() }
        val (url, body) = PostRecordingWebView.posts.single()
        // The recorded post is replayed over HttpURLConnection to get the HTML the page would
        // show.
        val page = (URL(url).openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true; outputStream.use { it.write(body.toByteArray()) }; inputStream.reader().readText()
        }
        val link = Regex("href=\"(c2s://marketSelectResult\\?result=$choice)\"").find(page)!!.groupValues[1]
        // Walks the latest dialog's view tree one level per generateSequence step, stopping at the
        // first level with no children, and keeps the only WebView.
        val webView = ShadowDialog.getLatestDialog().window!!.decorView.let { root -> generateSequence(listOf(root)) { level ->
            level.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }.takeIf { it.isNotEmpty() } }.flatten() }
            .filterIsInstance<WebView>().single()
        // Passing the link to the client as if the page had navigated to it is what calls the
        // listener.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link)
        idleMainUntil { answer != null }
        return answer!!
    }

    @Test
    fun theSelectionPageOfTheServerChoosesTheMarket() {
        // Cancel runs first, so the second call shows the page can be shown and used again after a
        // cancel.
        assertEquals(ResultAPI.Code.IAPV4CancelMarketSelect, selectMarket("cancel").first.code)
        val (result, types) = selectMarket("google")
        assertTrue(result.isSuccess)
        assertEquals(listOf(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE), types)
        assertEquals(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE, IAPV4.getSelectedMarket())
    }
}
