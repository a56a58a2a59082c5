/*
 * Runs the platform-helper features: share sheets, runtime permission requests, the in-app browser
 * and web view, and completing an app update. Share and permission results arrive later, so their
 * listeners are kept in fields. The host activity must pass onActivityResult and
 * onRequestPermissionsResult on to this object after the matching request. Browser and web view
 * calls go to InAppBrowser and InAppWebView with HiveActivity.recentActivity.
 */
package com.galvivo.platformhelper

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.logger.LoggerImpl

import java.util.HashSet

object PlatformHelperImpl {
  /**
   * onActivityResult treats all three codes as share results. share launches its chooser with
   * REQUEST_CODE_SHARE.
   */
  private const val REQUEST_CODE_SHARE_TEXT = 1623
  private const val REQUEST_CODE_SHARE_MEDIA = 1624
  private const val REQUEST_CODE_SHARE = 1625

  /**
   * Replaced by each share call and not cleared after a result, so a result always goes to the
   * most recent share listener.
   */
  private var mPlatformHelperListener: PlatformHelper.PlatformHelperListener? = null
  /**
   * Set by requestUserPermissions and cleared after a result or a failed request. A second request
   * made before the result arrives replaces the first listener.
   */
  private var requestUserPermissionsListener: PlatformHelper.RequestUserPermissionsListener? = null

  /**
   * Forwards completeState, which defaults to 1, to AppUpdate.completeUpdate.
   */
  fun completeUpdate(
    @AppUpdate.CompleteState
    completeState: Int = 1
  ) {
    AppUpdate.completeUpdate(completeState)
  }

  fun onActivityResult(
    activity: Activity,
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    LoggerImpl.d(PlatformHelper.TAG, "onActivityResult :: requestCode :  $requestCode, resultCode : $resultCode")

    when (requestCode) {
      REQUEST_CODE_SHARE_TEXT, REQUEST_CODE_SHARE_MEDIA, REQUEST_CODE_SHARE -> {
        val listener = mPlatformHelperListener ?: return
        when (resultCode) {
          // Both canceled and OK are reported as onShare(true) and send the SHARE analytics event.
          // Any other code gives onShare(false) with no event.
          Activity.RESULT_CANCELED, Activity.RESULT_OK -> {
            listener.onShare(true)
            AnalyticsImpl.sendStandardEvent(AnalyticsProviderAdapter.StandardEventType.SHARE)
          }
          else -> listener.onShare(false)
        }
      }
    }
  }

  @Suppress("UNUSED_PARAMETER")
  fun onRequestPermissionsResult(
    activity: Activity,
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    LoggerImpl.d(PlatformHelper.TAG, "requestUserPermissionResult")

    // 29512 is the request code that requestUserPermissions passes to requestPermissions.
    if (requestCode == 29512) {
      val grantedPermissionList = HashSet<String>()
      val deniedPermissionList = HashSet<String>()
      // index walks grantResults in step with permissions. The post-increment at the check makes
      // the log and the check read the same slot.
      var index = 0
      permissions.forEach { permission ->
        LoggerImpl.d(
          PlatformHelper.TAG,
          "$permission : (${grantResults[index]}), " +
              if (grantResults[index] == PackageManager.PERMISSION_GRANTED) "granted." else "denied."
        )
        // Because the lists are sets, duplicates collapse and order is lost. Requesting [CAMERA,
        // CAMERA] with both granted yields one granted entry.
        if (grantResults[index++] == PackageManager.PERMISSION_GRANTED) {
          grantedPermissionList.add(permission)
        } else {
          deniedPermissionList.add(permission)
        }
      }

      // Success is reported even when some permissions are denied. The listener is then cleared,
      // so a later result with this code reaches no one.
      requestUserPermissionsListener?.onRequestUserPermissions(
        ResultAPI(
          0,
          ResultAPI.Code.Success
        ), ArrayList(grantedPermissionList), ArrayList(deniedPermissionList)
      )

      requestUserPermissionsListener = null
    }
  }

  fun requestUserPermissions(requests: List<String>, listListener: PlatformHelper.RequestUserPermissionsListener) {
    // An empty request returns -1 with PlatformHelperEmptyPermissions at once, and no listener is
    // stored.
    if (requests.isEmpty()) {
      listListener.onRequestUserPermissions(
        ResultAPI(
          -1,
          ResultAPI.Code.PlatformHelperEmptyPermissions
        ), arrayListOf(), arrayListOf()
      )
      return
    }

    // Stored before the request, because the answer arrives through onRequestPermissionsResult.
    requestUserPermissionsListener = listListener

    try {
      HiveActivity.recentActivity.requestPermissions(
        requests.toTypedArray(),
        29512
      )
    } catch (e: Exception) {
      LoggerImpl.w(PlatformHelper.TAG, e.toString())
      // A failed request reports -6 with CommonUnknown and empty lists, then drops the stored
      // listener.
      listListener.onRequestUserPermissions(
        ResultAPI(
          -6,
          ResultAPI.Code.CommonUnknown
        ), arrayListOf(), arrayListOf()
      )
      requestUserPermissionsListener = null
    }
  }

  fun share(platformShare: PlatformShare?, listener: PlatformHelper.PlatformHelperListener) {
    // Stored before the null check, so the chooser's failure callback and onActivityResult can
    // reach this listener.
    mPlatformHelperListener = listener

    if (platformShare == null) {
      listener.onShare(false)
      return
    }

    val intent = Intent()
    // ACTION_SEND
    // ACTION_SEND_MULTIPLE
    val subject = platformShare.subject.takeIf { !it.isBlank() } ?: "Share"
    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    when (platformShare.shareType) {
      1 -> {
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, platformShare.text)
        intent.type = "text/plain"
      }

      2 -> {
        intent.action = Intent.ACTION_SEND_MULTIPLE
        // For multiple sends, the text goes out as a one-element list instead of a single string.
        val texts = ArrayList<String?>().apply { this.add(platformShare.text) }
        intent.putExtra(Intent.EXTRA_TEXT, texts)
        val uriArrayList = arrayListOf<Uri>()
        platformShare.media.forEach { path ->
          runCatching {
            Uri.parse(path)?.let {
              uriArrayList.add(it)
            }
          }
        }
        LoggerImpl.v("uris to string() : $uriArrayList")
        // If no media path produced a URI, the listener gets false and nothing is launched.
        if (uriArrayList.isEmpty()) {
          listener.onShare(false)
          return
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArrayList)
        intent.setDataAndType(uriArrayList[0], "image/*")
      }
    }

    // Lets the chosen app read the content URIs passed in the intent.
    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    val activity = HiveActivity.recentActivity
    // The chooser is launched with REQUEST_CODE_SHARE. If startActivityForResultCatching cannot
    // launch it, the lambda reports false through the stored listener.
    Intent.createChooser(intent, subject).also { chooserIntent ->
      activity.startActivityForResultCatching(
        chooserIntent,
        REQUEST_CODE_SHARE
      ) { mPlatformHelperListener?.onShare(false) }
    }
  }

  /**
   * Copies the parameters into InAppBrowserData and wraps the listener in an
   * InAppBrowserResultForwarder, which receives InAppBrowser's ResultAPI.
   */
  fun showInAppBrowser(param: PlatformHelper.InAppBrowserParam, listener: PlatformHelper.InAppBrowserListener) {
    val url = param.url
    val navigationColor = param.navigationColor
    val urlBarHiding = param.urlBarHiding
    val autoRedirectToExternalBrowser = param.autoRedirectToExternalBrowser

    val data = InAppBrowserData(
      url = url,
      autoRedirectToExternalBrowser = autoRedirectToExternalBrowser,
      navigationColor = navigationColor,
      urlBarHiding = urlBarHiding
    )
    InAppBrowser.show(HiveActivity.recentActivity, data, InAppBrowserResultForwarder(listener))
  }

  fun showInAppWebView(param: PlatformHelper.InAppWebViewParam, listener: PlatformHelper.InAppWebViewListener) {
    InAppWebView(activity = HiveActivity.recentActivity, param = param).show(listener)
  }
}
