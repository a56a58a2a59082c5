package com.galvivo

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, where the SDK delivers its results, until [done] holds or [seconds] pass. */
fun idleUntil(seconds: Int = 15, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return true
}
