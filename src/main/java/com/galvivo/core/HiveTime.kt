package com.galvivo.core

import android.os.SystemClock
import java.sql.Timestamp

/**
 * The server's clock: a base time taken from a server response, advanced by the time elapsed since.
 * Until a base time is set, the device clock.
 */
object HiveTime {
    private var baseTime: Long = 0
    private var baseElapsed: Long = 0

    @get:JvmName("isSetBaseTimeValue")
    val isSetBaseTime: Boolean
        get() = baseTime > 0

    fun isSetBaseTime(): Boolean = isSetBaseTime

    fun setBaseTime(time: Timestamp) {
        baseTime = time.time
        baseElapsed = SystemClock.elapsedRealtime()
    }

    fun getHiveTime(): Timestamp = Timestamp(
        if (isSetBaseTime) baseTime + SystemClock.elapsedRealtime() - baseElapsed else System.currentTimeMillis()
    )

    @get:JvmName("hiveTimeTimestampValue")
    val hiveTimeTimestamp: Timestamp
        get() = getHiveTime()

    fun getHiveTimeTimestamp(): Timestamp = getHiveTime()
}
