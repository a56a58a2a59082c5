/*
 * Builds the data for a permission-explanation screen: a title, one entry per permission and a
 * separate list of common entries. requestPermissionViewData works from the current
 * permission-check state and hands its result to a listener, while getPermissionViewData builds
 * the data at once for a fixed set of permission groups in a chosen language. Both paths ask
 * CheckPermissionLayoutV2 for the title and for each entry's title, description and category, then
 * wrap them in Permission.PermissionViewData. Two flags persist between calls: one records that a
 * request was made, the other rejects a request while an earlier one is still running.
 */
package com.galvivo.permission

import android.Manifest
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import com.galvivo.core.configuration.HiveLanguage
import com.galvivo.logger.LoggerImpl

import java.util.Locale

@Deprecated(message = "4.16.2, GCPSDK4-906")
object PermissionImpl {
  private const val TAG = "Permission"
  /**
   * Set by requestPermissionViewData, or by hasCalledRequestPermissionViewData when the stored
   * property is non-empty, and never set back to false in this object.
   */
  private var hasCalledRequestPermissionViewData: Boolean = false
  /**
   * Cleared right before each listener callback that follows the start of a request.
   */
  private var isInProgressRequestPermissionViewData: Boolean = false

  /**
   * Returns true if this process has started a request or the stored PERMISSION_VIEW_DATA_SHOWN
   * value is non-empty. A non-empty stored value also sets the flag, so it stays true for later
   * calls.
   */
  fun hasCalledRequestPermissionViewData(): Boolean {
    if (!TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_DATA_SHOWN))) {
      hasCalledRequestPermissionViewData = true
    }
    return hasCalledRequestPermissionViewData
  }

  /**
   * Ends in one of three ways. The call is rejected while another is in progress, it gets
   * AuthV4SkipPermissionView with null data in three separate cases, or it gets Success with the
   * built data.
   */
  fun requestPermissionViewData(listener: Permission.PermissionViewDataListener?) {
    // Captured now, because the rejection callback runs later in a posted block with a different
    // call stack.
    val callMethodName = LoggerImpl.getCallMethodName(2)

    if (isInProgressRequestPermissionViewData) {
      // The rejection is posted to the main looper, so the listener is never called during this
      // call. The in-progress flag is left set for the request that is still running.
      Handler(Looper.getMainLooper()).post {
        LoggerImpl.e(Permission.TAG, "requestPermissionViewData is already in progress!")

        val result =
          ResultAPI(
            -3,
            ResultAPI.Code.AuthV4InProgress,
            "requestPermissionViewData is already in progress!"
          )
        LoggerImpl.apiCallbackLog(Permission.TAG, callMethodName, result.toString())
        listener?.onPermissionViewData(result, null)
      }
      return
    }

    // The request counts as made even when it ends in one of the skip results below.
    isInProgressRequestPermissionViewData = true
    hasCalledRequestPermissionViewData = true

    // When CheckPermission.isChecked is true, no data is built and the caller gets code 0,
    // AuthV4SkipPermissionView and null data.
    if (CheckPermission.isChecked) {
      LoggerImpl.i(TAG, "requestPermissionViewData : ")
      isInProgressRequestPermissionViewData = false
      listener?.onPermissionViewData(
        ResultAPI(
          0,
          ResultAPI.Code.AuthV4SkipPermissionView
        ), null
      )
      return
    }

    LoggerImpl.i(TAG, "requestPermissionViewData : ")
    if (CheckPermission.shouldShowRationalePermissions.size <= 0) {
      LoggerImpl.i(TAG, "requestPermissionViewData : ")
      isInProgressRequestPermissionViewData = false
      listener?.onPermissionViewData(
        ResultAPI(
          0,
          ResultAPI.Code.AuthV4SkipPermissionView
        ), null
      )
      return
    } else {
      // permissionList can be empty even when the rationale list is not, which is why there is a
      // third skip check.
      val checkPermissionLayoutV2 = CheckPermissionLayoutV2(HiveActivity.recentActivity)
      val permissionList = checkPermissionLayoutV2.permissionList
      if (permissionList.isEmpty()) {
        LoggerImpl.i(TAG, "requestPermissionViewData : ")
        isInProgressRequestPermissionViewData = false
        listener?.onPermissionViewData(
          ResultAPI(
            0,
            ResultAPI.Code.AuthV4SkipPermissionView
          ), null
        )
        return
      }

      // Index 0 yields the title and index 1 the description. Entries keep the order of
      // permissionList.
      val permissionReasonList = arrayListOf<Permission.PermissionViewUnitData>()
      for (permission in permissionList) {
        val title = checkPermissionLayoutV2.getContentsStr(permission, 0)
        val description = checkPermissionLayoutV2.getContentsStr(permission, 1)
        val category = checkPermissionLayoutV2.getPermissionViewCategory(permission)
        val permissionViewUnit =
          Permission.PermissionViewUnitData(title, description, permission, category)
        permissionReasonList.add(permissionViewUnit)
      }

      // Common entries are built like the permission entries but come from getCommonContentsStr.
      // Unlike in getPermissionViewData, no entry is dropped for empty text.
      val commonPermissionList = checkPermissionLayoutV2.commonList
      val commonPermissionReasonList = arrayListOf<Permission.PermissionViewUnitData>()
      for (commonPermission in commonPermissionList) {
        val title = checkPermissionLayoutV2.getCommonContentsStr(commonPermission, 0)
        val description = checkPermissionLayoutV2.getCommonContentsStr(commonPermission, 1)
        val category = checkPermissionLayoutV2.getPermissionViewCategory(commonPermission)
        val commonPermissionViewUnit =
          Permission.PermissionViewUnitData(title, description, commonPermission, category)
        commonPermissionReasonList.add(commonPermissionViewUnit)
      }

      val titleStr = checkPermissionLayoutV2.getTitleStr()
      val permissionViewData = Permission.PermissionViewData(
        titleStr, permissionReasonList,
        commonPermissionReasonList
      )
      isInProgressRequestPermissionViewData = false
      listener?.onPermissionViewData(
        ResultAPI(
          0,
          ResultAPI.Code.Success
        ), permissionViewData
      )
      return
    }
  }

  /**
   * Works synchronously, without the flags or a listener. Strings are resolved for the requested
   * language instead of the activity's current locale.
   */
  fun getPermissionViewData(
    language: HiveLanguage
  ): Permission.PermissionViewData {
    val recentActivity = HiveActivity.recentActivity
    // The configuration is copied so that changing its locale leaves the activity's own
    // configuration untouched.
    val config = Configuration(recentActivity.resources.configuration)

    // Locale(String) takes a plain language code, so "en" becomes Locale("en"). The two Chinese
    // script values are therefore mapped to the predefined simplified and traditional locales.
    if (language.value == "zh-hans") {
      config.setLocale(Locale.SIMPLIFIED_CHINESE)
    } else if (language.value == "zh-hant") {
      config.setLocale(Locale.TRADITIONAL_CHINESE)
    } else {
      config.setLocale(Locale(language.value))
    }

    // These Resources look up strings in the chosen locale and are passed to every getter below.
    val resources = recentActivity.createConfigurationContext(config).resources

    // The output keeps this order of nine groups, minus the groups that lack text.
    val filterList = arrayListOf<String>()
    filterList.add(Manifest.permission_group.PHONE)
    filterList.add(Manifest.permission_group.STORAGE)
    filterList.add(Manifest.permission_group.CONTACTS)
    filterList.add(Manifest.permission_group.MICROPHONE)
    filterList.add(Manifest.permission_group.LOCATION)
    filterList.add(Manifest.permission_group.CAMERA)
    filterList.add(Manifest.permission_group.SMS)
    filterList.add(Manifest.permission_group.CALENDAR)
    filterList.add(Manifest.permission_group.SENSORS)

    val filterCommonList = arrayListOf<String>()
    filterCommonList.add("Common")

    val checkPermissionLayoutV2 = CheckPermissionLayoutV2(recentActivity)
    val titleStr = checkPermissionLayoutV2.getTitleStr(resources)

    // fillter
    val permissionReasonList = arrayListOf<Permission.PermissionViewUnitData>()
    for (permissionCode in filterList) {
      val title = checkPermissionLayoutV2.getContentsStr(resources, permissionCode, 0)
      val description = checkPermissionLayoutV2.getContentsStr(resources, permissionCode, 1)
      val category = checkPermissionLayoutV2.getPermissionViewCategory(permissionCode)
      // A group is dropped if its title or its description is empty. If only PHONE and CAMERA have
      // both, the list holds those two, in that order.
      if (title.isEmpty() || description.isEmpty()) {
        continue
      }

      val permissionViewUnit =
        Permission.PermissionViewUnitData(title, description, permissionCode, category)
      permissionReasonList.add(permissionViewUnit)
    }

    // fillterCommon
    val commonPermissionReasonList = arrayListOf<Permission.PermissionViewUnitData>()
    // If no group survives, the result has an empty title and two empty lists, even when Common
    // text exists.
    if (permissionReasonList.size > 0) {
      for (commonPermissionCode in filterCommonList) {
        val title =
          checkPermissionLayoutV2.getCommonContentsStr(resources, commonPermissionCode, 0)
        val description =
          checkPermissionLayoutV2.getCommonContentsStr(resources, commonPermissionCode, 1)
        val category = checkPermissionLayoutV2.getPermissionViewCategory(commonPermissionCode)

        // A Common entry needs only a non-empty description, so it may have an empty title.
        if (description.isEmpty()) {
          continue
        }

        val commonPermissionViewUnit =
          Permission.PermissionViewUnitData(title, description, commonPermissionCode, category)
        commonPermissionReasonList.add(commonPermissionViewUnit)
      }

      val permissionViewData = Permission.PermissionViewData(
        titleStr, permissionReasonList,
        commonPermissionReasonList
      )
      return permissionViewData
    } else {
      return Permission.PermissionViewData(
        "", arrayListOf(), arrayListOf()
      )
    }
  }
}
