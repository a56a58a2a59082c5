/*
 * Builds a permission explanation popup that lists a title and description for each Android
 * permission group behind the names in CheckPermission.shouldShowRationalePermissions.
 * Construction maps those permissions to group names, removes duplicates into permissionList and
 * puts "Common" into commonList when at least one group was found. Only when a finishedListener is
 * given does it inflate the popup, set it as the activity's content and build one row per group in
 * resetUI. The OK button and the back key both only call finish, which notifies the listener, and
 * a configuration change inflates the popup again and rebuilds the rows from the same
 * permissionList. Text lookups come in two forms: one reads strings by key through Resource, the
 * other reads them from a supplied Resources after resolving identifiers in the app package.
 */
package com.galvivo.permission

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.galvivo.Permission
import com.galvivo.core.Configuration
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

/**
 * 권한 안내 레이아웃. 설명이 필요한 권한들의 권한 그룹별 안내 문구를 보여준다.
 *
 * @param activity 권한 요청(request)를 하는 activity
 * @param finishedListener 해당 레이아웃을 제거하고, 권한 요청한 것으로 돌아오기 위한 이벤트 리스너
 */
@Deprecated (message = "4.16.2, GCPSDK4-906")
/**
 * InflateParams is suppressed because resetUI inflates each row with a null parent and only
 * afterwards adds it to the content view.
 */
@SuppressLint("InflateParams")
class CheckPermissionLayoutV2 @JvmOverloads constructor(
    private val activity: Activity,
    private val finishedListener: OnFinishedListener? = null
) : RelativeLayout(
    activity
) {

    // Called only by finish, which the OK button and onBackKeyDown trigger; the class removes no
    // views itself when this fires, and release is the separate call that clears the popup.
    interface OnFinishedListener {
        fun onFinished()
    }

    // List
    var permissionList: ArrayList<String> = ArrayList()
        // After construction this holds distinct group names in HashSet iteration order, not in
        // the order the permissions were requested.
        private set
    // Holds a single "Common" entry when permissionList is non-empty after construction, and stays
    // empty otherwise.
    var commonList: ArrayList<String> = ArrayList()
        private set
    // Rows currently added to the content view; resetUI empties each one and clears the list
    // before it builds new rows.
    private var textViewArr: ArrayList<LinearLayout> = arrayListOf()


    // view
    private var rootView: RelativeLayout? = null
    // Both views are looked up again on every resetUI call, because onConfigurationChanged
    // inflates a new popup whose views replace the old ones.
    private lateinit var permissionLayoutContentView: LinearLayout
    private lateinit var permissionLayoutButtonOK: TextView
    // Application context, used by the Resources-taking lookups to resolve identifiers against the
    // app package.
    private val mContext: Context

    // Order matters: the popup must be inflated before resetUI runs its findViewById calls, and
    // permissionList must be filled before resetUI builds rows from it. Without a listener only
    // the lists are filled and no view is created.
    init {
        mContext = activity.applicationContext
        if (finishedListener != null) {
            // With a non-null root, View.inflate attaches the layout to this view and returns the
            // root, so rootView is this layout and the activity's content becomes this popup.
            rootView = inflate(activity, activity.resources.getIdentifier("hive_permission_popup", "layout", activity.packageName), this) as RelativeLayout
            activity.setContentView(rootView)
        }

        // 권한 체크
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and above groups come from the fixed table in getOldPermissionGroup rather than
            // from PackageManager lookups.
            checkPermissionGroupAndroidQ(activity)
        } else {
            checkPermissionGroup(activity)
        }

        // UI 구성
        if (finishedListener != null) {
            // Starts from an empty row list so the first resetUI has nothing to clear.
            textViewArr = arrayListOf()
            resetUI()
        }
    }

    // Resolves each permission to its group through PackageManager; a lookup that throws, for
    // example for a name the system does not know, is logged and skips only that permission.
    private fun checkPermissionGroup(context: Context) {
        permissionList.clear()

        try {
            for (permission in CheckPermission.shouldShowRationalePermissions) {
                try {
                    val permissionInfo = activity.packageManager.getPermissionInfo(permission, 0)
                    permissionInfo?.let {
                        it.group?.let { group ->
                            val permissionGroupInfo =
                                activity.packageManager.getPermissionGroupInfo(group, 0)
                            // The when has no else branch, so any group outside these nine is
                            // dropped without logging.
                            permissionGroupInfo?.name?.let { groupName ->
                                // 권한 목록에 없는 권한 그룹 예외 처리
                                when (groupName) {
                                    "android.permission-group.CONTACTS", // 연락처
                                    "android.permission-group.PHONE", // 전화
                                    "android.permission-group.CALENDAR",    // 일정
                                    "android.permission-group.CAMERA",  // 카메라
                                    "android.permission-group.SENSORS",  // 센서
                                    "android.permission-group.LOCATION", // 위치
                                    "android.permission-group.STORAGE", // 저장공간
                                    "android.permission-group.MICROPHONE",   // 마이크
                                    "android.permission-group.SMS", // SMS
                                    -> {
                                        permissionList.add(groupName)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[CheckPermissionLayoutV2] $permission Exception : $e")
                }
            }
        } catch (e: Exception) {
            // This outer catch covers failures while reading or iterating the permission list
            // itself.
            LoggerImpl.w("[CheckPermissionLayoutV2] $e")
        }

        // 중복 제거
        val list: List<String> = ArrayList(HashSet(permissionList))
        permissionList.clear()
        permissionList.addAll(list)

        if (permissionList.size > 0) {
            commonList.add("Common")
        }
    }

    // Replaces permissionList with a new list and fills it from the table; permissions the table
    // does not know return a blank string and are skipped. Example: ACCESS_FINE_LOCATION,
    // ACCESS_COARSE_LOCATION and INTERNET give LOCATION twice and a blank, which leaves one
    // LOCATION entry after the duplicates are removed.
    private fun checkPermissionGroupAndroidQ(context: Context) {
        permissionList = ArrayList()
        try {
            // 권한 그룹 구분해서 배열에 추가
            for (p in CheckPermission.shouldShowRationalePermissions) {
                val permissionGroup = getOldPermissionGroup(p)
                if (permissionGroup.isNotBlank()) {
                    permissionList.add(permissionGroup)
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w("checkPermissionGroupAndroidQ exception: ${e.message}")
        }

        // 중복 제거
        val list: List<String> = ArrayList(HashSet(permissionList))
        permissionList.clear()
        permissionList.addAll(list)

        if (permissionList.size > 0) {
            // A new list is made before adding, so this path always ends with at most one "Common"
            // entry.
            commonList = ArrayList()
            commonList.add("Common")
        }
    }

    // 개별 권한들을 해당 권한 그룹으로 대응시켜주는 함수
    private fun getOldPermissionGroup(p: String): String {
        // Fixed mapping from permission name to group name; an unlisted permission gives an empty
        // string, and the caller treats that as belonging to no group.
        return when (p) {
            "android.permission.READ_SMS" -> {
                "android.permission-group.SMS"
            }
            "android.permission.READ_CALENDAR" -> {
                "android.permission-group.CALENDAR"
            }
            "android.permission.ACCESS_FINE_LOCATION" -> {
                "android.permission-group.LOCATION"
            }
            "android.permission.ACCESS_UCE_OPTIONS_SERVICE" -> {
                "android.permission-group.PHONE"
            }
            "android.permission.ANSWER_PHONE_CALLS" -> {
                "android.permission-group.PHONE"
            }
            "android.permission.RECEIVE_WAP_PUSH" -> {
                "android.permission-group.SMS"
            }
            "android.permission.BODY_SENSORS" -> {
                "android.permission-group.SENSORS"
            }
            "android.permission.READ_PHONE_NUMBERS" -> {
                "android.permission-group.PHONE"
            }
            "android.permission.RECEIVE_MMS" -> {
                "android.permission-group.SMS"
            }
            "android.permission.RECEIVE_SMS" -> {
                "android.permission-group.SMS"
            }
            "android.permission.READ_EXTERNAL_STORAGE" -> {
                "android.permission-group.STORAGE"

            }
            "android.permission.ACCESS_COARSE_LOCATION" -> {
                "android.permission-group.LOCATION"
            }
            "android.permission.READ_PHONE_STATE" -> {
                "android.permission-group.PHONE"
            }
            "android.permission.SEND_SMS" -> {
                "android.permission-group.SMS"
            }
            "android.permission.CALL_PHONE" -> {
                "android.permission-group.PHONE"
            }
            "android.permission.WRITE_CONTACTS" -> {
                "android.permission-group.CONTACTS"
            }
            "android.permission.ACCESS_UCE_PRESENCE_SERVICE" -> {
                "android.permission-group.PHONE"
            }
            "android.permission.ACCEPT_HANDOVER" -> {
                "android.permission-group.PHONE"
            }
            "android.permission.CAMERA" -> {
                "android.permission-group.CAMERA"
            }
            "android.permission.WRITE_CALENDAR" -> {
                "android.permission-group.CALENDAR"
            }
            "android.permission.USE_FINGERPRINT" -> {
                "android.permission-group.SENSORS"
            }
            "android.permission.USE_SIP" -> {
                "android.permission-group.PHONE"
            }
            "android.permission.READ_CELL_BROADCASTS" -> {
                "android.permission-group.SMS"
            }
            "android.permission.GET_ACCOUNTS" -> {
                "android.permission-group.CONTACTS"
            }
            "android.permission.WRITE_EXTERNAL_STORAGE" -> {
                "android.permission-group.STORAGE"
            }
            "android.permission.USE_BIOMETRIC" -> {
                "android.permission-group.SENSORS"
            }
            "android.permission.RECORD_AUDIO" -> {
                "android.permission-group.MICROPHONE"
            }
            "android.permission.READ_CONTACTS" -> {
                "android.permission-group.CONTACTS"
            }
            else -> {
                return ""
            }
        }
    }

    // All views are found by resource name through getIdentifier, so the inflated popup and row
    // layouts must contain these ids, or the !! assertions throw.
    private fun resetUI() {
        // 스크롤뷰 영역 외의 버튼
        val iDialogScrollContent = context.resources.getIdentifier("hive_permission_scroll_content_linear", "id", context.packageName)
        permissionLayoutContentView = findViewById<LinearLayout>(iDialogScrollContent)!!
        val iDialogBtnMsgOk = context.resources.getIdentifier("hive_permission_dialog_main_button", "id", context.packageName)
        permissionLayoutButtonOK = findViewById<TextView>(iDialogBtnMsgOk)!!
        // The OK button does nothing but notify the listener through finish.
        permissionLayoutButtonOK.setTouchEffect {
            finish()
        }

        // 권한 텍스트 초기화
        for (permissionContent in textViewArr) {
            permissionContent.removeAllViews()
        }
        textViewArr.clear()

        // 권한 텍스트 추가
        val listSize = permissionList.size
        // A group gets a row only if both its title and its description are non-blank; the
        // contacts group has no branch in getContentsStr, so it stays in permissionList but never
        // gets a row.
        fun hasRow(index: Int) = getContentsStr(permissionList[index], 0).isNotBlank() && getContentsStr(permissionList[index], 1).isNotBlank()
        // This is the index of the last row actually built, or null when none is built. Example:
        // for [CAMERA, CONTACTS], lastRowIndex is 0, so the CAMERA row loses its margin even
        // though it is not the last list entry.
        val lastRowIndex = (0 until listSize).lastOrNull(::hasRow)
        for (i in 0 until listSize) {
            if (hasRow(i)) {
                // Each row is inflated with no parent and then added to the scroll content below;
                // the TextView inside still gets LinearLayout params from the row layout.
                val permissionContentLinearLayout = inflate(activity, activity.resources.getIdentifier("hive_permission_content", "layout", activity.packageName), null) as LinearLayout
                val iPermissionStringTextView = context.resources.getIdentifier("hive_permission_string_text_view", "id", context.packageName)
                val permissionContentTextView = permissionContentLinearLayout.findViewById<TextView>(iPermissionStringTextView)!!

                // 재사용성 높은 권한 string 처리
                val strTitle = getContentsStr(permissionList[i], 0)
                val strTitleDetail = getContentsStr(permissionList[i], 1)

                // Dark text is used for the light theme and white text for every other theme.
                val hexLight = "#2d3137"
                val hexDark = "#ffffff"
                val textColor = if (Configuration.hiveTheme == HiveTheme.HiveLight) hexLight else hexDark
                // On N and above fromHtml takes the legacy mode flag, and older versions use the
                // single-argument form. The title is bold in the chosen colour, the detail follows
                // after a line break, and both strings go in unescaped, so any markup they contain
                // is rendered.
                val permissionText  = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml("<font face='sans-serif' color='$textColor'> <b> $strTitle </b></font> <br> $strTitleDetail", Html.FROM_HTML_MODE_LEGACY)
                } else {
                    Html.fromHtml("<font face='sans-serif' color='$textColor'> <b> $strTitle </b></font> <br> $strTitleDetail")
                }

                permissionContentTextView.text = permissionText

                // permissionContent 레이아웃의 설정을 가져와서 마지막 인덱스일 경우만 margin 제거
                if (i == lastRowIndex) {
                    // set margins to zero on last permission
                    val p = permissionContentTextView.layoutParams as LinearLayout.LayoutParams
                    // Only the last built row has its margins set to zero, which leaves no
                    // trailing gap below the list.
                    p.setMargins(0, 0, 0, 0)
                }

                textViewArr.add(permissionContentLinearLayout)
                permissionLayoutContentView.addView(permissionContentLinearLayout)
            }
        }

        // 팝업을 열 때 보여지는 보조내용, 권한 하나만 있어도 출력
        if (listSize > 0) {
            // 스크롤뷰 내부 문자열
            val iDialogMsg = context.resources.getIdentifier("hive_permission_dialog_message", "id", context.packageName)
            // The helper message is shown whenever permissionList is non-empty, even if no row was
            // built, for example when the list holds only the contacts group.
            val subInfo = findViewById<TextView>(iDialogMsg)!!
            subInfo.visibility = View.VISIBLE
        }

        // The global layout listener removes itself on the first layout pass and does nothing
        // else.
        permissionLayoutButtonOK.viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    permissionLayoutButtonOK.viewTreeObserver
                        .removeOnGlobalLayoutListener(this)
                }
            })
    }

    // Only notifies the listener; no views are removed here, and with no listener the call has no
    // effect.
    fun finish() {
        finishedListener?.onFinished()
    }

    // Gives an empty string when the lookup returns null.
    fun getTitleStr(): String {
        return Resource.getString("hive_permission_ui_title") ?: ""
    }

    // Index 0 gives the title and 1 the description; any other index throws
    // IndexOutOfBoundsException. Any name other than "Common" gives empty strings.
    fun getCommonContentsStr(commonName: String, index: Int): String {
        val list: MutableList<String> = arrayListOf()
        var title = ""
        var description = ""

        if (commonName == "Common") {
            title = Resource.getString("hive_permission_common_title") ?: ""
            description = Resource.getString("hive_permission_common_desc") ?: ""
        }

        list.add(title)
        list.add(description)

        return list[index]
    }

    // Same scheme for the eight groups listed: index 0 gives the title, 1 the description, and an
    // unlisted group gives empty strings, while an index other than 0 or 1 throws.
    fun getContentsStr(groupName: String, index: Int): String {
        val list: MutableList<String> = arrayListOf()
        var title = ""
        var description = ""

        when (groupName) {
            "android.permission-group.PHONE" -> {
                title = Resource.getString("hive_permission_phone_title") ?: ""
                description = Resource.getString("hive_permission_phone_desc") ?: ""
            }
            "android.permission-group.CALENDAR" -> {
                title = Resource.getString("hive_permission_calendar_title") ?: ""
                description = Resource.getString("hive_permission_calendar_desc") ?: ""
            }
            "android.permission-group.CAMERA" -> {
                title = Resource.getString("hive_permission_camera_title") ?: ""
                description = Resource.getString("hive_permission_camera_desc") ?: ""
            }
            "android.permission-group.SENSORS" -> {
                title = Resource.getString("hive_permission_sensors_title") ?: ""
                description = Resource.getString("hive_permission_sensors_desc") ?: ""
            }
            "android.permission-group.LOCATION" -> {
                title = Resource.getString("hive_permission_location_title") ?: ""
                description = Resource.getString("hive_permission_location_desc") ?: ""
            }
            "android.permission-group.STORAGE" -> {
                title = Resource.getString("hive_permission_storage_title") ?: ""
                description = Resource.getString("hive_permission_storage_desc") ?: ""
            }
            "android.permission-group.MICROPHONE" -> {
                title = Resource.getString("hive_permission_microphone_title") ?: ""
                description = Resource.getString("hive_permission_microphone_desc") ?: ""
            }
            "android.permission-group.SMS" -> {
                title = Resource.getString("hive_permission_sms_title") ?: ""
                description = Resource.getString("hive_permission_sms_desc") ?: ""
            }
        }

        list.add(title)
        list.add(description)

        return list[index]
    }

    // Contacts, phone, camera, location, storage, microphone and "Common" have their own
    // categories; calendar, sensors, SMS, unknown names and null all map to Other.
    fun getPermissionViewCategory(permissionName: String?): Permission.PermissionCategory {
        return when (permissionName) {
            "android.permission-group.CONTACTS" ->  Permission.PermissionCategory.Contacts
            "android.permission-group.PHONE" ->  Permission.PermissionCategory.Phone
            "android.permission-group.CAMERA" ->  Permission.PermissionCategory.Camera
            "android.permission-group.LOCATION" -> Permission.PermissionCategory.Location
            "android.permission-group.STORAGE" -> Permission.PermissionCategory.Storage
            "android.permission-group.MICROPHONE" -> Permission.PermissionCategory.Microphone
            "Common" -> Permission.PermissionCategory.Common
            else -> Permission.PermissionCategory.Other
        }
    }

    // Backpress 시 창 없애기
    fun onBackKeyDown() {
        // The back key has the same effect as the OK button.
        finish()
    }

    // Because rootView is this layout, removeAllViews clears the old popup from it. The popup is
    // then inflated into this view again, set as the content once more, and rebuilt by resetUI
    // from the unchanged permissionList.
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        // 화면 회전 시 현재 layout 제거
        rootView?.removeAllViews()
        val inflate = inflate(
            activity,
            activity.resources.getIdentifier("hive_permission_popup", "layout", activity.packageName),
            this
        )
        rootView = inflate as RelativeLayout
        activity.setContentView(rootView)

        resetUI()
    }

    // Removes the popup's child views without notifying the listener.
    fun release() {
        rootView?.removeAllViews()
    }

    // The identifier is resolved in the app package through mContext, but the string is read from
    // res; Resources.getString throws NotFoundException when res has no string for that
    // identifier.
    fun getTitleStr(res: Resources): String {
        return res.getString(mContext.resources.getIdentifier("hive_permission_ui_title", "string", mContext.packageName))
    }

    // Unlike the other Resources overloads, this one resolves identifiers through the view's own
    // context; index 0 and 1 have the same meaning as in getCommonContentsStr.
    fun getCommonContentsStr(res: Resources, commonName: String, index: Int): String {
        val list: MutableList<String> = arrayListOf()
        var title = ""
        var description = ""

        if (commonName == "Common") {
            title = res.getString(context.resources.getIdentifier("hive_permission_common_title", "string", context.packageName))
            description = res.getString(context.resources.getIdentifier("hive_permission_common_desc", "string", context.packageName))
        }

        list.add(title)
        list.add(description)

        return list[index]
    }

    // Mirrors getContentsStr, with the same eight groups and index scheme, but reads each string
    // from the supplied Resources using identifiers resolved through mContext.
    fun getContentsStr(res: Resources, groupName: String, index: Int): String {
        val list: MutableList<String> = arrayListOf()
        var title = ""
        var description = ""

        when (groupName) {
            "android.permission-group.PHONE" -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_phone_title", "string", mContext.packageName))
                description = res.getString(mContext.resources.getIdentifier("hive_permission_phone_desc", "string", mContext.packageName))
            }
            "android.permission-group.CALENDAR" -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_calendar_title", "string", mContext.packageName))
                description = res.getString(mContext.resources.getIdentifier("hive_permission_calendar_desc", "string", mContext.packageName))
            }
            "android.permission-group.CAMERA" -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_camera_title", "string", mContext.packageName))
                description = res.getString(mContext.resources.getIdentifier("hive_permission_camera_desc", "string", mContext.packageName))
            }
            "android.permission-group.SENSORS" -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_sensors_title", "string", mContext.packageName))
                description = res.getString(mContext.resources.getIdentifier("hive_permission_sensors_desc", "string", mContext.packageName))
            }
            "android.permission-group.LOCATION" -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_location_title", "string", mContext.packageName))
                description = res.getString(mContext.resources.getIdentifier("hive_permission_location_desc", "string", mContext.packageName))
            }
            "android.permission-group.STORAGE" -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_storage_title", "string", mContext.packageName))
                description = res.getString(mContext.resources.getIdentifier("hive_permission_storage_desc", "string", mContext.packageName))
            }
            "android.permission-group.MICROPHONE" -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_microphone_title", "string", mContext.packageName))
                description = res.getString(mContext.resources.getIdentifier("hive_permission_microphone_desc", "string", mContext.packageName))
            }
            "android.permission-group.SMS" -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_sms_title", "string", mContext.packageName))
                description = res.getString(mContext.resources.getIdentifier("hive_permission_sms_desc", "string", mContext.packageName))
            }
        }

        list.add(title)
        list.add(description)

        return list[index]
    }
}
