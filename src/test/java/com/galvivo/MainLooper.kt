package com.galvivo

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (async results arrive there); fails after [seconds]. */
fun idleMainUntil(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Runs the main looper until [value] gives non-null, and returns it; fails after [seconds]. */
fun <T : Any> awaitMain(seconds: Int = 20, value: () -> T?): T {
    var result: T? = null
    idleMainUntil(seconds) { value()?.also { result = it } != null }
    return result!!
}
