package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.HostStart
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthDataInterface.LoginType
import com.galvivo.idleMainUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer

/** A v1 host's activity: forwards its lifecycle to HiveActivity. */
class V1HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); HiveActivity.onCreate(this, savedInstanceState) }
    override fun onStart() { super.onStart(); HiveActivity.onStart(this) }
    override fun onResume() { super.onResume(); HiveActivity.onResume(this) }
    override fun onPause() { super.onPause(); HiveActivity.onPause(this) }
    override fun onStop() { super.onStop(); HiveActivity.onStop(this) }
}

@RunWith(RobolectricTestRunner::class)
class AuthV1Test {
    private val server = BackendServer()

    @Before
    fun start() {
        System.setProperty("hive.serverUrl", server.start())
        HostStart.run()
        Robolectric.buildActivity(V1HostActivity::class.java).setup()
    }

    @After
    fun stop() = server.stop()

    private fun initialize(): ResultAPI {
        var result: ResultAPI? = null
        AuthImpl.initialize(object : AuthDataInterface.AuthInitializeListener {
            override fun onAuthInitialize(result0: ResultAPI, authInitResult: AuthDataInterface.AuthInitResult?) { result = result0 }
        }, null)
        idleMainUntil { result != null }
        return result!!
    }

    private fun login(type: LoginType): Pair<ResultAPI, AuthDataInterface.Account?> {
        var done: Pair<ResultAPI, AuthDataInterface.Account?>? = null
        AuthImpl.login(type) { r, _, current, _ -> done = r to current }
        idleMainUntil { done != null }
        return done!!
    }

    @Test
    fun initializeThenGuestLoginThenLogout() {
        assertTrue(initialize().isSuccess)
        assertTrue(AuthImpl.isInitialize)

        val (result, account) = login(LoginType.GUEST)
        assertTrue(result.toString(), result.isSuccess)
        val vid = server.authSocial.vids[account!!.vid]!!
        assertEquals(vid.sessionKey, account.vidSession)
        assertEquals(1, server.requests("logincenter/oauth_token").size)

        var out: ResultAPI? = null
        AuthImpl.logout(object : AuthDataInterface.AuthLogoutListener { override fun onAuthLogout(result: ResultAPI) { out = result } })
        idleMainUntil { out != null }
        assertTrue(out.toString(), out!!.isSuccess)
        assertEquals(1, server.requests("logincenter/logout").size)
    }
}
