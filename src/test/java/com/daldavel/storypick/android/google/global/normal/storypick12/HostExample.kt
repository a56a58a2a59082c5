package com.daldavel.storypick.android.google.global.normal.storypick12

import android.os.Looper
import com.galvivo.HostStart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer

/**
 * Runs the host example: the backend stand-in on 127.0.0.1, the host game's process start, then
 * [MainActivity], which sets the SDK up and signs in as a guest. Not a test: the README's
 * example command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val server = BackendServer()
        System.setProperty("hive.serverUrl", server.start())
        HostStart.run()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end && server.requests.none { it.path.startsWith("authv4/signin") }) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        server.stop()
    }
}
