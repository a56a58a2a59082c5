package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.SignedInHost
import com.galvivo.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The signed-in host's calls of the adult-confirmation module. */
@RunWith(RobolectricTestRunner::class)
class AuthV4SubApiTest {
    private val server get() = SignedInHost.server
    private var player = 0L

    @Before
    fun start() {
        player = SignedInHost.start()
        com.galvivo.idleMainUntil { !AuthV4Impl.isInProgressSign }
    }

    @Test
    fun hashedDiIsTheOneTheVerificationGave() {
        fun hashedDi(): Pair<ResultAPI, String?> {
            var done: Pair<ResultAPI, String?>? = null
            AuthV4.getHashedDi { result, di -> done = result to di }
            return awaitMain { done }
        }
        assertEquals(ResultAPI.Code.AuthV4InvalidServerResponse, hashedDi().first.code)
        server.adultConfirm.diHash[player] = "d1-hash"
        assertEquals("d1-hash", hashedDi().second)
    }
}
