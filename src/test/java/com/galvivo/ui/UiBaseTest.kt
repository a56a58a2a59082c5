/*
 * Tests the UI base classes on a host activity: HivePopupDialog's texts and buttons,
 * HiveTextView's forced line breaks, HiveUiActivity passing its callbacks to an
 * OnActivityLifecycle, and Resource's lookups by name. HostStart runs in the init block before the
 * host is built. Views are found through Resource.getViewId by name, so the name lookup is
 * exercised too. Configuration.hiveTheme is shared state, and the test that changes it restores it
 * in a finally block.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galvivo.HostActivity
import com.galvivo.HostStart
import com.galvivo.tap
import com.galvivo.core.Configuration
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.ui.dialog.HivePopupDialog
import com.galvivo.ui.view.HiveTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UiBaseTest {
    init { HostStart.run() }
    private val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    @Test
    fun popupShowsItsTextsAndCallsTheTouchedButtonsListener() {
        val clicked = mutableListOf<String>()
        val dialog = HivePopupDialog.Builder(host).setTitle("Title").setMessage("Message")
            .setMainButton("OK") { clicked += "main" }.setSubButton("Later") { clicked += "sub" }.create()
        dialog.show()
        // The looper is idled after show so pending main-thread work has run before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        fun text(name: String) = dialog.findViewById<TextView>(Resource.getViewId(host, name))
        assertEquals("Title", text("hive_default_popup_dialog_title").text.toString())
        assertEquals("Message", text("hive_default_popup_dialog_message").text.toString())
        assertEquals("Later", text("hive_default_popup_dialog_sub_button").text.toString())
        // The builder was given no close button, and its view must be GONE.
        assertEquals(View.GONE, dialog.findViewById<View>(Resource.getViewId(host, "hive_default_popup_dialog_close")).visibility)

        tap(text("hive_default_popup_dialog_main_button"))
        assertEquals(listOf("main"), clicked)
        // Tapping a button calls only its own listener and dismisses the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aForcedLineBreakWrapsEachNewTextAgainAndRewrapsItOnAResize() {
        val view = HiveTextView(host).apply { forceLineBreak = true; layoutParams = ViewGroup.LayoutParams(0, 0) }
        // The measured width plus one pixel just fits that text: width("aaaa bbbb") holds "aaaa
        // bbbb" but not "aaaa bbbb cccc", which then wraps before "cccc".
        fun width(text: String) = view.paint.measureText(text).toInt() + 1
        fun drawAt(width: Int): String {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
            // Each check measures at an exact width and draws before reading the text, which the
            // wrapping rewrites with newlines.
            view.draw(Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)))
            return view.text.toString()
        }
        view.text = "aaaa bbbb cccc"
        assertEquals("aaaa bbbb\ncccc", drawAt(width("aaaa bbbb")))
        // A new text at the same width is wrapped again, into "dddd eeee\nffff".
        view.text = "dddd eeee ffff"
        assertEquals("dddd eeee\nffff", drawAt(width("aaaa bbbb")))
        // At the full text's width the newline is taken out again.
        assertEquals("dddd eeee ffff", drawAt(width("dddd eeee ffff")))
        // Not laid out: nothing to wrap into, and the text stays.
        assertEquals("dddd eeee ffff", drawAt(0))
    }

    @Test
    fun popupHidesTheButtonsAndTextsItWasNotGiven() {
        val dialog = HivePopupDialog.Builder(host).setMessage("Only").create()
        for (name in listOf("title", "main_button", "sub_button", "close"))
            // The name is the assertion message, so a failure shows which view was still visible.
            assertEquals(name, View.GONE, dialog.findViewById<View>(Resource.getViewId(host, "hive_default_popup_dialog_$name")).visibility)
    }

    @Test
    fun hostedActivityForwardsCreateResultAndFinishToItsLifecycle() {
        val seen = mutableListOf<String>()
        // On create the lifecycle starts an activity for result with request code 7, finishes on
        // that result and records isCalledFinish on destroy, so the list shows the order of the
        // callbacks.
        val lifecycle = object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                seen += "create"
                activity.startActivityForResult(Intent("pick"), 7)
            }
            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                seen += "result $requestCode $resultCode"
                activity.finish()
            }
            override fun onDestroy(activity: Activity) { seen += "destroy finish=$isCalledFinish" }
        }
        HiveUiActivity.launch(host, lifecycle)
        shadowOf(Looper.getMainLooper()).idle()
        val launched = shadowOf(host).nextStartedActivity
        assertEquals(HiveUiActivity::class.java.name, launched.component!!.className)

        // The activity is built from the intent launch produced, so its extras lead it to the
        // lifecycle passed to launch.
        val controller = Robolectric.buildActivity(HiveUiActivity::class.java, launched).setup()
        val ui = controller.get()
        // The lifecycle's request is answered with RESULT_OK, which is -1, hence "result 7 -1"
        // below.
        shadowOf(ui).receiveResult(shadowOf(ui).nextStartedActivity, Activity.RESULT_OK, null)
        assertTrue(ui.isFinishing)
        // onDestroy comes only after pause, stop and destroy, and isCalledFinish must then be true
        // because onActivityResult called finish.
        controller.pause().stop().destroy()
        assertEquals(listOf("create", "result 7 -1", "destroy finish=true"), seen)
    }

    @Test
    fun anActivityStartedWithoutARegisteredLifecycleFinishes() {
        // Only create runs, and the activity must already be finishing with this index in its
        // intent.
        val ui = Robolectric.buildActivity(HiveUiActivity::class.java, Intent().putExtra("hive_ui_activity_index", 65501)).create().get()
        assertTrue(ui.isFinishing)
    }

    @Test
    fun resourceFindsLayoutsAndTheStyleOfTheThemeByName() {
        assertEquals(R.layout.hive_default_popup, Resource.getLayoutId(host, "hive_default_popup"))
        // A missing layout name gives 0 rather than an exception.
        assertEquals(0, Resource.getLayoutId(host, "no_such_layout"))
        assertEquals(R.style.HiveColorLight, Resource.getHiveStyleId(host))
        Configuration.hiveTheme = HiveTheme.HiveDark
        try {
            // An unknown child name falls back to the theme's own style, while "Promotion"
            // resolves the style named HiveColorDark_Promotion.
            assertEquals(R.style.HiveColorDark, Resource.getHiveStyleId(host, "NoSuchChild"))
            assertEquals(host.resources.getIdentifier("HiveColorDark_Promotion", "style", host.packageName), Resource.getHiveStyleId(host, "Promotion"))
        } finally {
            // Restored so later tests in the same process see the light theme.
            Configuration.hiveTheme = HiveTheme.HiveLight
        }
    }
}
