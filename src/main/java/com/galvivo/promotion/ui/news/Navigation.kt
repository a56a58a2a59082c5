package com.galvivo.promotion.ui.news

import com.galvivo.promotion.PromotionNetwork
import org.json.JSONObject

/**
 * The news navigation: the menus (tabs) of the news page and the icon marking banners with a gift.
 * The raw JSON is kept only for toString().
 */
class Navigation(private val jsonObject: JSONObject) {

    val giftBoxIconUrl: String = jsonObject.optString("gift_box_icon_url")

    /** The menus in their server order; entries that are not objects are skipped. */
    val menuList: ArrayList<PromotionNetwork.Menu> = ArrayList<PromotionNetwork.Menu>().also { list ->
        jsonObject.optJSONArray("menu_list")?.let { array ->
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { list.add(PromotionNetwork.Menu(it)) }
            }
        }
    }

    override fun toString(): String = jsonObject.toString(4)
}
