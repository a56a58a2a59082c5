/*
 * Routes Android activity lifecycle callbacks and SDK lifecycle events to the auth, social, push,
 * platform-helper and analytics components, calling them in a fixed order per event. Activity
 * events arrive through the OnActivityLifecycle overrides. Setup, initialization, sign-in,
 * sign-out and reset events arrive through the HiveLifecycle listener methods. onCreate installs a
 * process-wide uncaught exception handler only once, and that handler reaches the most recently
 * created activity through a shared weak reference. After setup or initialization finishes, push
 * is initialized unless the device-token U13 age gate applies.
 */
package com.galvivo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.GoogleBase
import com.galvivo.module.interfaces.HiveAnalytics
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.push.PushImpl
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util
import kotlin.system.exitProcess

object HiveSdkLifecycle : OnActivityLifecycle(), HiveLifecycle.HiveLifecycleListener {

    /**
     * Held weakly so a handler that lives as long as the process does not keep a destroyed
     * activity alive. Every onCreate overwrites it, so it always names the newest created
     * activity.
     */
    private var crashActivityRef: java.lang.ref.WeakReference<Activity>? = null
    /**
     * Stops a second onCreate from wrapping the already installed handler inside itself. It is set
     * once and never cleared.
     */
    private var isExceptionHandlerInstalled = false

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        // 시스템 UI 설정
        Util.setOnSystemUiVisibilityChangeListener(activity.window?.decorView)

        // hive configuration 설정
        Configuration.context = activity

        // push 초기화
        PushImpl.onCreate(activity, savedInstanceState)

        // V4 auth 처리
        AuthV4ProviderAdapter.onActivityCreated(activity, savedInstanceState)
        // V4 social 처리
        SocialV4ProviderAdapter.onActivityCreated(activity, savedInstanceState)

        // 예외 처리
        crashActivityRef = java.lang.ref.WeakReference(activity)
        // The weak reference is updated before this early return, so later activities still become
        // the crash target even though the handler is not reinstalled.
        if (isExceptionHandlerInstalled) return
        isExceptionHandlerInstalled = true
        val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous default handler is captured before replacement so it can be chained; the
        // handler is installed once and refers to the latest activity weakly.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            crashActivityRef?.get()?.let {
                (HiveModuleManager.getHiveModule(HiveAnalytics::class.java.name) as? HiveAnalytics)?.onPause(it)
            }
            // Analytics gets a pause for the latest activity before the process dies; if no
            // handler was installed before, the trace is printed and the process is killed
            // directly.
            defaultUncaughtExceptionHandler?.uncaughtException(t, e) ?: run {
                e.printStackTrace()
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(0)
            }
        }
    }

    /**
     * Legacy auth starts before V4 auth, then the provider adapters, then push; onStop calls them
     * in the same order.
     */
    override fun onStart(activity: Activity) {
        AuthImpl.onStart(activity)
        AuthV4Impl.onStart(activity)

        AuthV4ProviderAdapter.onActivityStarted()
        SocialV4ProviderAdapter.onActivityStarted()

        PushImpl.onStart(activity)
    }

    /**
     * The advertising id is refreshed on every resume through a callback, but only when a
     * GoogleBase module is registered. Otherwise the as? cast yields null and the call is skipped.
     */
    override fun onResume(activity: Activity) {
        (HiveModuleManager.getHiveModule(GoogleBase::class.java.name) as? GoogleBase)?.getAdvertisingClientInfo(activity) { id, isLimitAdTrackingEnabled ->
            Android.updateAdvertisingId(id, isLimitAdTrackingEnabled)
        }

        AuthV4ProviderAdapter.onActivityResumed(activity)
        SocialV4ProviderAdapter.onActivityResumed(activity)

        PushImpl.onResume(activity)
    }

    /**
     * Push is the only component told of a pause here; analytics receives onPause only from the
     * crash handler.
     */
    override fun onPause(activity: Activity) {
        PushImpl.onPause(activity)
    }

    override fun onStop(activity: Activity) {
        AuthImpl.onStop(activity)
        AuthV4Impl.onStop(activity)

        AuthV4ProviderAdapter.onActivityStopped()
        SocialV4ProviderAdapter.onActivityStopped()

        PushImpl.onStop(activity)
    }

    /**
     * The network callback is unregistered whenever any activity is destroyed, not only the last
     * one.
     */
    override fun onDestroy(activity: Activity) {
        PushImpl.onDestroy(activity)

        AuthV4ProviderAdapter.onActivityDestroyed()
        SocialV4ProviderAdapter.onActivityDestroyed()

        HiveLifecycle.unregisterNetworkCallback()
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        AuthV4ProviderAdapter.onActivityNewIntent(intent)
        SocialV4ProviderAdapter.onActivityNewIntent(intent)

        PushImpl.onNewIntent(activity, intent)
    }

    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        AuthV4ProviderAdapter.onActivitySaveInstanceState(outState)
        SocialV4ProviderAdapter.onActivitySaveInstanceState(outState)
    }

    /**
     * This override and the next four have empty bodies, so focus, multi-window, configuration,
     * restart and restore events reach no component.
     */
    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
    }

    override fun onMultiWindowModeChanged(activity: Activity, isInMultiWindowMode: Boolean, newConfig: android.content.res.Configuration) {
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
    }

    override fun onRestart(activity: Activity) {
    }

    override fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
    }

    /**
     * Every result goes to all four receivers whatever its requestCode. Only the first two also
     * receive the activity.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        AuthImpl.onActivityResult(activity, requestCode, resultCode, data)
        PlatformHelperImpl.onActivityResult(activity, requestCode, resultCode, data)

        AuthV4ProviderAdapter.onActivityResult(requestCode, resultCode, data)
        SocialV4ProviderAdapter.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * If useHercules is set but the class cannot be loaded by name, the error is logged and
     * Android.finish() is called. The catch does not return, so the push step below still runs.
     */
    override fun onInitializeFinished() {
        // NOTE: Hercules 사용 설정 시 Runtime에 Hercules가 존재하는지 검증
        if (ConfigurationImpl.useHercules) {
            try {
                Class.forName("com.galvivo.hercules.HerculesInitializer")
            } catch (e: Exception) {
                LoggerImpl.e("MainActivity", "[onInitializeFinished] Hercules is not found. $e")
                Android.finish()
            }
        }
        // When the device-token age gate is on, push is not initialized here. With it off, push is
        // initialized for the most recent account.
        if (!ConfigurationImpl.getAgeGateU13("deviceToken")) {
            PushImpl.initialize(HiveLifecycle.getRecentHiveAccount())
        }
    }

    /**
     * Performs the same checks as onInitializeFinished; only the log text differs.
     */
    override fun onSetupFinished() {
        // NOTE: Hercules 사용 설정 시 Runtime에 Hercules가 존재하는지 검증
        if (ConfigurationImpl.useHercules) {
            try {
                Class.forName("com.galvivo.hercules.HerculesInitializer")
            } catch (e: Exception) {
                LoggerImpl.e("MainActivity", "[onSetupFinished] Hercules is not found. $e")
                Android.finish()
            }
        }

        // 기기토큰 관련 U13 age gate 대상이 아닐 때만 push 초기화
        if (!ConfigurationImpl.getAgeGateU13("deviceToken")) {
            PushImpl.initialize(HiveLifecycle.getRecentHiveAccount())
        }
    }

    /**
     * The account argument is not passed on; push learns of sign-in only through onLogin.
     */
    override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
        PushImpl.onLogin()
    }

    override fun onSignOut() {
        PushImpl.onLogout()
    }

    /**
     * Only the in-memory state of the two auth implementations is cleared; push and the provider
     * adapters are left as they are.
     */
    override fun onReset() {
        AuthImpl.memoryReset()
        AuthV4Impl.memoryReset()
    }

    /**
     * Permission results reach only legacy auth and the platform helper, not the V4 adapters.
     */
    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        AuthImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
        PlatformHelperImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
    }

}
