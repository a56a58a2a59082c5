package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import java.util.Locale
import org.json.JSONObject

/**
 * Logs a failure of the promotion module and sends it as a promotion exception log.
 */
internal fun sendException(message: String) {
    LoggerImpl.w(Promotion.TAG, message)
    runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_category.value, "hive_promotion_exception_log")
            put(HiveKeys.KEY_message.value, message)
        }
    }.onSuccess { AnalyticsImpl.sendAnalyticsHiveLog(it) }
}

/**
 * The time between two System.nanoTime() readings in seconds with microseconds, e.g. "1.234567".
 */
internal fun getElapsedTimerFormatWithMicros(startNanos: Long, endNanos: Long): String {
    val micros = (endNanos - startNanos).coerceAtLeast(0) / 1000
    return String.format(Locale.US, "%d.%06d", micros / 1_000_000, micros % 1_000_000)
}
