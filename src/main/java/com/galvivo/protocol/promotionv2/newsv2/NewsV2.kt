package com.galvivo.protocol.promotionv2.newsv2

import com.galvivo.core.Response
import com.galvivo.protocol.promotionv2.PromotionV2
import com.galvivo.protocol.promotionv2.PromotionV2Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * The news menus: `result` holds the navigation (gift box icon, menu_list), `errors` lists what went
 * wrong instead.
 */
class Navigation : PromotionV2("navigation") {
    lateinit var response: NavigationResponse
    override fun toResponse(coreResponse: Response) { response = NavigationResponse(coreResponse) }

    class NavigationResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        val errors: JSONArray? = contentJSONObject.optJSONArray("errors")
        val resultObject: JSONObject? = contentJSONObject.optJSONObject("result")
    }
}

/** The banners of one news menu, read from the body's "banner" array. */
class BannerList : PromotionV2("banner_list") {
    lateinit var response: PromotionV2Response
    override fun toResponse(coreResponse: Response) { response = PromotionV2Response(coreResponse) }
}
