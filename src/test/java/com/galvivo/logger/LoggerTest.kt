/*
 * Checks that the log filter and the log listener act apart. With serviceLog set to Warning, both
 * an Info and a Warning call reach the listener, but only the Warning reaches the Android log that
 * Robolectric's ShadowLog captures.
 */
package com.galvivo.logger

import com.galvivo.Configuration
import com.galvivo.HostStart
import com.galvivo.Logger
import com.galvivo.idleMainUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    /**
     * The SDK host starts in the constructor, before any test touches Logger.
     */
    init { HostStart.run() }

    @Test
    fun theFilterLimitsWhatIsPrintedWhileTheListenerHearsEveryLog() {
        Configuration.useLog = true
        assertTrue(Logger.isActivateLogging)
        Logger.logFilter = Logger.LogFilter().apply { serviceLog = Logger.LogType.Warning }
        assertEquals(Logger.LogType.Warning, Logger.logFilter.serviceLog)

        val heard = mutableListOf<Pair<Logger.LogType, String?>>()
        // Only messages starting with "game:" are kept, so logs the SDK writes by itself do not
        // disturb the count.
        LoggerImpl.setLoggerListener { type, tag, message -> if (message!!.startsWith("game:")) heard += type to tag }
        Logger.i("Game", "game: quiet")
        Logger.w("Game", "game: loud")
        idleMainUntil { heard.size == 2 }
        // The listener gets the given tag with "Hive/" put in front.
        assertEquals(listOf(Logger.LogType.Info to "Hive/Game", Logger.LogType.Warning to "Hive/Game"), heard)
        assertEquals(listOf(true), ShadowLog.getLogsForTag("Hive/Game").map { it.msg.startsWith("game: loud") })
    }
}
