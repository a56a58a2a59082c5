/*
 * Relays a host activity's lifecycle callbacks to registered OnActivityLifecycle listeners and
 * keeps track of the most recent activity. The host must forward each callback by hand. Each
 * method logs, may update recentActivity, and then notifies every listener in turn. onCreate also
 * applies the SDK style, installs an application-wide callback that switches the concurrent-user
 * analytics log on and off, and initializes EmojiCompat when that library is present.
 */
package com.galvivo

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle
import androidx.emoji2.text.EmojiCompat
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource

object HiveActivity {
    /**
     * This is an insertion-ordered set, so listeners are notified in the order they registered,
     * and an equal instance is held only once.
     */
    private val onActivityLifecycleList = mutableSetOf<OnActivityLifecycle>()

    /**
     * A single instance is reused so that the unregister/register pair in onCreate can find and
     * remove an earlier registration of the same object.
     */
    private val hiveActivityLifecycleCallbacks = HiveActivityLifecycleCallbacks()

    /**
     * Until onCreate, onRestart, onStart or onResume has run, reading this throws
     * UninitializedPropertyAccessException.
     */
    @get:JvmName("recentActivity")
    lateinit var recentActivity : Activity

    @JvmStatic
    fun getRecentActivity(): Activity = recentActivity

    /**
     * Checks the lateinit field so callers can test it before reading recentActivity.
     */
    @get:JvmName("activityInitialized")
    val isActivityInitialized : Boolean
        get() = ::recentActivity.isInitialized

    @JvmStatic
    fun isActivityInitialized(): Boolean = isActivityInitialized


    @JvmStatic
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d("[HiveActivity] onActivityResult")
        // Results are not filtered by requestCode here, so every listener receives every result.
        onActivityLifecycleList.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
    }

    @JvmStatic
    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        Logger.d("[HiveActivity] onConfigurationChanged")
        onActivityLifecycleList.forEach { it.onConfigurationChanged(activity, newConfig) }
        // Listeners are notified first, and then the device info log is sent again for the new
        // configuration.
        AnalyticsImpl.sendDeviceInfoLog()
    }

    @Deprecated(message = "24.3.0")
    @JvmStatic
    fun attachBaseContext(newBase : Context) : ContextWrapper {
        // Only the first context seen is kept, and later calls leave initContext unchanged. The
        // application context is stored rather than the activity, and newBase is returned in a
        // plain wrapper.
        if(!HiveCoreInitializer.isInitContextInitialized())
            HiveCoreInitializer.initContext = newBase.applicationContext
        return ContextWrapper(newBase)
    }

    @JvmStatic
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d("[HiveActivity] onCreate")
        // This is assigned before the listeners run, so they can already read it through
        // getRecentActivity.
        recentActivity = activity

        //Hive UI
        activity.theme.applyStyle(Resource.getHiveStyleId(activity), true)

        //registerActivityLifecycleCallbacks
        activity.application.unregisterActivityLifecycleCallbacks(hiveActivityLifecycleCallbacks)
        // The unregister call just above removes this shared callback if an earlier onCreate added
        // it. Repeated onCreate calls therefore leave one registration, and analytics are not
        // toggled twice per event.
        activity.application.registerActivityLifecycleCallbacks(hiveActivityLifecycleCallbacks)

        onActivityLifecycleList.forEach { it.onCreate(activity, savedInstanceState) }

        //support emoji
        kotlin.runCatching {
            // This probes for the class at runtime. runCatching turns a ClassNotFoundException
            // into a failure, so EmojiCompat.init runs only when emoji2 is on the classpath.
            Class.forName("androidx.emoji2.text.EmojiCompat")
        }.run {
            if(isSuccess)
               EmojiCompat.init(activity.applicationContext)
        }
    }

    @JvmStatic
    fun onDestroy(activity: Activity) {
        Logger.d("[HiveActivity] onDestroy")
        onActivityLifecycleList.forEach { it.onDestroy(activity) }
    }

    @JvmStatic
    fun onMultiWindowModeChanged(activity: Activity, isInMultiWindowMode: Boolean, newConfig: Configuration) {
        Logger.d("[HiveActivity] onMultiWindowModeChanged")
        onActivityLifecycleList.forEach { it.onMultiWindowModeChanged(activity, isInMultiWindowMode, newConfig) }
    }

    @JvmStatic
    fun onNewIntent(activity: Activity, intent: Intent?) {
        Logger.d("[HiveActivity] onNewIntent")
        onActivityLifecycleList.forEach { it.onNewIntent(activity, intent) }
    }

    @JvmStatic
    fun onPause(activity: Activity) {
        Logger.d("[HiveActivity] onPause")
        onActivityLifecycleList.forEach { it.onPause(activity) }
    }

    @JvmStatic
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Logger.d("[HiveActivity] onRequestPermissionsResult")
        onActivityLifecycleList.forEach {
            it.onRequestPermissionsResult(
                activity,
                requestCode,
                permissions,
                grantResults
            )
        }
    }

    @JvmStatic
    fun onRestart(activity: Activity) {
        Logger.d("[HiveActivity] onRestart")
        // Restart, start and resume each reassign recentActivity, so the activity that came back
        // to the foreground last is the one kept. Pause, stop and destroy leave it as it is.
        recentActivity = activity
        onActivityLifecycleList.forEach { it.onRestart(activity) }
    }

    @JvmStatic
    fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        Logger.d("[HiveActivity] onRestoreInstanceState")
        onActivityLifecycleList.forEach { it.onRestoreInstanceState(activity, savedInstanceState, persistentState) }
    }

    @JvmStatic
    fun onResume(activity: Activity) {
        Logger.d("[HiveActivity] onResume")
        recentActivity = activity
        onActivityLifecycleList.forEach { it.onResume(activity) }
    }

    @JvmStatic
    fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        Logger.d("[HiveActivity] onSaveInstanceState")
        onActivityLifecycleList.forEach { it.onSaveInstanceState(activity, outState) }
    }

    @JvmStatic
    fun onStart(activity: Activity) {
        Logger.d("[HiveActivity] onStart")
        recentActivity = activity
        onActivityLifecycleList.forEach { it.onStart(activity) }
    }

    @JvmStatic
    fun onStop(activity: Activity) {
        Logger.d("[HiveActivity] onStop")
        onActivityLifecycleList.forEach { it.onStop(activity) }
    }

    @JvmStatic
    fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        Logger.d("[HiveActivity] onWindowFocusChanged")
        onActivityLifecycleList.forEach { it.onWindowFocusChanged(activity, hasFocus) }
    }



    /**
     * activity의 생명주기에 대한 Lister 등록을 위한 함수
     *
     * @param listener
     */
    @JvmStatic
    fun registerHiveActivityLifecycleListeners(listener: OnActivityLifecycle) {
        // A listener equal to one already present is ignored.
        onActivityLifecycleList.add(listener)
    }

    /**
     * activity의 생명주기에 대한 Lister 해제를 위한 함수
     *
     * @param listener
     */
    @JvmStatic
    fun unregisterHiveActivityLifecycleListeners(listener: OnActivityLifecycle) {
        // Removing a listener that was never registered does nothing.
        onActivityLifecycleList.remove(listener)
    }



    /**
     * Because it is registered on the application, it receives events for every activity of the
     * app, not only for those that forward callbacks to HiveActivity.
     */
    internal class HiveActivityLifecycleCallbacks() : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStarted(activity: Activity) {
            // This runs on every activity start, including moves between activities of the same
            // app.
            AnalyticsImpl.activateConCurrentUserLog()
        }

        override fun onActivityStopped(activity: Activity) {
            // getMyMemoryState fills this object with the current state of the process. If the
            // process still has foreground importance, for example because another of the app's
            // activities replaced the stopped one, the log stays active.
            val myProcess = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(myProcess)
            if (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return
            }
            // This is reached only once the process has left foreground importance, such as when
            // the app goes to the background.
            AnalyticsImpl.deactivateConcurrentUserLog()
        }

        override fun onActivityDestroyed(activity: Activity) {
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityResumed(activity: Activity) {
        }
    }
}
