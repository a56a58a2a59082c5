/*
 * Runs one v1 account through adult confirmation against a local BackendServer. The test starts
 * the server and the host, then initializes AuthImpl and logs in a guest. Next it puts the app's
 * id in the server's required set and answers the confirmation page with a birth date. It checks
 * the listener's success and the server's diHash entry for the account's vid. Every listener
 * answer is awaited on the main looper with awaitMain before the next call, so initialize, login
 * and showAdultConfirm run strictly in that order.
 */
package com.galvivo.authv4

import android.app.Activity
import com.galvivo.HostStart
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthDataInterface
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.V1HostActivity
import com.galvivo.awaitMain
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.platformhelper.PostRecordingWebView
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendServer

/** The adult confirmation of a v1 host's account: the same page as AuthV4's, the server asked by the account's vid. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebView::class])
class AuthV1AdultConfirmTest {
    @Test
    fun aV1GuestConfirmsThroughTheVerificationPage() {
        // The server's address is stored as a system property before HostStart.run, so the start
        // already finds it.
        val server = BackendServer().also { System.setProperty("hive.serverUrl", it.start()) }
        HostStart.run()
        val host: Activity = Robolectric.buildActivity(V1HostActivity::class.java).setup().get()
        var init: ResultAPI? = null
        AuthImpl.initialize(object : AuthDataInterface.AuthInitializeListener {
            override fun onAuthInitialize(result0: ResultAPI, authInitResult: AuthDataInterface.AuthInitResult?) { init = result0 }
        }, null)
        assertTrue(awaitMain { init }.isSuccess)
        var login: ResultAPI? = null
        AuthImpl.login(AuthDataInterface.LoginType.GUEST) { r, _, _, _ -> login = r }
        assertTrue(awaitMain { login }.isSuccess)

        // The app's id joins the server's required set only after init and login have succeeded.
        server.adultConfirm.required += ConfigurationImpl.appId
        var done: ResultAPI? = null
        AuthImpl.showAdultConfirm(object : AuthDataInterface.AuthAdultConfirmListener {
            override fun onAuthAdultConfirm(result: ResultAPI) { done = result }
        })
        // The intent the SDK started from the host is awaited, then built into a HiveUiActivity by
        // Robolectric, as Android would launch it.
        val screen = Robolectric.buildActivity(HiveUiActivity::class.java, awaitMain { shadowOf(host).nextStartedActivity }).setup().get()
        verifyIdentityOnPage(screen.findViewById(screen.resources.getIdentifier("hive_adult_confirm_webview", "id", screen.packageName)), "19900101")
        assertTrue(awaitMain { done }.isSuccess)
        // The server keys its records by the numeric vid, so the account's vid is parsed as a Long
        // here; a null vid fails the !!.
        assertTrue(server.adultConfirm.diHash.containsKey(HiveLifecycle.account.vid!!.toLong()))
    }
}
