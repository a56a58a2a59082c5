/*
 * Opens a URL in a Custom Tabs in-app browser after checking the request. show first checks the
 * optional navigation color, then checks that the default browser supports Custom Tabs. Each
 * failure is reported to the listener, and in the unsupported case the URL can also be opened
 * externally. Otherwise HiveUiActivity is launched with a LaunchInAppBrowserCallback that carries
 * the data and the listener.
 */
package com.galvivo.platformhelper

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.webkit.URLUtil

import androidx.browser.customtabs.CustomTabsClient

import com.galvivo.ResultAPI
import com.galvivo.core.startActivityCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity

import java.util.Collections

object InAppBrowser {
  const val TAG: String = "InAppBrowser"

  private fun isSupportCustomTabsOnDefaultBrowser(context: Context): Boolean {
    // With an empty package list, this returns the default browser's package only if that browser
    // supports Custom Tabs, and null otherwise.
    val packageName = CustomTabsClient.getPackageName(context, Collections.emptyList())
    return packageName != null
  }

  /**
   * Color.parseColor accepts forms such as "#FF0000" and "#80FF0000" and throws
   * IllegalArgumentException for text it cannot parse.
   */
  private fun isValidHexColorString(color: String): Boolean {
    if (color.isBlank()) {
      return false
    }

    return try {
      Color.parseColor(color)
      true
    } catch (e: IllegalArgumentException) {
      false
    }
  }

  private fun isValidUrl(url: String): Boolean {
    return URLUtil.isValidUrl(url)
  }

  private fun openExternalBrowser(
    context: Context,
    url: String
  ) {
    val intent = Intent(Intent.ACTION_VIEW).apply {
      data = Uri.parse(url)
    }
    context.startActivityCatching(intent) { exception ->
      LoggerImpl.w(
        TAG,
        "openExternalBrowser exception: ${exception.message}"
      )
    }
  }

  fun show(
    context: Context,
    data: InAppBrowserData,
    listener: InAppBrowserListener
  ) {
    // A null color skips the check. An unparsable color stops the call with code -1 before the
    // browser check.
    data.navigationColor?.let {
      if (!isValidHexColorString(it)) {
        val message = "is invalid hex color string"
        LoggerImpl.w(TAG, message)
        listener.onInAppBrowser(
          ResultAPI(
            -1,
            ResultAPI.Code.PlatformHelperInvalidParam,
            message
          )
        )
        return
      }
    }

    if (!isSupportCustomTabsOnDefaultBrowser(context)) {
      LoggerImpl.i(TAG, "In-app browser is not supported on device browser.")
      listener.onInAppBrowser(
        ResultAPI(
          -2,
          ResultAPI.Code.PlatformHelperNotSupported,
          "In-app browser is not supported on device browser."
        )
      )
      // The listener has already received NotSupported at this point. If opening the external
      // browser then fails, the error is only logged.
      if (data.autoRedirectToExternalBrowser) {
        openExternalBrowser(context, data.url)
      }
      return
    }

    HiveUiActivity.launch(
      context,
      Intent().putExtra("hive_ui_clear_background", true),
      LaunchInAppBrowserCallback(data, listener)
    )
  }

  interface InAppBrowserListener {
    fun onInAppBrowser(result: ResultAPI)
  }
}
