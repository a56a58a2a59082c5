package com.galvivo

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * A host game's activity for the tests: forwards its lifecycle to [HiveActivity] as a game does,
 * and leaves AuthV4.setup to the test.
 */
class HostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HiveActivity.onCreate(this, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        HiveActivity.onStart(this)
    }

    override fun onResume() {
        super.onResume()
        HiveActivity.onResume(this)
    }

    @Deprecated("The SDK's screens still report through onActivityResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        HiveActivity.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
}

/** A finger down and up in the middle of [view], then the ~150 ms that touch effects wait. */
fun tap(view: View) {
    val (t, x, y) = Triple(SystemClock.uptimeMillis(), view.width / 2f, view.height / 2f)
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
}
