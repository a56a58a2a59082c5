/*
 * Sends the provisioning request through Protocol to a local BackendServer under Robolectric and
 * checks what comes back. Before each test the host starts and the hive.serverUrl system property
 * is pointed at the server's address. Protocol reads that address for each request, so a test can
 * move it to a dead host and then map it back through UrlManager's mirror table. The retry tests
 * set retryNetwork and control the server's answers to show the order in which the first attempt
 * and the resend are settled. After each test the server stops and both the property and the
 * mirror table are emptied.
 */
package com.galvivo.protocol

import com.galvivo.HostStart
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.protocol.provision.MetadataInitInteraction
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import stubs.backend.BackendReply
import stubs.backend.BackendServer
import stubs.backend.jsonOf

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server and its
     * own request log.
     */
    private val server = BackendServer()
    private val path = "provision/metadata_init_interaction"

    @Before
    fun start() {
        HostStart.run()
        System.setProperty("hive.serverUrl", server.start())
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("hive.serverUrl")
        UrlManager.setMirrorUrl(JSONObject())
    }

    /**
     * Builds a new Protocol for each call, so retryNetwork never carries over from one request to
     * the next.
     */
    private fun provision(retry: Boolean) = Protocol<MetadataInitInteraction>().apply { retryNetwork = retry }.request().response

    @Test
    fun encryptedProvisionRequestIsAnsweredAndParsed() {
        val response = provision(retry = false)
        assertTrue(response.isSuccess)
        assertEquals(Configuration.appId, server.requests(path).single().json.getString("appid"))
        assertEquals(server.apps.of(Configuration.appId).gameId, response.gameId)
        assertTrue(response.primaryClientId.isNotEmpty())
    }

    @Test
    fun aHostThatFailsIsRetriedOnItsMirror() {
        val base = System.getProperty("hive.serverUrl")!!
        System.setProperty("hive.serverUrl", base.replace("127.0.0.1", "127.0.0.2"))
        assertFalse(provision(retry = false).isSuccess)

        UrlManager.setMirrorUrl(JSONObject().put("127.0.0.2", "127.0.0.1"))
        assertTrue(provision(retry = false).isSuccess)
        assertEquals(1, server.requests(path).size)
    }

    @Test
    fun aFailedFirstAttemptIsSentAgainAtOnce() {
        // One unavailable answer means the first attempt fails and the second succeeds, so two
        // requests are logged; the five-second bound shows the resend is not delayed.
        server.unavailable.set(1)
        val started = System.currentTimeMillis()
        assertTrue(provision(retry = true).isSuccess)
        assertEquals(2, server.requests(path).size)
        assertTrue(System.currentTimeMillis() - started < 5_000)
    }

    @Test
    fun aSlowSuccessIsKeptOverAFailedRetry() {
        val answered = java.util.concurrent.atomic.AtomicBoolean()
        // The first request waits up to 500 × 10 ms for the retry to be logged before it answers
        // with game_id "slow". The retry gets a 503, so success here means the late first answer
        // was used.
        server.route(path) {
            if (answered.getAndSet(true)) BackendReply(503, "unavailable", "text/plain; charset=utf-8")
            else {
                // The original is still unanswered when the retry's five seconds pass.
                ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
                repeat(500) { if (server.requests(path).size < 2) Thread.sleep(10) }
                BackendReply.result(jsonOf("game_id" to "slow"))
            }
        }
        val response = provision(retry = true)
        assertTrue(response.isSuccess)
        assertEquals("slow", response.gameId)
    }

    @Test
    fun propertyValuesSurviveAReload() {
        Property.INSTANCE.setValue("test.key", "kept")
        assertTrue(Property.INSTANCE.writeProperties())
        // A new Property on the same file name (zone value plus "_hive.properties") reads from
        // disk, so the value must have been written there rather than only held in memory.
        val reloaded = com.galvivo.core.Property("${Configuration.zone.value}_hive.properties")
        assertEquals("kept", reloaded["test.key"])
    }
}
