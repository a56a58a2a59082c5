/*
 * Parses a JSON payload into a list of banners, each of which may carry a badge. BannerList reads
 * the "banner" array when it is built and creates one Banner per element. Each Banner reads its
 * own fields and nests a Badge when a badge object is present. Missing keys become 0 or empty
 * strings, and each class keeps its source object so toString can print it.
 */
package com.galvivo.promotion.ui.news

import org.json.JSONObject

class BannerList(private val jsonObject: JSONObject) {

    var bannerList: ArrayList<Banner>

    init {
        bannerList = arrayListOf()

        // A missing "banner" array leaves the list empty, but any element that is not an object
        // makes getJSONObject throw.
        jsonObject.optJSONArray("banner")?.also { array ->
            (0 until array.length()).forEach {
                array.getJSONObject(it).also {
                    bannerList.add(Banner(it))
                }
            }
        }
    }

    /**
     * Pretty-prints the stored source object with four-space indentation.
     */
    override fun toString() = jsonObject.toString(4)

    class Banner(private val jsonObject: JSONObject) {
        var pid: Int = 0
        var image = ""
        var link = ""
        var startUnixTime = 0L
        var endUnixTime = 0L
        var campaignType = ""
        var viewType = ""
        var badge: Badge? = null

        init {
            pid = jsonObject.optInt("pid")
            image = jsonObject.optString("image")
            link = jsonObject.optString("link")
            jsonObject.optLong("start_unixtimestamp", 0).also {
                // A zero or absent value under the first key falls back to a differently spelled
                // key, so 0 under the first and 1700 under the second gives 1700.
                startUnixTime = if (it != 0L) it else jsonObject.optLong("start_unixtimstamp", 0)
            }
            jsonObject.optLong("end_unixtimestamp", 0).also {
                endUnixTime = if (it != 0L) it else jsonObject.optLong("end_unixtimstamp", 0)
            }
            campaignType = jsonObject.optString("type_camp")
            viewType = jsonObject.optString("view_type")

            // badge stays null when the object is absent.
            jsonObject.optJSONObject("badge")?.also {
                badge = Badge(it)
            }
        }

        override fun toString() = jsonObject.toString(4)
    }

    class Badge(private val jsonObject: JSONObject) {
        var title = ""
        var type = ""
        var startDate = ""
        var endDate = ""
        var startUnixTime = 0L
        var endUnixTime = 0L

        init {
            title = jsonObject.optString("title")
            type = jsonObject.optString("type")
            startDate = jsonObject.optString("startDate")
            endDate = jsonObject.optString("endDate")
            // Unlike Banner, there is no fallback key here, so a missing value stays 0.
            startUnixTime = jsonObject.optLong("start_unixtimestamp", 0)
            endUnixTime = jsonObject.optLong("end_unixtimestamp", 0)
        }

        override fun toString() = jsonObject.toString(4)
    }
}
