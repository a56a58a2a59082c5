/*
 * Builds an activity with the Hive translucent theme and popup layout, and checks that the
 * compiled resources resolve the theme's translucent attribute, a view id in the layout and the
 * layout's entry name.
 */
package com.galvivo.ui

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourceTableTest {

    class ThemedActivity : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate so that AppCompat's window setup reads this
            // theme.
            setTheme(R.style.Theme_Hive_AppCompat_Translucent)
            super.onCreate(savedInstanceState)
            setContentView(R.layout.hive_default_popup)
        }
    }

    @Test
    fun committedIdsResolveInTheCompiledTable() {
        val activity = Robolectric.buildActivity(ThemedActivity::class.java).setup().get()
        val translucent = activity.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent))
        assertEquals(true, translucent.getBoolean(0, false))
        // A TypedArray is recycled once read, as the framework pools them.
        translucent.recycle()
        assertNotNull(activity.findViewById<TextView>(R.id.hive_default_popup_dialog_title))
        assertEquals("hive_default_popup", activity.resources.getResourceEntryName(R.layout.hive_default_popup))
    }
}
