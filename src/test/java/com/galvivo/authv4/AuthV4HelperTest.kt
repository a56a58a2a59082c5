package com.galvivo.authv4

import android.os.Looper
import com.daldavel.storypick.android.google.global.normal.storypick12.MainActivity
import com.galvivo.AuthV4
import com.galvivo.HostStart
import com.galvivo.ResultAPI
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class AuthV4HelperTest {
    @Test
    fun helperSignInWaitsForTheSetupToFinish() {
        System.setProperty("hive.serverUrl", BackendServer().start())
        HostStart.run()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The host's setup is still under way (its answers wait on the main looper).
        var answer: ResultAPI? = null
        AuthV4.Helper.signIn(object : AuthV4.Helper.AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) { answer = result }
        })
        val end = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(-7 to ResultAPI.Code.AuthV4NotInitialized, answer?.errorCode to answer?.code)
    }
}
