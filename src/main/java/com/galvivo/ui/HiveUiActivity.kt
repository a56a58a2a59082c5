/*
 * Runs UI flows in one generic activity whose behavior comes from an OnActivityLifecycle listener
 * kept in a process-wide SparseArray. A launcher picks a random free index, stores the listener
 * under it, and passes the index as an intent extra. The started activity reads the index back and
 * forwards each lifecycle, result, permission and back event to that listener. The registry entry
 * is removed in onDestroy unless recreate() flagged the listener, so a recreated instance finds
 * the same listener again. The target class, orientation and theme style come from intent extras,
 * which the caller can set or innerLaunchForResult fills with defaults.
 */
package com.galvivo.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.util.SparseArray
import android.view.WindowManager
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.core.Configuration
import com.galvivo.core.HiveContext
import com.galvivo.core.Logger
import com.galvivo.core.startActivityCatching
import com.galvivo.core.startActivityForResultCatching
import java.security.SecureRandom

open class HiveUiActivity : AppCompatActivity() {
    private val tag = "HiveUiActivity"
    /**
     * Read once, on first access, from the starting intent; it falls back to 0 when the extra is
     * absent, and it is cached, so an intent delivered later through onNewIntent does not change
     * which listener this instance uses.
     */
    private val activityIndex: Int by lazy {
        return@lazy intent.getIntExtra(HIVE_UI_ACTIVITY_INDEX, 0)
    }

    companion object {
        // Common
        const val IS_HIVE_UI_NOT_CLEAR_BACKGROUND = "hive_ui_clear_background"
        const val HIVE_UI_ACTIVITY_CHILD_STYLE = "hive_ui_activity_child_style"

        const val HIVE_UI_ACTIVITY_ORIENTATION = "hive_ui_activity_orientation"
        /**
         * When true, innerLaunchForResult leaves the intent's component exactly as the caller set
         * it, so a subclass can be launched through the same registry.
         */
        const val HIVE_UI_ACTIVITY_CUSTOM_CLASS = "hive_ui_activity_custom_class"

        // Module
        private const val HIVE_UI_ACTIVITY_INDEX = "hive_ui_activity_index"

        // Module
        private val HiveUiActivityListenerArray = SparseArray<OnActivityLifecycle>()

        // Module
        private fun getUniqueIndex(): Int {
            var index: Int
            // Draws keys in 0..65499 and retries until one has no registered listener, so two live
            // launches never share an index.
            do {
                index = SecureRandom().nextInt(65500)
            } while (HiveUiActivityListenerArray.get(index) != null)
            return index
        }

        /**
         * 启动具有返回值的HiveActivity
         *
         * 只能由[Activity]调用
         */
        fun launchForResult(
            activity: Activity,
            intent: Intent? = null,
            requestCode: Int,
            onActivityLifecycle: OnActivityLifecycle
        ) {
            // Always takes the startActivityForResult branch, because it supplies both an Activity
            // and a non-null requestCode.
            innerLaunchForResult(activity, intent, requestCode, onActivityLifecycle)
        }

        /**
         * 启动HiveActivity
         *
         * 只能由[Context]调用
         */
        fun launch(context: Context, onActivityLifecycle: OnActivityLifecycle) {
            // Passes no intent, so all defaults apply: HiveUiActivity as the target,
            // FLAG_ACTIVITY_NEW_TASK, and the system-derived orientation.
            innerLaunchForResult(context, onActivityLifecycle = onActivityLifecycle)
        }

        /**
         * 启动HiveActivity
         *
         * 只能由[Context]调用
         */
        fun launch(
            context: Context,
            intent: Intent? = null,
            onActivityLifecycle: OnActivityLifecycle
        ) {
            innerLaunchForResult(context, intent, onActivityLifecycle = onActivityLifecycle)
        }

        /**
         * 启动HiveActivity，包含Context和Activity
         *
         * @param context       Context
         * @param intent        Intent
         * @param requestCode   Int?
         * @param onActivityLifecycle OnActivityLifecycle
         */
        private fun innerLaunchForResult(
            context: Context,
            intent: Intent? = null,
            requestCode: Int? = null,
            onActivityLifecycle: OnActivityLifecycle
        ) {
            // Registered before the start is posted, so the listener is already present when the
            // new activity's onCreate looks up the index.
            val index = getUniqueIndex()
            HiveUiActivityListenerArray.append(index, onActivityLifecycle)

            // Copying means the extras and flags added below never touch the caller's Intent
            // object.
            val finalIntent = if (intent != null) Intent(intent) else Intent()
            // Example: custom class false and not-clear true gives HiveUiNonClearActivity; both
            // false gives HiveUiActivity.
            if (!finalIntent.getBooleanExtra(HIVE_UI_ACTIVITY_CUSTOM_CLASS, false)) {
                if (finalIntent.getBooleanExtra(IS_HIVE_UI_NOT_CLEAR_BACKGROUND, false)) {
                    finalIntent.setClass(context, HiveUiNonClearActivity::class.java)
                } else {
                    finalIntent.setClass(context, HiveUiActivity::class.java)
                }
            }
            // Added unless an Activity expects a result, because the context may not be an Activity,
            // and starting an activity from such a context requires a new task.
            if (context !is Activity || requestCode == null) {
                finalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            finalIntent.putExtra(HIVE_UI_ACTIVITY_INDEX, index)

            // A caller-supplied orientation extra is kept. Otherwise the default is computed from
            // the context as an Activity (null when it is not one) and
            // Configuration.hiveOrientation; onCreate later normalizes it through setOrientation.
            finalIntent.putExtra(
                HIVE_UI_ACTIVITY_ORIENTATION,
                finalIntent.getIntExtra(
                    HIVE_UI_ACTIVITY_ORIENTATION,
                    Util.getSystemScreenOrientation(
                        context as? Activity,
                        Configuration.hiveOrientation
                    )
                )
            )

            if (context is Activity && requestCode != null) {
                context.runOnUiThread {
                    context.startActivityForResultCatching(finalIntent, requestCode)
                }
            } else {
                // Posting to the main looper lets launch be called from any thread; the start runs
                // after the current main-thread message finishes.
                Handler(Looper.getMainLooper()).post {
                    context.startActivityCatching(finalIntent)
                }
            }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        Logger.d(tag, "$tag ${hashCode()} - attachBaseContext()")
        // Resources are wrapped with the configured game language, so string and layout lookups
        // resolve in that locale; with a null base, super is not called.
        if (newBase != null) {
            val context = HiveContext.wrap(newBase, Configuration.gameLanguage)
            super.attachBaseContext(context)
        }
    }

    // ================================ 系统会调的生命周期

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d(tag, "$tag ${hashCode()} - onCreate()")

        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // With no extra, 3 is used; it matches none of setOrientation's landscape or portrait
        // cases, so it is applied unchanged.
        val orientation = intent.getIntExtra(HIVE_UI_ACTIVITY_ORIENTATION, 3)
        setOrientation(orientation)

        var hiveStyle = intent.getStringExtra(HIVE_UI_ACTIVITY_CHILD_STYLE)
        // The theme must be set before super.onCreate for the window to pick it up; the child
        // style from the extra is then layered over it with force = true.
        setTheme(R.style.Theme_Hive_AppCompat_Translucent)
        theme.applyStyle(Resource.getHiveStyleId(this, hiveStyle), true)

        super.onCreate(savedInstanceState)

        // With no registry entry for this index there is nothing to drive the screen, so the
        // activity finishes itself right away.
        HiveUiActivityListenerArray[activityIndex]?.onCreate(
            this,
            savedInstanceState
        ) ?: run {
            finish()
        }
        // Clearing the flag here means a later destroy removes the entry unless recreate() sets it
        // again.
        HiveUiActivityListenerArray[activityIndex]?.isRecreated = false

        // 无过渡动画
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_OPEN,
                0,
                0
            )
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }

        supportActionBar?.hide()
        Util.hideSystemUI(window)

        // The listener consumes back by returning true. On false, this callback disables itself
        // permanently and re-dispatches, so the next handler or the default finish runs. With no
        // listener, the press is swallowed.
        onBackPressedDispatcher.addCallback(this) {
            Logger.d(tag, "$tag ${hashCode()} - onBackPressedDispatcher()")
            HiveUiActivityListenerArray[activityIndex]?.let {
                if (!it.onBackPressed()) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        }
    }

    override fun onRestart() {
        Logger.d(tag, "$tag ${hashCode()} - onRestart()")
        super.onRestart()
        HiveUiActivityListenerArray[activityIndex]?.onRestart(this)
    }

    override fun onStart() {
        Logger.d(tag, "$tag ${hashCode()} - onStart()")
        super.onStart()
        HiveUiActivityListenerArray[activityIndex]?.onStart(this)
    }

    override fun onNewIntent(intent: Intent) {
        Logger.d(tag, "$tag ${hashCode()} - onNewIntent()")
        super.onNewIntent(intent)
        HiveUiActivityListenerArray[activityIndex]?.onNewIntent(this, intent)
    }

    override fun onRestoreInstanceState(
        savedInstanceState: Bundle?,
        persistentState: PersistableBundle?
    ) {
        Logger.d(tag, "$tag ${hashCode()} - onRestoreInstanceState()")
        super.onRestoreInstanceState(savedInstanceState, persistentState)
        HiveUiActivityListenerArray[activityIndex]?.onRestoreInstanceState(
            this,
            savedInstanceState,
            persistentState
        )
    }

    override fun onResume() {
        Logger.d(tag, "$tag ${hashCode()} - onResume()")
        super.onResume()
        HiveUiActivityListenerArray[activityIndex]?.onResume(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Logger.d(tag, "$tag ${hashCode()} - onSaveInstanceState()")
        // The listener writes into outState before super saves its own state.
        HiveUiActivityListenerArray[activityIndex]?.onSaveInstanceState(this, outState)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        Logger.d(tag, "$tag ${hashCode()} - onPause()")
        // Teardown callbacks reach the listener before super, which mirrors the start-up callbacks
        // that run after super.
        HiveUiActivityListenerArray[activityIndex]?.onPause(this)
        super.onPause()
    }

    override fun onStop() {
        Logger.d(tag, "$tag ${hashCode()} - onStop()")
        HiveUiActivityListenerArray[activityIndex]?.onStop(this)
        super.onStop()
    }

    override fun onDestroy() {
        Logger.d(tag, "$tag ${hashCode()} - onDestroy()")
        // A recreate() sets isRecreated first, so the entry survives and the new instance, started
        // with the same intent and index, finds the listener; its onCreate then resets the flag.
        HiveUiActivityListenerArray[activityIndex]?.let {
            it.onDestroy(this)
            if (!it.isRecreated) {
                HiveUiActivityListenerArray.delete(activityIndex)
            }
        }
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Logger.d(tag, "$tag ${hashCode()} - onWindowFocusChanged() $hasFocus")
        super.onWindowFocusChanged(hasFocus)
        // System bars are hidden again each time the window regains focus.
        if (hasFocus) {
            Util.hideSystemUI(window)
        }
        HiveUiActivityListenerArray[activityIndex]?.onWindowFocusChanged(this, hasFocus)
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        Logger.d(tag, "$tag ${hashCode()} - onConfigurationChanged()")
        super.onConfigurationChanged(newConfig)
        // Copying newConfig into the current resources makes later lookups through resources see
        // the changed values before the listener is notified.
        resources.configuration.setTo(newConfig)
        HiveUiActivityListenerArray[activityIndex]?.onConfigurationChanged(this, newConfig)
    }

    override fun onMultiWindowModeChanged(
        isInMultiWindowMode: Boolean,
        newConfig: android.content.res.Configuration
    ) {
        Logger.d(tag, "$tag ${hashCode()} - onMultiWindowModeChanged()")
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        HiveUiActivityListenerArray[activityIndex]?.onMultiWindowModeChanged(
            this,
            isInMultiWindowMode,
            newConfig
        )
    }

    /**
     * 权限申请回调
     *
     * @param requestCode   请求码
     * @param permissions   权限组
     * @param grantResults  同意情况
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Logger.d(tag, "$tag ${hashCode()} - onRequestPermissionsResult()")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        HiveUiActivityListenerArray[activityIndex]?.onRequestPermissionsResult(
            this,
            requestCode,
            permissions,
            grantResults
        )
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d(
            tag,
            "$tag ${hashCode()} - onActivityResult($requestCode, $resultCode, $data)"
        )
        // The listener sees the result before the superclass dispatches it further.
        HiveUiActivityListenerArray[activityIndex]?.onActivityResult(
            this,
            requestCode,
            resultCode,
            data
        )
        super.onActivityResult(requestCode, resultCode, data)
    }

    // 【废弃，仅供兼容】与 onBackPressedDispatcher 方式绑定
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        Logger.d(tag, "$tag ${hashCode()} - onBackPressed()")
        // Follows the same consume rule as the dispatcher callback; with no listener, the press
        // does nothing.
        HiveUiActivityListenerArray[activityIndex]?.let {
            if (!it.onBackPressed()) {
                super.onBackPressed()
            }
        }
    }

    // ================================ 自定义的生命周期

    override fun finish() {
        Logger.d(tag, "$tag ${hashCode()} - finish()")
        // Set before super.finish(), so the flag is already true when the listener's onPause,
        // onStop and onDestroy run.
        HiveUiActivityListenerArray[activityIndex]?.isCalledFinish = true
        super.finish()
        // The close animation is suppressed, matching the open transition removed in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_CLOSE,
                0,
                0
            )
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

    override fun recreate() {
        Logger.d(tag, "$tag ${hashCode()} - recreate()")
        // Must precede super.recreate() so this instance's onDestroy sees the flag and keeps the
        // registry entry.
        HiveUiActivityListenerArray[activityIndex]?.isRecreated = true
        super.recreate()
    }

    // ================================ 方法

    @SuppressLint("SourceLockedOrientationActivity")
    private fun setOrientation(orientation: Int) {
        // The values 0 and 1 equal the platform's LANDSCAPE and PORTRAIT constants. They, along
        // with the sensor and reverse variants, become sensor landscape or sensor portrait, so the
        // device can flip within that axis; any other value passes through unchanged.
        requestedOrientation = when (orientation) {
            0,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            1,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> orientation
        }
    }
}
