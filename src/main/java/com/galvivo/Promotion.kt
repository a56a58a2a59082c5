/*
 * Exposes promotion features as static entry points that forward each request to a HivePromotion
 * module, looked up once by class name from HiveModuleManager when this object is first
 * initialized. Each public call logs its arguments, delegates to that module and logs the return.
 * When the module reference is null, listener methods call the listener at once with
 * ResultAPI(-13, Code.CommonLibraryMissing, "HivePromotion"), and view methods also pass
 * PromotionViewResultType.CLOSED. Value getters return false or UNKNOWN, and the remaining void
 * methods only write a warning. The nested enums carry the strings passed through these calls, and
 * the nested data classes parse invitation and banner payloads from JSON and serialize them back
 * with toJson and toString.
 */
package com.galvivo

import com.galvivo.ResultAPI.Code
import com.galvivo.base.DataModel
import com.galvivo.core.StringUtil
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HivePromotion
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 프로모션 관련 메소드를 제공합니다.
 */
object Promotion {

    /** use String Class Name */
    @JvmStatic
    val TAG: String = Promotion::class.java.simpleName

    /** Promotion SDK 와 연결된 레퍼런스 객체 */
    private val hivePromotion: HivePromotion? =
        HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion

    /**
     * AppInvitation 정보를 전달하는 콜백 인터페이스
     */
    interface AppInvitationDataListener {
        /**
         * Gets null data together with the CommonLibraryMissing result whenever
         * getAppInvitationData finds no module.
         */
        fun onAppInvitationData(result: ResultAPI, appInvitationData: AppInvitationData?)
    }

    /**
     * AppInvitationSenderInfo 조회가 완료되었을 때 호출되는 콜백 인터페이스
     */
    interface AppInvitationSenderInfoListener {
        /**
         * Gets a null sender info whenever getAppInvitationSenderInfo finds no module.
         */
        fun onAppInvitationSenderInfo(result: ResultAPI, appInvitationSenderInfo: AppInvitationSenderInfo?)
    }

    /**
     * 뱃지 정보를 전달하는 콜백 인터페이스
     */
    interface PromotionBadgeInfoListener {
        /**
         * Gets a null list whenever getBadgeInfo finds no module, so implementations must check
         * the list before iterating it.
         */
        fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<PromotionBadge>?)
    }
    /**
     * 프로모션 배너 정보를 전달하는 콜백 인터페이스
     */
    interface PromotionBannerInfoListener {
        /**
         * Shared by getBannerInfo and getBannerInfoString, and both pass a null list when the
         * module is missing.
         */
        fun onReceiveInfo(result: ResultAPI, bannerInfoList: ArrayList<PromotionBanner>?)
    }

    /**
     * 프로모션 공유 관련 결과를 받기 위해 사용하는 콜백 인터페이스
     */
    interface PromotionShareListener {
        /**
         * Gets only a result, with no payload; showUAShare reports CommonLibraryMissing through it
         * when the module is absent.
         */
        fun onPromotionShare(result: ResultAPI)
    }

    interface PromotionViewInfoListener {
        /**
         * Gets a null list when getViewInfo has no module to ask.
         */
        fun onReceiveInfo(result: ResultAPI, viewInfo: ArrayList<PromotionViewInfo>?)
    }

    interface PromotionViewInfoWithJSONListener {
        fun onReceiveInfo(result: ResultAPI, viewData: JSONObject?)
    }

    /**
     * 프로모션 팝업 결과를 받기 위해 사용하는 콜백 인터페이스
     */
    fun interface PromotionViewListener {
        /**
         * Because this is a fun interface, Kotlin callers can pass a lambda. Every show method
         * here reports CLOSED through it when the module is missing.
         */
        fun onPromotionView(result: ResultAPI, promotionEventType: PromotionViewResultType)
    }

    /**
     * 오퍼월 사용 가능 여부
     */
    enum class OfferwallState(val value: String) {
        /**
         * UNKNOWN is also what offerwallState returns when no module is present.
         */
        ENABLED("enabled"),
        DISABLED("disabled"),
        UNKNOWN("unknown")
    }

    /**
     * 커스텀 컨텐츠 종류
     */
    enum class PromotionCustomType(val value: String) {
        VIEW("view"),
        BOARD("board"),
        SPOT("spot"),
        DIRECT("direct");

        companion object {
            /**
             * Matches the exact, case-sensitive string. Any other input, such as "View" or "",
             * yields null instead of throwing, so callers must handle null.
             */
            fun get(value: String) = values().firstOrNull { value == it.value }
        }
    }

    /**
     * 프로모션 뷰 종류
     */
    enum class PromotionViewType(val value: String) {
        BANNERLEGACY("bannerlegacy"),
        BANNER("banner"),
        NEWS("news"),
        NOTICE("notice");

        companion object {
            /**
             * Uses the same rule: "banner" maps to BANNER, while "Banner" returns null.
             */
            fun get(value: String) = values().firstOrNull { value == it.value }
        }
    }

    /**
     * Promotion Customview Type 인자
     */
    enum class PromotionWebviewType(val value: String) {
        ALL("all"),
        NEWS("news"),
        NOTICE("notice"),
        BANNER("banner"),
        SPOT("spot"),
        CUSTOM_BOARD("custom_board"),
        CUSTOM_VIEW("custom_view"),
        OFFERWALL("offerwall"),
        UA("ua"),
        DIRECT("direct"),
        COMPANION("companion"),
        BANNER_DETAIL("banner_detail");

        companion object {
            /**
             * Resolves only against this enum's entries, so a string that belongs to another enum,
             * such as "board", returns null here.
             */
            fun get(value: String) = values().firstOrNull { value == it.value }
        }
    }

    /**
     * Has no string value and no lookup. CLOSED is the entry the fallback paths report.
     */
    enum class PromotionViewResultType {
        OPENED,
        CLOSED,
        START_PLAYBACK,
        FINISH_PLAYBACK,
        NEED_TO_EXIT,
        GOBACK
    }

    /**
     * 프로모션 카타고리 인자
     */
    enum class PromotionCampaignType(val value: String) {
        EVENT("event"),
        NOTICE("notice"),
        ALL("all"),
        CROSS("cross");

        companion object {
            /**
             * "cross" resolves to CROSS, and anything not listed exactly returns null.
             */
            fun get(value: String) = values().firstOrNull { value == it.value }
        }
    }

    /**
     * 프로모션 배너 원하는 타입 인자
     */
    enum class PromotionBannerType(val value: String) {
        GREAT("great"),
        SMALL("small"),
        ROLLING("rolling");

        companion object {
            /**
             * Three sizes are accepted, and any other string, including an upper-case one, returns
             * null.
             */
            fun get(value: String) = values().firstOrNull { value == it.value }
        }
    }

    /**
     * Each entry's value is the string tied to that engagement event. No reverse lookup from
     * string to entry is defined for this enum.
     */
    enum class EngagementEventType(val value: String) {
        EVENT_TYPE("engagement"),
        PROMOTION_VIEW("engagement_promotion_view"),
        OFFERWALL_VIEW("engagement_offerwall_view"),
        USERACQUISTION("engagement_useracquistion"),
        COUPON("engagement_coupon"),
        AUTH_LOGIN_VIEW("engagement_login"),
        SOCIAL_INQUIRY_VIEW("engagement_social_inquiry"),
        SOCIAL_MYINQUIRY_VIEW("engagement_social_myinquiry"),
        SOCIAL_PROFILE_VIEW("engagement_social_profile"),
        EVENT("engagement_event"),
        IAP_UPDATED("engagement_iapupdated"),
        IAP_PURCHASE("engagement_iappurchase"),
        IAP_PROMOTE("engagement_iappromote"),
        COMPANION("engagement_companion"),
        COMMUNITY_VIEW("engagement_community_view"),
        APPUPDATE_DOWNLOADED("engagement_appupdate_downloaded")
    }

    /**
     * Like EngagementEventType, this enum offers no string lookup, so converting a received string
     * back to an entry has to be done by the caller.
     */
    enum class EngagementEventState(val value: String) {
        BEGIN("engagement_begin"),
        FINISH("engagement_finish"),
        START("engagement_start"),
        END("engagement_end")
    }

    /**
     * Registered through setEngagementListener; param is nullable, so implementations must cope
     * with a missing JSON payload.
     */
    interface EngagementListener {
        fun onEngagement(
            result: ResultAPI,
            engagementEventType: EngagementEventType,
            engagementEventState: EngagementEventState,
            param: JSONObject?
        )
    }

    /**
     * Pairs each badge target string with a key. These keys are character-for-character equal to
     * the TIME_REQUESTED_* constants below; for example, NEWS uses promotion.time_requested_new.
     */
    enum class PromotionBadgeTarget(val value: String, val promotionKey: String) {
        NEWS("news", "promotion.time_requested_new"),
        NOTICE("notice", "promotion.time_requested_notice"),
        CUSTOMVIEW("customview", "promotion.time_requested_customview"),
        CUSTOMBOARD("customboard", "promotion.time_requested_customboard")
    }

    /**
     * These four strings repeat the promotionKey values of PromotionBadgeTarget, so editing one
     * copy without the other makes the two sets diverge.
     */
    private val TIME_REQUESTED_NEWS = "promotion.time_requested_new"
    private val TIME_REQUESTED_NOTICE = "promotion.time_requested_notice"
    private val TIME_REQUESTED_CUSTOMBOARD = "promotion.time_requested_customboard"
    private val TIME_REQUESTED_CUSTOMVIEW = "promotion.time_requested_customview"

    /**
     * 초대 캠페인 진행 정보를 가져오는 함수.
     * @param listener [AppInvitationDataListener].
     */
    @JvmStatic
    fun getAppInvitationData(listener: AppInvitationDataListener) {
        // The elvis fallback runs whenever the left side is null, which covers hivePromotion being
        // null. In that case the listener is called synchronously on the caller's thread, before
        // apiReturnLog.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        hivePromotion?.getAppInvitationData(listener) ?: listener.onAppInvitationData(
            ResultAPI(-13, Code.CommonLibraryMissing, "HivePromotion"), null)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 초대한 유저 정보를 가져오는 함수.
     * @param listener [AppInvitationSenderInfoListener].
     */
    @JvmStatic
    fun getAppInvitationSenderInfo(listener: AppInvitationSenderInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // Same fallback shape as getAppInvitationData, with a null sender info.
        hivePromotion?.getAppInvitationSenderInfo(listener) ?: listener.onAppInvitationSenderInfo(
            ResultAPI(-13, Code.CommonLibraryMissing, "HivePromotion"), null)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Requests badge entries. A missing module produces a null list plus the CommonLibraryMissing
     * result, delivered synchronously.
     */
    @JvmStatic
    fun getBadgeInfo(listener: PromotionBadgeInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        hivePromotion?.getBadgeInfo(listener) ?: listener.onReceiveInfo(
            ResultAPI(-13, Code.CommonLibraryMissing, "HivePromotion"), null)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 배너 정보를 요청합니다.
     * @param campaignType 요청하고자 하는 캠페인의 종류
     * @param bannerType 요청하고자 하는 배너의 종류
     * @param listener 배너 정보를 전달하는 리스너
     */
    @JvmStatic
    fun getBannerInfo(campaignType: PromotionCampaignType, bannerType: PromotionBannerType, listener: PromotionBannerInfoListener) {
        // Only the listener is logged; campaignType and bannerType reach the module without being
        // logged.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        hivePromotion?.getBannerInfo(campaignType, bannerType, listener) ?: listener.onReceiveInfo(
            ResultAPI(-13, Code.CommonLibraryMissing, "HivePromotion"), null)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 배너 정보를 요청합니다.
     * @param campaignType 요청하고자 하는 캠페인의 종류
     * @param bannerType 요청하고자 하는 배너의 종류
     * @param listener 배너 정보를 전달하는 리스너
     */
    @JvmStatic
    fun getBannerInfoString(campaignType: String, bannerType: String, listener: PromotionBannerInfoListener) {
        // Both type arguments are handed to the module as raw strings, so this method does not
        // check them against PromotionCampaignType or PromotionBannerType.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        hivePromotion?.getBannerInfoString(campaignType, bannerType, listener) ?: listener.onReceiveInfo(
            ResultAPI(-13, Code.CommonLibraryMissing, "HivePromotion"), null)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 광고 오퍼월을 사용할 수 있는 상태인지 반환합니다.
     * @return enabled : 오퍼월을 사용할 수 있는 상태.
     * disabled : 오퍼월을 사용할 수 없는 상태.
     * unknown : 상태를 알 수 없음.
     */
    @JvmStatic
    val offerwallState: OfferwallState
        get() {
            LoggerImpl.apiCalledLog(TAG, "")
            // The getter runs on every read, so each access queries the module and logs again,
            // with no caching. An absent module gives UNKNOWN, and "unknown" is what gets logged.
            val result = hivePromotion?.getOfferwallState() ?: OfferwallState.UNKNOWN
            LoggerImpl.apiReturnLog(TAG, result.value)
            return result
        }

    /**
     * Fetches the view data for a custom type and content key. Without a module, the listener gets
     * a null list, and contentKey is never logged.
     */
    @JvmStatic
    fun getViewInfo(promotionCustomType: PromotionCustomType, contentKey: String, listener: PromotionViewInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        hivePromotion?.getViewInfo(promotionCustomType, contentKey, listener) ?: listener.onReceiveInfo(
            ResultAPI(-13, Code.CommonLibraryMissing, "HivePromotion"), null)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * URI를 프로모션 모듈에 전달해 처리하는 함수
     * @param uri 처리할 주소
     * @return 처리 여부
     */
    @JvmStatic
    fun processURI(uri: String): Boolean {
        LoggerImpl.apiCalledLog(TAG, String.format("uri = %s", uri))
        // ret starts as false, so an absent module reports the URI as not handled. Otherwise the
        // module's answer is returned unchanged.
        var ret = false
        hivePromotion?.let {
            ret = it.processUri(uri)
        }
        LoggerImpl.apiReturnLog(TAG, "return : $ret")
        return ret
    }

    /**
     * Fire-and-forget: with no module there is no callback and only a warning log, so callers get
     * no signal that the info was dropped.
     */
    @JvmStatic
    fun setAdditionalInfo(additionalInfo: String) {
        LoggerImpl.apiCalledLog(TAG, String.format(""))
        if (hivePromotion != null)
            hivePromotion.setAdditionalInfo(additionalInfo)
        else
            LoggerImpl.w("Promotion Library Missing.")
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun setEngagementListener(listener: EngagementListener) {
        // The listener is passed to the module rather than kept here, so without a module the
        // registration is lost and only a warning is logged. Unlike its neighbours, this method
        // writes no apiReturnLog.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        if (hivePromotion != null)
            hivePromotion.setEngagementListener(listener)
        else
            LoggerImpl.w("Promotion Library Missing.")
    }

    @JvmStatic
    fun setEngagementReady(bReady: Boolean): ResultAPI {
        LoggerImpl.apiCalledLog(TAG, String.format("bReady = %s", bReady))
        // Returns the module's ResultAPI, or a CommonLibraryMissing result built here when the
        // module is missing. Either value is logged before it is returned.
        var ret = hivePromotion?.setEngagementReady(bReady)
            ?: ResultAPI(-13, Code.CommonLibraryMissing, "HivePromotion")
        LoggerImpl.apiReturnLog(TAG, "result : $ret")
        return ret
    }

    /**
     * 특정 프로모션 화면을 보여주는 함수
     * @param promotionCustomType 커스텀 뷰 type.
     * @param contentsKey 커스텀 뷰 content key.
     * @param listener
     */
    @JvmStatic
    fun showCustomContents(promotionCustomType: PromotionCustomType, contentsKey: String, listener: PromotionViewListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // Passing true as the third argument is the only difference from
        // showCustomContentsOnGameWindow, which sends false for the same type and key.
        hivePromotion?.showCustomContents(promotionCustomType, contentsKey, true, listener)
            ?: listener.onPromotionView(
                ResultAPI(-13, Code.CommonLibraryMissing, "HivePromotion"),
                PromotionViewResultType.CLOSED
            )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 특정 프로모션 화면을 게임 창 위에 보여주는 함수
     * @param promotionCustomType 커스텀 뷰 type.
     * @param contentsKey 커스텀 뷰 content key.
     * @param listener
     */
    @JvmStatic
    fun showCustomContentsOnGameWindow(promotionCustomType: PromotionCustomType, contentsKey: String, listener: PromotionViewListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // Sends false as the flag; the fallback and logging match showCustomContents.
        hivePromotion?.showCustomContents(promotionCustomType, contentsKey, false, listener)
            ?: listener.onPromotionView(
                ResultAPI(-13, Code.CommonLibraryMissing, "HivePromotion"),
                PromotionViewResultType.CLOSED
            )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Exit 공지를 보여주는 함수
     * @param listener
     */
    @JvmStatic
    fun showExit(listener: PromotionViewListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // With no module, the exit request ends at once with CLOSED, so the caller's exit flow
        // continues from that callback.
        hivePromotion?.showExit(listener)
            ?: listener.onPromotionView(
                ResultAPI(-13, Code.CommonLibraryMissing, "HivePromotion"),
                PromotionViewResultType.CLOSED
            )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * OS제공 RateReview를 표기한다.
     */
    @JvmStatic
    fun showNativeReview() {
        LoggerImpl.apiCalledLog(TAG, "")
        // Takes no listener, so a missing module is visible only in the warning log.
        if (hivePromotion != null)
            hivePromotion.showNativeReview()
        else
            LoggerImpl.w("Promotion Library Missing.")
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * NEWS 공지를 보여주는 함수
     * @param menu 열 메뉴
     * @param giftPidList 선물 pid 목록
     * @param listener
     */
    @JvmStatic
    fun showNews(menu: String, giftPidList: ArrayList<Int>? = null, listener: PromotionViewListener) {
        // giftPidList has a default value but the function lacks @JvmOverloads, so Java callers
        // must pass all three arguments. Kotlin callers can omit the list and give the listener as
        // a trailing lambda.
        LoggerImpl.apiCalledLog(TAG, String.format("menu = %s, listener = %s", menu, listener))
        hivePromotion?.showNews(menu, giftPidList, listener)
            ?: listener.onPromotionView(
                ResultAPI(-13, Code.CommonLibraryMissing, "HivePromotion"),
                PromotionViewResultType.CLOSED
            )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 광고 오퍼월을 보여주는 함수
     * @param listener 오퍼월 화면 결과 콜백
     */
    @JvmStatic
    fun showOfferwall(listener: PromotionViewListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // Fallback reports CLOSED, the same as the other show methods.
        hivePromotion?.showOfferwall(listener)
            ?: listener.onPromotionView(
                ResultAPI(-13, Code.CommonLibraryMissing, "HivePromotion"),
                PromotionViewResultType.CLOSED
            )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 프로모션 팝업을 보여주는 함수
     * @param promotionType 보여줄 프로모션 타입
     * @param listener 프로모션 팝업 콜백
     */
    @JvmStatic
    fun showPromotion(promotionType: PromotionViewType, isForced: Boolean, listener: PromotionViewListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // The module always receives null as the third argument here. isForced is forwarded as
        // given but is not logged.
        hivePromotion?.showPromotion(promotionType, isForced, null, listener)
            ?: listener.onPromotionView(
                ResultAPI(-13, Code.CommonLibraryMissing, "HivePromotion"),
                PromotionViewResultType.CLOSED
            )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 리뷰 화면을 표기한다.
     */
    @JvmStatic
    fun showReview(listener: PromotionViewListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        // Unlike showNativeReview, this variant takes a listener, so a missing module is reported
        // as CLOSED instead of only logged.
        hivePromotion?.showReview(listener)
            ?: listener.onPromotionView(
                ResultAPI(-13, Code.CommonLibraryMissing, "HivePromotion"),
                PromotionViewResultType.CLOSED
            )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 초대 메시지와 링크를 공유하는 화면을 보여주는 함수
     */
    @JvmStatic
    fun showUAShare(inviteMessage: String, inviteLink: String, listener: PromotionShareListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // Always passes true as the module's flag. inviteMessage and inviteLink are not logged.
        hivePromotion?.showUAShare(inviteMessage, inviteLink, true, listener)
            ?: listener.onPromotionShare(
                ResultAPI(-13, Code.CommonLibraryMissing, "HivePromotion"))
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 프로모션 데이터를 갱신한다.
     */
    @JvmStatic
    fun updatePromotionData() {
        LoggerImpl.apiCalledLog(TAG, "")
        // There is no completion callback, so callers cannot observe when the refresh finishes or
        // whether it was skipped.
        if (hivePromotion != null)
            hivePromotion.updatePromotionData()
        else
            LoggerImpl.w("Promotion Library Missing.")
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 초대 캠페인 데이터 포맷 클래스
     */
    open class AppInvitationCampaign {
        /**
         * Fields default to empty or zero so that every constructor path leaves them initialized.
         */
        var title: String = ""
        var description: String = ""
        var imageUrl: String = ""
        var order: Int = 0
        /**
         * Nullable because the String constructor stores null when the payload has no "item"
         * object.
         */
        var item: JSONObject? = null
        var count: Int = 0
        var limit: Int = 0
        var campaignId: String = ""

        /**
         * Field-wise constructor. item is non-null here, although the property stays nullable for
         * the JSON path.
         */
        constructor(
            title: String, description: String, imageUrl: String,
            order: Int, item: JSONObject, count: Int, limit: Int, campaignId: String
        ) {
            this.title = title
            this.description = description
            this.imageUrl = imageUrl
            this.order = order
            this.item = item
            this.count = count
            this.limit = limit
            this.campaignId = campaignId
        }

        /**
         * Keys are camelCase and differ from those the String constructor reads (img,
         * campaign_id), so this output cannot be fed back into that constructor. A null item
         * removes the key through org.json's put instead of storing null.
         */
        open fun toJson(): JSONObject {
            var jsonObject = JSONObject()
            try {
                jsonObject.put("title", title)
                jsonObject.put("description", description)
                jsonObject.put("imageUrl", imageUrl)
                jsonObject.put("order", order)
                jsonObject.put("item", item)
                jsonObject.put("count", count)
                jsonObject.put("limit", limit)
                jsonObject.put("campaignId", campaignId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return jsonObject
        }

        override fun toString(): String {
            val stringBuffer = StringBuffer("Campaign ")
            // Yields "Campaign " followed by the JSON and a newline. toJson is resolved virtually,
            // so an AppInvitationCampaignStage prints its goal fields under the same "Campaign "
            // prefix.
            stringBuffer.append(toJson().toString()).append("\n")
            return stringBuffer.toString()
        }

        @Throws(JSONException::class)
        constructor(jsonCampaignInfo: String) {
            // On a non-null String this is a blank check: "" or "  " throws before parsing, and
            // malformed text throws from JSONObject.
            if (jsonCampaignInfo.isNullOrBlank()) {
                throw JSONException("jsonCampaignInfo is blank")
            }

            val jsonObject = JSONObject(jsonCampaignInfo)
            // opt getters do not throw on missing keys: absent strings become "", absent ints
            // become 0 and a missing item becomes null.
            title = jsonObject.optString("title")
            description = jsonObject.optString("description")
            // The image URL comes from the "img" key, not "imageUrl".
            imageUrl = jsonObject.optString("img")
            order = jsonObject.optInt("order")
            item = jsonObject.optJSONObject("item")
            count = jsonObject.optInt("count")
            limit = jsonObject.optInt("limit")
            campaignId = jsonObject.optString("campaign_id")
        }
    }

    /**
     * Adds goal progress to a campaign and reuses the base parsing for the shared fields.
     */
    class AppInvitationCampaignStage : AppInvitationCampaign {
        var goalCount: Int = 0
        var goalTotal: Int = 0

        constructor(
            title: String, description: String, imageUrl: String,
            order: Int, item: JSONObject, count: Int, limit: Int, campaignId: String, goalCount: Int, goalTotal: Int
        )
                : super(title, description, imageUrl, order, item, count, limit, campaignId) {
            this.goalCount = goalCount
            this.goalTotal = goalTotal
        }

        /**
         * Starts from the base object and adds goalCount and goalTotal.
         */
        override fun toJson(): JSONObject {
            var jsonObject = super.toJson()
            try {
                jsonObject.put("goalCount", goalCount)
                jsonObject.put("goalTotal", goalTotal)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return jsonObject
        }

        @Throws(JSONException::class)
        constructor(jsonCampaignInfo: String) : super(jsonCampaignInfo) {
            // The super constructor keeps its JSONObject local, so the text is parsed a second
            // time here. Unlike the base fields, goal, count and total use get methods, so a
            // missing key throws. For example, {"goal":{"count":2,"total":5}} gives goalCount 2
            // and goalTotal 5.
            val goalJSONObject = JSONObject(jsonCampaignInfo).getJSONObject("goal")
            goalCount = goalJSONObject.getInt("count")
            goalTotal = goalJSONObject.getInt("total")
        }
    }

    class AppInvitationData {
        /**
         * Holds bytes converted from the hex text in the payload, and toJson converts them back to
         * hex.
         */
        var qrcode: ByteArray? = null
        var inviteCommonLink: String = ""
        var inviteHivemsgLink: String = ""
        var inviteFacebookLink: String = ""
        var inviteMessage: String = ""
        /**
         * Both lists start empty so that toJson works on any instance. Each constructor then
         * replaces them.
         */
        var eachCampaignList = ArrayList<AppInvitationCampaign>()
        var stageCampaignList = ArrayList<AppInvitationCampaignStage>()

        /**
         * Stores the given lists and array by reference, so later changes the caller makes to them
         * show through this object.
         */
        internal constructor(
            inviteCommonlink: String, inviteHivemsgLink: String, inviteFacebookLink: String, inviteMessage: String,
            qrcode: ByteArray, eachCampaignList: ArrayList<AppInvitationCampaign>, stageCampaignList: ArrayList<AppInvitationCampaignStage>) {
            this.qrcode = qrcode
            this.inviteCommonLink = inviteCommonlink
            this.inviteHivemsgLink = inviteHivemsgLink
            this.inviteFacebookLink = inviteFacebookLink
            this.inviteMessage = inviteMessage
            this.eachCampaignList = eachCampaignList
            this.stageCampaignList = stageCampaignList
        }

        @Throws(JSONException::class)
        internal fun createCampaignList(jsonArray: JSONArray?): ArrayList<AppInvitationCampaign> {
            // A null array, as when "campaigns" lacks an "each" key, throws instead of giving an
            // empty list. An empty array yields an empty list because 0..-1 is an empty range.
            if (jsonArray == null) {
                throw JSONException("Invalid campaign list")
            }

            val list = ArrayList<AppInvitationCampaign>()
            val length = jsonArray.length()
            for (i in 0..length - 1) {
                // getJSONObject throws if an element is not an object. Each element is turned back
                // into text because AppInvitationCampaign parses only from a String.
                val jsonInfo = jsonArray.getJSONObject(i).toString()
                list.add(AppInvitationCampaign(jsonInfo))
            }

            return list
        }

        @Throws(JSONException::class)
        internal fun createCampaignStageList(jsonArray: JSONArray?): ArrayList<AppInvitationCampaignStage> {
            // Follows the same rules as createCampaignList, and each element must also carry a
            // goal object with count and total, or construction throws.
            if (jsonArray == null) {
                throw JSONException("Invalid campaign stage list")
            }

            val list = ArrayList<AppInvitationCampaignStage>()
            val length = jsonArray.length()
            for (i in 0..length - 1) {
                val jsonInfo = jsonArray.getJSONObject(i).toString()
                list.add(AppInvitationCampaignStage(jsonInfo))
            }

            return list
        }

        fun toJson(): JSONObject {
            var jsonObject = JSONObject()
            try {
                jsonObject.put("inviteMessage", inviteMessage)
                jsonObject.put("inviteCommonLink", inviteCommonLink)
                jsonObject.put("inviteHivemsgLink", inviteHivemsgLink)
                jsonObject.put("inviteFacebookLink", inviteFacebookLink)
                // A null qrcode makes the let produce null, so put drops the "qrcode" key instead
                // of writing a value.
                jsonObject.put("qrcode", qrcode?.let { StringUtil.toHexString(it) })
                val array = JSONArray()
                if (eachCampaignList.size > 0) {
                    for (campaign in eachCampaignList) {
                        // Each campaign is serialized through its toJson, so the array holds
                        // nested JSON objects.
                        array.put(campaign.toJson())
                    }
                }
                // Both array keys are always written, empty when their list is empty, so readers
                // can rely on them being present.
                jsonObject.put("eachCampaignList", array)

                val array2 = JSONArray()
                if (stageCampaignList.size > 0) {
                    for (campaign in stageCampaignList) {
                        array2.put(campaign.toJson())
                    }
                }
                jsonObject.put("stageCampaignList", array2)
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return jsonObject
        }

        override fun toString(): String {
            // Format mirrors AppInvitationCampaign.toString: the class label, the JSON, then a
            // newline.
            val stringBuffer = StringBuffer("AppInvitationData ")
            stringBuffer.append(toJson().toString()).append("\n")
            return stringBuffer.toString()
        }

        @Throws(JSONException::class)
        constructor(jsonUaDataInfo: String) {
            // Blank input throws before any parsing is attempted.
            if (jsonUaDataInfo.isNullOrBlank()) {
                throw JSONException("jsonCampaignInfo is null")
            }

            val jsonObject = JSONObject(jsonUaDataInfo)
            // "invite_link" and "campaigns" must both be objects, or parsing throws.
            // invite_message and the three link strings default to "".
            val jsonObjectInvitaionLink = jsonObject.optJSONObject("invite_link") ?: throw JSONException("Invalid invite_link")

            inviteMessage = jsonObject.optString("invite_message")

            // The qrcode text is read from inside "invite_link" and converted to bytes by
            // StringUtil.toHexByteArray.
            qrcode = StringUtil.toHexByteArray(jsonObjectInvitaionLink.optString("qrcode"))
            inviteCommonLink = jsonObjectInvitaionLink.optString("common")
            inviteHivemsgLink = jsonObjectInvitaionLink.optString("hivemsg")
            inviteFacebookLink = jsonObjectInvitaionLink.optString("facebook")

            val jsonObjectCampaigns = jsonObject.optJSONObject("campaigns") ?: throw JSONException("Invalid campaigns")
            // Both the "each" and "stage" arrays are required. Member functions can run here
            // because the property initializers have already executed.
            eachCampaignList = createCampaignList(jsonObjectCampaigns.optJSONArray("each"))
            stageCampaignList = createCampaignStageList(jsonObjectCampaigns.optJSONArray("stage"))
        }
    }

    /**
     * Instances are built only within this module through the internal constructors, and senderVid
     * stays "" when only a status is given.
     */
    class AppInvitationSenderInfo {
        var resultStatus = 0
        var senderVid: String = ""

        internal constructor(resultStatus: Int) {
            this.resultStatus = resultStatus
        }

        internal constructor(resultStatus: Int, senderVid: String) {
            this.resultStatus = resultStatus
            this.senderVid = senderVid
        }

        /**
         * Always writes both keys, since neither field can be null.
         */
        fun toJson(): JSONObject {
            var jsonObject = JSONObject()
            try {
                jsonObject.put("resultStatus", resultStatus)
                jsonObject.put("senderVid", senderVid)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return jsonObject
        }

        override fun toString(): String {
            val stringBuffer = StringBuffer("AppInvitationSenderInfo ")
            stringBuffer.append(toJson().toString()).append("\n")
            return stringBuffer.toString()
        }
    }

    /**
     * 뱃지 반환 데이터 포맷 클래스
     */
    class PromotionBadge : DataModel {
        /**
         * Defaults to NEWS, but the constructor below always overwrites it.
         */
        var target = PromotionBadgeTarget.NEWS
        var contentsKey: String = ""
        var badgeType: String = ""

        internal constructor(target: PromotionBadgeTarget, contentsKey: String, badgeType: String) {
            this.target = target
            this.contentsKey = contentsKey
            this.badgeType = badgeType
        }
    }

    /**
     * 배너 반환 데이터 포맷 클래스
     */
    class PromotionBanner : DataModel {
        /**
         * Strings default to "" and numbers to 0 until the JSON constructor fills them.
         */
        var imageUrl: String = ""
        var linkUrl: String = ""
        var displayStartDate: String = ""
        var displayEndDate: String = ""
        var typeLink: String = ""
        var typeBanner: String = ""
        var typeCampaign: String = ""
        var interworkData: String = ""
        var pid: Int = 0
        var utcStartDate: Long = 0
        var utcEndDate: Long = 0
        var originBannerJsonObj: JSONObject? = null

        /**
         * Keeps every default: empty strings, zero pid and timestamps, and a null source object.
         * The JSON constructor delegates here first.
         */
        internal constructor() {

        }

        internal constructor(bannerJsonObj: JSONObject) : this() {
            // pid falls back to 0 when the key is absent or not numeric.
            pid = bannerJsonObj.optInt("pid", 0)
            imageUrl = bannerJsonObj.optString("image")
            linkUrl = bannerJsonObj.optString("link")
            displayStartDate = bannerJsonObj.optString("start_date")
            displayEndDate = bannerJsonObj.optString("end_date")
            utcStartDate = bannerJsonObj.optLong("start_unixtimestamp")
            // If "start_unixtimestamp" is missing or 0, the "start_unixtimstamp" key is tried. For
            // example, {"start_unixtimstamp":1700} gives utcStartDate 1700, and a real 0 under the
            // first key also falls through.
            if (utcStartDate == 0L)
                utcStartDate = bannerJsonObj.optLong("start_unixtimstamp")
            utcEndDate = bannerJsonObj.optLong("end_unixtimestamp")
            // End time follows the same two-key order as the start time.
            if (utcEndDate == 0L)
                utcEndDate = bannerJsonObj.optLong("end_unixtimstamp")
            typeLink = bannerJsonObj.optString("type_link")
            typeBanner = bannerJsonObj.optString("type_banner")
            typeCampaign = bannerJsonObj.optString("type_camp")
            interworkData = bannerJsonObj.optString("interwork_data")
            // Keeps a reference to the same JSONObject rather than a copy, so keys not mapped
            // above stay reachable and later changes to that object are visible here.
            originBannerJsonObj = bannerJsonObj
        }
    }

    /**
     * ViewInfo 반환 데이터 포맷 클래스
     */
    class PromotionViewInfo : DataModel {
        var url: String = ""
        var postString: String = ""

        /**
         * Both values are stored as given, with no checks on url or postString.
         */
        internal constructor(url: String, postString: String) {
            this.url = url
            this.postString = postString
        }
    }
}
