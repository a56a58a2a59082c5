package com.galvivo

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, where the SDK posts its results, until [value] gives non-null; fails after
 * [seconds].
 */
fun <T : Any> awaitMain(seconds: Int = 20, value: () -> T?): T {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        check(System.currentTimeMillis() < end) { "nothing arrived on the main looper in $seconds s" }
        Thread.sleep(20)
    }
}
