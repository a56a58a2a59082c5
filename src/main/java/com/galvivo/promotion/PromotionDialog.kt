/*
 * Shows a queue of promotion views, one at a time, in a full-screen dialog that the back key does
 * not cancel, and keeps the per-pid state used to suppress them in Property. show() and
 * closeView() both call createPromotionView(), which takes entries off the front of
 * webViewInfoList until one is valid and not already switched off today, builds the matching view
 * type and wires its callbacks. Each closeView() pulls the next entry, and the listener is told to
 * close once none is left. The companion methods store "off today" flags, a daily and a
 * period-based don't-show-again pid list and cross-campaign open counts as strings and JSON
 * arrays, writing properties after each change. checkSavedToday() clears the daily list and prunes
 * expired period entries once per day.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.core.Logger
import com.galvivo.core.Scheme
import com.galvivo.logger.LoggerImpl
import com.galvivo.promotion.ui.PromotionCustomViewBanner
import com.galvivo.promotion.ui.PromotionCustomViewFullscreen
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.PromotionViewBanner
import com.galvivo.promotion.ui.PromotionViewFrame
import com.galvivo.promotion.ui.PromotionViewFullscreen
import com.galvivo.promotion.ui.PromotionViewImageBanner
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances are made through Builder, whose setters fill the
 * callbacks and flags before show().
 */
class PromotionDialog : Dialog {
    companion object {
        val TAG = "PromotionDialog"

        /**
         * Records today's date string under a key built from the view type and pid, so
         * getOffAutoParams() can report the view as already seen today.
         */
        fun memorizeOffAutoParams(typeWebView: String, pid: Int) {
            val today = getTodayYearMonthDate()
            var loggedPid = pid
            when (typeWebView) {
                "news" -> {
                    // A news view always uses pid 0, so one flag covers every news pid, and the
                    // log shows 0 as well.
                    Property.INSTANCE.setValue("offauto" + typeWebView + 0, today)
                    loggedPid = 0
                }
                "banner", "spot", ->
                    Property.INSTANCE.setValue(
                        "offauto" + typeWebView + pid,
                        today,
                    )
            }
            LoggerImpl.i(TAG, "memorizeOffAutoParams. typeWebView : $typeWebView, pid : $loggedPid, today : $today")
            // Properties are written even when typeWebView matches neither branch and nothing was
            // set.
            Property.INSTANCE.writeProperties()
        }

        /**
         * Returns the stored date string for the same key that memorizeOffAutoParams() builds. Any
         * other type, or a key never stored, gives "", which never equals today's string, so such
         * views are not skipped.
         */
        fun getOffAutoParams(typeWebView: String, pid: Int): String {
            return when (typeWebView) {
                "news" -> {
                    Property.INSTANCE.getValue("offauto" + typeWebView + 0) ?: ""
                }
                "banner", "spot" -> {
                    Property.INSTANCE.getValue("offauto" + typeWebView + pid) ?: ""
                }
                else -> {
                    ""
                }
            }
        }

        /**
         * Runs the daily reset at most once per calendar day. The comparison uses the same date
         * string as the off-auto flags.
         */
        fun checkSavedToday(){
            val savedToday = Property.INSTANCE.getValue("promotion.dont_show_pid_list_saved_date", "")
            val today = getTodayYearMonthDate()
            LoggerImpl.i("checkSavedToday, savedToday : $savedToday, today : $today")
            if (savedToday != today) {
                // The daily don't-show-again list lives only until the date changes, so spot pids
                // saved by onForce hide their views for the rest of the day only.
                Property.INSTANCE.removeValue("promotion.dont_show_again_click_pid")

                // banner pid 리스트 체크
                checkDontShowAgainPeriodData()

                // Saving today's date last means that a second call on the same day does nothing.
                Property.INSTANCE.setValue("promotion.dont_show_pid_list_saved_date", today)
                Property.INSTANCE.writeProperties()
            }
        }

        /**
         * Keeps only the period entries that have not expired and writes the filtered array back.
         * An empty stored value is left alone.
         */
        private fun checkDontShowAgainPeriodData() {
            val savedData = Property.INSTANCE.getValue("promotion.dont_show_again_click_period_data", "")
            if (savedData.isNotEmpty()) {
                try {
                    val newDataList = JSONArray()
                    val timeMilliseconds = System.currentTimeMillis()
                    val currentDateInfo = getYearAndDayOfYearFromMilliseconds(timeMilliseconds)
                    val jsonArray = JSONArray(savedData)
                    val length = jsonArray.length()
                    for (i in 0 until length) {
                        // A missing period reads as 0, which fails both tests below, so that entry
                        // is dropped. A missing clickDate reads as 0, which lies more than one
                        // year back, so that entry is dropped too.
                        val period = jsonArray.getJSONObject(i).optInt("period")
                        val clickDate = jsonArray.getJSONObject(i).optLong("clickDate")
                        val clickDateInfo = getYearAndDayOfYearFromMilliseconds(clickDate)

                        // An entry survives while fewer than period days have passed by
                        // day-of-year. Example: click on day 100 with period 3 is kept on days 100
                        // to 102 and dropped on day 103. Across one year rollover the remaining
                        // days of the click year are counted too; a gap of more than one year
                        // drops the entry.
                        if ((currentDateInfo.first <= clickDateInfo.first && currentDateInfo.second - clickDateInfo.second < period) ||
                            (currentDateInfo.first == clickDateInfo.first + 1 &&
                                getDaysInYear(clickDateInfo.first) - clickDateInfo.second + currentDateInfo.second < period)) {
                            newDataList.put(jsonArray.getJSONObject(i))
                        }
                    }

                    // The filtered array is written back even when nothing was removed.
                    Property.INSTANCE.setValue("promotion.dont_show_again_click_period_data", newDataList.toString())
                    Property.INSTANCE.writeProperties()
                } catch (e: Exception) {
                    // If the stored text is not a JSON array of objects, the stored value is left
                    // unchanged.
                    LoggerImpl.i("checkDontShowAgainPeriodData, exception : $e")
                }
            }
        }

        /**
         * Uses the default calendar and time zone, so the day count follows local days.
         */
        private fun getYearAndDayOfYearFromMilliseconds(milliSeconds: Long): Pair<Int, Int> {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = milliSeconds
            return Pair(calendar.get(Calendar.YEAR), calendar.get(Calendar.DAY_OF_YEAR))
        }

        /**
         * Gives 365 or 366 and supplies the rest of the click year when an entry spans a year
         * rollover.
         */
        private fun getDaysInYear(year: Int): Int {
            val calendar = Calendar.getInstance()
            calendar.set(year, Calendar.JANUARY, 1)
            return calendar.getActualMaximum(Calendar.DAY_OF_YEAR)
        }

        /**
         * Appends the pid to the daily list without checking for duplicates, so clicking twice
         * stores the pid twice.
         */
        private fun saveDontShowAgainPidList(pidStr: String) {
            val savedList = Property.INSTANCE.getValue("promotion.dont_show_again_click_pid", "")
            var newList: JSONArray
            try {
                if (savedList.isNotEmpty()) {
                    newList = JSONArray(savedList).put(pidStr)
                } else {
                    newList = JSONArray().put(pidStr)
                }
            } catch (exception: Exception) {
                // If the stored list cannot be parsed, it is replaced by an empty array and the
                // new pid is not added either.
                newList = JSONArray()
            }

            Property.INSTANCE.setValue("promotion.dont_show_again_click_pid", newList.toString())
            Property.INSTANCE.writeProperties()
        }

        /**
         * Appends one entry of pid, clamped period and click time in milliseconds.
         * checkDontShowAgainPeriodData() later uses the click time to expire the entry.
         */
        private fun saveDontShowAgainPeriodDataList(pidStr: String, period: Int) {
            val savedList = Property.INSTANCE.getValue("promotion.dont_show_again_click_period_data", "")
            var newList: JSONArray
            try {
                val pidData = JSONObject().apply {
                    put("pid", pidStr)
                    // Only 1 to 7 days are kept as given. Example: 7 stays 7, while 8, 0 and the
                    // default -1 of bannerDontShowAgainPeriod become 1.
                    put("period", if (period < 1 || 8 <= period) { 1 } else period)
                    put("clickDate", System.currentTimeMillis())
                }
                if (savedList.isNotEmpty()) {
                    newList = JSONArray(savedList).put(pidData)
                } else {
                    newList = JSONArray().put(pidData)
                }
            } catch (exception: Exception) {
                newList = JSONArray()
            }

            Property.INSTANCE.setValue("promotion.dont_show_again_click_period_data", newList.toString())
            Property.INSTANCE.writeProperties()
        }

        /**
         * Picks which stored list holds the pids to hide for a view type. Banner types and ad
         * spots use the period list, and everything else uses the daily list.
         */
        fun getDontShowAgainPidListFromType(webViewTypeValue: String, contentsKey: String?) : JSONArray {
            return when (webViewTypeValue) {
                "news" -> {
                    getDontShowAgainPidList()
                }
                "spot" -> {
                    // The comparison ignores case, so "AD" and "Ad" also select the period list.
                    if (!contentsKey.isNullOrEmpty() && contentsKey.lowercase(Locale.US) == "ad") {
                        getDontShowAgainPeriodPidList()
                    } else {
                        getDontShowAgainPidList()
                    }
                }
                "banner", "banner_detail" -> {
                    getDontShowAgainPeriodPidList()
                }
                else -> {
                    getDontShowAgainPidList()
                }
            }
        }

        private fun getDontShowAgainPidList() : JSONArray {
            val savedPidList = Property.INSTANCE.getValue("promotion.dont_show_again_click_pid", "")
            if (savedPidList.isNotEmpty()) {
                try {
                    return JSONArray(savedPidList)
                } catch (exception: Exception) {
                    // Unparseable data is deleted, so the next read and append start from an empty
                    // list.
                    Property.INSTANCE.removeValue("promotion.dont_show_again_click_pid")
                    Property.INSTANCE.writeProperties()
                    return JSONArray()
                }
            } else {
                return JSONArray()
            }
        }

        /**
         * Reduces the stored period entries to a plain array of pid strings, whether or not they
         * have expired since the last checkSavedToday().
         */
        private fun getDontShowAgainPeriodPidList(): JSONArray {
            val savedPidList = Property.INSTANCE.getValue("promotion.dont_show_again_click_period_data", "")
            if (savedPidList.isNotEmpty()) {
                try {
                    val jsonArray = JSONArray()
                    val jsonArrayOrigin = JSONArray(savedPidList)
                    for (index in 0 until jsonArrayOrigin.length()) {
                        // An element that is not an object makes optJSONObject() return null. The
                        // call on it then throws, and the catch returns an empty array for the
                        // whole list.
                        jsonArray.put(jsonArrayOrigin.optJSONObject(index).optString("pid"))
                    }
                    return jsonArray
                } catch (exception: Exception) {
                    return JSONArray()
                }
            } else {
                return JSONArray()
            }
        }

        /**
         * Counts how often each cross-campaign pid has been opened, in a JSON array of {pid,
         * count} objects with the count kept as a string.
         */
        private fun savePidOpenInfoJsonString(pidStr: String) {
            val savedPidOpenInfoString = Property.INSTANCE.getValue("promotion.pid_open_info", "")
            var newPidJsonArray = JSONArray()
            if (savedPidOpenInfoString.isEmpty()) {
                // json 생성후 pid, count 추가
                runCatching {
                    val jsonObject = JSONObject()
                    jsonObject.put("pid", pidStr)
                    // Counts are stored as strings. getPidOpenCountString() returns them as
                    // stored.
                    jsonObject.put("count", "1")

                    newPidJsonArray.put(jsonObject)
                }.onFailure {
                    Logger.w("savePidOpenInfoJsonString savedPidOpenInfoString.isEmpty() failed: $it")
                }
            } else {
                var isMatching = false
                runCatching {
                    // 동일한 pid 가 있는지 확인하고 있으면 count 값 +1 해줌. JsonArray 재생성
                    newPidJsonArray = JSONArray(savedPidOpenInfoString)
                    val pidJsonArrayLength = newPidJsonArray.length()
                    for (index in 0 until pidJsonArrayLength) {
                        val pidJsonObject = newPidJsonArray.optJSONObject(index)
                        if (pidJsonObject != null) {
                            val pidObjectString = pidJsonObject.optString("pid")
                            if (pidObjectString == pidStr) {
                                // optInt() turns the stored string into a number. Example: a count
                                // of "2" is read as 2 and written back as "3".
                                val countIntValue = pidJsonObject.optInt("count")
                                val newCountString = (countIntValue + 1).toString()
                                pidJsonObject.put("count", newCountString)
                                isMatching = true
                                break
                            }
                        }
                    }
                }.onFailure{
                    Logger.w("savePidOpenInfoJsonString failed: $it")
                    // When the stored text does not parse, all counts are dropped and the pid
                    // starts again at "1" in a new array.
                    newPidJsonArray = JSONArray()
                }

                if (isMatching.not()){
                    // 정보 생성 후 array 에 저장
                    runCatching {
                        val jsonObject = JSONObject()
                        jsonObject.put("pid", pidStr)
                        jsonObject.put("count", "1")
                        newPidJsonArray.put(jsonObject)
                    }.onFailure {
                        Logger.w("savePidOpenInfoJsonString isMatching.not() failed: $it")
                    }
                }
            }

            // Every branch ends here, so the result is saved whether the pid was added or its
            // count increased.
            Property.INSTANCE.setValue("promotion.pid_open_info", newPidJsonArray.toString())
            Property.INSTANCE.writeProperties()
        }

        /**
         * Joins the parts as text. The zero-based month, a literal "1" and the day are appended in
         * turn, not added. Example: month index 2 and day 7 give the year followed by "217".
         * Callers compare only these strings with each other, so the result is consistent.
         */
        private fun getTodayYearMonthDate(): String {
            return Calendar.getInstance().get(Calendar.YEAR).toString() + Calendar.getInstance()
                .get(Calendar.MONTH) + 1 + Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        }

        /**
         * Returns the whole open-count array. Stored text that does not parse is removed from the
         * properties and read as empty.
         */
        fun getPidOpenInfo(): JSONArray {
            val savedPidOpenInfoString = Property.INSTANCE.getValue("promotion.pid_open_info", "")
            var pidJsonArray: JSONArray
            if (savedPidOpenInfoString.isEmpty()) {
                pidJsonArray = JSONArray()
            } else {
                try {
                    pidJsonArray = JSONArray(savedPidOpenInfoString)
                } catch (exception: Exception) {
                    Property.INSTANCE.removeValue("promotion.pid_open_info")
                    Property.INSTANCE.writeProperties()
                    pidJsonArray = JSONArray()
                }
            }

            return pidJsonArray
        }

        /**
         * Looks up the count string for one pid. It returns "" when nothing is stored, the pid is
         * missing or the data does not parse.
         */
        fun getPidOpenCountString(pidStr: String): String  {
            val savedPidOpenInfoString = Property.INSTANCE.getValue("promotion.pid_open_info", "")
            if (savedPidOpenInfoString.isEmpty()) {
                return ""
            } else {
                runCatching {
                    val newPidJsonArray = JSONArray(savedPidOpenInfoString)
                    val pidJsonArrayLength = newPidJsonArray.length()
                    for (index in 0 until pidJsonArrayLength) {
                        val pidJsonObject = newPidJsonArray.optJSONObject(index)
                        if (pidJsonObject != null) {
                            val pidObjectString = pidJsonObject.optString("pid")
                            if (pidObjectString == pidStr) {
                                // runCatching takes an inline lambda, so this return leaves
                                // getPidOpenCountString() itself.
                                return pidJsonObject.optString("count")
                            }
                        }
                    }
                }.onFailure{
                    Logger.w("getPidOpenCountString failed: $it")
                }
            }
            return ""
        }
    }

    val activity: Activity
    /**
     * Holds the views shown in the dialog. The last child is the top one, which onBackPressed()
     * acts on.
     */
    var mMainLayout: FrameLayout
    val webViewInfoList : ArrayList<PromotionView.WebViewInfo>
    /**
     * Passed on to the views as "on"/"off". When set, a view flagged off today is still shown,
     * except for spot views.
     */
    var isForced = false
    /**
     * Left unset unless Builder sets it, so every use checks isInitialized first.
     */
    lateinit var schemeEventFunc: (Scheme) -> Boolean
    lateinit var generatePostDataFunc: (PromotionView.WebViewInfo, String) -> String
    var promotionViewImageBannerListener: PromotionViewImageBanner.PromotionViewImageBannerListener? = null
    var promotionWebChromeClient: WebChromeClient? = null
    val listener : PromotionDialogListener
    /**
     * Handed to banner views and used as the period when a banner reports onForce. The default -1
     * is stored as 1 day.
     */
    var bannerDontShowAgainPeriod : Int = -1
    /**
     * Set when an invalid entry has already been reported through needDialogClosed(result), so
     * show() and closeView() do not report a second close.
     */
    private var isInvalidDataReported = false

    /**
     * Callbacks to the dialog's owner. needDialogClosed() means the queue is done or failed, and
     * the dialog does not dismiss itself.
     */
    interface PromotionDialogListener {
        fun onDialogShow()
        fun needDialogClosed(result: ResultAPI)
        fun needDialogClosed(result: ResultAPI, scheme: String?)
        fun onPlaybackStart(result: ResultAPI)
        fun onPlaybackFinish(result: ResultAPI)
    }

    /**
     * Uses a translucent theme without a title bar and looks up the layout and its root
     * FrameLayout by resource name through Resource.
     */
    private constructor(activity: Activity, webViewInfoList: ArrayList<PromotionView.WebViewInfo>, listener: PromotionDialogListener) : super(
        activity,
        android.R.style.Theme_Translucent_NoTitleBar
    ) {
        this.activity = activity
        this.webViewInfoList = webViewInfoList
        this.listener = listener

        // Not cancelable, so the back key closes views through onBackPressed() and does not cancel
        // the dialog.
        setCancelable(false)
        val promotionDialogResourceId = Resource.getLayoutId(context, "promotion_dialog")
        setContentView(promotionDialogResourceId)
        val promotionDialogMainLayoutResourceId =
            Resource.getViewId(activity, "promotion_dialog")
        mMainLayout = findViewById<View>(promotionDialogMainLayoutResourceId) as FrameLayout
        // System UI is hidden here and again on each focus gain, because it can reappear while the
        // window is unfocused.
        Util.hideSystemUI(window)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            Util.hideSystemUI(window)
        }
    }

    /**
     * Pops one step: the web history goes back first, otherwise the top view is removed. Once no
     * views remain, closeView() loads the next queued entry or notifies the listener.
     */
    override fun onBackPressed() {
        if (mMainLayout.childCount > 0) {
            // Assumes every child of mMainLayout is a PromotionView.
            val dialogView =
                mMainLayout.getChildAt(mMainLayout.childCount - 1) as PromotionView?

            if (dialogView != null) {
                dialogView.webView?.let {
                    if (it.canGoBack()) {
                        LoggerImpl.d(TAG, "webview can go back")
                        it.goBack()
                    } else {
                        LoggerImpl.d(TAG, "webview can not go back")
                        mMainLayout.removeViewAt(mMainLayout.childCount - 1)
                    }
                } ?: mMainLayout.removeViewAt(mMainLayout.childCount - 1)
            }
            if (mMainLayout.childCount == 0) {
                closeView()
            }
        }
        // Because the dialog is not cancelable, the base call does not dismiss it.
        super.onBackPressed()
    }

    /**
     * Not a platform override, so the owner must call it. Each child rebuilds its own view, for
     * example after a rotation.
     */
    fun onConfigurationChanged() {
        LoggerImpl.i(TAG, "Call onConfigurationChanged()")
        val childCount = mMainLayout.childCount
        for (index in 0 until childCount) {
            val view = mMainLayout.getChildAt(index) as PromotionView
            view.reCreate()
        }
    }

    /**
     * Shows the first displayable entry. If there is none, the listener is asked to close, unless
     * createPromotionView() already reported invalid data.
     */
    override fun show() {
        LoggerImpl.i(TAG, "Call show()")

        val promotionView = createPromotionView()
        if (promotionView != null) {
            // An image banner attaches itself to the layout, and the layout stays invisible while
            // it loads.
            if (promotionView is PromotionViewImageBanner) {
                promotionView.addViewSelf(mMainLayout)
                mMainLayout.visibility = View.INVISIBLE
            }
            promotionView.show()

            mMainLayout.addView(promotionView)

            // Closes the dialog if the layout holds no view after the add, and in that case the
            // dialog itself is never shown.
            if (mMainLayout.childCount == 0) {
                listener.needDialogClosed(ResultAPI())
                return
            }

            super.show()
            listener.onDialogShow()
        } else if (!isInvalidDataReported) {
            listener.needDialogClosed(ResultAPI())
        }
    }

    /**
     * Takes entries off the front of webViewInfoList until one yields a view, so each entry is
     * used at most once across show() and closeView(). Returns null when the list runs out or an
     * entry is invalid.
     */
    private fun createPromotionView(): PromotionView? {
        LoggerImpl.i(TAG, "Call createPromotionView()")
        val tag = LoggerImpl.getCallMethodName(2)     // caller's method name.

        var promotionView: PromotionView? = null
        // Cleared on each call so the flag only describes this attempt.
        isInvalidDataReported = false

        val today = getTodayYearMonthDate()
        while (webViewInfoList.isNotEmpty() && promotionView == null) {
            val webViewInfo = webViewInfoList[0]
            webViewInfoList.removeAt(0)

            // 유효성 체크, 웹뷰 타입을 알 수 없는 경우에는 show 할 수 없음
            val type = webViewInfo.appearance?.type
            // An entry is unusable when it has no URL, or when it has neither a style nor an
            // appearance type.
            val isTypeInvalid = (webViewInfo.style.isBlank() && type.isNullOrBlank())
            val isUrlInvalid = webViewInfo.url.isBlank()
            val isInvalid = isUrlInvalid || isTypeInvalid

            if (isInvalid) {
                LoggerImpl.w(TAG, "[Mercury::show] responseInit error : $webViewInfo")
                val res = ResultAPI(
                    -8,
                    ResultAPI.Code.PromotionInvalidResponseData,
                    webViewInfo.toString(),
                )
                LoggerImpl.apiCallbackLog(TAG, tag, res.toString())
                // The invalid entry stops the search at once. Entries after it stay in the list
                // until the next call.
                isInvalidDataReported = true
                listener.needDialogClosed(res)
                break
            }

            // 웹뷰가 off 되었는지 확인하면서 만들어야 한다.
            val todayStoredOffAuto = getOffAutoParams(webViewInfo.typeWebView, webViewInfo.pid)
            // Today's string equals the stored flag only if the view was switched off earlier
            // today.
            if (today == todayStoredOffAuto) {
                LoggerImpl.i(TAG, "getOffAutoParams says you have already seen this webview.")
                // Skipped unless forced, and spot views are skipped even when forced. Example: a
                // banner flagged off today still shows when isForced is true, but a spot does not.
                if (!isForced || webViewInfo.typeWebView == "spot") {
                    continue
                }
            }

            // Entries without appearance are chosen by style, and the rest by appearance.type. An
            // unknown style or type leaves promotionView null, so the loop moves on to the next
            // entry.
            if (webViewInfo.appearance == null) {
                when (webViewInfo.style) {
                    "fullscreen" -> {
                        promotionView =
                            PromotionViewFullscreen(activity, webViewInfo, if (isForced) "on" else "off")
                    }
                    "frame" -> promotionView =
                        PromotionViewFrame(activity, webViewInfo.url)
                    "banner" -> {
                        // 새롭게 image 를 사용하는 banner type
                        if (webViewInfo.webBanner != null && webViewInfo.webBanner?.use == 1) {
                            // A web banner flagged with use 1 takes priority over bannerDetail.
                            // With neither present, the plain banner view is used.
                            promotionView =
                                PromotionViewBanner(activity, webViewInfo, if (isForced) "on" else "off", bannerDontShowAgainPeriod)
                        } else if (webViewInfo.bannerDetail != null) {
                            promotionView =
                                PromotionViewImageBanner(activity, webViewInfo, if (isForced) "on" else "off", bannerDontShowAgainPeriod)
                            // Image banners also report loading events through the listener set on
                            // the builder.
                            promotionView.setOnPromotionViewImageBannerListener(promotionViewImageBannerListener)
                        } else {
                            promotionView = PromotionViewBanner(activity, webViewInfo, if (isForced) "on" else "off", bannerDontShowAgainPeriod)
                        }

                        // 크로스캠페인 관련 open count 저장
                        if (webViewInfo.typeCamp == "cross") {
                            savePidOpenInfoJsonString(webViewInfo.pid.toString())
                        }
                    }
                }
            } else {
                // Checked as not null just above, so the assertion cannot fail here.
                when (webViewInfo.appearance!!.type) {
                    "fullscreen" ->
                        promotionView = PromotionCustomViewFullscreen(
                            activity,
                            webViewInfo,
                            if (isForced) "on" else "off",
                        )
                    "classic" ->
                        promotionView =
                            PromotionViewFullscreen(activity, webViewInfo, if (isForced) "on" else "off")
                    "frame" ->
                        promotionView =
                            PromotionCustomViewBanner(activity, webViewInfo, if (isForced) "on" else "off")
                }
            }

            // Callbacks are attached only when a view was built. The safe calls do nothing when
            // promotionView is null.
            if (::schemeEventFunc.isInitialized) {
                promotionView?.setSchemeEventFunc(schemeEventFunc)
            }
            if (::generatePostDataFunc.isInitialized) {
                // The post data is built per entry from the info and the same "on"/"off" flag the
                // view receives.
                promotionView?.setMPostdata(
                    generatePostDataFunc(
                        webViewInfo,
                        if (isForced) "on" else "off",
                    ),
                )
            }
            promotionView?.setPromotionWebChromeClient(promotionWebChromeClient)

            // Close moves on to the next queued view. onForce is the "don't show again" action,
            // which stores the off-today flag and, depending on type, a pid list entry.
            promotionView?.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
                override fun onClose() {
                    closeView()
                }

                override fun onForce(type: String, pid: Int) {
                    memorizeOffAutoParams(type, pid)
                    if (type == "banner") {
                        // Banner pids go to the period list, which lasts one to seven days, while
                        // spot pids go to the daily list, which clears when the date changes.
                        saveDontShowAgainPeriodDataList(pid.toString(), bannerDontShowAgainPeriod)
                    } else if (type == "spot") {
                        saveDontShowAgainPidList(pid.toString())
                    }
                }
            })
        }

        return promotionView
    }

    /**
     * Both dismiss methods call only the base dismiss(). The owner calls them after
     * needDialogClosed().
     */
    fun dismissMercury() {
        super.dismiss()
    }

    fun dismissOfferwall() {
        super.dismiss()
    }

    /**
     * Replaces every shown view with the next queued entry. Once the queue is empty, the listener
     * is told to close, with the scheme if one was given. The default "" counts as no scheme.
     */
    @JvmOverloads
    fun closeView(scheme: String? = "") {
        mMainLayout.removeAllViews()
        val promotionView = createPromotionView()
        if (promotionView != null) {
            promotionView.show()
            mMainLayout.addView(promotionView)
            return
        }
        // The invalid entry was already reported with its own error result, so no second close is
        // sent.
        if (isInvalidDataReported) {
            return
        }
        if (scheme.isNullOrEmpty()){
            listener.needDialogClosed(ResultAPI())
        } else {
            listener.needDialogClosed(ResultAPI(), scheme)
        }
    }

    /**
     * Clears the views and closes without reading the rest of webViewInfoList, whose entries stay
     * unused.
     */
    fun closeViewAll() {
        mMainLayout.removeAllViews()
        listener.needDialogClosed(ResultAPI())
    }

    /**
     * Shows a view for a URL outside the queue, replacing whatever is on screen.
     */
    fun showNewFullScreenView(url: String) {
        mMainLayout.removeAllViews()
        internalShowPromotionView(PromotionViewFullscreen(activity, url, false))
    }

    fun showFrameView(url: String) {
        mMainLayout.removeAllViews()
        internalShowPromotionView(PromotionViewFrame(activity, url))
    }

    fun onPlaybackStart(resultAPI: ResultAPI) {
        listener.onPlaybackStart(resultAPI)
    }

    fun onPlaybackFinish(resultAPI: ResultAPI) {
        listener.onPlaybackFinish(resultAPI)
    }

    /**
     * Views shown this way get a close handler and an onForce that does nothing, so their
     * don't-show-again action stores nothing. They also get no post data.
     */
    private fun internalShowPromotionView(promotionView: PromotionView) {
        promotionView.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
            override fun onClose() {
                closeView()
            }

            override fun onForce(type: String, pid: Int) {
            }
        })
        if (::schemeEventFunc.isInitialized) {
            promotionView.setSchemeEventFunc(schemeEventFunc)
        }
        promotionView.setPromotionWebChromeClient(promotionWebChromeClient)
        promotionView.show()
        mMainLayout.addView(promotionView)
    }

    /**
     * Builds the dialog at once, in the constructor. Each setter changes that same instance, and
     * build() returns it.
     */
    class Builder {
        var promotionDialog: PromotionDialog

        constructor(activity: Activity, webViewInfoList : ArrayList<PromotionView.WebViewInfo>, listener: PromotionDialogListener) {
            promotionDialog = PromotionDialog(activity, webViewInfoList, listener)
        }

        fun setForced(isForced: Boolean): Builder {
            promotionDialog.isForced = isForced
            return this
        }

        fun setSchemeEventFunc(f: (Scheme) -> Boolean): Builder {
            promotionDialog.schemeEventFunc = f
            return this
        }

        fun setGeneratePostDataFunc(f: (PromotionView.WebViewInfo, String) -> String): Builder {
            promotionDialog.generatePostDataFunc = f
            return this
        }

        fun setImageBannerListener(listener: PromotionViewImageBanner.PromotionViewImageBannerListener): Builder {
            promotionDialog.promotionViewImageBannerListener = listener
            return this
        }

        fun setPromotionWebChromeClient(webChromeClient: WebChromeClient) : Builder {
            promotionDialog.promotionWebChromeClient = webChromeClient
            return this
        }

        fun setBannerDontShowAgainPeriod(period : Int) : Builder {
            promotionDialog.bannerDontShowAgainPeriod = period
            return this
        }

        /**
         * Calling build() more than once returns the same dialog.
         */
        fun build(): PromotionDialog {
            return promotionDialog
        }
    }
}
