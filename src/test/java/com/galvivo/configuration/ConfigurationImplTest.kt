/*
 * Checks that ConfigurationImpl, after HostStart.run(), parses the bundled XML configuration into
 * an app id, a zone, a server URL and the google provider entry.
 */
package com.galvivo.configuration

import com.galvivo.HostStart
import com.galvivo.core.Configuration
import com.galvivo.core.configuration.HiveZoneType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigurationImplTest {
    @Test
    fun readsTheConfigurationFile() {
        HostStart.run()
        assertTrue(ConfigurationImpl.parseXmlConfigurationFile())
        assertEquals("com.daldavel.storypick.android.google.global.normal.storypick12", ConfigurationImpl.appId)
        assertEquals(HiveZoneType.SANDBOX, ConfigurationImpl.zone)
        // Clearing the property makes serverUrl come from the configuration file, not from a URL
        // another test set through the same property.
        System.clearProperty("hive.serverUrl")
        assertEquals("http://127.0.0.1:8480", Configuration.serverUrl)
        assertEquals("000000000000", ConfigurationImpl.getProviderFromHiveConfig("google")?.optString("@playAppId"))
    }
}
