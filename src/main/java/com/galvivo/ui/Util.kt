package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.Window
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.configuration.HiveOrientation

object Util {

    /**
     * Gives an SDK window the system UI flags that the game set (Configuration.systemUI); with none
     * set (0) the window keeps its own.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun hideSystemUI(window: Window?) {
        val flags = ConfigurationImpl.systemUI
        if (flags == 0) return
        window?.decorView?.systemUiVisibility = flags
    }

    /**
     * Keeps the game's system UI flags on the game's window: whenever the system shows its bars
     * again, the flags are set back.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun setOnSystemUiVisibilityChangeListener(view: View?) {
        if (view == null || ConfigurationImpl.systemUI == 0) return
        view.systemUiVisibility = ConfigurationImpl.systemUI
        view.setOnSystemUiVisibilityChangeListener {
            if (view.systemUiVisibility != ConfigurationImpl.systemUI) {
                view.systemUiVisibility = ConfigurationImpl.systemUI
            }
        }
    }

    /**
     * The requested orientation of an SDK screen: the configured one, else that of the activity
     * it opens from, else the one of the activity behind.
     */
    @JvmStatic
    fun getSystemScreenOrientation(activity: Activity?, orientation: HiveOrientation): Int {
        return when (orientation) {
            HiveOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            HiveOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            HiveOrientation.ALL -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            else -> when {
                activity == null -> ActivityInfo.SCREEN_ORIENTATION_BEHIND
                activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED -> activity.requestedOrientation
                isLandscape(activity) -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        }
    }

    /**
     * The full size of the activity's window in pixels (x = width, y = height).
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getScreenSize(activity: Activity): Point {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = activity.windowManager.currentWindowMetrics.bounds
            Point(bounds.width(), bounds.height())
        } else {
            Point().also { activity.windowManager.defaultDisplay.getRealSize(it) }
        }
    }

    /**
     * A float dimen resource (format="float") read by name.
     */
    @JvmStatic
    fun getFloat(context: Context, name: String): Float {
        @Suppress("DiscouragedApi")
        val id = context.resources.getIdentifier(name, "dimen", context.packageName)
        return TypedValue().also { context.resources.getValue(id, it, true) }.float
    }

    @JvmStatic
    fun isPortrait(activity: Activity): Boolean =
        activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    @JvmStatic
    fun isLandscape(activity: Activity): Boolean =
        activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * A tablet: the smallest side is at least 600dp.
     */
    @JvmStatic
    fun isTable(activity: Activity): Boolean = activity.resources.configuration.smallestScreenWidthDp >= 600

    /**
     * Pads the view by the display cutout of its window, so that no content lies under the
     * cutout. Needs the view attached to a window.
     */
    @JvmStatic
    fun setDisplayCutoutNever(view: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val cutout = view.rootWindowInsets?.displayCutout ?: return
        view.setPadding(cutout.safeInsetLeft, cutout.safeInsetTop, cutout.safeInsetRight, cutout.safeInsetBottom)
    }

    /**
     * Pads the view again whenever its window insets change (rotation, multi-window).
     */
    @JvmStatic
    fun setOnDisplayCutoutNever(view: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        view.setOnApplyWindowInsetsListener { v, insets ->
            val cutout = insets.displayCutout
            if (cutout == null) v.setPadding(0, 0, 0, 0)
            else v.setPadding(cutout.safeInsetLeft, cutout.safeInsetTop, cutout.safeInsetRight, cutout.safeInsetBottom)
            insets
        }
    }
}
