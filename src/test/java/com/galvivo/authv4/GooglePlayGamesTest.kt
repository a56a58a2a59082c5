/*
 * Checks ProviderGoogle's Play Games calls under Robolectric, which has no Play services, so each
 * call ends in a failure code. await sets the host up anew before each call: it reads the server,
 * runs HostStart and creates MainActivity. It then passes the call a callback that stores its
 * answer, and idles the main looper every 20 ms for up to 10 seconds until an answer arrives.
 */
package com.galvivo.authv4

import android.os.Looper
import com.galvivo.HostStart
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.SignedInHost
import com.galvivo.ResultAPI.Code
import com.daldavel.storypick.android.google.global.normal.storypick12.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Play Games through [ProviderGoogle] on a device without Play services (Robolectric has none). */
@RunWith(RobolectricTestRunner::class)
class GooglePlayGamesTest {
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        SignedInHost.server
        HostStart.run()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        var answer: T? = null
        call { answer = it }
        val end = System.currentTimeMillis() + 10_000
        // Idling runs the main thread's posted work, and the sleep gives other threads time to
        // post theirs.
        while (answer == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // Fails the test with "no answer" if no answer arrived within 10 seconds.
        return answer ?: throw AssertionError("no answer")
    }

    @Test
    fun playerIdIsNotSupportedWithoutPlayGames() {
        val (result, id) = await<Pair<ResultAPI, String>> { done ->
            ProviderGoogle.getGooglePlayerId(object : ProviderGoogle.GooglePlayerIdListener {
                // The auth code is ignored, and only the result and the player id are returned.
                override fun onPlayerIdResult(resultAPI: ResultAPI, googlePlayerId: String, authCode: String) = done(resultAPI to googlePlayerId)
            })
        }
        assertEquals(ResultAPI.Code.AuthV4GoogleNotSupported, result.code)
        // With no Play Games, the player id comes back as an empty string.
        assertEquals("", id)
    }

    @Test
    fun achievementsAndLeaderboardsNeedASignedInPlayer() {
        // a and b adapt a plain result callback to the achievements listener and the leaderboards
        // listener respectively.
        val a = { l: (ResultAPI) -> Unit -> object : ProviderGoogle.GoogleAchievementsListener { override fun onAchievementsResult(resultAPI: ResultAPI) = l(resultAPI) } }
        val b = { l: (ResultAPI) -> Unit -> object : ProviderGoogle.GoogleLeaderboardsListener { override fun onLeaderboardsResult(resultAPI: ResultAPI) = l(resultAPI) } }
        val answers = listOf<((ResultAPI) -> Unit) -> Unit>(
            { ProviderGoogle.achievementsUnlock("a1", a(it)) }, { ProviderGoogle.achievementsReveal("a2", a(it)) },
            { ProviderGoogle.achievementsIncrement("a3", 2, a(it)) }, { ProviderGoogle.showAchievements(a(it)) },
            { ProviderGoogle.leaderboardsSubmitScore("b1", 10, b(it)) }, { ProviderGoogle.showLeaderboards(b(it)) },
        ).map { await(it) }
        // All six answers share one errorCode, -8, while each answer's code names its own call, in
        // the order the calls are listed, because map keeps that order.
        assertEquals(listOf(-8), answers.map { it.errorCode }.distinct())
        assertEquals(listOf(Code.AuthV4GoogleResponseFailAchievementsUnlock, Code.AuthV4GoogleResponseFailAchievementsReveal,
            Code.AuthV4GoogleResponseFailAchievementsIncrement, Code.AuthV4GoogleResponseFailShowAchievements,
            Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore, Code.AuthV4GoogleResponseFailShowLeaderboards), answers.map { it.code })
    }
}
