package com.galvivo.platformhelper

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import com.galvivo.ResultAPI
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle

/**
 * Runs in the transient HiveUiActivity that InAppBrowser.show starts: opens the page of [data] in a
 * Custom Tab, and when the tab is closed reports success to [listener] and finishes the activity.
 * A tab that cannot be opened reports PlatformHelperNotSupported.
 */
internal class LaunchInAppBrowserCallback(
    private val data: InAppBrowserData,
    private val listener: InAppBrowser.InAppBrowserListener
) : OnActivityLifecycle() {
    private companion object {
        const val REQUEST_CODE_IN_APP_BROWSER = 1626
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // A recreated activity already has its tab open.
        if (savedInstanceState != null) return

        val builder = CustomTabsIntent.Builder()
        // InAppBrowser.show has already checked the colour.
        data.navigationColor?.let {
            builder.setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder().setToolbarColor(Color.parseColor(it)).build())
        }
        data.urlBarHiding?.let { builder.setUrlBarHidingEnabled(it) }
        data.shareState?.let { builder.setShareState(if (it) CustomTabsIntent.SHARE_STATE_ON else CustomTabsIntent.SHARE_STATE_OFF) }
        val intent: Intent = builder.build().intent.setData(Uri.parse(data.url))

        activity.startActivityForResultCatching(intent, REQUEST_CODE_IN_APP_BROWSER) { e ->
            LoggerImpl.w(InAppBrowser.TAG, "Custom Tab launch failed: $e")
            listener.onInAppBrowser(ResultAPI(-2, ResultAPI.Code.PlatformHelperNotSupported, e.toString()))
            activity.finish()
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(activity, requestCode, resultCode, data)
        if (requestCode != REQUEST_CODE_IN_APP_BROWSER) return
        listener.onInAppBrowser(ResultAPI())
        activity.finish()
    }
}
