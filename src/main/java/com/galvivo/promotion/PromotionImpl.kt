/*
 * Runs the promotion module as one process-wide object. It fetches promotion data through
 * PromotionNetwork, shows it in hosted dialogs, the news activity or popups, and reports each
 * outcome to the caller's listener. Most show calls first check SDK setup and a showing flag, then
 * request init data. They then launch a HiveUiActivity: its lifecycle builds the dialog, and its
 * close callback clears the flags and ends the host. The flags and mPromotionDialog are shared by
 * every path, so one open view blocks others and scheme handlers act on the current dialog.
 * Navigation refresh runs in a coroutine, and a show requested meanwhile waits in waitingShow.
 */
package com.galvivo.promotion

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.HivePicture
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.core.Scheme
import com.galvivo.core.put
import com.galvivo.core.startActivityCatching
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.module.interfaces.promotion.GoogleInAppReview
import com.galvivo.promotion.ui.PromotionPopupDialog
import com.galvivo.promotion.ui.PromotionReviewDialog
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.customreview.CustomReview
import com.galvivo.promotion.ui.customreview.PromotionCustomReview
import com.galvivo.promotion.ui.customreview.PromotionCustomReviewListener
import com.galvivo.promotion.ui.news.BannerList
import com.galvivo.promotion.ui.news.Navigation
import com.galvivo.promotion.ui.news.NewsV2Activity
import com.galvivo.protocol.promotionv2.Init
import com.galvivo.protocol.promotionv2.MoreGames
import com.galvivo.protocol.promotionv2.Review
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.userengagement.DeferredDeeplinkActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URLDecoder
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets

/**
 * The object keeps an Activity-bound dialog in a static field, which this lint suppression covers.
 * mPromotionDialog therefore has to be nulled when its host ends, as the host lifecycles and the
 * hostless close callback below do.
 */
@SuppressLint("StaticFieldLeak")
object PromotionImpl : HivePromotion {

    /**
     * The one dialog that the banner and custom-content paths build. Scheme handlers, video
     * results and configuration changes all act on whichever dialog is stored here. Hosted paths
     * clear it in onDestroy, and the hostless DIRECT path clears it in its close callback.
     */
    @JvmField
    var mPromotionDialog: PromotionDialog? = null
    /**
     * Set while a review dialog is up. Each review close path clears it, and so do the legacy
     * host's onDestroy and every ViewDialogListener close. A second review request meanwhile gets
     * PromotionAlreadyShowing.
     */
    @JvmField
    var mShowingReview = false
    /**
     * Set from a successful moreGames reply until the exit popup is dismissed or its host is
     * destroyed. A second showExit during that time gets PromotionAlreadyShowing with code -3.
     */
    @JvmField
    var mShowingExit = false
    /**
     * Set just before the offerwall host launches, so a second showOfferwall reply is refused. The
     * ViewDialogListener close callbacks in this object clear it along with the other flags.
     */
    @JvmField
    var mShowingOfferwall = false

    /**
     * Listener of the most recently built banner or hostless dialog. needDialogClosed forwards to
     * it, so it is replaced each time one of those dialogs is built, and the older listener is no
     * longer reachable.
     */
    var mPromotionDialogListener: PromotionDialog.PromotionDialogListener? = null

    var mPromotionDialogOfferwallListener: PromotionDialog.PromotionDialogListener? = null

    //region - val
    private const val PROMOTION_DIALOG_FINISH_DELAY = 100L

    /**
     * Resolved once, on first use. It is null when the UserEngagement module isn't registered, and
     * in that case every engagement call below is a no-op or returns its fallback value.
     */
    private val userEngagement by lazy { HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name) as? HiveUserEngagement }

    //ACTIVITY RESULT
    val YOUTUBE_VIDEO_PLAY_REQUEST: Int = 41116

    /**
     * Guards the banner, news, notice and custom-content views so that only one of them shows at a
     * time. It is set when a view opens and cleared by that view's close callback or by a failed
     * launch.
     */
    @JvmField
    var mShowingPromotion = AtomicBoolean(false)
    /**
     * True while the coroutine of updatePromotionData refreshes navigation. While it is set,
     * showPromotion parks its request in waitingShow instead of running it.
     */
    @JvmField
    var runningUpdate = AtomicBoolean(false)
    /**
     * Marks that another refresh was asked for. The running loop consumes it, so calls made during
     * a refresh cause one more pass rather than a second coroutine.
     */
    @JvmField
    var waitingUpdate = AtomicBoolean(false)
    /**
     * Holds at most one show request made during a refresh. compareAndSet from null lets only the
     * first request in. The refresh coroutine takes it with getAndSet and runs it after its loop.
     */
    @JvmField
    var waitingShow = AtomicReference<Runnable?>(null)
    //endregion

    /**
     * The dialog listener of the views hosted here: OPENED when the dialog shows, CLOSED (GOBACK
     * when a goback scheme closed it) when it closes, after which [onClosed] clears the showing
     * flags and ends the host.
     */
    private class ViewDialogListener(
        private val method: String,
        private val listener: Promotion.PromotionViewListener?,
        private val onClosed: () -> Unit
    ) : PromotionDialog.PromotionDialogListener {
        // Reports OPENED with a success result once the dialog signals that it is shown.
        override fun onDialogShow() {
            LoggerImpl.apiCallbackLog(Promotion.TAG, method, ResultAPI().toString())
            listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.OPENED)
        }

        override fun needDialogClosed(result: ResultAPI) = close(result, Promotion.PromotionViewResultType.CLOSED)

        // A non-empty scheme marks a close requested by a goback link, so the caller gets GOBACK
        // instead of CLOSED. A null or empty scheme falls back to CLOSED.
        override fun needDialogClosed(result: ResultAPI, scheme: String?) = close(
            result,
            if (scheme.isNullOrEmpty()) Promotion.PromotionViewResultType.CLOSED else Promotion.PromotionViewResultType.GOBACK
        )

        override fun onPlaybackStart(result: ResultAPI) {
            LoggerImpl.i("[Promotion::playback] callback onPlaybackStart")
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.START_PLAYBACK)
        }

        override fun onPlaybackFinish(result: ResultAPI) {
            LoggerImpl.i("[Promotion::playback] callback onPlaybackFinish")
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.FINISH_PLAYBACK)
        }

        // The caller hears the result before onClosed runs, so the showing flags are still set
        // during the callback. A new show started from inside that callback gets
        // PromotionAlreadyShowing.
        private fun close(result: ResultAPI, type: Promotion.PromotionViewResultType) {
            LoggerImpl.apiCallbackLog(Promotion.TAG, method, result.toString())
            listener?.onPromotionView(result, type)
            onClosed()
        }
    }

    /**
     * Constructed once, when the object is first accessed, before any of its methods run.
     */
    init {
        PromotionLifecycle()
    }

    //region - process
    override fun getOfferwallState(): Promotion.OfferwallState {
        // Reads the value that initialize and showOfferwall write from the first web view's state.
        // Before any write, the empty default yields UNKNOWN. Example: a stored "1" gives ENABLED,
        // "0" gives DISABLED, and "2" gives UNKNOWN.
        val value = Property.INSTANCE.getValue("promotion.offerwall_state", "")
        return when {
            value == "0" -> Promotion.OfferwallState.DISABLED
            value == "1" -> Promotion.OfferwallState.ENABLED
            else -> Promotion.OfferwallState.UNKNOWN
        }
    }

    /**
     * Returns whatever setAdditionalInfo last stored. The news path also parses this value as JSON
     * for its complete pid list, and consumeCoupon passes it along.
     */
    override fun getAdditionalInfo(): String {
        return PromotionNetwork.additionalInfo
    }

    /**
     * Fires two independent init requests, both with forced true: one for the offerwall state and
     * one pre-download request for banner details. Neither reports to a caller, and a failure only
     * logs.
     */
    fun initialize() {
        PromotionDialog.checkSavedToday()

        // HIVE Agent / SDK 초기화.
        PromotionNetwork.init(
            contentKey = null,
            webViewType = Promotion.PromotionWebviewType.OFFERWALL,
            forced = true
        ) { response, _, webViewInfoList ->
            if (response.response.isFailure) {
                LoggerImpl.w("[Promotion::initialize] request failed")
                return@init
            }

            // Only the first entry is examined, and its type must be OFFERWALL for the state to be
            // recorded.
            LoggerImpl.i("[Promotion::initialize] success")

            // Offerwall 이면..
            if (webViewInfoList[0].typeWebView == Promotion.PromotionWebviewType.OFFERWALL.value) {
                // promotion.offerwall_state 프로퍼티 기록..
                Property.INSTANCE.setValue("promotion.offerwall_state", "${webViewInfoList[0].state}")
                // Stores the first web view's state as text. Example: state 1 becomes "1", which
                // getOfferwallState maps to ENABLED.
                Property.INSTANCE.writeProperties()
            }
        }

        // The banner-detail request is marked forPreDownload. Its reply drives image preloading
        // and the cross-pid open counts, and it does not show any view.
        PromotionNetwork.init(
            contentKey = null,
            webViewType = Promotion.PromotionWebviewType.BANNER_DETAIL,
            forced = true,
            forPreDownload = true
        ) { initResponse, _, _ ->
            if (initResponse.response.isFailure) {
                LoggerImpl.wL("[Promotion::initialize] promotion banner detail request failed : ${initResponse.response}")
                LoggerImpl.wR("[Promotion::initialize] promotion banner detail request failed")
                return@init
            }

            LoggerImpl.i("[Promotion::initialize] promotion banner detail success")

            // Each image url is loaded into Glide's disk cache ahead of time, so later loads of
            // the same url can be served from disk.
            initResponse.response.imageList?.let { imageList ->
                loadImageOnDiskCacheAndSendLog(imageList)
            }

            // Rebuilds promotion.pid_open_info from scratch on each reply. Each non-empty pid gets
            // one {pid, count} object, with its saved open count or "0". Example: pids ["12", ""],
            // where 12 has a saved count of "3", give [{"pid":"12","count":"3"}].
            initResponse.response.activateCrossPidList?.let { crossPidJsonArray ->
                val jsonArray = JSONArray()
                val arrayLength = crossPidJsonArray.length()

                for (idx in 0 until arrayLength) {
                    val pid = crossPidJsonArray.optString(idx)

                    pid.takeIf { it.isNotEmpty() }?.also {
                        val openCount = PromotionDialog.getPidOpenCountString(pid)

                        // A failing put drops only that pid; the rest of the array is still built
                        // and written.
                        try {
                            val openInfoObject = JSONObject().apply {
                                put("pid", pid)
                                put("count",
                                    openCount.ifEmpty { "0" }
                                )
                            }
                            jsonArray.put(openInfoObject)
                        } catch (e: Exception) {
                            LoggerImpl.w("[Promotion::initialize] exception: ${e.message}")
                        }
                    }
                }

                // Written even when every pid was skipped, so an empty array replaces the previous
                // info.
                Property.INSTANCE.setValue("promotion.pid_open_info", jsonArray.toString())
                Property.INSTANCE.writeProperties()
            }
        }

    }//initialize

    /**
     * Preloads every url into the disk cache and sends one timing log to the agent API, but only
     * when the success count reaches the array length. Example: four urls that all load make the
     * fourth success log success 4 along with the elapsed time. If one of the four fails,
     * successes stop at three and no timing log is sent. Each failure still goes to sendException
     * with its url.
     */
    private fun loadImageOnDiskCacheAndSendLog(jsonArray: JSONArray) {
        if (jsonArray.length() == 0) {
            LoggerImpl.w("[Promotion::loadImageOnDiskCacheAndSendLog] array is empty.")
            return
        }

        // Taken once before any load starts, so elapsed_time spans the whole batch, not a single
        // image.
        val startTime = System.nanoTime()
        // The counters are shared by every listener in the batch and updated atomically. Whichever
        // success brings the count to the array length sends the log.
        val successCount = AtomicInteger(0)
        val arrayLength = jsonArray.length()
        val failedCount = AtomicInteger(0)

        for (idx in 0 until arrayLength) {
            val url = jsonArray.optString(idx)

            // Loads are tied to HiveActivity.recentActivity for Glide. Memory caching is skipped
            // and only the source data is written to disk, so nothing stays decoded in memory.
            Glide.with(HiveActivity.recentActivity)
                .load(url)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        val countPass = successCount.incrementAndGet()
                        if (countPass == arrayLength) {
                            val endTime = System.nanoTime()
                            val logResult = mapOf(
                                "success" to countPass,
                                "elapsed_time" to getElapsedTimerFormatWithMicros(
                                    startTime,
                                    endTime
                                ),
                                "log_time" to System.currentTimeMillis(),
                                "failed" to failedCount.get()
                            )
                            PromotionNetwork.sendAgentApiLog(logResult)
                        }
                        // Returning false lets Glide complete its normal handling; these listeners
                        // only observe the result.
                        return false
                    }

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        failedCount.incrementAndGet()
                        val errorMessage = e?.rootCauses?.joinToString { it.message + "\n"} + ".\nUrl list. \n$url"
                        sendException("[Promotion::loadImageOnDiskCacheAndSendLog] onLoadFailed() $model $target $errorMessage")
                        return false
                    }

                }).preload()
        }

    }

    /**
     * Single-url form of the preload, used for navigation icons. Blank urls are skipped with a
     * warning. Failures go only to sendException, with no count and no timing log.
     */
    private fun loadImageOnDiskCache(url: String) {
        if (url.isBlank()) {
            LoggerImpl.w("[Promotion::loadImageOnDiskCache] url is empty.")
            return
        }

        Glide.with(HiveActivity.recentActivity)
            .load(url)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .listener(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    val errorMessage =
                        e?.rootCauses?.joinToString { it.message + "\n" } + ".\nUrl list. \n$url"
                    sendException("[Promotion::loadImageOnDiskCache] onLoadFailed() $model $target $errorMessage")
                    return false
                }
            }).preload()
    }

    /**
     * Public entry without a gift pid list. For news and notice views, the list is then read from
     * the additional info.
     */
    override fun showPromotion(promotionViewType: Promotion.PromotionViewType, isForced: Boolean, menu: String?, listener: Promotion.PromotionViewListener?) {
        showPromotion(promotionViewType, isForced, menu, null, listener)
    }

    /**
     * News is always shown forced, which also skips the same-day hide check in
     * internalShowPromotion.
     */
    override fun showNews(menu: String, giftPidList: ArrayList<Int>?, listener: Promotion.PromotionViewListener) {
        showPromotion(Promotion.PromotionViewType.NEWS, true, menu, giftPidList, listener)
    }


    /**
     * While a navigation refresh runs, the request is queued instead of shown, so it runs against
     * the refreshed navigation. Only the first queued request is kept. Any later request during
     * the same refresh gets code -3 PromotionAlreadyShowing and CLOSED. The queued request runs
     * later on the refresh coroutine's thread, not on the caller's.
     */
    internal fun showPromotion(
        promotionViewType: Promotion.PromotionViewType,
        isForced: Boolean,
        menu: String?,
        giftPidList: ArrayList<Int>? = null,
        listener: Promotion.PromotionViewListener?
    ) {
        if (runningUpdate.get()) {
            if (!waitingShow.compareAndSet(null, Runnable {
                    internalShowPromotion(promotionViewType, isForced, menu, giftPidList, listener)
                })) {
                val message = "Promotion.showPromotion(PromotionViewType: ${promotionViewType.name}) has already been called during update data."
                LoggerImpl.i(message)
                listener?.onPromotionView(
                    ResultAPI(
                        -3,
                        ResultAPI.Code.PromotionAlreadyShowing,
                        message
                    ),
                    Promotion.PromotionViewResultType.CLOSED
                )
            }
            return
        }
        internalShowPromotion(promotionViewType, isForced, menu, giftPidList, listener)
    }

    /**
     * Routes by view type. News and notice open NewsV2Activity from the cached navigation. The two
     * banner types fetch init data and show a PromotionDialog inside a hosted activity. Every
     * early exit reports CLOSED with its own code: -7 when not set up, -5 for missing navigation
     * or a network error, -6 for an empty menu, -3 when already showing, and -8 for a launch or
     * server failure.
     */
    private fun internalShowPromotion(
        promotionViewType: Promotion.PromotionViewType,
        isForced: Boolean,
        menu: String?,
        giftPidList: ArrayList<Int>? = null,
        listener: Promotion.PromotionViewListener?
    ) {
        // The caller's method name, used only in the API callback logs.
        val method = LoggerImpl.getCallMethodName(2)
        if (!HiveLifecycle.isSdkSetup()) {
            listener?.onPromotionView(
                ResultAPI(
                    -7,
                    ResultAPI.Code.PromotionNotInitialized,
                    ""
                ), Promotion.PromotionViewResultType.CLOSED
            )
            return
        }

        // A quick early check. The news path claims the flag with compareAndSet, while the banner
        // path sets it only after the reply arrives and is checked again.
        if (!mShowingPromotion.get()) {
            val isOff: Boolean
            // isOff follows isForced only for news and notice; both banner types always build
            // their dialog with forced off. Example: NOTICE with isForced true maps to the NOTICE
            // web view type with isOff true.
            val promotionWebviewType = when (promotionViewType) {
                Promotion.PromotionViewType.BANNER -> {
                    isOff = false
                    Promotion.PromotionWebviewType.BANNER_DETAIL
                }

                Promotion.PromotionViewType.BANNERLEGACY -> {
                    isOff = false
                    Promotion.PromotionWebviewType.BANNER
                }

                Promotion.PromotionViewType.NOTICE -> {
                    isOff = isForced
                    Promotion.PromotionWebviewType.NOTICE
                }

                Promotion.PromotionViewType.NEWS -> {
                    isOff = isForced
                    Promotion.PromotionWebviewType.NEWS
                }
            }
            when (promotionViewType) {
                Promotion.PromotionViewType.NEWS, Promotion.PromotionViewType.NOTICE -> {
                    // Navigation is filled by requestNavigation, so news and notice cannot open
                    // until a refresh has succeeded.
                    if (NewsV2Activity.navigation == null) {
                        LoggerImpl.i("[Promotion] Navigation data is not set")
                        listener?.onPromotionView(
                            ResultAPI(
                                -5,
                                ResultAPI.Code.PromotionInvalidResponseData
                            ), Promotion.PromotionViewResultType.CLOSED
                        )
                        return
                    }
                    if (NewsV2Activity.navigation?.menuList?.size == 0) {
                        LoggerImpl.i("[Promotion] Navigation's menu list is empty")
                        listener?.onPromotionView(
                            ResultAPI(
                                -6,
                                ResultAPI.Code.PromotionShowDialogFail
                            ), Promotion.PromotionViewResultType.CLOSED
                        )
                        return
                    }
                    // A non-forced view stays hidden for the rest of the day once its force
                    // listener has saved today's stamp under offautonews or offautonotice. The
                    // listener still gets a success result with CLOSED.
                    val nowDate = getTodayYearMonthDate()

                    if (!isForced && (nowDate == getForceTime(promotionViewType))) {
                        LoggerImpl.i("[Promotion] News ui is closed. because force button is checked")
                        listener?.onPromotionView(
                            ResultAPI(),
                            Promotion.PromotionViewResultType.CLOSED
                        )
                        return
                    }
                    // compareAndSet claims the flag atomically, so when two calls race, only one
                    // opens the activity and the other gets -3.
                    if (mShowingPromotion.compareAndSet(false, true)) {
                        LoggerImpl.i("Call Promotion.showPromotion(PromotionViewType: ${promotionViewType.name})")
                        NewsV2Activity.setBasePostData(PromotionNetwork.putPromotionBasePostData(JSONObject()))
                        // The force listener saves today's stamp under the key for this view type,
                        // and the same-day check above reads that key on later non-forced calls.
                        NewsV2Activity.setOnForceListener {
                            saveForceTime(
                                if (promotionViewType == Promotion.PromotionViewType.NEWS) "news" else "notice"
                            )
                        }
                        NewsV2Activity.setOnButtonClickedListener { }
                        NewsV2Activity.setOnMenuListener { }
                        // Fires on visibility changes. Only the first hide flips the flag back and
                        // reports CLOSED, so repeated hide events produce a single callback.
                        NewsV2Activity.setOnViewListener { isShowing ->
                            if (!isShowing && mShowingPromotion.compareAndSet(true, false)) {
                                listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
                            }
                        }

                        // A list passed by the caller wins. Otherwise the complete array of the
                        // additional info is read, and any parse failure leaves the list empty.
                        // Example: additional info {"complete":[3,7]} yields [3, 7].
                        val giftPidList = giftPidList ?: ArrayList<Int>().also { arrayList ->
                            runCatching {
                                JSONObject(PromotionNetwork.additionalInfo)
                                    .optJSONArray("complete")?.also { array ->
                                        for (i in 0 until array.length()) {
                                            arrayList.add(array.optInt(i))
                                        }
                                    }
                            }
                        }

                        NewsV2Activity.setGiftPidList(giftPidList)

                        // Scheme links tapped inside the news view come back through
                        // processPromotionScheme, the same router the dialogs use.
                        NewsV2Activity.setSchemeEventFunc { hiveScheme ->
                            processPromotionScheme(hiveScheme)
                        }

                        // WebChromeClient 전달
                        val promotionWebChromeClient = PromotionWebChromeClient()
                        NewsV2Activity.setPromotionWebChromeClient(promotionWebChromeClient)

                        val intent = Intent(HiveActivity.recentActivity, NewsV2Activity::class.java)
                        val landMode =
                            if (promotionViewType == Promotion.PromotionViewType.NOTICE) "notice"
                            else "news"

                        // The orientation at launch time travels in the parcel together with
                        // isOff, the land mode and the menu.
                        val isPortraitOrientation =
                            Util.isPortrait(HiveActivity.recentActivity)

                        val bundle = Bundle()
                        bundle.putParcelable("data", NewsV2Activity.Data(isOff, landMode, menu, isPortraitOrientation))
                        intent.putExtra("bundle", bundle)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

                        // startActivity can throw, for example when the activity isn't declared.
                        // In that case the flag is released so later shows aren't blocked. OPENED
                        // is reported as soon as the intent has been sent, not when the view has
                        // drawn.
                        runCatching {
                            HiveActivity.recentActivity.startActivity(intent)
                        }.onFailure {
                            mShowingPromotion.getAndSet(false)
                            listener?.onPromotionView(
                                ResultAPI(
                                    -8,
                                    ResultAPI.Code.PromotionShowDialogFail
                                ), Promotion.PromotionViewResultType.CLOSED
                            )
                        }.onSuccess {
                            listener?.onPromotionView(
                                ResultAPI(),
                                Promotion.PromotionViewResultType.OPENED
                            )
                        }
                    } else {
                        val eventMesage =
                            "Already call Promotion.showPromotion(PromotionViewType: ${promotionViewType.name})"

                        LoggerImpl.i(eventMesage)

                        listener?.onPromotionView(
                            ResultAPI(
                                -3,
                                ResultAPI.Code.PromotionAlreadyShowing,
                                eventMesage
                            ), Promotion.PromotionViewResultType.CLOSED
                        )
                        return
                    }
                }

                else -> PromotionNetwork.init(
                    contentKey = null,
                    webViewType = promotionWebviewType,
                    forced = isForced
                ) { response, _, webViewInfoList ->
                    if (response.response.result.isFailure) {
                        // The transport result is checked before the server result. A request
                        // failure gives -5 PromotionNetworkError, and a server error gives -8 with
                        // the server's message.
                        LoggerImpl.w("[Promotion::showPromotion] request failed")
                        LoggerImpl.apiCallbackLog(Promotion.TAG, method, response.response.result.toString())
                        listener?.onPromotionView(
                            ResultAPI(
                                -5,
                                ResultAPI.Code.PromotionNetworkError
                            ), Promotion.PromotionViewResultType.CLOSED
                        )
                    } else if (response.response.isFailure) {
                        LoggerImpl.w("[Promotion::showPromotion] response failed")
                        val errorResponse =
                            ResultAPI(
                                -8,
                                ResultAPI.Code.PromotionServerResponseError,
                                response.response.resultMessage
                            )
                        LoggerImpl.apiCallbackLog(Promotion.TAG, method, errorResponse.toString())
                        listener?.onPromotionView(
                            errorResponse, Promotion.PromotionViewResultType.CLOSED
                        )
                    } else {
                        LoggerImpl.d("[Promotion::showPromotion] response success")
                        // The flag is checked again because another view may have opened while
                        // this request was in flight.
                        if (mShowingPromotion.get()) {
                            val eventMesage = "Duplicated Call of : $method"
                            listener?.onPromotionView(
                                ResultAPI(
                                    -3,
                                    ResultAPI.Code.PromotionAlreadyShowing,
                                    eventMesage
                                ), Promotion.PromotionViewResultType.CLOSED
                            )
                            return@init
                        } else if (webViewInfoList.isEmpty()) {
                            // An empty list means there is nothing to show for now, and it is
                            // reported as a success CLOSED rather than as an error.
                            LoggerImpl.d("[Promotion::showPromotion] WebViewInfo is null or empty.")
                            listener?.onPromotionView(
                                ResultAPI(),
                                Promotion.PromotionViewResultType.CLOSED
                            )
                            return@init
                        }

                        // Cleared again by needDialogClosed in the listener below. If
                        // that callback never comes, later shows keep failing with AlreadyShowing.
                        mShowingPromotion.set(true)

                        val intent = Intent().apply {
                            putExtra("hive_ui_activity_child_style", "Promotion")
                        }
                        // The host's lifecycle owns the dialog. onCreate builds it, onDestroy
                        // dismisses it and drops the reference, and configuration changes are
                        // forwarded to it.
                        HiveUiActivity.launch(
                            HiveActivity.recentActivity,
                            intent,
                            object : OnActivityLifecycle() {

                                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                                    // Closing clears every showing flag, not only
                                    // mShowingPromotion, and then finishes the host, whose
                                    // onDestroy dismisses the dialog.
                                    val promotionDialogListener = ViewDialogListener(method, listener) {
                                        LoggerImpl.i("[Promotion] PromotionDialog closed!!")
                                        mShowingPromotion.set(false) // Banner, News, Notice
                                        mShowingOfferwall = false  // Offerwall
                                        mShowingReview = false     // Review
                                        mShowingExit = false       // Exit
                                        activity.finish()
                                    }
                                    mPromotionDialogListener = promotionDialogListener

                                    // Creation is posted to the main thread. The Promotion style
                                    // is applied to the host's theme before the dialog is built,
                                    // and the dialog takes HiveActivity.recentActivity as its
                                    // context.
                                    Android.runOnMainThread {
                                        activity.theme.applyStyle(
                                            Resource.getHiveStyleId(
                                                HiveActivity.recentActivity,
                                                "Promotion"
                                            ), true
                                        )
                                        // The builder receives the converted web view list, scheme
                                        // routing, per-view post data and the server's
                                        // don't-show-again period, and show runs right after
                                        // build.
                                        mPromotionDialog = PromotionDialog.Builder(
                                            HiveActivity.recentActivity, convertWebViewInfoList(
                                                webViewInfoList
                                            ), promotionDialogListener
                                        ).setForced(isOff)
                                            .setImageBannerListener(PromotionImplInternalShowPromotionListener())
                                            .setSchemeEventFunc { hiveScheme ->
                                                processPromotionScheme(
                                                    hiveScheme
                                                )
                                            }
                                            .setGeneratePostDataFunc { webViewInfo, forced ->
                                                generatePromotionViewPostData(
                                                    webViewInfo,
                                                    forced
                                                )
                                            }
                                            .setPromotionWebChromeClient(PromotionWebChromeClient())
                                            .setBannerDontShowAgainPeriod(response.response.dontShowAgainPeriod)
                                            .build().also { it.show() }
                                    }
                                }

                                // Dismissing here also covers a host that ends by some route other
                                // than the close callback.
                                override fun onDestroy(activity: Activity?) {
                                    mPromotionDialog?.dismiss()
                                    mPromotionDialog = null
                                }

                                override fun onConfigurationChanged(
                                    activity: Activity?,
                                    newConfig: Configuration?
                                ) {
                                    LoggerImpl.i("[Promotion] onConfigurationChanged()")
                                    mPromotionDialog?.onConfigurationChanged()
                                }
                            })
                    }
                }
            }
            // Sent for every call that passes the showing check, before the view has opened or the
            // network reply has arrived.
            AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.PROMOTION_BANNER)
        } else {
            LoggerImpl.w("[Promotion::showPromotion] already in progress")
            listener?.onPromotionView(
                ResultAPI(
                    -3,
                    ResultAPI.Code.PromotionAlreadyShowing,
                    "[Promotion::showPromotion] already in progress"
                ), Promotion.PromotionViewResultType.CLOSED
            )
        }
    }

    /**
     * Shows server-defined content for a content key. A blank key returns with no callback at all.
     * Board and view requests are recorded with PromotionBadgeManager before the request, and
     * every type is requested with forced true. DIRECT may show without a host activity; every
     * other type is hosted.
     */
    override fun showCustomContents(promotionCustomType: Promotion.PromotionCustomType, contentKey: String?, isHiveUiActivity: Boolean, listener: Promotion.PromotionViewListener?) {
        val method = LoggerImpl.getCallMethodName(2)

        if (!HiveLifecycle.isSdkSetup()) {
            listener?.onPromotionView(
                ResultAPI(
                    -7,
                    ResultAPI.Code.PromotionNotInitialized,
                    ""
                ), Promotion.PromotionViewResultType.CLOSED
            )
            return
        }

        if (contentKey.isNullOrBlank()) {
            LoggerImpl.w("[Promotion::showCustomContents] request failed : content_key is empty")
            return
        }

        if (!mShowingPromotion.get()) {
            val webViewType = when (promotionCustomType) {
                Promotion.PromotionCustomType.SPOT -> Promotion.PromotionWebviewType.SPOT
                Promotion.PromotionCustomType.DIRECT -> Promotion.PromotionWebviewType.DIRECT
                Promotion.PromotionCustomType.BOARD -> {
                    PromotionBadgeManager.memorizeContentsRequest(
                        Promotion.PromotionBadgeTarget.CUSTOMBOARD,
                        contentKey
                    )
                    Promotion.PromotionWebviewType.CUSTOM_BOARD
                }
                Promotion.PromotionCustomType.VIEW -> {
                    PromotionBadgeManager.memorizeContentsRequest(
                        Promotion.PromotionBadgeTarget.CUSTOMVIEW,
                        contentKey
                    )
                    Promotion.PromotionWebviewType.CUSTOM_VIEW
                }
            }

            // Checks run in a fixed order: transport failure gives -5, server failure gives -8, an
            // empty list gives a success CLOSED, and only then comes the duplicate check with -3.
            // So an empty reply never reports a duplicate.
            PromotionNetwork.init(
                contentKey = contentKey,
                webViewType = webViewType,
                forced = true
            ) { response, _, webViewInfoList ->
                if (response.response.result.isFailure) {
                    LoggerImpl.w("[Promotion::showCustomContents] request failed")
                    LoggerImpl.apiCallbackLog(Promotion.TAG, method, response.response.result.toString())
                    listener?.onPromotionView(
                        ResultAPI(
                            -5,
                            ResultAPI.Code.PromotionNetworkError
                        ), Promotion.PromotionViewResultType.CLOSED
                    )
                    return@init
                } else if (response.response.isFailure) {
                    LoggerImpl.w("[Promotion::showCustomContents] response failed")
                    val errorResponse = ResultAPI(
                        -8,
                        ResultAPI.Code.PromotionServerResponseError,
                        response.response.resultMessage
                    )
                    LoggerImpl.apiCallbackLog(Promotion.TAG, method, errorResponse.toString())
                    listener?.onPromotionView(
                        errorResponse, Promotion.PromotionViewResultType.CLOSED
                    )
                    return@init
                } else if (webViewInfoList.isEmpty()) {
                    LoggerImpl.i("[Promotion::showCustomContents] response success. WebViewInfo is null or empty.")
                    listener?.onPromotionView(
                        ResultAPI(),
                        Promotion.PromotionViewResultType.CLOSED
                    )
                    return@init
                } else if (mShowingPromotion.get()) {
                    LoggerImpl.w("[Promotion::showCustomContents] Already showing")
                    val eventMesage = "API Call Duplicated : $method"
                    listener?.onPromotionView(
                        ResultAPI(
                            -3,
                            ResultAPI.Code.PromotionAlreadyShowing,
                            eventMesage
                        ), Promotion.PromotionViewResultType.CLOSED
                    )
                    return@init
                }

                LoggerImpl.i("[Promotion::showCustomContents] success")
                // Set only after all checks pass. In the hostless branch, the close callback below
                // clears it again.
                mShowingPromotion.set(true)

                // Only DIRECT honours the caller's choice; SPOT, BOARD and VIEW are always put in
                // a host. Example: DIRECT with false shows over the current activity, while BOARD
                // with false still launches a host.
                val isHiveUiActivity = isHiveUiActivity ||
                        promotionCustomType != Promotion.PromotionCustomType.DIRECT

                if (isHiveUiActivity) {
                    val intent = Intent().apply {
                        val appearance = webViewInfoList[0].appearance
                        // The first web view's appearance decides. The fullscreen and classic
                        // types add the clear-background extra for the host.
                        if (appearance?.type == "fullscreen" || appearance?.type == "classic") {
                            putExtra("hive_ui_clear_background", true)
                        }
                        putExtra("hive_ui_activity_child_style", "Promotion")
                    }
                    HiveUiActivity.launch(
                        HiveActivity.recentActivity,
                        intent,
                        PromotionCustomContentsLifecycle(webViewInfoList, response, method, listener, promotionCustomType, contentKey))
                } else {
                    // Without a host activity the dialog is shown over
                    // HiveActivity.recentActivity. There is no onDestroy here to dismiss it, so
                    // closing relies on needDialogClosed.
                    val promotionDialogListener = ViewDialogListener(method, listener) {
                        LoggerImpl.i("[Promotion] PromotionDialog closed!!")
                        mShowingPromotion.set(false) // Direct
                        mShowingOfferwall = false  // Offerwall
                        mShowingReview = false     // Review
                        mShowingExit = false       // Exit
                        // The dialog is shown over the game's activity, so it is dismissed here.
                        mPromotionDialog?.dismiss()
                        mPromotionDialog = null
                    }
                    mPromotionDialogListener = promotionDialogListener
                    // Styled and shown on the main thread like the hosted path, but forced is
                    // always true for custom contents, and the dialog sits over
                    // HiveActivity.recentActivity.
                    Android.runOnMainThread {
                        HiveActivity.recentActivity.theme.applyStyle(
                            Resource.getHiveStyleId(
                                HiveActivity.recentActivity,
                                "Promotion"
                            ), true
                        )
                        mPromotionDialog = PromotionDialog.Builder(
                            HiveActivity.recentActivity, convertWebViewInfoList(
                                webViewInfoList
                            ), promotionDialogListener
                        )
                            .setForced(true)
                            .setSchemeEventFunc { hiveScheme ->
                                processPromotionScheme(
                                    hiveScheme
                                )
                            }
                            .setGeneratePostDataFunc { webViewInfo, forced ->
                                generatePromotionViewPostData(
                                    webViewInfo,
                                    forced
                                )
                            }
                            .setPromotionWebChromeClient(PromotionWebChromeClient())
                            .setBannerDontShowAgainPeriod(response.response.dontShowAgainPeriod)
                            .build().also { it.show() }
                    }
                }
            }
        } else {
            LoggerImpl.w("[Promotion::showCustomContents] already in progress")
            listener?.onPromotionView(
                ResultAPI(
                    -3,
                    ResultAPI.Code.PromotionAlreadyShowing,
                    "[Promotion::showCustomContents] already in progress"
                ), Promotion.PromotionViewResultType.CLOSED
            )
        }
    }

    /**
     * Fetches the offerwall view and shows it in a host with a clear background. Unlike the banner
     * path it ignores mShowingPromotion; its own flag blocks only a second offerwall.
     */
    override fun showOfferwall(listener: Promotion.PromotionViewListener?) {
        val method = LoggerImpl.getCallMethodName(2)

        if (!HiveLifecycle.isSdkSetup()) {
            listener?.onPromotionView(
                ResultAPI(
                    -7,
                    ResultAPI.Code.PromotionNotInitialized,
                    ""
                ), Promotion.PromotionViewResultType.CLOSED
            )
            return
        }

        PromotionNetwork.init(
            contentKey = null,
            webViewType = Promotion.PromotionWebviewType.OFFERWALL,
            forced = true
        ) { response, _, webViewInfoList ->
            if (response.response.result.isFailure) {
                LoggerImpl.w("[Promotion::showOfferwall] request failed")
                LoggerImpl.apiCallbackLog(Promotion.TAG, method, response.response.result.toString())
                listener?.onPromotionView(
                    ResultAPI(
                        -5,
                        ResultAPI.Code.PromotionNetworkError
                    ), Promotion.PromotionViewResultType.CLOSED
                )
                return@init
            } else if (response.response.isFailure) {
                LoggerImpl.w("[Promotion::showOfferwall] response failed")
                val errorResponse = ResultAPI(
                    -8,
                    ResultAPI.Code.PromotionServerResponseError,
                    response.response.resultMessage
                )
                LoggerImpl.apiCallbackLog(Promotion.TAG, method, errorResponse.toString())
                listener?.onPromotionView(
                    errorResponse, Promotion.PromotionViewResultType.CLOSED
                )
                return@init
            }

            LoggerImpl.i("[Promotion::showOfferwall] success")
            // Here the duplicate check runs before the empty-list check, the reverse of the order
            // in showCustomContents.
            if (mShowingOfferwall) {
                val eventMesage = "Duplicated Call of : $method"
                listener?.onPromotionView(
                    ResultAPI(
                        -3,
                        ResultAPI.Code.PromotionAlreadyShowing,
                        eventMesage
                    ), Promotion.PromotionViewResultType.CLOSED
                )
                return@init

            }

            if (webViewInfoList.isEmpty()) {
                LoggerImpl.d("[Promotion::showOfferwall] WebViewInfo is null or empty.")
                listener?.onPromotionView(
                    ResultAPI(),
                    Promotion.PromotionViewResultType.CLOSED
                )
                return@init
            }

            // Set before the state is written and the host launched, so a second reply arriving
            // meanwhile is refused.
            mShowingOfferwall = true

            // promotion.offerwall_state 프로퍼티 기록..
            Property.INSTANCE.setValue("promotion.offerwall_state", "${webViewInfoList[0].state}")
            // Refreshes the stored offerwall state from the first entry on every successful show,
            // under the same key that initialize writes.
            Property.INSTANCE.writeProperties()

            val intent = Intent().apply {
                putExtra("hive_ui_clear_background", true)
                putExtra("hive_ui_activity_child_style", "Promotion")
            }

            HiveUiActivity.launch(
                HiveActivity.recentActivity,
                intent,
                ShowOfferwallActivityLifecycle(webViewInfoList, method, listener))
        }
    }

    /**
     * Requests review settings, then internalShowReview decides between no dialog, the legacy
     * dialog and the custom dialog. Only a transport failure is reported here, as -5. Any other
     * reply goes on to the state check.
     */
    override fun showReview(listener: Promotion.PromotionViewListener?) {
        val method = LoggerImpl.getCallMethodName(2)

        if (!HiveLifecycle.isSdkSetup()) {
            listener?.onPromotionView(
                ResultAPI(
                    -7,
                    ResultAPI.Code.PromotionNotInitialized,
                    ""
                ), Promotion.PromotionViewResultType.CLOSED
            )
            return
        }

        PromotionNetwork.review { review ->
            if (review.response.result.isFailure) {
                LoggerImpl.w("[Promotion::showReview] request failed")
                LoggerImpl.apiCallbackLog(Promotion.TAG, method, review.response.result.toString())
                listener?.onPromotionView(
                    ResultAPI(
                        -5,
                        ResultAPI.Code.PromotionNetworkError
                    ),
                    Promotion.PromotionViewResultType.CLOSED
                )
                return@review

            }

            LoggerImpl.i("[Promotion::showReview] request success")

            internalShowReview(review, listener)
        }
    }

    /**
     * A state other than 1 means no review is due and reports Success with the message CLOSE and
     * CLOSED. A useCustomReview of 0 selects the legacy dialog, and any other value selects the
     * custom one. The listener is null when showNativeReview falls back here.
     */
    private fun internalShowReview(
        review: Review,
        listener: Promotion.PromotionViewListener? = null
    ) {
        LoggerImpl.i("[Promotion] Call internalShowReview")

        val method = LoggerImpl.getCallMethodName(2)
        if (review.response.state != 1) {
            LoggerImpl.w("[Promotion::showReview] response state is not 1(true)")
            val closeResponse = ResultAPI(
                ResultAPI.Code.Success,
                "CLOSE"
            )
            LoggerImpl.apiCallbackLog(Promotion.TAG, method, closeResponse.toString())
            listener?.onPromotionView(closeResponse, Promotion.PromotionViewResultType.CLOSED)
            return
        }

        if (review.response.useCustomReview == 0) {
            showHiveLegacyReview(review, listener)
        } else {
            showHiveCustomReview(review, listener)
        }

    }

    /**
     * The legacy dialog needs a url, a title and a message. If any of them is blank, the result is
     * -8 PromotionInvalidResponseData carrying the whole reply. Otherwise the dialog runs in a
     * host, and its three buttons are logged as ok, next or no.
     */
    private fun showHiveLegacyReview(
        review: Review,
        listener: Promotion.PromotionViewListener? = null
    ) {
        val method = LoggerImpl.getCallMethodName(2)
        if (review.response.url.isBlank() || review.response.labelTitle.isBlank() || review.response.labelMsg.isBlank()) {
            LoggerImpl.w("[Promotion::showReview] response data error")
            val errorResponse = ResultAPI(
                -8,
                ResultAPI.Code.PromotionInvalidResponseData,
                review.toString()
            )
            LoggerImpl.apiCallbackLog(Promotion.TAG, method, errorResponse.toString())
            listener?.onPromotionView(
                errorResponse, Promotion.PromotionViewResultType.CLOSED
            )
        } else {
            if (mShowingReview) {
                val eventMesage = "Duplicated Call of : $method"
                val errorResponse = ResultAPI(
                    -3,
                    ResultAPI.Code.PromotionAlreadyShowing,
                    eventMesage
                )
                listener?.onPromotionView(
                    errorResponse, Promotion.PromotionViewResultType.CLOSED
                )
            } else {
                mShowingReview = true

                val intent = Intent().apply {
                    putExtra("hive_ui_activity_child_style", "Promotion")
                }
                HiveUiActivity.launch(
                    HiveActivity.recentActivity,
                    intent,
                    object : OnActivityLifecycle() {
                        // Held per host, so that onDestroy and configuration changes reach the
                        // same dialog instance.
                        var reviewDialog: PromotionReviewDialog? = null

                        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                            super.onCreate(activity, savedInstanceState)
                            // Each choice is logged with its button and reported as CLOSED; the
                            // host activity ends with the dialog.
                            val close = { userSelected: String ->
                                logReview(userSelected)
                                LoggerImpl.apiCallbackLog(Promotion.TAG, method, userSelected)
                                mShowingReview = false
                                listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
                                activity.finish()
                            }
                            val reviewListener = object : PromotionReviewDialog.PromotionReviewDialogListener {
                                override fun onDialogShow() {
                                    listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.OPENED)
                                }
                                // The strings ok, next and no are what logReview sends and what
                                // the callback log records for each button.
                                override fun onReview() = close("ok")
                                override fun onNext() = close("next")
                                override fun onCancel() = close("no")
                            }
                            // Button labels come from the app's resources; only the title, the
                            // message and the url come from the reply.
                            val res = activity.resources
                            val reviewModel = com.galvivo.promotion.ui.model.Review(
                                title = review.response.labelTitle,
                                msg = review.response.labelMsg,
                                ok = res.getString(R.string.hive_promotion_review_button_right),
                                next = res.getString(R.string.hive_promotion_review_time),
                                no = res.getString(R.string.hive_promotion_review_button_left),
                                url = review.response.url
                            )
                            reviewDialog = PromotionReviewDialog(activity, reviewModel, reviewListener).also { it.show() }
                        }

                        // Also clears the flag when the host is destroyed without any button
                        // press.
                        override fun onDestroy(activity: Activity) {
                            reviewDialog?.dismiss()
                            reviewDialog = null
                            mShowingReview = false
                            super.onDestroy(activity)
                        }

                        override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
                            super.onConfigurationChanged(activity, newConfig)
                            LoggerImpl.i("[Promotion] onConfigurationChanged()")
                            reviewDialog?.onConfigurationChanged(activity, newConfig)
                        }
                    })
            }
        }
    }

    /**
     * The custom dialog needs the customReview block and a review button url. It is shown directly
     * over HiveActivity.recentActivity with no host. The positive button starts the native review,
     * and the negative one opens the custom button url when there is one.
     */
    private fun showHiveCustomReview(
        review: Review,
        listener: Promotion.PromotionViewListener? = null
    ) {
        val customReviewInfo = review.response.customReview
        if(customReviewInfo == null || customReviewInfo.reviewButtonUrl == null) {
            LoggerImpl.w("[Promotion::showReview] showHiveCustomReview response data error")
            val errorResponse = ResultAPI(
                -8,
                ResultAPI.Code.PromotionInvalidResponseData,
                review.toString()
            )
            listener?.onPromotionView(
                errorResponse, Promotion.PromotionViewResultType.CLOSED
            )
        } else {
            if (mShowingReview) {
                val eventMesage = "Duplicated Call of : ${LoggerImpl.getCallMethodName(2)}"
                listener?.onPromotionView(
                    ResultAPI(
                        -3,
                        ResultAPI.Code.PromotionAlreadyShowing,
                        eventMesage
                    ), Promotion.PromotionViewResultType.CLOSED
                )
            } else {
                mShowingReview = true

                // imageAlignmentRight arrives as an int, and only 1 means right-aligned.
                val customReview = CustomReview(
                    customReviewInfo.title,
                    customReviewInfo.msg,
                    customReviewInfo.portImage,
                    customReviewInfo.landImage,
                    customReviewInfo.imageAlignmentRight == 1,
                    customReviewInfo.customButtonMsg,
                    customReviewInfo.customButtonUrl,
                    customReviewInfo.reviewButtonMsg,
                    customReviewInfo.reviewButtonUrl
                )

                // There is no host here, so there is no onDestroy to clear mShowingReview; each of
                // the three callbacks below clears it instead.
                val customReviewDialog = PromotionCustomReview(HiveActivity.recentActivity, customReview)
                customReviewDialog.show(object : PromotionCustomReviewListener {
                    override fun onDialogShow() {
                        listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.OPENED)
                    }

                    // The caller hears CLOSED before the native review request starts. The click
                    // is logged with the review button's label.
                    override fun onPositiveButtonClicked() {
                        mShowingReview = false
                        listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
                        // positive action. show native review
                        showNativeReview()
                        logReview(customReviewInfo.reviewButtonMsg)
                    }

                    override fun onNegativeButtonClicked() {
                        mShowingReview = false
                        listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
                        // negative action. open customButtonUrl
                        customReviewInfo.customButtonUrl?.let { buttonUrl ->
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(buttonUrl))
                            HiveActivity.recentActivity.startActivity(intent)
                        }
                        logReview(customReviewInfo.customButtonMsg)
                    }

                    // A dismissal without any button press also clears the flag and reports
                    // CLOSED.
                    override fun onDismiss() {
                        mShowingReview = false
                        listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
                    }
                })
            }
        }

    }

    /**
     * Takes a fresh review reply on each call. On a google or google_vn market with Play Services
     * available, it launches the in-app review flow of the GoogleInAppReview module. Otherwise it
     * falls back to internalShowReview with no listener, so that dialog reports to nobody. A
     * failed reply returns silently.
     */
    override fun showNativeReview() {
        LoggerImpl.i("[Promotion] Call showNativeReview")
        if (!HiveLifecycle.isSdkSetup()) {
            LoggerImpl.d("[Promotion::showNativeReview] is not initialize")
            return
        }

        PromotionNetwork.review { review ->
            if(review.response.isFailure){
                LoggerImpl.w("[Promotion::showNativeReview] response is failed")
                return@review
            }

            val isMatchMarket =
                (review.response.market == "google" || review.response.market == "google_vn")
            // Marker 가 google/*, Google Play Services 를 사용 가능 일 때 InApp Review 실행.
            // 아닐 때, legacy review 실행.
            if (isMatchMarket && Android.isGooglePlayServicesAvailable(HiveActivity.recentActivity, false)) {
                val googleInAppReview =
                    HiveModuleManager.getHiveModule(GoogleInAppReview::class.java.name) as? GoogleInAppReview
                // A missing module only logs a warning, and no fallback dialog is shown in that
                // case.
                if (googleInAppReview != null) {
                    googleInAppReview.launchReviewFlow(HiveActivity.recentActivity)
                    // The analytics REVIEW event is sent right after launchReviewFlow returns,
                    // whatever the user then does.
                    val eventMapForAnalytics =
                        mapOf(HiveKeys.KEY_category.value to "hive_native_review_request")
                    AnalyticsImpl.sendStandardEvent(AnalyticsProviderAdapter.StandardEventType.REVIEW, eventMapForAnalytics)
                } else {
                    LoggerImpl.w("[Promotion::showNativeReview] ::Extension_Google_Base is not included.")
                }
            } else {
                internalShowReview(review)
            }
        }
    }

    /**
     * Sends the chosen button label to the review click log. A null label is sent as an empty
     * string, and the reply is only logged.
     */
    internal fun logReview(userSelected: String?) {
        PromotionNetwork.reviewClick(userSelected.orEmpty()) { response ->
            if(response.response.isFailure){
                LoggerImpl.w("[Promotion::logReview] request failed")
            } else {
                LoggerImpl.i("[Promotion::logReview] success")
            }
        }
    }

    /**
     * Shows the exit popup from the moreGames reply inside a host. No SDK setup check runs here.
     * Only a transport failure is reported, as -5, with the whole reply as its message.
     */
    override fun showExit(listener: Promotion.PromotionViewListener?) {
        val method = LoggerImpl.getCallMethodName(2)
        PromotionNetwork.moreGames { response ->
            if (response.response.result.isFailure) {
                LoggerImpl.w("[Promotion::showExit] request failed")
                val errorResponse = ResultAPI(
                    -5,
                    ResultAPI.Code.PromotionNetworkError,
                    response.toString()
                )
                LoggerImpl.apiCallbackLog(Promotion.TAG, method, errorResponse.toString())
                listener?.onPromotionView(
                    errorResponse, Promotion.PromotionViewResultType.CLOSED
                )
                return@moreGames

            }

            LoggerImpl.i("[Promotion::showExit] success")
            if (mShowingExit) {
                val eventMesage = "Duplicated Call of : $method"
                listener?.onPromotionView(
                    ResultAPI(
                        -3,
                        ResultAPI.Code.PromotionAlreadyShowing,
                        eventMesage
                    ), Promotion.PromotionViewResultType.CLOSED
                )
                return@moreGames

            }

            // Set before the host launches; the dismiss listener and onDestroy both clear it.
            mShowingExit = true

            val intent = Intent().apply {
                putExtra("hive_ui_activity_child_style", "Promotion")
            }
            HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle() {
                // The popup is held per host and rebuilt on configuration change, so it is kept in
                // a var.
                var exitDialog: PromotionPopupDialog? = null

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    exitDialog = createExitDialog(activity, response, method, listener).also { it.show() }
                }

                override fun onDestroy(activity: Activity) {
                    exitDialog?.dismiss()
                    exitDialog = null
                    mShowingExit = false
                    super.onDestroy(activity)
                }

                override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
                    super.onConfigurationChanged(activity, newConfig)
                    // Rebuilt for the new configuration; the dismiss of the old one reports nothing.
                    exitDialog?.setOnDismissListener(null)
                    exitDialog?.dismiss()
                    exitDialog = createExitDialog(activity, response, method, listener).also { it.show() }
                }
            })
        }
    }

    /**
     * The exit popup from the moreGames reply: "exit" reports NEED_TO_EXIT, "more" opens the
     * reply's url, and closing reports CLOSED. Each choice is logged and ends the host activity.
     */
    private fun createExitDialog(
        activity: Activity,
        moreGames: MoreGames,
        method: String,
        listener: Promotion.PromotionViewListener?
    ): PromotionPopupDialog {
        // Texts come from the reply's content object; a missing key gives an empty string through
        // optString.
        val content = moreGames.response.contentJSONObject
        // Starts as cancel, so a dismissal with no button choice reports cancel. Each button
        // overwrites it, and only exit turns into NEED_TO_EXIT. Example: tapping more opens the
        // url and records more, and the dismissal then reports CLOSED.
        var choice = "cancel"
        val builder = PromotionPopupDialog.Builder(activity)
        builder.setTitle(content.optString("title"))
        builder.setMessage(content.optString("message"))
        builder.setCloseButton(content.optString("button_cancel")) { choice = "cancel" }
        // The more button exists only when the reply has a non-blank url, and that url opens
        // through startActivityCatching.
        if (content.optString("url").isNotBlank()) {
            builder.setSubButton(content.optString("button_more")) {
                choice = "more"
                activity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(content.optString("url"))))
            }
        }
        builder.setMainButton(content.optString("button_exit")) { choice = "exit" }
        return builder.create().apply {
            setCancelable(true)
            // Runs on every dismissal. It logs the choice to the server, clears the flag, reports
            // to the caller and ends the host. The configuration path removes this listener before
            // dismissing, so a rebuild doesn't fire it.
            setOnDismissListener {
                logExit(choice)
                mShowingExit = false
                LoggerImpl.apiCallbackLog(Promotion.TAG, method, choice)
                listener?.onPromotionView(
                    ResultAPI(),
                    if (choice == "exit") Promotion.PromotionViewResultType.NEED_TO_EXIT
                    else Promotion.PromotionViewResultType.CLOSED
                )
                activity.finish()
            }
            setOnShowListener {
                listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.OPENED)
            }
        }
    }

    /**
     * Sends the exit popup choice. A null choice goes as an empty string, and the reply is only
     * logged.
     */
    internal fun logExit(userSelected: String?) {
        PromotionNetwork.moreGamesClick(userSelected.orEmpty()) { response ->
            if(response.response.isFailure){
                LoggerImpl.w("[Promotion::logExit] request failed")
                return@moreGamesClick
            }

            LoggerImpl.i("[Promotion::logExit] success")
        }
    }

    /**
     * Reports a finished video for the pid. Nothing waits on the reply.
     */
    private fun logVideoEnd(pid: Int) {
        PromotionNetwork.videoEnd(pid) { response ->
            if(response.response.isFailure) {
                LoggerImpl.w("[Promotion::logVideoEnd] request failed")
            } else {
                LoggerImpl.d("[Promotion::logVideoEnd] success")
            }
        }
    }

    /**
     * Reports a video closed early, with how it ended, the error text and the run time in seconds.
     */
    private fun logVideoClose(pid: Int, type: String, errorMessage: String, runtime: Int) {
        PromotionNetwork.videoClose(pid, type, errorMessage, runtime) { response ->
            if(response.response.isFailure) {
                LoggerImpl.w("[Promotion::logVideoClose] request failed")
            } else {
                LoggerImpl.d("[Promotion::logVideoClose] success")
            }
        }
    }

    /**
     * Returns the url and post data that each view would load, without showing anything. Every
     * entry carries forced on. Failures are delivered on the reply's thread, while success is
     * posted to the main looper.
     */
    override fun getViewInfo(promotionCustomType: Promotion.PromotionCustomType, contentKey: String, listener: Promotion.PromotionViewInfoListener?) {
        val method = LoggerImpl.getCallMethodName(2)

        if (!HiveLifecycle.isSdkSetup()) {
            listener?.onReceiveInfo(
                ResultAPI(
                    -7,
                    ResultAPI.Code.PromotionNotInitialized,
                    ""
                ), null
            )
            return
        }

        val webViewType = when (promotionCustomType) {
            Promotion.PromotionCustomType.SPOT -> Promotion.PromotionWebviewType.SPOT
            Promotion.PromotionCustomType.DIRECT -> Promotion.PromotionWebviewType.DIRECT
            Promotion.PromotionCustomType.BOARD -> Promotion.PromotionWebviewType.CUSTOM_BOARD
            Promotion.PromotionCustomType.VIEW -> Promotion.PromotionWebviewType.CUSTOM_VIEW
        }

        PromotionNetwork.init(
            contentKey = contentKey,
            webViewType = webViewType,
            forced = true
        ) { response, _, webViewInfoList ->
            if (response.response.result.isFailure) {
                LoggerImpl.w("[Promotion::getViewInfo] request failed")
                LoggerImpl.apiCallbackLog(Promotion.TAG, method, response.response.result.toString())
                listener?.onReceiveInfo(
                    ResultAPI(
                        -5,
                        ResultAPI.Code.PromotionNetworkError
                    ), null
                )
                return@init
            } else if (response.response.isFailure) {
                LoggerImpl.w("[Promotion::getViewInfo] response failed")
                val errorResponse = ResultAPI(
                    -8,
                    ResultAPI.Code.PromotionServerResponseError
                )
                LoggerImpl.apiCallbackLog(Promotion.TAG, method, errorResponse.toString())
                listener?.onReceiveInfo(errorResponse, null)
                return@init
            }

            LoggerImpl.i("[Promotion::getViewInfo] success")
            val viewInfoList = ArrayList<Promotion.PromotionViewInfo>()

            // Builds one PromotionViewInfo per web view, in reply order.
            for (webViewInfo in webViewInfoList) {
                val promotionJsonObject = JSONObject().apply {
                    put(HiveKeys.KEY_content_key, webViewInfo.contentKey)
                    put(HiveKeys.KEY_pid, webViewInfo.pid)
                    put(HiveKeys.KEY_type_webview, webViewInfo.typeWebView)
                    put(HiveKeys.KEY_forced, "on")
                }

                // The base post data is built fresh for each entry, so each one carries only its
                // own promotion object with content key, pid and type.
                val resultPostData = PromotionNetwork.putPromotionBasePostData(JSONObject()).apply {
                    put(HiveKeys.KEY_promotion, promotionJsonObject)
                }

                viewInfoList.add(Promotion.PromotionViewInfo(webViewInfo.url, resultPostData.toString()))
            }

            val resultResponse = ResultAPI(
                ResultAPI.Code.Success,
                response.response.resultMessage
            )
            LoggerImpl.apiCallbackLog(Promotion.TAG, method, resultResponse.toString())
            Handler(Looper.getMainLooper()).post {
                listener?.onReceiveInfo(resultResponse, viewInfoList)
            }
        }
    }

    /**
     * Same lookup as getViewInfo, but by view type, and packed into the JSON that
     * combineViewInfoForMercury builds. Here forced follows isForced. The ID is passed through as
     * the showtype field.
     */
    fun getViewInfoWithViewTypeForMercury(mercuryViewID: Int, promotionViewType: Promotion.PromotionViewType, isForced: Boolean, listener: Promotion.PromotionViewInfoWithJSONListener?) {
        if (!HiveLifecycle.isSdkSetup()) {
            listener?.onReceiveInfo(
                ResultAPI(
                    -7,
                    ResultAPI.Code.PromotionNotInitialized,
                    ""
                ), null
            )
            return
        }

        // The same type mapping that internalShowPromotion uses, without its isOff rule.
        val promotionWebviewType = when (promotionViewType) {
            Promotion.PromotionViewType.BANNER -> Promotion.PromotionWebviewType.BANNER_DETAIL
            Promotion.PromotionViewType.NEWS -> Promotion.PromotionWebviewType.NEWS
            Promotion.PromotionViewType.NOTICE -> Promotion.PromotionWebviewType.NOTICE
            Promotion.PromotionViewType.BANNERLEGACY -> Promotion.PromotionWebviewType.BANNER
        }

        PromotionNetwork.init(contentKey = null,
            webViewType = promotionWebviewType,
            forced = isForced
        ) { response, count, webViewInfoList ->
            if (response.response.result.isFailure) {
                LoggerImpl.i("[Promotion::getViewInfoWithViewTypeForMercuryModule] request failed")
                listener?.onReceiveInfo(
                    ResultAPI(
                        -5,
                        ResultAPI.Code.PromotionNetworkError
                    ), null
                )
            } else {
                if (response.response.isFailure) {
                    LoggerImpl.i("[Promotion::getViewInfoWithViewTypeForMercuryModule] response failed")
                    val errorResponse =
                        ResultAPI(-8, ResultAPI.Code.PromotionServerResponseError)
                    listener?.onReceiveInfo(errorResponse, null)
                    return@init
                }

                LoggerImpl.i("[Promotion::getViewInfoWithViewTypeForMercuryModule] success")

                val resultJson = combineViewInfoForMercury(isForced, mercuryViewID, response, count, webViewInfoList)

                val resultResponse = ResultAPI(ResultAPI.Code.Success, response.response.resultMessage)
                Handler(Looper.getMainLooper()).post {
                    listener?.onReceiveInfo(resultResponse, resultJson)
                }
            }
        }
    }

    /**
     * Custom-type form of the same lookup. It always requests with forced true and writes forced
     * on into the post data.
     */
    fun getViewInfoWithCustomTypeForMercury(mercuryViewID: Int, promotionCustomType: Promotion.PromotionCustomType, content_key: String, listener: Promotion.PromotionViewInfoWithJSONListener?) {
        val method = LoggerImpl.getCallMethodName(2)

        if (!HiveLifecycle.isSdkSetup()) {
            listener?.onReceiveInfo(
                ResultAPI(
                    -7,
                    ResultAPI.Code.PromotionNotInitialized,
                    ""
                ), null
            )
            return
        }

        val webViewType = when (promotionCustomType) {
            Promotion.PromotionCustomType.SPOT -> Promotion.PromotionWebviewType.SPOT
            Promotion.PromotionCustomType.DIRECT -> Promotion.PromotionWebviewType.DIRECT
            Promotion.PromotionCustomType.BOARD -> Promotion.PromotionWebviewType.CUSTOM_BOARD
            Promotion.PromotionCustomType.VIEW -> Promotion.PromotionWebviewType.CUSTOM_VIEW
        }

        PromotionNetwork.init(
            contentKey = content_key,
            webViewType = webViewType,
            forced = true
        ) { response, count, webViewInfoList ->
            if (response.response.result.isFailure) {
                LoggerImpl.w("[Promotion::getViewInfoWithCustomTypeForMercuryModule] request failed")
                LoggerImpl.apiCallbackLog(Promotion.TAG, method, response.response.result.toString())
                listener?.onReceiveInfo(
                    ResultAPI(
                        -5,
                        ResultAPI.Code.PromotionNetworkError
                    ), null
                )
                return@init
            } else if (response.response.isFailure) {
                LoggerImpl.w("[Promotion::getViewInfoWithCustomTypeForMercuryModule] response failed")
                val errorResponse =
                    ResultAPI(-8, ResultAPI.Code.PromotionServerResponseError)
                LoggerImpl.apiCallbackLog(Promotion.TAG, method, errorResponse.toString())
                listener?.onReceiveInfo(errorResponse, null)
                return@init
            }

            LoggerImpl.i("[Promotion::getViewInfoWithCustomTypeForMercuryModule] success")

            val resultJson = combineViewInfoForMercury(true, mercuryViewID, response, count, webViewInfoList)

            val resultResponse = ResultAPI(ResultAPI.Code.Success, response.response.resultMessage)
            LoggerImpl.apiCallbackLog(Promotion.TAG, method, resultResponse.toString())
            Handler(Looper.getMainLooper()).post {
                listener?.onReceiveInfo(resultResponse, resultJson)
            }
        }
    }

    /**
     * Packs the reply as {customviewinfo: {url, postString, origin, showtype}}. url and postString
     * come from the first web view that supplies them, because the has checks skip later entries.
     * origin keeps every raw entry plus count and the reply's result fields. Example: two web
     * views and ID 5 give the first url and its post data, a webview array of two, and showtype
     * "5".
     */
    private fun combineViewInfoForMercury(isForced: Boolean, intMercuryViewID: Int, response: Init, count: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>): JSONObject {
        LoggerImpl.i("[Promotion::combineViewInfoForMercury]")

        val resultJSONObject = JSONObject()
        val webviewViewObjectJSONObject = JSONObject()
        val originJSONObject = JSONObject()
        val originJSONArray = JSONArray()

        for (webViewInfo in webViewInfoList) {
            // A failing entry is logged and skipped, and the remaining entries still go in.
            try {
                originJSONArray.put(webViewInfo.originJson)

                if (!webviewViewObjectJSONObject.has("url"))
                    webviewViewObjectJSONObject.put("url", webViewInfo.url)

                if (!webviewViewObjectJSONObject.has("postString")) {
                    val promotionJsonObject = JSONObject().apply {
                        put(HiveKeys.KEY_content_key, webViewInfo.contentKey)
                        put(HiveKeys.KEY_pid, webViewInfo.pid)
                        put(HiveKeys.KEY_type_webview, webViewInfo.typeWebView)
                        put(HiveKeys.KEY_forced, if (isForced) "on" else "off")
                    }

                    val resultPostData = PromotionNetwork.putPromotionBasePostData(JSONObject()).apply {
                        put(HiveKeys.KEY_promotion, promotionJsonObject)
                    }
                    webviewViewObjectJSONObject.put("postString", resultPostData.toString())
                }

            } catch (e: Exception) {
                LoggerImpl.w("[Promotion::combineViewInfoForMercury] viewInfoJson exception : $e")
            }
        }

        // An error here leaves a partly filled object, which is still returned.
        try {
            originJSONObject.put("webview", originJSONArray)
            originJSONObject.put("count", count)
            originJSONObject.put("result_code", response.response.resultCode)
            originJSONObject.put("result_message", response.response.resultMessage)
            originJSONObject.put("use_cutout", response.response.useCutout)
            webviewViewObjectJSONObject.put("origin", originJSONObject)

            webviewViewObjectJSONObject.put("showtype", "$intMercuryViewID")

            resultJSONObject.put("customviewinfo", webviewViewObjectJSONObject)

            LoggerImpl.iL("[Promotion::combineViewInfoForMercury] resultJson : $resultJSONObject")
            LoggerImpl.iR("[Promotion::combineViewInfoForMercury] resultJson")
        } catch (e: Exception) {
            LoggerImpl.w("[Promotion::combineViewInfoForMercury] resultJson exception : $e")
        }

        return resultJSONObject
    }

    /**
     * Fetches badges and keeps only well-formed ones. Success is posted to the main looper, while
     * failures are called on the reply's thread.
     */
    override fun getBadgeInfo(listener: Promotion.PromotionBadgeInfoListener?) {
        val method = LoggerImpl.getCallMethodName(2)

        if (!HiveLifecycle.isSdkSetup()) {
            listener?.onReceiveInfo(
                ResultAPI(
                    -7,
                    ResultAPI.Code.PromotionNotInitialized,
                    ""
                ), null
            )
            return
        }
        PromotionNetwork.badge { response ->
            val promotionBadgeList = ArrayList<Promotion.PromotionBadge>()
            if (response.response.result.isFailure) {
                LoggerImpl.w("[Promotion::getBadgeInfo] request failed")
                LoggerImpl.apiCallbackLog(Promotion.TAG, method, response.response.result.toString())
                listener?.onReceiveInfo(
                    ResultAPI(
                        -5,
                        ResultAPI.Code.PromotionNetworkError
                    ), null
                )
                return@badge
            } else if (response.response.isFailure) {
                LoggerImpl.w("[Promotion::getBadgeInfo] response failed")
                val errorResponse = ResultAPI(
                    -8,
                    ResultAPI.Code.PromotionServerResponseError,
                    response.response.toString()
                )
                LoggerImpl.apiCallbackLog(Promotion.TAG, method, errorResponse.toString())
                listener?.onReceiveInfo(errorResponse, null)
                return@badge
            }

            LoggerImpl.i("[Promotion::getBadgeInfo] success")

            response.response.badgeJsonArray?.let {
                for (idx in 0 until it.length()) {
                    // An entry is skipped when it isn't an object, names an unknown target, or
                    // lacks a contentsKey or a badgeType. Example: target event is dropped, while
                    // target news with both keys becomes a NEWS badge.
                    val responseBadge = it.optJSONObject(idx) ?: continue
                    val badgeTarget = when (responseBadge.optString("target")) {
                        "news" -> Promotion.PromotionBadgeTarget.NEWS
                        "notice" -> Promotion.PromotionBadgeTarget.NOTICE
                        "customview" -> Promotion.PromotionBadgeTarget.CUSTOMVIEW
                        "customboard" -> Promotion.PromotionBadgeTarget.CUSTOMBOARD
                        else -> continue
                    }
                    val contentsKey = responseBadge.optString("contentsKey").let { contentKey ->
                        if (contentKey.isNullOrBlank()) null else contentKey
                    } ?: continue
                    val badgeType = responseBadge.optString("badgeType").let { type ->
                        if (type.isNullOrBlank()) null else type
                    } ?: continue

                    promotionBadgeList.add(
                        Promotion.PromotionBadge(
                            badgeTarget,
                            contentsKey,
                            badgeType
                        )
                    )
                }
            }//badgeJsonArray

            // Reports success even when no badge survived the filter, so the list may be empty.
            val resultResponse = ResultAPI()
            LoggerImpl.apiCallbackLog(Promotion.TAG, method, resultResponse.toString())
            Handler(Looper.getMainLooper()).post {
                listener?.onReceiveInfo(resultResponse, promotionBadgeList)
            }
        }
    }

    /**
     * Passes the enums' string values on to getBannerInfoString.
     */
    override fun getBannerInfo(
        campaignType: Promotion.PromotionCampaignType,
        bannerType: Promotion.PromotionBannerType,
        listener: Promotion.PromotionBannerInfoListener?
    ) {
        getBannerInfoString(campaignType.value, bannerType.value, listener)
    }

    /**
     * Every outcome, failures included, is delivered on the main looper. The callback log is
     * written after posting, so it may appear before the listener runs.
     */
    override fun getBannerInfoString(
        campaignType: String,
        bannerType: String,
        listener: Promotion.PromotionBannerInfoListener?
    ) {
        val method = LoggerImpl.getCallMethodName(2)

        if (!HiveLifecycle.isSdkSetup()) {
            listener?.onReceiveInfo(
                ResultAPI(
                    -7,
                    ResultAPI.Code.PromotionNotInitialized,
                    ""
                ), null
            )
            return
        }
        PromotionNetwork.banner(campaignType, bannerType) { response, bannerArrayList ->
            val resultApi: ResultAPI

            if (response.response.result.isFailure) {
                resultApi = ResultAPI(
                    -5,
                    ResultAPI.Code.PromotionNetworkError
                )
                LoggerImpl.w("[Promotion::banner] request failed : ${response.response.result}")
                Handler(Looper.getMainLooper()).post {
                    listener?.onReceiveInfo(resultApi, null)
                }
            } else if (response.response.isFailure) {
                resultApi = ResultAPI(
                    -8,
                    ResultAPI.Code.PromotionServerResponseError
                )
                LoggerImpl.wL("[Promotion::banner] response failed : ${response.response}")
                LoggerImpl.wR("[Promotion::banner] response failed")
                Handler(Looper.getMainLooper()).post {
                    listener?.onReceiveInfo(resultApi, null)
                }
            } else {
                resultApi = ResultAPI()
                LoggerImpl.i("[Promotion::banner] success")
                Handler(Looper.getMainLooper()).post {
                    listener?.onReceiveInfo(resultApi, bannerArrayList)
                }
            }

            LoggerImpl.apiCallbackLog(Promotion.TAG, method, resultApi.toString())
        }
    }

    override fun getAppInvitationData(listener: Promotion.AppInvitationDataListener?) {
        getAppInvitationData(null, listener)
    }

    /**
     * A null listener returns silently, before the setup check. Any reply failure, whether
     * transport or server, is reported here as -5. Both outcomes are delivered on the reply's
     * thread.
     */
    override fun getAppInvitationData(inviteUserInfo: String?, listener: Promotion.AppInvitationDataListener?) {
        val method = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.w("[Promotion] getAppInvitationData listener is null")
            return
        }
        if (!HiveLifecycle.isSdkSetup()) {
            listener.onAppInvitationData(
                ResultAPI(
                    -7,
                    ResultAPI.Code.PromotionNotInitialized,
                    ""
                ), null
            )
            return
        }
        // inviteUserInfo is passed as given, and it is null for the one-argument form.
        PromotionNetwork.uaUser(inviteUserInfo) { response, appInvitationData ->
            if (response.response.isFailure) {
                LoggerImpl.w("[Promotion::Promotion] request failed")
                val errorResponse = ResultAPI(
                    -5,
                    ResultAPI.Code.PromotionNetworkError,
                    response.response.toString()
                )
                LoggerImpl.apiCallbackLog(Promotion.TAG, method, errorResponse.toString())
                listener.onAppInvitationData(errorResponse, null)
            } else {
                LoggerImpl.i("[Promotion::getAppInvitationData] acquisition network success")
                val result = ResultAPI(
                    ResultAPI.Code.Success,
                    response.response.resultMessage
                )
                LoggerImpl.dL("[Promotion::getAppInvitationData] result : $result, AppInvitationData : $appInvitationData")
                LoggerImpl.apiCallbackLog(Promotion.TAG, method, result.toString())
                listener.onAppInvitationData(result, appInvitationData)
            }
        }
    }

    /**
     * Works like getAppInvitationData, but failures are reported as -8 and still pass on whatever
     * sender info came with the reply.
     */
    override fun getAppInvitationSenderInfo(listener: Promotion.AppInvitationSenderInfoListener?) {
        val method = LoggerImpl.getCallMethodName(2)

        val listener = listener
        if (listener == null) {
            LoggerImpl.w("[Promotion::getAppInvitationSenderInfo] listener is null")
            return
        }
        if (!HiveLifecycle.isSdkSetup()) {
            LoggerImpl.w("[Promotion::getAppInvitationSenderInfo] Setup HIVE module first")
            listener.onAppInvitationSenderInfo(
                ResultAPI(
                    -7,
                    ResultAPI.Code.PromotionNotInitialized,
                    ""
                ), null
            )
            return
        }
        PromotionNetwork.uaSenderInfo { response, appInvitationSenderInfo ->
            if (response.response.isFailure) {
                LoggerImpl.w("[Promotion::getAppInvitationSenderInfo] request failed")
                val errorResponse = ResultAPI(
                    -8,
                    ResultAPI.Code.PromotionServerResponseError,
                    response.response.toString()
                )
                LoggerImpl.apiCallbackLog(Promotion.TAG, method, errorResponse.toString())
                listener.onAppInvitationSenderInfo(errorResponse, appInvitationSenderInfo)
            } else {
                LoggerImpl.i("[Promotion::getAppInvitationSenderInfo] acquisition network success")
                val result = ResultAPI(
                    ResultAPI.Code.Success,
                    response.response.resultMessage
                )
                LoggerImpl.dL("[Promotion::getAppInvitationSenderInfo] result : $result, AppInvitationSenderInfo : $appInvitationSenderInfo")
                LoggerImpl.apiCallbackLog(Promotion.TAG, method, result.toString())
                listener.onAppInvitationSenderInfo(result, appInvitationSenderInfo)
            }
        }
    }

    /**
     * Refuses only when both the message and the link are empty, with -1 PromotionShareFailed;
     * otherwise the share UI runs in its own host.
     */
    override fun showUAShare(inviteMessage: String, inviteLink: String, isIdentifier: Boolean, listener: Promotion.PromotionShareListener) {
        if (inviteMessage.isEmpty() && inviteLink.isEmpty()) {
            listener.onPromotionShare(
                ResultAPI(
                    -1,
                    ResultAPI.Code.PromotionShareFailed
                )
            )
        } else {
            val intent = Intent().apply {
                putExtra("hive_ui_activity_child_style", "Promotion")
            }
            HiveUiActivity.launch(HiveActivity.recentActivity, intent, ShowUAShareActivityLifecycle(inviteMessage, inviteLink, isIdentifier, listener))
        }
    }

    /**
     * Stored in PromotionNetwork. The news path parses it for gift pids, and consumeCoupon passes
     * it along.
     */
    override fun setAdditionalInfo(additionalInfo: String) {
        PromotionNetwork.additionalInfo = additionalInfo
    }

    /**
     * Sends the companion init once. It skips when signed out, or when the marker property already
     * holds its own key as its value. The marker is written only on success, so a failed request
     * is retried on the next call.
     */
    override fun setAcquisitionAchieved() {
        if (HiveLifecycle.isSignOut()) {
            return
        }
        val sendCompanion = Property.INSTANCE.getValue("promotion.is_companion_sended")
        if (sendCompanion != null && sendCompanion == "promotion.is_companion_sended") {
            LoggerImpl.i("[Promotion] sendCompanion log exist : skip sending..")
            return
        }
        PromotionNetwork.init(null, Promotion.PromotionWebviewType.COMPANION, true) { response, webViewCount, webViewInfoList ->
            if (response.response.isFailure) {
                LoggerImpl.w("[Promotion::apiInit] request failed")
            } else {
                LoggerImpl.i("[Promotion::apiInit] response success")
                Property.INSTANCE.setValue("promotion.is_companion_sended", "promotion.is_companion_sended")
                Property.INSTANCE.writeProperties()
            }
        }
    }

    /**
     * Both flags must be true before requestLogin sends the login; progressedLogin is set by
     * requestDownloadInfo.
     */
    @JvmField
    internal var progressedCpi = false
    internal var progressedLogin = false

    /**
     * A regained network refetches navigation only when none has been loaded yet.
     */
    fun onNetworkAvailable(isAvailable: Boolean) {
        if (isAvailable && NewsV2Activity.navigation == null) {
            updatePromotionData()
        }
    }

    /**
     * Handles configuration changes of the game's activity. A dialog hosted in HiveUiActivity is
     * skipped, because its host lifecycle forwards the change itself. Only a dialog sitting over
     * another activity, as the hostless DIRECT path makes, is forwarded here.
     */
    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        if (mPromotionDialog == null) {
            LoggerImpl.d("[Promotion] onConfigurationChanged() mPromotionDialog is null")
        } else if (mPromotionDialog?.activity is HiveUiActivity) {
            LoggerImpl.d("[Promotion] onConfigurationChanged() mPromotionDialog's activity is HiveUiActivity")
            return
        } else {
            LoggerImpl.d("[Promotion] onConfigurationChanged() mPromotionDialog's activity is HiveActivity")
            mPromotionDialog?.onConfigurationChanged()
        }
    }
    //endregion

    //region - UserEngagement
    override fun setEngagementListener(listener: Promotion.EngagementListener) {
        // Without the UserEngagement module the listener is never registered and never called.
        // The module's types and states map by name onto the public enums.
        userEngagement?.setEngagementListener(object : HiveUserEngagement.UserEngagementListener {
            override fun onEngagement(
                result: ResultAPI,
                eventType: HiveUserEngagement.EventType,
                eventState: HiveUserEngagement.EventState,
                param: JSONObject?
            ) {
                listener.onEngagement(
                    result,
                    Promotion.EngagementEventType.valueOf(eventType.name),
                    Promotion.EngagementEventState.valueOf(eventState.name),
                    param
                )
            }
        })
    }//setEngagementListener

    /**
     * Without the module, the result is CommonUnknown with a message and no call is made.
     */
    override fun setEngagementReady(bEnabled: Boolean): ResultAPI =
        userEngagement?.setEngagementReady(bEnabled)
            ?: ResultAPI(ResultAPI.Code.CommonUnknown, "UserEngagement NOT Plugged in.")//setEngagementReady

    /**
     * Logs the call, returns false without the module, and logs the returned value; apply hands
     * back the Boolean unchanged.
     */
    override fun processUri(uri: String): Boolean =
        LoggerImpl.apiCalledLog(Promotion.TAG, uri).run {
            userEngagement?.processUri(uri) ?: false
        }.apply {
            LoggerImpl.apiReturnLog(Promotion.TAG, "$this")
        }

    /**
     * Passes the current additional info with the coupon. Without the module nothing runs, and the
     * listener is never called.
     */
    fun consumeCoupon(couponCode: String, listener: HiveUserEngagement.CouponListener) {
        userEngagement?.consumeCoupon(couponCode, getAdditionalInfo(), listener)
    }
    //endregion

    //region - CPI / Login
    override fun requestDownloadInfo(
        authType: String,
        isAgreementDetermineBaseAccount: Boolean
    ) {
        // Runs off the main thread; the cpi report and the login log follow requestDownloadInfo
        // in RequestDownloadInfo.kt.
        CoroutineScope(Dispatchers.IO).launch {
            // Set before the request so that requestLogin can send the login once the cpi flag is
            // also set.
            progressedLogin = true
            // The package-qualified name calls the top-level function, not this member of the same
            // name.
            com.galvivo.promotion.requestDownloadInfo(isAgreementDetermineBaseAccount, authType)
        }
    }
    /**
     * Sends the login only after both the cpi step and the login step are marked done, passing the
     * agreement setting from configuration.
     */
    fun requestLogin() {
        if (progressedCpi && progressedLogin) {
            PromotionNetwork.login(ConfigurationImpl.isAgreementDetermineBaseAccount())
        }
    }

    /**
     * True when no version was saved or the saved one differs from the current app version code,
     * and an exception also counts as updated. Example: saved 120 with current 121 gives true, and
     * saved 121 gives false.
     */
    internal fun isUpdatedDownloadInfo(): Boolean {
        val savedVersion = Property.INSTANCE.getValue("promotion.download_info_version")
        savedVersion?.let {
            return try {
                it != Android.appVersionCode.toString()
            } catch (e: Exception) {
                e.printStackTrace()
                true
            }
        }

        return true
    }//isUpdatedDownloadInfo

    /**
     * Records the current version code, so isUpdatedDownloadInfo returns false until the app
     * version changes.
     */
    internal fun saveDownloadInfoVersion() {
        try {
            Property.INSTANCE.setValue("promotion.download_info_version", Android.appVersionCode.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Property.INSTANCE.writeProperties()
    }//saveDownloadInfoVersion

    /**
     * Looks up the player id in the JSON array stored under promotion.sent_cpi_player_id_list. A
     * null id gives false, and an unreadable stored value counts as an empty list. Example: stored
     * ["a1","b2"] with b2 gives true.
     */
    internal fun isSentCpiPlayerId(playerId: String?): Boolean {
        playerId?.let {
            kotlin.runCatching {
                var sentCpiPlayerIdList = Property.INSTANCE.getValue("promotion.sent_cpi_player_id_list")?.let { savedValue ->
                    val result = kotlin.runCatching { JSONArray(savedValue) }.onFailure { error ->
                        LoggerImpl.w("[Promotion] is - load cpi player list failure. : $error")
                    }
                    result.getOrNull()
                } ?: JSONArray()

                (0 until sentCpiPlayerIdList.length()).forEach { idx ->
                    if (sentCpiPlayerIdList.get(idx) == it) {
                        // This non-local return leaves the whole function from inside forEach and
                        // runCatching.
                        return true
                    }
                }
            }
        }

        return false
    }//isSentCpiPlayerId

    /**
     * Appends the id to the stored array without checking for duplicates. An unreadable stored
     * value is replaced by a new array holding only this id. Example: stored ["a1"] with b2 gives
     * ["a1","b2"].
     */
    internal fun saveSentCpiPlayerId(playerId: String?) {
        playerId?.let {
            kotlin.runCatching {
                var sentCpiPlayerIdList = Property.INSTANCE.getValue("promotion.sent_cpi_player_id_list")?.let { savedValue ->
                    runCatching { JSONArray(savedValue) }.onFailure { error ->
                        LoggerImpl.w("[Promotion] save - load cpi player list failure. : $error")
                    }.getOrNull()
                } ?: JSONArray()

                sentCpiPlayerIdList.put(it)
                Property.INSTANCE.setValue("promotion.sent_cpi_player_id_list", sentCpiPlayerIdList.toString())
                Property.INSTANCE.writeProperties()
            }
        }
    }//saveSentCpiPlayerId

    /**
     * Builds the day stamp that saveForceTime stores and that the news check compares for
     * equality, from the calendar's year, month and day fields.
     */
    private fun getTodayYearMonthDate(): String {
        return Calendar.getInstance().get(Calendar.YEAR).toString() +
                Calendar.getInstance().get(Calendar.MONTH).toString() +
                1.toString() +
                Calendar.getInstance().get(Calendar.DATE).toString()
    }
    //endregion

    //region - Lifecycle
    fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Acts only on results from the video player request. The run time is the number of
        // seconds since the saved start time, clamped at zero. With no saved start, the default is
        // now, which gives 0. Result codes other than OK and CANCELED are ignored.
        LoggerImpl.d("[Promotion] onActivityResult :: requestCode :  $requestCode, resultCode : $resultCode")
        val videoPromotionPid = Property.INSTANCE.getValue("promotion.video_promotion_pid")
        val startTime = Property.INSTANCE.getValue("promotion.video_promotion_start_at", System.currentTimeMillis().toString()).toLong()

        // Integer division drops the fraction. Example: a start saved 95,400 ms ago gives 95.
        var runtime = ((System.currentTimeMillis() - startTime) / 1000).toInt()
        if (runtime < 0) {
            runtime = 0
        }

        when (resultCode) {
            Activity.RESULT_OK -> {
                if (requestCode == YOUTUBE_VIDEO_PLAY_REQUEST) {
                    // A missing result extra counts as UNDEFINED_RESULT and falls to the else
                    // branch, which logs a forced close marked undefined.
                    val videoPlaybackResult =
                        data?.getIntExtra("result", PromotionWebVideoActivity.UNDEFINED_RESULT)
                            ?: PromotionWebVideoActivity.UNDEFINED_RESULT

                    val errorMessage = data?.getStringExtra("errorMessage") ?: ""
                    // A missing pid extra defaults to "0".
                    val pid = data?.getStringExtra("pid") ?: "0"

                    val pidInt = Integer.parseInt(pid)

                    val playbackResult: ResultAPI = when (videoPlaybackResult) {
                        PromotionWebVideoActivity.VIDEO_PLAY_FINISHED -> {
                            logVideoEnd(pidInt)
                            ResultAPI(0, ResultAPI.Code.PromotionFinishPlayback, "")
                        }

                        PromotionWebVideoActivity.VIDEO_PLAY_CANCELED -> {
                            logVideoClose(pidInt, "button", "", runtime)
                            ResultAPI(0, ResultAPI.Code.PromotionCancelPlayback, "")
                        }

                        PromotionWebVideoActivity.UNABLE_TO_PLAY -> {
                            logVideoClose(pidInt, "forced", errorMessage, runtime)
                            ResultAPI(
                                ResultAPI.RESULT_COMMON_UNKNOWN,
                                ResultAPI.Code.PromotionYTPlayerError,
                                "unable to play"
                            )
                        }

                        else -> {
                            logVideoClose(pidInt, "forced", "undefined", runtime)
                            ResultAPI(
                                ResultAPI.Code.PromotionYTPlayerError,
                                "unknown error"
                            )
                        }
                    }
                    // For all four branches, the outcome goes to the current dialog if there is
                    // one.
                    mPromotionDialog?.onPlaybackFinish(playbackResult)
                }
            }

            Activity.RESULT_CANCELED -> {
                if (requestCode == YOUTUBE_VIDEO_PLAY_REQUEST) {
                    val playbackError = ResultAPI(
                        ResultAPI.RESULT_COMMON_UNKNOWN,
                        ResultAPI.Code.PromotionYTPlayerError,
                        "unknown error"
                    )
                    // The close is logged only when the player returned a pid and a video pid was
                    // saved by the videoplay scheme; the dialog is told of the error either way.
                    val pid = data?.getStringExtra("pid")
                    if (!pid.isNullOrBlank()) {
                        val pidInt = Integer.parseInt(pid)

                        if (!videoPromotionPid.isNullOrBlank()) {
                            logVideoClose(pidInt, "forced", "unknown", runtime)
                        }
                    }
                    mPromotionDialog?.onPlaybackFinish(playbackError)
                }
            }
        }
    }
    /**
     * Routes a scheme link from a promotion or news web view by its scheme. c2smercury and
     * hivepromotion go to the news handler while the news activity shows, and to the dialog
     * handler otherwise. intent and interwork always count as handled, and any other scheme
     * returns false.
     */
    fun processPromotionScheme(hiveScheme: Scheme): Boolean {
        LoggerImpl.dL("[Promotion::schemeEvent] url : $hiveScheme")
        LoggerImpl.dR("[Promotion::schemeEvent]")

        return when (hiveScheme.scheme) {
            "hivesocial" -> {
                return handleHiveSocialScheme(hiveScheme)
            }

            "c2smercury", "hivepromotion" -> {
                if (NewsV2Activity.isShow()) {
                    return handleNewsNativeScheme(hiveScheme)
                } else {
                    return handlePromotionViewNativeScheme(hiveScheme)
                }
            }

            "intent" -> {
                processInterworkScheme(hiveScheme)
                true
            }

            "interwork" -> {
                processInterworkScheme(hiveScheme)
                true
            }

            else -> false
        }
    }

    /**
     * Hands an engagement link to the UserEngagement module after closing the promotion views. An
     * invalid event shows the error dialog, but an exception while checking returns silently. The
     * link itself is processed in a later main-looper message.
     */
    private fun processInterworkScheme(hiveScheme: Scheme) {
        LoggerImpl.i("[Promotion] Call processInterworkScheme()")
        try {
            if (userEngagement?.isEventValid(hiveScheme.url) == true) {
            } else {
                LoggerImpl.d("[Promotion] UserEngagementEvent is not valid")
                showEngagementErrorDialog()
                return
            }
        } catch (e: Exception) {
            LoggerImpl.d("[Promotion] UserEngagementEvent is not valid \n error: ${e.message}")
            return
        }

        val hiveUserEngagement = HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name) as? HiveUserEngagement
        // A module that isn't ready drops the link with only a debug log, and no dialog is shown.
        if (hiveUserEngagement == null || hiveUserEngagement.isReadyToProcess() == false) {
            LoggerImpl.d("[Promotion] UserEngagement is not ready")
            return
        }

        // stays true while the news activity still has to be closed below
        var needCloseActivity = true

        // All dialog views are closed before the news activity is handled.
        mPromotionDialog?.closeViewAll()

        val interworkApi = hiveScheme.path?.let { HiveUserEngagement.InterworkApi.getInterworkApi(it) }

        // Offerwall APIs leave the news activity open, and any other known API finishes it here.
        // Example: an unknown or missing path leaves needCloseActivity true, so the news activity
        // is finished below.
        if (interworkApi != null) {
            when (interworkApi) {
                HiveUserEngagement.InterworkApi.OFFERWALLSHOW, HiveUserEngagement.InterworkApi.PROMOTIONOFFERWALL -> {
                    needCloseActivity = false
                }
                else -> {
                    NewsV2Activity.getInstance()?.let { instance ->
                        instance.finish()
                        needCloseActivity = false
                    }
                }
            }
        }

        if (needCloseActivity) {
            NewsV2Activity.getInstance()?.finish()
        }

        // Runs processUri in a later main-looper message, after the close and finish calls above
        // have been issued.
        Handler(Looper.getMainLooper()).post {
            processUri(
                hiveScheme.url
            )
        }
    }

    /**
     * Handles hivepromotion and c2smercury links while no news view shows. Unknown hosts return
     * false. Every recognised host returns true even when it did nothing, except an offauto whose
     * memorize or close call throws.
     */
    private fun handlePromotionViewNativeScheme(hiveScheme: Scheme): Boolean {
        LoggerImpl.i("[Promotion] Call handlePromotionViewNativeScheme()")
        var isHandled = true
        val uri = Uri.parse(hiveScheme.url)
        val queryParameterString = uri.query ?: ""
        when (hiveScheme.host) {
            "gobrowser" -> {
                // Opens the url from the dialog's activity, and close=1 also closes the current
                // view. With no dialog, the url isn't opened and nothing is closed.
                hiveScheme.parameter["url"]?.let { url ->
                    val urlIntent = Intent(Intent.ACTION_VIEW)
                    urlIntent.data = Uri.parse(url)
                    mPromotionDialog?.activity?.let { activity ->
                        activity.startActivityCatching(urlIntent)
                    }
                    if (hiveScheme.parameter["close"] == "1") {
                        mPromotionDialog?.closeView()
                    }
                }
            }

            "windowopen" -> {
                val type: String = hiveScheme.parameter["type"] ?: ""
                // Only type=external is handled; the url is percent-decoded once before use, or
                // used as given when it cannot be decoded.
                if (type == "external") {
                    var url: String = hiveScheme.parameter["url"] ?: ""
                    if (!url.isNullOrBlank()) {
                        try {
                            url = URLDecoder.decode(url, "UTF-8")
                        } catch (e: Exception) {
                            LoggerImpl.d("[Promotion] handlePromotionViewNativeScheme handle \"windowopen\"\n exception: ${e.message}")
                        }
                    }
                    val urlIntent = Intent(Intent.ACTION_VIEW)
                    urlIntent.data = Uri.parse(url)
                    HiveActivity.recentActivity.startActivityCatching(urlIntent)
                }
            }

            "videoplay" -> {
                //////////////////////////////////////////////////////////////////
                // Invalid scheme check
                if ("/youtube" != hiveScheme.path) {
                    // An unexpected path is logged and reported as handled, with nothing played.
                    LoggerImpl.wL("[Promotion] Invalid scheme format\nScheme: $hiveScheme")
                    LoggerImpl.wR("[Promotion] Invalid scheme format")
                    return true
                }

                //////////////////////////////////////////////////////////////////
                // Optional module 체크.
                val className = "com.prilerex.androidyoutubeplayer.player.views.YouTubePlayerView"
                // The player class is looked up by reflection; when it is absent, the link is
                // handled without playing.
                runCatching {
                    Class.forName(className)
                }.onFailure {
                    LoggerImpl.w("[Promotion] YouTubeAndroidWebPlayerApi.aar is not included.")
                    return true
                }

                //////////////////////////////////////////////////////////////////
                // Playback.
                var videoId = uri.getQueryParameter("video_id")
                // video_id wins; otherwise the first playlist value is used. Example:
                // playlist=abc&playlist=def gives abc.
                if (videoId.isNullOrBlank()) {
                    videoId = uri.getQueryParameters("playlist")?.let {
                        when {
                            it.size > 0 -> it[0]
                            else -> null
                        }
                    } ?: uri.getQueryParameter("playlist")
                }

                // These values reach the player as raw strings, along with the full query string.
                val showAfter = hiveScheme.parameter["show_time"]
                val hideAfter = hiveScheme.parameter["remain_time"]
                val autoPlay: String? = hiveScheme.parameter["autoplay"]
                val loop: String? = hiveScheme.parameter["loop"]
                val isUserActionEnable: String? = hiveScheme.parameter["enable_user_interaction"]

                val intent =
                    Intent(mPromotionDialog?.activity, PromotionWebVideoActivity::class.java)
                        .apply {
                            putExtra("videoId", videoId)
                            putExtra("showAfter", showAfter)
                            putExtra("hideAfter", hideAfter)
                            putExtra("queryParameter", queryParameterString)
                            putExtra("autoplay", autoPlay)
                            putExtra("loop", loop)
                            putExtra("enableUserInteraction", isUserActionEnable)
                            putExtra("pid", uri.getQueryParameter("pid")?.takeIf { it.isNotBlank() })
                        }

                // start playback.
                mPromotionDialog?.activity?.let {activity->
                    activity.startActivityForResultCatching(intent, YOUTUBE_VIDEO_PLAY_REQUEST)
                }

                // on start playback.
                mPromotionDialog?.onPlaybackStart(
                    ResultAPI(
                        0,
                        ResultAPI.Code.PromotionStartPlayback,
                        "PromotionStartPlayback"
                    )
                )

                //////////////////////////////////////////////////////////////////
                // PID 저장.
                val pid = uri.getQueryParameter("pid")?.let {
                    if (it.isNotBlank()) {
                        it
                    } else null
                } ?: "0"

                // The saved pid and start time let onActivityResult compute the run time and
                // decide whether to log a close. A blank or missing pid is saved as "0".
                Property.INSTANCE.setValue("promotion.video_promotion_pid", pid)
                Property.INSTANCE.setValue("promotion.video_promotion_start_at", System.currentTimeMillis().toString())
                Property.INSTANCE.writeProperties()
            }

            "frame" -> {
                // frame and fullscreen open the url in the current dialog; without a url or a
                // dialog, nothing happens.
                hiveScheme.parameter["url"]?.let { frameUrl ->
                    mPromotionDialog?.showFrameView(frameUrl)
                }
            }

            "fullscreen" -> {
                hiveScheme.parameter["url"]?.let { frameUrl ->
                    mPromotionDialog?.showNewFullScreenView(frameUrl)
                }
            }

            "showOfferwall" -> {
                // 1- hide the dialog
                // 2- open the offerwall

                // hide dialog
                mPromotionDialog?.closeView()

                // open Offerwall
                showOfferwall(object : Promotion.PromotionViewListener {
                    // Results of this offerwall are ignored, and the current view has already been
                    // told to close.
                    override fun onPromotionView(
                        result: ResultAPI,
                        resultType: Promotion.PromotionViewResultType
                    ) {
                    }
                })
            }

            "close" -> {
                mPromotionDialog?.closeView()
            }

            "goback" -> {
                mPromotionDialog?.closeView(hiveScheme.host)
            }

            "offauto" -> {
                // Needs both type_webview and a pid. When both are present, PromotionDialog
                // remembers the pair and the view closes, and an exception there returns false. A
                // link missing either still counts as handled.
                val (webViewType, pid) = hiveScheme.parameter["type_webview"] to hiveScheme.parameter["pid"]?.toInt()
                if (!webViewType.isNullOrBlank() && pid != null) {
                    LoggerImpl.i("[Promotion] shouldOverrideUrlLoading : host is [offauto]. query is $webViewType & $pid")
                    try {
                        PromotionDialog.memorizeOffAutoParams(webViewType, pid)
                        mPromotionDialog?.closeView()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return false
                    }
                }
            }

            else -> {
                return false
            }
        }

        return isHandled
    }

    /**
     * Only sharesns is known. It opens the share UI with the title as the message and the
     * percent-decoded url as the link, and it ignores the share result. Example: url=a%20b becomes
     * the link "a b". Other hosts return false.
     */
    private fun handleHiveSocialScheme(hiveScheme: Scheme): Boolean {
        LoggerImpl.i("[Promotion] Call handleHiveSocialScheme(host = ${hiveScheme.host})")
        var isHandled = true

        when (hiveScheme.host) {
            "sharesns" -> {
                val title: String? = hiveScheme.parameter["title"] ?: ""
                var message = ""
                val url: String? = hiveScheme.parameter["url"]
                if (url != null) {
                    try {
                        // A missing or undecodable url leaves the link empty. If the title is
                        // empty as well, showUAShare reports failure to the ignored listener.
                        message = URLDecoder.decode(url, Charsets.UTF_8.name())
                    } catch (e: Exception) {
                        LoggerImpl.d("[Promotion] handleHiveSocialScheme handle \"sharesns\"\n exception: ${e.message}")
                    }

                } else {
                    LoggerImpl.d("[Promotion] handleHiveSocialScheme handle url is null")
                }

                if (title != null ) {
                    showUAShare(title, message, false, object : Promotion.PromotionShareListener {
                        override fun onPromotionShare(result: ResultAPI) {

                        }
                    })
                }
            }

            else -> {
                return false
            }
        }

        return isHandled
    }

    /**
     * Shows the invalid-event message in its own host; closing it ends the host.
     */
    private fun showEngagementErrorDialog() {
        val intent = Intent().apply {
            putExtra("hive_ui_activity_child_style", "Promotion")
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle() {
            var errorDialog: PromotionPopupDialog? = null

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // The popup is built on the main thread with an empty close label. Any dismissal
                // finishes the host, and onDestroy dismisses the popup if the host ends first.
                Android.runOnMainThread {
                    errorDialog = PromotionPopupDialog.Builder(activity).apply {
                        setMessage(activity.getString(R.string.hive_promotion_ue_errordialog_message))
                        setCloseButton("") { }
                    }.create().apply {
                        setOnDismissListener { activity.finish() }
                        show()
                    }
                }
            }

            override fun onDestroy(activity: Activity) {
                errorDialog?.dismiss()
                errorDialog = null
                super.onDestroy(activity)
            }
        })
    }


    /**
     * While the news view shows, only windowopen is handled, by adding the scheme as a view in the
     * news activity; every other host returns false.
     */
    private fun handleNewsNativeScheme(hiveScheme: Scheme): Boolean {
        LoggerImpl.i("[Promotion] Call handleNewsNativeScheme()")
        var isHandled = true

        when (hiveScheme.host) {
            "windowopen" -> {
                NewsV2Activity.getInstance()?.addView(hiveScheme)
            }
            else -> {
                return false
            }
        }

        return isHandled
    }

    /**
     * Reads the deferred deeplink entry from shared preferences through DeferredDeeplinkActivity;
     * any exception gives an empty string.
     */
    internal fun getDeferredDeeplinkInfo(): String {
        return try {
            LoggerImpl.d("getDeferredDeeplinkInfo")
            val context = HiveCoreInitializer.initContext
            DeferredDeeplinkActivity.getSharedPreferencesData(
                context,
                "deferred_deeplink_info"
            )
        } catch (e: Exception) {
            LoggerImpl.d("getDeferredDeeplinkInfo exception : $e")
            ""
        }
    }

    /**
     * Deletes the same entry, and failures are only logged.
     */
    internal fun removeDeferredDeeplinkInfo() {
        try {
            LoggerImpl.d("removeDeferredDeeplinkInfo")
            DeferredDeeplinkActivity.removeSharedPreferencesData(
                HiveCoreInitializer.initContext,
                "deferred_deeplink_info"
            )
        } catch (e: Exception) {
            LoggerImpl.d("removeDeferredDeeplinkInfo exception : $e")
        }
    }

    /**
     * Forwards the count increase to PromotionNetwork, with no reply handling here.
     */
    internal fun requestIncreaseCount(supportType: PromotionNetwork.IncreaseCountSupportType) {
        LoggerImpl.d("requestIncreaseCount, type : ${supportType.value}")
        PromotionNetwork.increaseCount(supportType)
    }

    /**
     * Coalesces refreshes. Each call marks a refresh as wanted, and only the call that flips
     * runningUpdate starts a coroutine. The loop runs requestNavigation as long as it can take the
     * wanted mark, so any number of calls during one pass adds exactly one more pass. Example:
     * three calls during the first pass give two passes in all. Afterwards the parked show
     * request, if there is one, runs on this coroutine.
     */
    override fun updatePromotionData() {
        waitingUpdate.set(true)
        if (!runningUpdate.compareAndSet(false, true)) return

        // A fresh scope on the Default dispatcher for each refresh, not tied to any activity.
        CoroutineScope(Dispatchers.Default).launch {
            while (waitingUpdate.compareAndSet(true, false)) {
                requestNavigation()
            }
            runningUpdate.set(false)
            waitingShow.getAndSet(null)?.let { run ->
                run.run()
            }
        }
    }

    internal suspend fun requestNavigation() {
        // A suspending request, so each loop pass in updatePromotionData waits for it, and for the
        // banner loading below, before checking the wanted mark again.
        val apiData = PromotionNetwork.navigation()
        if (apiData.response.isFailure) {
            val str = StringBuilder("[requestNavigation response] isFailure errors =\n")
            apiData.response.errors?.let { error ->
                for (i in 0 until error.length()) {
                    error.optJSONObject(i)?.let { errorJsonObject ->
                        errorJsonObject.keys().forEach { key ->
                            str.append("{$key, ${errorJsonObject.opt(key)}}\n")
                        }
                    }
                }
            }
            LoggerImpl.d(Promotion.TAG, str.toString())
        } else {
            apiData.response.resultObject?.let { jsonObject ->
                try {
                    // Navigation is published before the menus are parsed. A malformed menu entry
                    // therefore leaves navigation set while the menus and banners stay as they
                    // were, and the catch swallows the error.
                    Navigation(jsonObject).also {
                        NewsV2Activity.navigation = it

                        preLoadImageNavigation(it)
                    }
                    val menus = ArrayList<PromotionNetwork.Menu>().apply {
                        jsonObject.optJSONArray("menu_list")?.let {
                            for (i in 0 until it.length()) {
                                val d = it.getJSONObject(i)
                                add(PromotionNetwork.Menu(d))
                            }
                        }
                    }

                    // keep only menus whose last use time is unset or already reached
                    withContext(Dispatchers.Default) {
                        PromotionNetwork.menus = ArrayList<PromotionNetwork.Menu>().apply {
                            menus.forEach { menu ->
                                when {
                                    // Example: with now at 1,000, menus with lastUseAt 0 and 800
                                    // are kept, and one with 1,500 is dropped.
                                    menu.lastUseAt.let { if (it == 0L) return@let false else return@let (System.currentTimeMillis() < it) } -> Unit
                                    else -> add(menu)
                                }
                            }
                        }
                    }

                    requestBannerList(menus)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Caches the gift box icon and three icon variants of each menu; blank urls are skipped by
     * loadImageOnDiskCache.
     */
    private fun preLoadImageNavigation(navigation: Navigation) {
        loadImageOnDiskCache(navigation.giftBoxIconUrl)

        navigation.menuList.forEach { menu ->
            menu.icon?.let { icon ->
                loadImageOnDiskCache(icon.offDark)
                loadImageOnDiskCache(icon.offLight)
                loadImageOnDiskCache(icon.onLightDark)
            }
        }
    }

    /**
     * Loads banner lists one menu at a time. Only menus with a native area and a banner accept are
     * requested. Each list is stored by menu id, and its images are preloaded before the next
     * request starts. An empty menu list returns before anything is cleared.
     */
    private suspend fun requestBannerList(menuList: ArrayList<PromotionNetwork.Menu>) {
        if (menuList.isEmpty()) {
            LoggerImpl.d("[Promotion::requestBannerList] menuList is empty")
            return
        }

        // Only downloadBannerList is cleared here; entries in bannerLists are overwritten by menu
        // id as new lists arrive.
        NewsV2Activity.downloadBannerList.clear()

        menuList.forEach {
            if (it.contents?.area != "native" || it.contents?.accept != "banner") return@forEach
            LoggerImpl.d("[Promotion::requestBannerList] Request bannerList menu data: $it")
            PromotionNetwork.bannerList(it.promotionType, it.bannerType).apply {
                LoggerImpl.d("[Promotion] requestBannerList response ${it.id}")
                val bannerList = BannerList(response.contentJSONObject)
                NewsV2Activity.bannerLists.put(it.id, bannerList)
                preLoadImageBannerList(bannerList)
            }
        }
    }

    /**
     * Suspends until the images settle. It resumes true once every banner image has loaded, and
     * false on the first failure or when the list is empty. isActive guards against resuming
     * twice. Example: if one of three images fails, the call resumes false at that failure, and
     * successes after it change nothing.
     */
    private suspend fun preLoadImageBannerList(bannerList: BannerList): Boolean {
        return suspendCancellableCoroutine { cont ->
            val arrayLength = bannerList.bannerList.size
            val successCount = AtomicInteger(0)

            // An empty list resumes false here, and the loop below then has nothing to start.
            if (arrayLength == 0) {
                if (cont.isActive) {
                    cont.resume(false)
                }
            }

            bannerList.bannerList.forEach {
                val url = it.image

                Glide.with(HiveActivity.recentActivity).load(url)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .listener(object : RequestListener<Drawable> {
                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            val successCount = successCount.incrementAndGet()
                            if (successCount == arrayLength) {
                                if (cont.isActive) {
                                    cont?.resume(true)
                                }
                            }
                            return false
                        }

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            if (cont.isActive) {
                                cont?.resume(false)
                            }
                            var errorMessage = e?.rootCauses?.fold(
                                "",
                                { source, nextAgg -> "$source${nextAgg.message}\n" })
                                ?: ""
                            errorMessage =
                                "[Promotion::preLoadImagesBannerList] onLoadFailed()" + " $model " + " $target " + errorMessage + ".\nUrl list. " + "\n${it.image}"
                            sendException(errorMessage)
                            return false
                        }
                    }).preload()
            }
        }
    }
    //endregion

    fun saveForceTime(key: String) {
        // Stores today's stamp under offauto plus the key, giving offautonews or offautonotice,
        // which getForceTime reads back.
        val nowDate = getTodayYearMonthDate()
        Property.INSTANCE.setValue("offauto$key", nowDate)
        LoggerImpl.i("[Promotion] saveForceTime key: offauto$key, value: $nowDate")
        Property.INSTANCE.writeProperties()
    }

    /**
     * Reads the stamp saved for news or notice, while other types read the bare offauto key. An
     * empty string means nothing was saved.
     */
    fun getForceTime(type: Promotion.PromotionViewType): String {

        val key:String = when(type) {
            Promotion.PromotionViewType.NOTICE -> {
                "notice"
            }
            Promotion.PromotionViewType.NEWS -> {
                "news"
            }
            else -> {
                ""
            }
        }

        var saveTime: String = Property.INSTANCE.getValue("offauto$key", "")
        LoggerImpl.i("[Promotion] getForceTime value: $saveTime")

        return saveTime
    }

    /**
     * Routes web file inputs to the HivePicture chooser. Returning true tells the web view that
     * filePathCallback will be called once the pick ends.
     */
    internal class PromotionWebChromeClient : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            LoggerImpl.d("[PromotionChromeClient] Call PromotionChromeClient.onShowFileChooser()")
            HivePicture.getPictureFromChooser(object : HivePicture.ChooserResultListener {
                override fun onChooserResult(result: ResultAPI, uri: Uri?) {
                    LoggerImpl.d("[PromotionChromeClient] Call back hivepicture.")
                    // A failed or cancelled pick hands null, which ends the chooser empty.
                    filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
                }
            })
            return true
        }
    }

    /**
     * Reports this module's version under its module check name.
     */
    override fun getVersionInfo(): MutableMap<String, String> {
        val versionInfo: MutableMap<String, String> = HashMap()

        versionInfo[ModuleCheckName.Hive_Promotion] = "25.8.0"

        return versionInfo
    }

    /**
     * Rebuilds each entry from its raw JSON, keeping the order of the reply.
     */
    fun convertWebViewInfoList(arrayList: ArrayList<PromotionNetwork.WebViewInfo>): ArrayList<PromotionView.WebViewInfo> {
        return ArrayList<PromotionView.WebViewInfo>().also { result ->
            arrayList.forEach {
                result.add(
                    PromotionView.WebViewInfo(
                        it.originJson
                    )
                )
            }
        }
    }

    /**
     * forced is normalised to "on" or "off"; any other string becomes "off". The UserEngagement
     * module appends its event parameters. Without the module, the result is the base post data
     * with the promotion object.
     */
    fun generatePromotionViewPostData(
        webViewInfo: PromotionView.WebViewInfo,
        isForced: String
    ): String {
        // If building or adding the promotion object throws, the base post data is used without
        // it.
        val basePostData = PromotionNetwork.putPromotionBasePostData(JSONObject())

        try {
            val promotionObject = JSONObject().apply {
                put("content_key", webViewInfo.contentKey)
                put("pid", webViewInfo.pid)
                put("type_webview", webViewInfo.typeWebView)
                when (isForced) {
                    "on", "off" -> {
                        put("forced", isForced)
                    }
                    else -> {
                        put("forced", "off")
                    }
                }
            }

            basePostData.put(HiveKeys.KEY_promotion, promotionObject)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        var result: JSONObject? = null

        userEngagement?.let {
            result = it.appendEventQueryParameters(basePostData)
        }

        return result?.toString() ?: basePostData.toString()
    }//generatePromotionViewPostData

    /**
     * Closes the current banner or hostless dialog through its stored listener with a success
     * result. Nothing happens when no dialog listener has been registered.
     */
    override fun needDialogClosed(resultAPI: ResultAPI) {
        mPromotionDialogListener?.needDialogClosed(ResultAPI())
    }

    //region - Companion API
    override fun requestCompanion(parameterJson: JSONObject, listener: (result: ResultAPI) -> Unit) {
        // Sends a companion init with the caller's deeplink parameters. Success is checked first;
        // a transport failure then gives -5 with the whole reply, and anything else gives -8 with
        // the server message. The listener receives the result on the reply's thread.
        PromotionNetwork.init(
            contentKey = null,
            webViewType = Promotion.PromotionWebviewType.COMPANION,
            forced = true,
            forPreDownload = false,
            argDeeplinkJsonObj = parameterJson) { init, _, _ ->
            val result = when {
                init.response.isSuccess -> {
                    LoggerImpl.v("[Promotion::apiInit/userengagement_companion] response success")
                    ResultAPI()
                }
                init.response.result.isFailure -> {
                    LoggerImpl.w("[Promotion::apiInit/userengagement_companion] request failed")
                    ResultAPI(-5, ResultAPI.Code.PromotionNetworkError, init.toString())
                }
                else -> {
                    LoggerImpl.w("[Promotion::apiInit/userengagement_companion] response failed")
                    ResultAPI(-8, ResultAPI.Code.PromotionServerResponseError, init.response.resultMessage)
                }
            }
            listener.invoke(result)
        }
    }
    //endregion

    override fun newsV2IsShow(): Boolean {
        // Reflects whether the news activity currently reports itself as shown.
        return NewsV2Activity.isShow()
    }

    override fun newsV2ShowOfferwall(): Boolean {
        // True only when a news activity instance exists and it reports that it showed the
        // offerwall.
        return NewsV2Activity.getInstance()?.showOfferwall() == true
    }

    override fun newsV2Finish() {
        // Finishes the news activity if an instance exists; otherwise nothing happens.
        NewsV2Activity.getInstance()?.finish()
    }

}
