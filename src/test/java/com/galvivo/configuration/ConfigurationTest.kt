/*
 * Tests the public Configuration API against a BackendServer. It covers metadata reads and their
 * cache, server id and game language updates, Chinese language mapping under a script locale, and
 * permission view data. Each test instance starts its own server, points hive.serverUrl at it and
 * runs HostStart before a HostActivity is built. The server is stopped after each test.
 */
package com.galvivo.configuration

import com.galvivo.Configuration
import com.galvivo.HostActivity
import com.galvivo.HostStart
import com.galvivo.ResultAPI
import com.galvivo.idleMainUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {
    private val server = BackendServer()
    /**
     * Kotlin runs property initializers and init blocks in declaration order. So the URL is set
     * and the SDK started before host is built just below.
     */
    init {
        System.setProperty("hive.serverUrl", server.start())
        HostStart.run()
    }
    private val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    @After
    fun stop() = server.stop()

    /**
     * Turns the callback into a direct return: answer stays null until onGetMetaData runs, and the
     * main looper is idled until then.
     */
    private fun metaData(key: String, reload: Boolean): Pair<ResultAPI, String?> {
        var answer: Pair<ResultAPI, String?>? = null
        Configuration.getMetaData(key, reload, object : Configuration.GetMetaDataListener {
            override fun onGetMetaData(result: ResultAPI, data: String?) { answer = result to data }
        })
        idleMainUntil { answer != null }
        return answer!!
    }

    @Test
    fun metaDataComesFromProvisioningOnceAndThenFromTheCache() {
        val (result, gameId) = metaData("game_id", reload = true)
        assertTrue(result.isSuccess)
        assertEquals(server.apps.of(Configuration.appId).gameId, gameId)
        // Both reads use reload = false and are answered from data the first call fetched. The
        // request count below proves the server saw only one provisioning call across all three
        // reads.
        assertEquals("0", metaData("is_offline_mode", reload = false).second)
        assertNull(metaData("no_such_key", reload = false).second)
        assertEquals(1, server.requests("provision/metadata_init_interaction").size)
    }

    @Test
    fun updatingServerAndLanguageStoresThemAndReloadsThePromotionsWithThem() {
        Configuration.updateServerId("server-7")
        Configuration.updateGameLanguage("ko")
        assertEquals("server-7", Configuration.serverId)
        assertEquals("ko", Configuration.gameLanguage)
        // The promotion reload runs later, so the test waits for a request whose JSON body carries
        // both new values.
        idleMainUntil { server.requests("promotion/navigation").any { it.json.optString("server_id") == "server-7" && it.json.optString("game_language") == "ko" } }
    }

    @Test
    fun chineseInASimplifiedScriptLocaleOutsideTheListedCountriesIsSimplified() {
        val deviceLocale = Locale.getDefault()
        // The default locale is process-wide, so finally restores it even when the assertion
        // fails.
        Locale.setDefault(Locale.forLanguageTag("zh-Hans-US"))
        try {
            Configuration.updateGameLanguage("zh")
            assertEquals("zh-hans", Configuration.gameLanguage)
        } finally {
            Locale.setDefault(deviceLocale)
        }
    }

    @Test
    fun permissionViewDataListsTheGroupsInTheAskedLanguage() {
        val data = Configuration.getPermissionViewData(Configuration.HiveLanguage.LanguageEN)!!
        // The title must match the app's own string resource, read through the activity.
        assertEquals(host.getString(com.galvivo.ui.R.string.hive_permission_ui_title), data.contents)
        assertTrue(data.permissions.any { it.title == "Camera" && it.nativePermissionName == android.Manifest.permission_group.CAMERA })
        assertEquals(1, data.commons.size)
    }
}
