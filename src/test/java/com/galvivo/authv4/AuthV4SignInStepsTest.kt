package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.SignedInHost
import com.galvivo.awaitMain
import com.galvivo.idleMainUntil
import com.galvivo.platformhelper.PostRecordingWebView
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

/** The adult-confirmation step after sign-in and the reCAPTCHA token, as the server's metadata turns them on. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebView::class])
class AuthV4SignInStepsTest {
    private val appId = "com.daldavel.storypick.android.google.global.normal.storypick12"
    private val server get() = SignedInHost.server
    private var player = 0L
    private lateinit var host: Activity

    @Before
    fun start() {
        player = SignedInHost.start()
        // Each test has an application of its own: the SDK's screens start from this test's activity.
        host = Robolectric.buildActivity(com.galvivo.HostActivity::class.java).setup().get()
    }

    /** Signs out, sets up again (the server's metadata read anew) and starts a guest sign-in; gives its result's await. */
    private fun signInAgain(): () -> Pair<ResultAPI, AuthV4.PlayerInfo?> {
        idleMainUntil { !AuthV4Impl.isInProgressSign }
        var out: ResultAPI? = null
        AuthV4.signOut { out = it }
        awaitMain { out }.let { assertTrue(it.toString(), it.isSuccess) }
        var setup: ResultAPI? = null
        AuthV4.setup { result, _, _, _ -> setup = result }
        assertTrue(awaitMain { setup }.isSuccess)
        var done: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null
        AuthV4.signIn(AuthV4.ProviderType.GUEST) { result, info -> done = result to info }
        return { awaitMain { done } }
    }

    /** The SDK screen started from the host's activity, created as Android would. */
    private fun startedScreen(): Activity {
        val intent = awaitMain { shadowOf(host).nextStartedActivity }
        return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
    }

    /** The user on the verification page of [screen], born on [birth]. */
    private fun verifyOnPage(screen: Activity, birth: String) =
        verifyIdentityOnPage(screen.findViewById(screen.resources.getIdentifier("hive_identity_verification_webview", "id", screen.packageName)), birth)

    @Test
    fun adultConfirmationStepEndsTheSignInAsTheVerificationPageAnswers() {
        server.adultConfirm.required += appId
        val underAge = signInAgain()
        val page = startedScreen()
        verifyOnPage(page, LocalDate.now().minusYears(18).format(BASIC_ISO_DATE))
        assertEquals(ResultAPI.Code.AgeLimit, underAge().first.code)
        assertTrue(page.isFinishing)

        val verified = signInAgain()
        verifyOnPage(startedScreen(), "20000101")
        server.adultConfirm.required -= appId
        val (result, info) = verified()
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(player, info!!.playerId)
    }

    @Test
    fun guestSignInSendsTheRecaptchaTokenWhenTheMetadataEnablesIt() {
        server.apps.of(appId).recaptchaSiteKey = "site-key"
        val (result, info) = signInAgain()()
        server.apps.of(appId).recaptchaSiteKey = null
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(player, info!!.playerId)
        assertTrue(server.requests("authv4/signin").last().json.optString("recaptcha_token").startsWith("login."))
    }
}
