/*
 * Holds deep-link URIs as parsed UserEngagementEvent objects in a queue and hands them one at a
 * time to a registered listener, but only once the user is signed in and the host has marked
 * engagement ready. processUri parses and validates a URI, puts it at the head or tail of the
 * queue depending on its scheme, and schedules handleEvents on the main thread 500 ms later.
 * handleEvents removes the head event, sends BEGIN at the start of a run, and routes the event by
 * host: "hive" goes through handleInterwork to a per-target handler, and "game" goes straight to
 * the listener. It sends FINISH once the queue is empty. Each handler reports START and END and
 * then calls handleEvents again, so events are processed in strict sequence. A handler that
 * returns false makes handleEvents skip at once to the next event; the queue and the two flags are
 * shared by all of this code.
 */
package com.galvivo.userengagement

import android.os.Handler
import android.os.Looper
import com.galvivo.IAPV4
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialV4
import com.galvivo.auth.AuthDataInterface
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.galvivo.core.putCheck
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager.getHiveModule
import com.galvivo.module.interfaces.HiveAuth
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.HiveIapV4
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.module.interfaces.HiveSocial
import com.galvivo.module.interfaces.HiveSocialV4
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.module.interfaces.HiveUserEngagement.EventState
import com.galvivo.module.interfaces.HiveUserEngagement.InterworkApi
import com.galvivo.module.interfaces.HiveUserEngagement.InterworkTarget
import com.galvivo.standalone.HiveLifecycle
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Single process-wide instance, so the queue, both flags and the listener below are shared by
 * every caller of processUri, setEngagementReady and consumeCoupon.
 */
object UserEngagement {

    /**
     * Gate for handleEvents, written only inside this object. It is set by
     * setEngagementReady(true) and cleared by setEngagementReady(false). It is also cleared after
     * every IAPPURCHASE event, so any later queued events wait until the host enables engagement
     * again.
     */
    internal var isReadyToProcess = false
        private set
    /**
     * Marks an open run. It is true between the BEGIN notice and the matching FINISH notice, so
     * BEGIN is sent once per batch and FINISH is only sent when a BEGIN came before it.
     */
    internal var isRunningHandleEvent = false
        private set

    /**
     * Pending events, with index 0 being the next one to handle. processUri inserts at either end,
     * and handleEvents always removes from index 0.
     */
    private val userEngagementEvents: ArrayList<UserEngagementEvent> = ArrayList<UserEngagementEvent>()

    /**
     * Receives every BEGIN, START, END and FINISH notice. setEngagementReady(true) fails while
     * this is null. Every notice is sent with a safe call, so a listener cleared later just drops
     * notices without an error.
     */
    var engagementListener: HiveUserEngagement.UserEngagementListener? = null

    //////////////////////////////////////////////////////////////////////////
    // User Engagement
    //////////////////////////////////////////////////////////////////////////

    fun setEngagementReady(isReady: Boolean): ResultAPI {
        // Enabling checks three conditions in a fixed order: not already enabled, then signed in,
        // then listener registered. Each failed check returns its own ResultAPI code and leaves
        // isReadyToProcess false.
        if (isReady) {
            LoggerImpl.w("[UserEngagement] Try to enable")
            // The early return on a repeated enable keeps setAcquisitionAchieved and the queue
            // kick-off below from running twice.
            if (isReadyToProcess) {
                LoggerImpl.w("[UserEngagement] Already set enabled")
                return ResultAPI(ResultAPI.Code.UserEngagementAlreadySetReady, "Already set enabled")
            }

            // The promotion module is told acquisition is achieved as soon as sign-in is
            // confirmed. This happens even when the listener check below then fails and the call
            // returns an error.
            if (HiveLifecycle.isSignIn()) {

                LoggerImpl.d("[UserEngagement] Logged in OK.")
                (getHiveModule(HivePromotion::class.java.name) as? HivePromotion)?.setAcquisitionAchieved()

                if (engagementListener != null) {
                    LoggerImpl.d("[UserEngagement] listener registered OK")
                    // The flag must be set before handleEvents runs. handleEvents checks it first
                    // and would otherwise leave the pending events untouched.
                    isReadyToProcess = true

                    // 대기 중인 이벤트가 있으면 처리하기 시작한다.
                    handleEvents()

                    LoggerImpl.w("[UserEngagement] set true")
                    return ResultAPI(ResultAPI.Code.Success, "set true")
                } else {
                    LoggerImpl.d("[UserEngagement] listener NOT registered")
                    return ResultAPI(ResultAPI.Code.UserEngagementListenerNotRegistered, "listener NOT registered")
                }
            } else {
                LoggerImpl.w("[UserEngagement] NOT logged in.")
                return ResultAPI(ResultAPI.Code.UserEngagementNotLogined, "NOT logged in")
            }
        } else {
            LoggerImpl.w("[UserEngagement] Try to disable")
            // Disabling only clears the flag. Queued events stay in the queue, and a handler whose
            // view is already open still finishes. The next handleEvents call then sends FINISH
            // through its second branch if a run was open.
            isReadyToProcess = false
            LoggerImpl.w("[UserEngagement] set false")
            return ResultAPI(ResultAPI.Code.Success, "set false")
        }
    }

    /**
     * Returns true only when the URI was parsed and its validationResult is OK. Parsing failures
     * of any kind are caught and logged, and the method returns false without changing the queue.
     */
    fun processUri(uri: String): Boolean {
        var result = false
        try {
            // The constructor does the parsing and validation. Anything it throws, including
            // errors, is caught by the Throwable handler below.
            val userEngagementEvent = UserEngagementEvent(uri)
            LoggerImpl.v( userEngagementEvent.toJson().toString())
            if (userEngagementEvent.validationResult == UserEngagementEvent.ValidationResult.OK) {
                // Events with the "interwork", "httpsrwork" or "intent" scheme are placed ahead of
                // everything already queued; all other schemes are appended in arrival order.
                // Example: with the queue [A(game)], adding B with scheme "interwork" gives [B,
                // A], and then adding C with scheme "intent" gives [C, B, A].
                when(userEngagementEvent.scheme){
                    "interwork",
                    "httpsrwork",
                    "intent" ->
                        userEngagementEvents.add(0, userEngagementEvent)
                    else ->
                        userEngagementEvents.add(userEngagementEvent)
                }

                // 메인 스레드에서 500ms 후 대기 중인 이벤트를 처리한다.
                val handler = Handler(Looper.getMainLooper())
                // Each accepted URI posts its own delayed call, and the call always runs on the
                // main looper whatever thread called processUri. If the object is not ready at
                // that moment, the call does nothing and the event waits for
                // setEngagementReady(true).
                handler.postDelayed({
                    handleEvents()
                }, 500.toLong())
                result = true
            }
        } catch (e: Throwable) {
            LoggerImpl.w("[UserEngagement] processUri exception : $e")
        }

        return result
    }

    /**
     * Handles exactly one event per call. It continues either by calling itself at once, for
     * events that finish synchronously or are rejected, or through the completion callback of the
     * handler it started. It acts only while ready and signed in, or to close an open run after
     * being disabled.
     */
    internal fun handleEvents() {
        if (isReadyToProcess && HiveLifecycle.isSignIn()) {
            if (userEngagementEvents.isNotEmpty()) {

                // Only the first event of a run sends BEGIN. Later recursive calls see the flag
                // already set and skip it.
                if (!isRunningHandleEvent) {
                    engagementListener?.onEngagement(ResultAPI(), HiveUserEngagement.EventType.EVENT_TYPE,
                        EventState.BEGIN, null)

                    isRunningHandleEvent = true
                }

                LoggerImpl.w("[Promotion::UserEngagementImpl::handleEvents]")

                // The event is removed before dispatch, so a handler that calls handleEvents again
                // (even synchronously) sees the next event rather than this one.
                val userEngagementEvent = userEngagementEvents[0]
                userEngagementEvents.removeAt(0)

                LoggerImpl.wL("[Promotion::UserEngagementImpl::handleEvents] Event : ${userEngagementEvent.toJson()}")

                when (userEngagementEvent.host) {
                    "hive" -> {
                        // A null path or a false result means no handler has taken over the
                        // continuation, so the queue advances here. A true result means the
                        // handler has already called handleEvents or will call it from its
                        // callback.
                        if (userEngagementEvent.path == null || !handleInterwork(userEngagementEvent)) {
                            handleEvents()
                        }
                    }
                    "game" -> {
                        // api and path hold the same value. path is added again under its own key,
                        // along with host, only for v1 accounts.
                        val api = userEngagementEvent.path
                        val host = userEngagementEvent.host
                        val scheme = userEngagementEvent.scheme
                        val path = userEngagementEvent.path
                        val query = userEngagementEvent.query
                        // The account's vidType decides the payload shape. Example: a game event
                        // with path "x" and query "a=1" gives the v4 payload {HiveKeys.KEY_api:
                        // "x", scheme, param: "a=1"}. For v1 the payload also gains host "game"
                        // and path "x".
                        val vidType = HiveLifecycle.getAccount().vidType

                        val engagementJSON = JSONObject()
                        put(engagementJSON, HiveKeys.KEY_api, api)
                        if (vidType == "v1") {
                            engagementJSON.put("host", host)
                            engagementJSON.put("path", path)
                        }
                        engagementJSON.put("scheme", scheme)
                        putCheck(engagementJSON, "param", query)
                        // Game events finish synchronously. START and END carry the same JSON one
                        // after the other, and nothing else is done with the event here.
                        UserEngagement.engagementListener?.onEngagement(ResultAPI(), HiveUserEngagement.EventType.EVENT, EventState.START, engagementJSON)
                        UserEngagement.engagementListener?.onEngagement(ResultAPI(), HiveUserEngagement.EventType.EVENT, EventState.END, engagementJSON)

                        handleEvents()
                    }
                    else -> {
                        // Events with an unknown host are dropped after logging, and the queue
                        // moves on.
                        LoggerImpl.w("[Promotion::UserEngagementImpl::handleEvents] Unknown host..")
                        handleEvents()
                    }
                }

            } else if (isRunningHandleEvent) {
                // The queue has run dry while a run is open, so FINISH closes the run and resets
                // the flag for the next batch.
                engagementListener?.onEngagement(
                    ResultAPI(), HiveUserEngagement.EventType.EVENT_TYPE,
                    EventState.FINISH, null
                )
                isRunningHandleEvent = false
            }
        }
        else if (!isReadyToProcess && HiveLifecycle.isSignIn() && isRunningHandleEvent) {
            // Engagement was disabled mid-run while still signed in. FINISH is sent so the earlier
            // BEGIN stays paired, and the remaining events stay queued.
            engagementListener?.onEngagement(
                ResultAPI(), HiveUserEngagement.EventType.EVENT_TYPE,
                EventState.FINISH, null
            )
            isRunningHandleEvent = false
        }
    }

    /**
     * Maps the event path to an InterworkApi and hands the event to the handler for that API's
     * target. Returns false for a null event, a null path, an unknown API or an unhandled target.
     * Otherwise it passes on the handler's result, where true means the handler now owns the call
     * to handleEvents.
     */
    private fun handleInterwork(userEngagementEvent: UserEngagementEvent?): Boolean {
        if(userEngagementEvent == null) {
            return false
        }

        val path = userEngagementEvent.path
        // getInterworkApi returns a nullable value, and a null result falls through to the final
        // return false.
        val interworkApi : InterworkApi?  =  path?.let {
            InterworkApi.getInterworkApi(it)
        }

        interworkApi?.let {
            return when(it.interworkTarget) {
                InterworkTarget.AUTH -> {
                    handleAuth(it, userEngagementEvent)
                }
                InterworkTarget.PROMOTION -> {
                    handlePromotion(it, userEngagementEvent)
                }
                InterworkTarget.SOCIAL -> {
                    handleSocial(it, userEngagementEvent)
                }
                InterworkTarget.USERENGAGEMENT -> {
                    handleUserEngagement(it, userEngagementEvent)
                }
                InterworkTarget.IAP -> {
                    handleIAP(it, userEngagementEvent)
                }
                else -> {
                    // Targets with no handler here are reported as not handled, so handleEvents
                    // skips the event.
                    false
                }
            }
        }

        return false
    }

    /////////////////////////////////////////////////////////////////////
    // User Engagement :: Auth
    ////////////////////////////////////////////////////////////////////

    private fun handleAuth(interworkApi: InterworkApi, userEngagementEvent: UserEngagementEvent): Boolean {
        val hiveLifecycle = HiveLifecycle
        // The account is read once. Its vidType selects the branch, and for v1 its uid decides
        // whether login is allowed.
        val userAccount = hiveLifecycle.getAccount()

        val engagementCallbackJSON = makeEngagementStartCallback(userEngagementEvent)
        val hashMapQuery = userEngagementEvent.hashMapQuery
        val scheme = userEngagementEvent.scheme

        // A missing auth module returns false before any START is sent, so the listener never sees
        // this event.
        val hiveAuth =
            getHiveModule(HiveAuth::class.java.name) as? HiveAuth?: return false

        when (interworkApi) {
            // AUTHLOGIN is acted on only for v1 accounts. v4 and unknown vid types return false
            // without any notice to the listener.
            InterworkApi.AUTHLOGIN -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleAuth] AUTHLOGIN")
                when(userAccount.vidType) {
                    "v1" -> {
                        // vid 지원 및 계정 상태 판별
                        if (hiveLifecycle.isSignIn()) {
                            val uid = userAccount.uid
                            // A signed-in account that already has a non-blank uid is refused.
                            // Only a signed-in account without a uid can continue to the account
                            // login.
                            if(!uid.isNullOrBlank()) {
                                LoggerImpl.d("[Promotion::UserEngagementImpl::handleAuth] AUTHLOGIN : Only guest user is acceptable.")
                                return false
                            }
                        }

                        // START goes out before the login UI opens. The matching END is sent from
                        // the login callback, so a listener sees START and END around the whole
                        // login.
                        onEngagementStart(HiveUserEngagement.EventType.AUTH_LOGIN_VIEW, engagementCallbackJSON)

                        // The event's query map is stored on UserEngagementEvent's shared state
                        // for the duration of the login. The callback clears it before sending
                        // END.
                        UserEngagementEvent.setQueryParameters(hashMapQuery)

                        hiveAuth.login(AuthDataInterface.LoginType.ACCOUNT) { result, loginType, currentAccount, usedAccount ->
                            val jsonObject = JSONObject()

                            putCheck(jsonObject, "scheme", scheme)

                            // A failed login sends END with only the scheme field.
                            if(result.isSuccess()) {
                                // For SDK v1 initialisation the payload has a lowercase type and
                                // vid strings; otherwise it has the loginType name and full
                                // account JSON. Locale.ROOT keeps the lowercasing the same on
                                // every device locale; a Turkish locale, for example, would
                                // otherwise turn "I" into a dotless i.
                                if (HiveLifecycle.isInitializeSdkV1()) {
                                    val type = loginType?.name?.lowercase(Locale.ROOT)
                                    putCheck(jsonObject, "type", type)
                                    putCheck(jsonObject, "currentVid", currentAccount?.vid)
                                    putCheck(jsonObject, "usedVid", usedAccount?.vid)
                                }
                                else {
                                    putCheck(jsonObject, "loginType", loginType?.name)
                                    putCheck(jsonObject, "currentAccount", currentAccount?.toJSON())
                                    putCheck(jsonObject, "usedAccount", usedAccount?.toJSON())
                                }
                            }

                            UserEngagementEvent.clearQueryParameters()
                            onEngagementEnd(result, HiveUserEngagement.EventType.AUTH_LOGIN_VIEW, jsonObject)

                            // The queue advances only after the login flow has returned, so the
                            // next event cannot open while the login view is showing.
                            handleEvents()
                        }
                        // true tells handleInterwork that the login callback will continue the
                        // queue.
                        return true
                    }

                    "v4" -> {
                        LoggerImpl.d("[Promotion::UserEngagementImpl::handleAuth] AUTHLOGIN : Not Supprot On AuthV4")
                        return false
                    }

                    else -> {
                        LoggerImpl.d("[Promotion::UserEngagementImpl::handleAuth] AUTHLOGIN : vidType type is unknown : ${userAccount.vidType}")
                        return false
                    }
                }
            }

            else -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleAuth] default")
                return false
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    // User Engagement :: Promotion
    ////////////////////////////////////////////////////////////////////

    private fun handlePromotion(interworkApi: InterworkApi,
                                userEngagementEvent: UserEngagementEvent): Boolean {
        // The START payload is built before the module lookup. It is unused when the promotion
        // module is missing and the method returns false.
        val engagementCallbackJSON = makeEngagementStartCallback(userEngagementEvent)
        val hashMapQuery = userEngagementEvent.hashMapQuery
        val scheme = userEngagementEvent.scheme

        // 실행을 위한 준비
        val promotion =
            (getHiveModule(HivePromotion::class.java.name) as? HivePromotion) ?: return false

        when (interworkApi) {
            InterworkApi.OFFERWALLSHOW,
            InterworkApi.PROMOTIONOFFERWALL -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handlePromotion] OFFERWALLSHOW")

                // When a newsV2 view is showing, the offerwall is first offered to it. If it takes
                // the offerwall, the queue advances at once with no START or END. If not, newsV2
                // is finished and the normal offerwall below is shown.
                if (promotion.newsV2IsShow()) {
                    if(promotion.newsV2ShowOfferwall()) {
                        LoggerImpl.d("[Promotion::UserEngagementImpl::handlePromotion] OFFERWALLSHOW - handle news showOfferwall")
                        handleEvents()
                        return true
                    } else {
                        promotion.newsV2Finish()
                    }
                }

                // START is sent before showOfferwall. END then follows in the callback on close,
                // and also on open under SDK v1.
                onEngagementStart(HiveUserEngagement.EventType.OFFERWALL_VIEW, engagementCallbackJSON)

                UserEngagementEvent.setQueryParameters(hashMapQuery)

                promotion.showOfferwall { result, promotionEventType ->
                    val jsonObject = JSONObject()

                    putCheck(jsonObject, "scheme", scheme)

                    // For SDK v1 an OPENED result already sends END with state "open", so such a
                    // listener gets END twice, once on open and once on close. Other modes get END
                    // only on close.
                    when (promotionEventType) {
                        Promotion.PromotionViewResultType.OPENED -> {
                            if (HiveLifecycle.isInitializeSdkV1()) {
                                putCheck(jsonObject, "state", "open")
                                putCheck(jsonObject, "type", "offerwall")
                                onEngagementEnd(
                                    result,
                                    HiveUserEngagement.EventType.OFFERWALL_VIEW,
                                    jsonObject
                                )
                            }
                        }
                        Promotion.PromotionViewResultType.CLOSED -> {
                            // Query parameters stay set while the offerwall is open and are
                            // cleared only when it closes.
                            UserEngagementEvent.clearQueryParameters()

                            // The offerwallState field is -14 when promotion reports ENABLED and
                            // -15 for any other state.
                            when (promotion.offerwallState) {
                                Promotion.OfferwallState.ENABLED -> {
                                    putCheck(jsonObject, "offerwallState", -14)
                                }
                                else -> {
                                    putCheck(jsonObject, "offerwallState", -15)
                                }
                            }
                            putCheck(jsonObject, "state", "close")
                            putCheck(jsonObject, "type", "offerwall")
                            onEngagementEnd(result, HiveUserEngagement.EventType.OFFERWALL_VIEW, jsonObject)

                            // The queue resumes only on CLOSED. Result types other than OPENED and
                            // CLOSED are ignored and do not continue the queue.
                            handleEvents()
                        }
                        else -> {
                        }
                    }
                }

                return true
            }

            InterworkApi.PROMOTIONSHOW -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handlePromotion] PROMOTIONSHOW")

                // A missing "type" query parameter returns false before START, so the event is
                // skipped without any notice to the listener.
                val type = hashMapQuery["type"] ?: return false

                promotion.needDialogClosed(ResultAPI())

                onEngagementStart(HiveUserEngagement.EventType.PROMOTION_VIEW, engagementCallbackJSON)

                UserEngagementEvent.setQueryParameters(hashMapQuery)

                // The custom view is opened with the "type" value from the query. As with the
                // offerwall, END comes on close, or on both open and close under SDK v1, and only
                // close continues the queue.
                promotion.showCustomContents(
                    Promotion.PromotionCustomType.VIEW, type, true
                ) {
                        result, promotionEventType ->
                    val jsonObject = JSONObject()

                    putCheck(jsonObject, "scheme", scheme)

                    when (promotionEventType) {
                        Promotion.PromotionViewResultType.OPENED -> {
                            if (HiveLifecycle.isInitializeSdkV1()) {
                                putCheck(jsonObject, "state", "open")
                                putCheck(jsonObject, "type", "customView")
                                onEngagementEnd(
                                    result,
                                    HiveUserEngagement.EventType.PROMOTION_VIEW,
                                    jsonObject
                                )
                            }
                        }
                        Promotion.PromotionViewResultType.CLOSED -> {
                            UserEngagementEvent.clearQueryParameters()
                            putCheck(jsonObject, "state", "close")
                            putCheck(jsonObject, "type", "customView")
                            onEngagementEnd(result, HiveUserEngagement.EventType.PROMOTION_VIEW, jsonObject)

                            handleEvents()
                        }
                        else -> {
                        }
                    }
                }

                return true
            }

            InterworkApi.PROMOTIONCOMPANION -> {
                // Missing or blank cid and tid values are sent in the request as empty strings.
                // The END payload, however, carries the raw cid value rather than the normalised
                // one.
                val cidStr = hashMapQuery["cid"]
                val tidStr = hashMapQuery["tid"]

                val jsonObject = JSONObject()
                putCheck(jsonObject, "cid", if (cidStr.isNullOrBlank()) "" else cidStr)
                putCheck(jsonObject, "tid", if (tidStr.isNullOrBlank()) "" else tidStr)

                // Unlike the other promotion APIs, the companion request does not store query
                // parameters. START is sent and END follows from the request callback.
                onEngagementStart(HiveUserEngagement.EventType.COMPANION, engagementCallbackJSON)

                promotion.requestCompanion(jsonObject) {
                        resultAPI ->
                    val jsonObject = JSONObject()
                    putCheck(jsonObject, "cid", cidStr)
                    onEngagementEnd(resultAPI, HiveUserEngagement.EventType.COMPANION, jsonObject)

                    // The queue continues only after the companion request has answered.
                    handleEvents()
                }

                return true
            }

            else -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handlePromotion] default")
                return false
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    // User Engagement :: Social
    ////////////////////////////////////////////////////////////////////

    private fun handleSocial(interworkApi: InterworkApi, userEngagementEvent: UserEngagementEvent): Boolean {
        // The shared START payload is built once and used by every social branch below.
        val engagementCallbackJSON = makeEngagementStartCallback(userEngagementEvent)
        val hashMapQuery = userEngagementEvent.hashMapQuery
        val scheme = userEngagementEvent.scheme

        val hiveLifecycle = HiveLifecycle
        val userAccount = hiveLifecycle.getAccount()

        // Leftover query parameters from an earlier flow are cleared before any branch runs, so
        // each social view begins with no stored query.
        UserEngagementEvent.clearQueryParameters()

        when (interworkApi) {
            InterworkApi.SOCIALINQUIRY,
            InterworkApi.SOCIALINQUERY -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALINQUERY")
                // The inquiry path differs by account type. v1 opens the SocialHive inquiry dialog
                // with the vid, v4 opens AuthV4.showInquiry, v0 opens the string-typed dialog, and
                // unknown types return false.
                when (userAccount.vidType) {
                    "v1" -> {
                        // A null or blank vid becomes null through ifBlank, and the branch returns
                        // false before START. Example: a vid of "  " returns false, while "123"
                        // continues.
                        val vid = userAccount.vid?.ifBlank {
                            null
                        }?: return false

                        onEngagementStart(HiveUserEngagement.EventType.SOCIAL_INQUIRY_VIEW, engagementCallbackJSON)

                        UserEngagementEvent.setQueryParameters(hashMapQuery)

                        val social = (getHiveModule(HiveSocial::class.java.name) as? HiveSocial)
                            ?: return false
                        social.showHiveDialog(SocialHive.HiveDialogType.INQUIRY,
                            vid, null, object : SocialHive.ShowHiveDialogListener { override fun onShowHiveDialog(result: ResultAPI) {
                            val jsonObject = JSONObject()
                            putCheck(jsonObject, "scheme", scheme)
                            putCheck(jsonObject, "type", "inquiry")

                            // Query parameters are cleared before END, so the listener's handling
                            // of END runs with no stored query.
                            UserEngagementEvent.clearQueryParameters()
                            onEngagementEnd(result, HiveUserEngagement.EventType.SOCIAL_INQUIRY_VIEW, jsonObject)

                            handleEvents()
                        } })
                    }

                    "v4" -> {
                        onEngagementStart(HiveUserEngagement.EventType.SOCIAL_INQUIRY_VIEW, engagementCallbackJSON)

                        UserEngagementEvent.setQueryParameters(hashMapQuery)

                        val auth = (getHiveModule(HiveAuthV4::class.java.name) as? HiveAuthV4)
                            ?: return false
                        auth.showInquiry {
                                result ->
                            UserEngagementEvent.clearQueryParameters()
                            // The v4 inquiry END carries no JSON payload. Only the v1 branch adds
                            // scheme and type.
                            onEngagementEnd(result, HiveUserEngagement.EventType.SOCIAL_INQUIRY_VIEW)

                            handleEvents()
                        }
                    }

                    "v0" -> {
                        val social = (getHiveModule(HiveSocial::class.java.name) as? HiveSocial)
                        social?.showHiveDialog("inquiry", object : SocialHive.ShowHiveDialogDataListener { override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {} })
                    }

                    else -> {
                        return false
                    }
                }
                return true
            }

            InterworkApi.SOCIALMYINQUIRY -> {
                LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALMYINQUIRY")

                // 계정 정책 판별
                if (hiveLifecycle.isSignOut()) {
                    LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : User is not logged in.")
                    return false
                }

                // Reached only when isSignOut is false. From here the dialog depends on vidType,
                // in the same pattern as the inquiry case.
                when (userAccount.vidType) {
                    "v1" -> {
                        onEngagementStart(
                            HiveUserEngagement.EventType.SOCIAL_MYINQUIRY_VIEW,
                            engagementCallbackJSON
                        )

                        UserEngagementEvent.setQueryParameters(hashMapQuery)

                        // The v1 dialog needs the account vid. START and the stored query
                        // parameters are set before this check.
                        val vid = userAccount.vid
                        if (vid != null) {
                            LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : Call SocialHive.showHiveDialog(SocialDialogType.MYINQUIRY)")
                            val social = (getHiveModule(HiveSocial::class.java.name) as? HiveSocial)
                                ?: return false
                            social.showHiveDialog(SocialHive.HiveDialogType.MYINQUIRY,
                                vid, null, object : SocialHive.ShowHiveDialogListener { override fun onShowHiveDialog(result: ResultAPI) {
                                UserEngagementEvent.clearQueryParameters()
                                onEngagementEnd(
                                    result,
                                    HiveUserEngagement.EventType.SOCIAL_MYINQUIRY_VIEW
                                )

                                handleEvents()
                            } })
                        }
                        return true
                    }

                    "v4" -> {
                        // The v4 path sends START and sets query parameters before the module
                        // lookup. END then comes from the showMyInquiry callback.
                        onEngagementStart(HiveUserEngagement.EventType.SOCIAL_MYINQUIRY_VIEW, engagementCallbackJSON)

                        UserEngagementEvent.setQueryParameters(hashMapQuery)

                        LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : Call AuthV4.showMyInquiry()")
                        val auth = (getHiveModule(HiveAuthV4::class.java.name) as? HiveAuthV4)
                            ?: return false
                        auth.showMyInquiry {
                                result ->
                            UserEngagementEvent.clearQueryParameters()
                            onEngagementEnd(result, HiveUserEngagement.EventType.SOCIAL_MYINQUIRY_VIEW)

                            // The queue advances only after the my-inquiry view closes.
                            handleEvents()
                        }
                        return true
                    }

                    "v0" -> {
                        // The v0 path shows the dialog only when a uid is present and returns true
                        // in both cases.
                        if (userAccount.uid != null) {
                            LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : Call showHiveDialog(\"myinquiry\", ..")
                            val social = (getHiveModule(HiveSocial::class.java.name) as? HiveSocial)
                            social?.showHiveDialog("myinquiry", object : SocialHive.ShowHiveDialogDataListener { override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {} })
                        }
                        return true
                    }

                    else -> {
                        LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : vidType type is unknown : ${userAccount.vidType}")
                        return false
                    }
                }
            }

            InterworkApi.SOCIALPROFILE -> {
                LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE")

                // 계정 정책 판별
                if (hiveLifecycle.isSignOut()) {
                    LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE : User is not logged in.")
                    return false
                }

                // Profile display also depends on vidType. v1 uses the SocialHive USER dialog with
                // the vid, v4 uses AuthV4.showProfile with the vid as a number, and v0 uses the
                // string-typed dialog.
                when (userAccount.vidType) {
                    "v1" -> {
                        // The module lookup comes before START here, so a missing SocialHive
                        // module skips the event without any notice to the listener.
                        val social = (getHiveModule(HiveSocial::class.java.name) as? HiveSocial)
                            ?: return false

                        onEngagementStart(HiveUserEngagement.EventType.SOCIAL_PROFILE_VIEW, engagementCallbackJSON)

                        UserEngagementEvent.setQueryParameters(hashMapQuery)

                        userAccount.vid?.let {
                            LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE : Call SocialHive.showHiveDialog(SocialDialogType.USER)")
                            social.showHiveDialog(SocialHive.HiveDialogType.USER,
                                it, null, object : SocialHive.ShowHiveDialogListener { override fun onShowHiveDialog(result: ResultAPI) {
                                UserEngagementEvent.clearQueryParameters()
                                onEngagementEnd(result, HiveUserEngagement.EventType.SOCIAL_PROFILE_VIEW)

                                handleEvents()
                            } })
                        }
                        return true
                    }

                    "v4" -> {
                        val auth = (getHiveModule(HiveAuthV4::class.java.name) as? HiveAuthV4)
                            ?: return false

                        onEngagementStart(HiveUserEngagement.EventType.SOCIAL_PROFILE_VIEW, engagementCallbackJSON)

                        UserEngagementEvent.setQueryParameters(hashMapQuery)

                        userAccount.vid?.let {
                            LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE : Call AuthV4.showProfile()")
                            try {
                                // The vid must parse as a Long. A value such as "abc" makes toLong
                                // throw NumberFormatException before showProfile is called, and
                                // the catch below logs it.
                                auth.showProfile(it.toLong()) {
                                    result ->
                                    UserEngagementEvent.clearQueryParameters()
                                    onEngagementEnd(result, HiveUserEngagement.EventType.SOCIAL_PROFILE_VIEW)

                                    handleEvents()
                                }
                            } catch (t: Throwable) {
                                LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE : Failed call AuthV4.showProfile() \n ${t.message}")
                            }
                        }
                        return true
                    }

                    "v0" -> {
                        // As for my-inquiry, the v0 profile dialog opens only when a uid is
                        // present, and the branch returns true either way.
                        if(userAccount.uid != null) {
                            LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE : Call SocialHive.showHiveDialog(\"user\", ..)")
                            val social =
                                (getHiveModule(HiveSocial::class.java.name) as? HiveSocial)
                            social?.showHiveDialog("user", object : SocialHive.ShowHiveDialogDataListener { override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {} })
                        }
                        return true
                    }

                    else -> {
                        LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE : vidType type is unknown : ${userAccount.vidType}")
                        return false
                    }
                }
            }

            InterworkApi.COMMUNITYSHOW,
            InterworkApi.SOCIALCOMMUNITY-> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] COMMUNITYSHOW")

                // A missing "url" is passed to showCommunity as null.
                val url = hashMapQuery["url"]
                val svt  = hashMapQuery["viewType"]
                // Only the exact value "frame" selects the Frame view. Any other value, or a
                // missing one, selects FullScreen, so "Frame" with a capital letter still gives
                // FullScreen.
                val viewType = if(svt == "frame") SocialV4.ViewType.Frame else SocialV4.ViewType.FullScreen

                LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] COMMUNITYSHOW viewType : $viewType")

                // The SocialV4 module is looked up before START, so without it the event is
                // skipped silently.
                val socialV4 = (getHiveModule(HiveSocialV4::class.java.name) as? HiveSocialV4)
                    ?: return false

                onEngagementStart(HiveUserEngagement.EventType.COMMUNITY_VIEW, engagementCallbackJSON)

                UserEngagementEvent.setQueryParameters(hashMapQuery)

                socialV4.showCommunity(SocialV4.ProviderType.HIVE, viewType, url, object : SocialV4.SocialV4ShowCommunityListener { override fun onShowCommunity(result: ResultAPI) {
                    UserEngagementEvent.clearQueryParameters()
                    onEngagementEnd(result, HiveUserEngagement.EventType.COMMUNITY_VIEW)

                    // The queue continues once the community view reports its result.
                    handleEvents()
                } })
                return true
            }

            else -> {
                LoggerImpl.d("[Auth::handleSocial] default")
                return false
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    // User Engagement :: UserEngagement
    ////////////////////////////////////////////////////////////////////

    private fun handleUserEngagement(interworkApi: InterworkApi, userEngagementEvent: UserEngagementEvent): Boolean {
        // The START payload and query map are read up front. The scheme is used only in the coupon
        // END payload.
        val engagementCallbackJSON = makeEngagementStartCallback(userEngagementEvent)
        val hashMapQuery = userEngagementEvent.hashMapQuery
        val scheme = userEngagementEvent.scheme

        when (interworkApi) {
            InterworkApi.PROMOTIONCOUPON -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleUserEngagement] PROMOTIONCOUPON")
                val couponId = hashMapQuery["couponid"]

                // START is sent before the standalone check, so every COUPON event gets both START
                // and END, even when no coupon is consumed.
                onEngagementStart(HiveUserEngagement.EventType.COUPON, engagementCallbackJSON)

                // 쿠폰 처리 - 쿠폰코드로 쿠폰 사용 처리한다.
                if (HiveLifecycle.isStandAlone()) {
                    // In standalone mode END is sent with a default ResultAPI and no payload. It
                    // returns false so that handleEvents moves straight to the next event.
                    LoggerImpl.d("[Promotion] Can't consume coupon for C2S user.")
                    onEngagementEnd(ResultAPI(), HiveUserEngagement.EventType.COUPON)
                    return false
                }

                // A null couponid sends END with the UserEngagementEmptyCouponId code and returns
                // false, so the queue advances right away.
                if (couponId != null) {
                    UserEngagementEvent.setQueryParameters(hashMapQuery)

                    val promotion = getHiveModule(HivePromotion::class.java.name) as? HivePromotion
                    // additionalInfo comes from the promotion module, or is an empty string when
                    // that module is missing. consumeCoupon's listener sends END and then
                    // continues the queue.
                    consumeCoupon(couponId, promotion?.getAdditionalInfo()?:"") {
                        result, code, message ->
                        val jsonObject = JSONObject()
                        putCheck(jsonObject, "scheme", scheme)
                        try {
                            // code and message are added as they are. A JSONException is caught
                            // and printed, so END is still sent.
                            jsonObject.put("code", code)
                            jsonObject.put("message", message)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        UserEngagementEvent.clearQueryParameters()
                        onEngagementEnd(result, HiveUserEngagement.EventType.COUPON, jsonObject)

                        handleEvents()
                    }
                } else {
                    onEngagementEnd(ResultAPI(-1, ResultAPI.Code.UserEngagementEmptyCouponId, "couponid is null"),
                            HiveUserEngagement.EventType.COUPON, null)
                    return false
                }

                return true
            }

            else -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleUserEngagement] default")
                return false
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    // User Engagement :: IAP
    ////////////////////////////////////////////////////////////////////

    private fun handleIAP(interworkApi: InterworkApi, userEngagementEvent: UserEngagementEvent): Boolean {
        // Only the START payload and query map are needed, since the IAP END payloads are built in
        // each branch.
        val engagementCallbackJSON = makeEngagementStartCallback(userEngagementEvent)
        val hashMapQuery = userEngagementEvent.hashMapQuery

        // 실행을 위한 준비
        val iapV4 =
            (getHiveModule(HiveIapV4::class.java.name) as? HiveIapV4) ?: return false

        when (interworkApi) {
            InterworkApi.IAPPURCHASE -> {
                // 상품 구매
                val marketPid = hashMapQuery["marketpid"]
                // quantity defaults to 1 when missing or not an integer. Example: "3" gives 3 and
                // "abc" gives 1.
                val quantity = hashMapQuery["quantity"]?.toIntOrNull() ?: 1

                val promotion = getHiveModule(HivePromotion::class.java.name) as? HivePromotion
                // additionalInfo is an empty string when the promotion module is missing, the same
                // rule as for coupons.
                val additionalInfo = promotion?.getAdditionalInfo()?:""

                val eventType = HiveUserEngagement.EventType.IAP_PURCHASE
                onEngagementStart(eventType, engagementCallbackJSON)
                // A purchase with a marketpid sends END from the purchase callback. A missing
                // marketpid sends END at once with the UserEngagementEmptyMarketPid code. Both
                // paths return true because both call handleEvents themselves.
                if(marketPid != null) {
                    iapV4.purchase(marketPid, additionalInfo, quantity) {
                            resultApi: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt? ->

                        val jsonObject = JSONObject()
                        try {
                            // A null receipt is stored as JSONObject.NULL, so the iapV4Receipt key
                            // is always present in the success or failure payload.
                            jsonObject.put("iapV4Receipt", iapV4Receipt?.toJSON()?: JSONObject.NULL)
                            onEngagementEnd(
                                resultApi,
                                HiveUserEngagement.EventType.IAP_PURCHASE,
                                jsonObject
                            )
                        } catch (e : JSONException) {
                            e.printStackTrace()
                        }

                        // The ready flag is cleared before continuing. This handleEvents call then
                        // only sends FINISH for the open run (when signed in), and the remaining
                        // events wait for another setEngagementReady(true).
                        isReadyToProcess = false
                        handleEvents()
                    }
                } else {
                    val jsonObject = JSONObject()
                    try {
                        // With org.json, putting a null value removes the key, so this END payload
                        // is an empty JSON object.
                        jsonObject.put("iapV4Receipt", null)
                        onEngagementEnd(
                            ResultAPI(
                                -1,
                                ResultAPI.Code.UserEngagementEmptyMarketPid,
                                "marketpid is null"
                            ),
                            eventType,
                            jsonObject
                        )
                    } catch (e : JSONException) {
                        e.printStackTrace()
                    }
                    // The missing-marketpid path also disables processing, matching the purchase
                    // callback, so any queued events after an IAPPURCHASE event always wait.
                    isReadyToProcess = false
                    handleEvents()
                }
                return true
            }

            InterworkApi.IAPPROMOTE -> {
                // 프로모션 구매 - 상품 선택 인터페이스에 전달
                val marketPid = hashMapQuery["marketpid"]
                val eventType = HiveUserEngagement.EventType.IAP_PROMOTE

                onEngagementStart(eventType, engagementCallbackJSON)
                if (marketPid != null) {
                    // setPromotePurchaseMarketPid stores the product id in the IAP module; this
                    // handler does not start a purchase.
                    iapV4.setPromotePurchaseMarketPid(marketPid)
                    onEngagementEnd(ResultAPI(), eventType)
                } else {
                    onEngagementEnd(
                        ResultAPI(
                            ResultAPI.Code.UserEngagementEmptyMarketPid,
                            "marketpid is null"
                        ),
                        eventType
                    )
                }
                // The queue is continued here, and the method returns true so that handleInterwork
                // does not advance it a second time.
                handleEvents()
                return true
            }

            InterworkApi.IAPUPDATED -> {
                // 상품 정보 업데이트
                val eventType = HiveUserEngagement.EventType.IAP_UPDATED
                // START is sent with no payload and END with a default ResultAPI. Nothing else is
                // done for this event before the queue continues.
                onEngagementStart(eventType)
                onEngagementEnd(ResultAPI(), eventType)
                handleEvents()
                return true
            }

            else -> return false
        }

    }

    /////////////////////////////////////////////////////////////////////
    // Util
    ////////////////////////////////////////////////////////////////////

    private fun makeEngagementStartCallback (userEngagementEvent: UserEngagementEvent): JSONObject {
        // For v1 accounts the START payload holds the scheme plus each non-empty query pair under
        // its own key. For other accounts it holds the scheme, "api" set to the path, and "param"
        // set to the raw query. Example: a query map {couponid: "A1", x: ""} gives {scheme,
        // couponid: "A1"} for v1.
        val hashMapQuery = userEngagementEvent.hashMapQuery
        val scheme = userEngagementEvent.scheme
        val query = userEngagementEvent.query
        val path = userEngagementEvent.path
        val jsonObject = JSONObject()

        try {
            val vidType = HiveLifecycle.getAccount().vidType
            putCheck(jsonObject, "scheme", scheme)
            if (vidType == "v1") {
                for ((key, value) in hashMapQuery) {
                    if (value != null && value.isNotEmpty()) {
                        putCheck(jsonObject, key, value)
                    }
                }
            } else {
                putCheck(jsonObject, "api", path)
                putCheck(jsonObject, "param", query)
            }
        } catch (t: Throwable) {
            // Any failure is only logged. The object is returned with whatever fields were added
            // before the failure.
            LoggerImpl.w("[PromotionImpl] makeEngagementStartCallback exception : $t")
        }

        return jsonObject
    }

    /**
     * Overload used when there is no payload. START always carries a newly built ResultAPI().
     */
    private fun onEngagementStart(engagementEventType: HiveUserEngagement.EventType) {
        engagementListener?.onEngagement(
            ResultAPI(), engagementEventType,
            EventState.START, null
        )
    }

    /**
     * Every handler except IAPUPDATED uses this overload, passing the payload from
     * makeEngagementStartCallback.
     */
    private fun onEngagementStart(engagementEventType: HiveUserEngagement.EventType, param: JSONObject?) {
        engagementListener?.onEngagement(
            ResultAPI(), engagementEventType,
            EventState.START, param
        )
    }

    /**
     * Also visible inside the module. The payload defaults to null, so callers with nothing to
     * report may omit it. The passed result is forwarded unchanged with the END state.
     */
    internal fun onEngagementEnd(result: ResultAPI, engagementEventType: HiveUserEngagement.EventType, resultJsonObject: JSONObject? = null) {
        engagementListener?.onEngagement(
            result, engagementEventType,
            EventState.END, resultJsonObject
        )
    }

    //////////////////////////////////////////////////////////////////////////
    // Coupon Consumer
    //////////////////////////////////////////////////////////////////////////

    fun consumeCoupon(couponCode: String, additionalInfo: String, listener: UserEngagementCoupon.CouponListener) {
        // A new UserEngagementCoupon is created for each call, and consumption starts with the
        // given additionalInfo. The result reaches the caller only through the listener. This
        // method does not touch the queue or the flags.
        val userEngagementCoupon = UserEngagementCoupon(couponCode, listener)
        userEngagementCoupon.consume(additionalInfo)
    }
}
