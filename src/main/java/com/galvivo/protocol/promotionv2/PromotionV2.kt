/*
 * Defines the promotion calls and the parsing of their replies. Each subclass passes its endpoint
 * name to PromotionV2, which resolves the URL and sends jsonBody as the body when toCoreRequest
 * runs. Each subclass's toResponse wraps the reply in PromotionV2Response or a subclass of it, and
 * those subclasses read their extra fields from contentJSONObject when they are constructed.
 * Success needs both a successful network result and a result_code of 200. Because each response
 * property is lateinit, it can only be read after toResponse has run.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import com.galvivo.protocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * A promotion request: the parameters go out as a plain JSON body to the promotion URL [name].
 */
open class PromotionV2(private val name: String) : ProtocolRequest() {
    /**
     * The URL and the body are set on coreRequest before super.toCoreRequest() is called, so both
     * are in place on the request it returns.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.getUrl(name)
        // jsonBody is serialized at this moment, so parameters put into it later are not sent;
        // toByteArray encodes the text as UTF-8.
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }
}

/**
 * The answer of a promotion request: `result_code` 200 is success, `result_message` tells why not.
 */
open class PromotionV2Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
    /**
     * -1 when result_code is absent or can't be read as an int, so such a reply never counts as
     * success.
     */
    val resultCode: Int = contentJSONObject.optInt("result_code", -1)
    /**
     * Empty when the key is absent.
     */
    val resultMessage: String = contentJSONObject.optString("result_message")

    /**
     * Both checks must pass: a successful network result that carries result_code 500 still gives
     * false.
     */
    override val isSuccess: Boolean
        get() = result.isSuccess && resultCode == 200

    val isFailure: Boolean
        get() = !isSuccess

    /**
     * javaClass.simpleName is the runtime class, so subclasses such as InitResponse print under
     * their own name.
     */
    override fun toString(): String = "${javaClass.simpleName}(result=$result, resultCode=$resultCode, resultMessage=$resultMessage, content=$contentString)"
}

class Init : PromotionV2("init") {
    /**
     * Reading this before toResponse has run throws UninitializedPropertyAccessException.
     */
    lateinit var response: InitResponse
    override fun toResponse(coreResponse: Response) { response = InitResponse(coreResponse) }

    class InitResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        val webViewInfoJsonArray: JSONArray? = contentJSONObject.optJSONArray("webview")
        /**
         * When the reply has no count, this falls back to the length of the webview array, and to
         * 0 if that array is also absent. For example, no count and three webview entries gives 3.
         */
        val count: Int = contentJSONObject.optInt("count", webViewInfoJsonArray?.length() ?: 0)
        val useCutout: Boolean = contentJSONObject.optBoolean("use_cutout")
        /**
         * -1 when the period is absent.
         */
        val dontShowAgainPeriod: Int = contentJSONObject.optInt("dont_show_again_period", -1)
        val imageList: JSONArray? = contentJSONObject.optJSONArray("image_list")
        val activateCrossPidList: JSONArray? = contentJSONObject.optJSONArray("activate_cross_pid_list")
    }
}

class Review : PromotionV2("review") {
    lateinit var response: ReviewResponse
    override fun toResponse(coreResponse: Response) { response = ReviewResponse(coreResponse) }

    class ReviewResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /**
         * state and useCustomReview are 0 when their keys are absent.
         */
        val state: Int = contentJSONObject.optInt("state")
        val useCustomReview: Int = contentJSONObject.optInt("use_custom_review")
        val url: String = contentJSONObject.optString("url")
        val labelTitle: String = contentJSONObject.optString("label_title")
        val labelMsg: String = contentJSONObject.optString("label_msg")
        val market: String = contentJSONObject.optString("market")
        /**
         * null when custom_review is absent or isn't a JSON object.
         */
        val customReview: CustomReview? = contentJSONObject.optJSONObject("custom_review")?.let { CustomReview(it) }
    }

    /** The texts, images and buttons of the custom review dialog; absent fields are null. */
    class CustomReview(json: JSONObject) {
        /**
         * isNull is true both for a missing key and for an explicit JSON null, so both give null
         * here instead of a string from optString.
         */
        private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key)
        val title: String? = json.text("title")
        val msg: String? = json.text("msg")
        val portImage: String? = json.text("port_image")
        val landImage: String? = json.text("land_image")
        /**
         * Unlike the text fields, this is 0, not null, when the key is absent.
         */
        val imageAlignmentRight: Int = json.optInt("image_alignment_right")
        val customButtonMsg: String? = json.text("custom_button_msg")
        val customButtonUrl: String? = json.text("custom_button_url")
        val reviewButtonMsg: String? = json.text("review_button_msg")
        val reviewButtonUrl: String? = json.text("review_button_url")
    }
}

/**
 * This class and the similar ones after it differ only in their endpoint name, and their replies
 * are read as the plain PromotionV2Response.
 */
class ReviewClick : PromotionV2("review_click") {
    lateinit var response: PromotionV2Response
    override fun toResponse(coreResponse: Response) { response = PromotionV2Response(coreResponse) }
}

class MoreGames : PromotionV2("moregames") {
    lateinit var response: PromotionV2Response
    override fun toResponse(coreResponse: Response) { response = PromotionV2Response(coreResponse) }
}

class MoreGamesClick : PromotionV2("moregames_click") {
    lateinit var response: PromotionV2Response
    override fun toResponse(coreResponse: Response) { response = PromotionV2Response(coreResponse) }
}

class VideoEnd : PromotionV2("video_end") {
    lateinit var response: PromotionV2Response
    override fun toResponse(coreResponse: Response) { response = PromotionV2Response(coreResponse) }
}

class VideoClose : PromotionV2("video_close") {
    lateinit var response: PromotionV2Response
    override fun toResponse(coreResponse: Response) { response = PromotionV2Response(coreResponse) }
}

class UaUser : PromotionV2("ua_user") {
    lateinit var response: PromotionV2Response
    override fun toResponse(coreResponse: Response) { response = PromotionV2Response(coreResponse) }
}

class UaSenderInfo : PromotionV2("ua_sender_info") {
    lateinit var response: PromotionV2Response
    override fun toResponse(coreResponse: Response) { response = PromotionV2Response(coreResponse) }
}

class NewsLogOpenBanner : PromotionV2("news_log_open_banner") {
    lateinit var response: PromotionV2Response
    override fun toResponse(coreResponse: Response) { response = PromotionV2Response(coreResponse) }
}

class NewsLogClickBanner : PromotionV2("news_log_click_banner") {
    lateinit var response: NewsLogClickBannerResponse
    override fun toResponse(coreResponse: Response) { response = NewsLogClickBannerResponse(coreResponse) }

    /** [id] and [tail] are the click's tracking ids that the banner link carries as cid and tid. */
    class NewsLogClickBannerResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /**
         * id and tail are empty strings when their keys are absent.
         */
        val id: String = contentJSONObject.optString("id")
        val tail: String = contentJSONObject.optString("tail")
    }
}

class Cpi : PromotionV2("cpi") {
    lateinit var response: PromotionV2Response
    override fun toResponse(coreResponse: Response) { response = PromotionV2Response(coreResponse) }
}

class Login : PromotionV2("login") {
    lateinit var response: LoginResponse
    override fun toResponse(coreResponse: Response) { response = LoginResponse(coreResponse) }

    class LoginResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /**
         * null when the reply has no errors array.
         */
        val errors: JSONArray? = contentJSONObject.optJSONArray("errors")
    }
}

class Banner : PromotionV2("banner") {
    lateinit var response: BannerResponse
    override fun toResponse(coreResponse: Response) { response = BannerResponse(coreResponse) }

    class BannerResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /**
         * null when the reply has no banner array.
         */
        val bannerJsonArray: JSONArray? = contentJSONObject.optJSONArray("banner")
    }
}

class Badge : PromotionV2("badge") {
    lateinit var response: BadgeResponse
    override fun toResponse(coreResponse: Response) { response = BadgeResponse(coreResponse) }

    class BadgeResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /**
         * null when the reply has no badge array.
         */
        val badgeJsonArray: JSONArray? = contentJSONObject.optJSONArray("badge")
    }
}

class IncreaseCount : PromotionV2("increase_count") {
    lateinit var response: PromotionV2Response
    override fun toResponse(coreResponse: Response) { response = PromotionV2Response(coreResponse) }
}
