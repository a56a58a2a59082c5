/*
 * Opens the community page for a signed-in player and checks that the page's request carries that
 * player's id and that closing the page gives the listener one success. The order matters: sign in
 * on the backend, start the host, call showCommunity, take the activity it starts, build that
 * activity from the same intent so it loads the page, then tap close.
 */
package com.galvivo.socialv4

import android.app.Activity
import com.galvivo.HostActivity
import com.galvivo.ResultAPI
import com.galvivo.SignedInHost
import com.galvivo.SocialV4
import com.galvivo.idleMainUntil
import com.galvivo.platformhelper.PostRecordingWebView
import com.galvivo.tap
import com.galvivo.ui.Resource
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The community page of a signed-in player (a process of its own: SocialV4Test needs a signed-out one). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebView::class])
class SocialV4CommunityTest {
    @Test
    fun theCommunityPageOpensWithThePlayersSessionAndAnswersOnClose() {
        val playerId = SignedInHost.start()
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // The provision answer whitelists the backend's own host, so the page gets the session.
        val url = "${SignedInHost.server.baseUrl}/game/community"
        val results = mutableListOf<ResultAPI>()
        SocialV4.showCommunity(SocialV4.ProviderType.HIVE, url, object : SocialV4.SocialV4ShowCommunityListener {
            override fun onShowCommunity(result: ResultAPI) { results += result }
        })
        // showCommunity starts its page activity later on the main looper, so the looper runs
        // until the host has a started activity to take.
        idleMainUntil { shadowOf(host).peekNextStartedActivity() != null }
        val launched = shadowOf(host).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val ui = Robolectric.buildActivity(Class.forName(launched.component!!.className) as Class<Activity>, launched).setup().get()
        idleMainUntil { PostRecordingWebView.posts.any { it.first == url } }
        // Of the posts to the community URL the last is parsed, and its player_id must equal the
        // id SignedInHost.start returned.
        assertEquals(playerId.toString(), JSONObject(PostRecordingWebView.posts.last { it.first == url }.second).getString("player_id"))

        tap(ui.findViewById(Resource.getViewId(ui, "hive_close_button")))
        assertTrue(results.single().isSuccess)
    }
}
