/*
 * Calls Hercules directly, without going through the SDK's setup. It checks the instance id that
 * initialize records and its recovery from getUniqueInstanceId, a failed HttpRequest, and how
 * setAppGuardData events are gathered into the JSON that getAppGuardData returns. The server and
 * HostStart are prepared as in the setup test.
 */
package com.galvivo.hercules

import com.daldavel.security.Hercules
import com.daldavel.storypick.android.google.global.normal.storypick12.MainActivity
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HostStart
import com.galvivo.idleMainUntil
import com.galvivo.standalone.HiveLifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer
import stubs.hercules.HerculesState

@RunWith(RobolectricTestRunner::class)
class HerculesTest {
    companion object {
        val server = BackendServer()
        val url: String by lazy { server.start() }
    }

    @Before
    fun start() {
        System.setProperty("hive.serverUrl", url)
        HostStart.run()
    }

    @Test
    fun theNativeInitializeKeepsOneInstanceIdPerInstall() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        // initialize returns 0 and stores an instance id made of three groups of four digits.
        assertEquals(0, Hercules.initialize(activity, "game"))
        val id = HerculesState.get("instance_id")!!
        assertTrue(id.matches(Regex("\\d{4}-\\d{4}-\\d{4}")))
        assertNotNull(Hercules.mContext)
        // Clearing the cached id makes getUniqueInstanceId produce it again, and the result must
        // equal the id initialize stored.
        Hercules.mUniqueUserId = ""
        assertEquals(id, Hercules.getUniqueInstanceId(activity))
        // A request to a path the server does not serve yields null.
        assertNull(Hercules.HttpRequest("$url/no/such", null))
    }

    @Test
    fun appGuardEventsKeepTheLatestOfEachType() {
        // The three events use different callbacks: one returns a list, one returns null, and one
        // throws.
        Hercules.setAppGuardData(-3, "a".toByteArray()) { _, _ -> arrayOf("first") }
        Hercules.setAppGuardData(3, byteArrayOf(0)) { _, _ -> null }
        Hercules.setAppGuardData(4, "raw".toByteArray()) { _, _ -> throw IllegalStateException() }
        // The JSON is keyed by type. Entry 3 ends with kill 1 and no data. Entry 4 keeps its raw
        // bytes as text even though its callback threw.
        val data = org.json.JSONObject(Hercules.getAppGuardData())
        assertEquals(1, data.getJSONObject("3").getInt("kill"))
        assertTrue(!data.getJSONObject("3").has("data"))
        assertEquals("raw", data.getJSONObject("4").getString("data"))
    }
}
