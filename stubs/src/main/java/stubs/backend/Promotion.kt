package stubs.backend

import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * The promotion and user-engagement side of the backend: the campaigns each app runs (banners,
 * custom views and boards, spots, offerwall entries, news), its review and exit settings, its
 * coupons, the invitations between players, and what the SDK reported (opens, clicks, downloads,
 * review and exit choices, videos). The pages the SDK opens in its WebViews are served from here.
 */
class PromotionStore {
    /**
     * One campaign; [type] is the SDK's webview type ("banner", "banner_detail", "custom_view",
     * "custom_board", "spot", "direct", "offerwall", "news", "notice"), [contentKey] the key a
     * custom view, board, spot or direct campaign is asked by, [typeCamp] its news menu (e.g.
     * "event") and [typeBanner] its banner size ("great", "small", ...); [video] is the query of its
     * page's video link (video_id and player parameters such as autoplay or end), blank for none.
     */
    class Campaign(
        val appid: String, val pid: Int, val type: String, val title: String, val message: String,
        val contentKey: String = "", val style: String = "", val image: String = "", val link: String = "",
        val typeCamp: String = "event", val typeBanner: String = "great", val badge: Boolean = false,
        val start: Instant = Instant.now().minusSeconds(60), val end: Instant = Instant.now().plusSeconds(7 * 86400),
        val video: String = "",
    ) {
        val updated: Instant = Instant.now()
        fun active(now: Instant = Instant.now()) = !now.isBefore(start) && now.isBefore(end)
    }

    /** Review prompt of an app; [customReview] holds the custom dialog's fields (null: legacy dialog). */
    class Review(val title: String, val message: String, val url: String, val market: String = "google", val customReview: JSONObject? = null)

    /** Exit dialog of an app; [url] is the "more games" page (blank: no such button). */
    class Exit(val title: String, val message: String, val url: String = "")

    /** A coupon code of an app giving [item]; each player may use it once, [limit] players in all. */
    class Coupon(val appid: String, val code: String, val item: String, val limit: Int = Int.MAX_VALUE, val end: Instant = Instant.now().plusSeconds(86400)) {
        val usedBy: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    /** An installation counted by the download report (cpi); [sender] is the inviting player's vid. */
    class Download(val appid: String, val did: String, val vid: String?, val referrer: String?, val deferredLink: String?, val sender: String?)

    val campaigns: MutableList<Campaign> = CopyOnWriteArrayList()
    val reviews = ConcurrentHashMap<String, Review>()
    val exits = ConcurrentHashMap<String, Exit>()
    val coupons = ConcurrentHashMap<String, Coupon>()
    val downloads: MutableList<Download> = CopyOnWriteArrayList()
    /** Invitation codes (sent in the invite links) by "appid/vid" of the inviting player, and back. */
    private val inviteCodes = ConcurrentHashMap<String, String>()
    private val inviters = ConcurrentHashMap<String, Pair<String, String>>()
    /** How many invited players an inviter's stage campaign needs. */
    @Volatile var invitationGoal = 3
    /** Every log the SDK sent ("review_click", "moregames_click", "video_end", "news_log_open_banner", ...) with its body. */
    val logs: MutableList<Pair<String, JSONObject>> = CopyOnWriteArrayList()
    private val clickIds = AtomicInteger(0)

    fun add(campaign: Campaign) = campaign.also { c -> campaigns.removeAll { it.appid == c.appid && it.pid == c.pid }; campaigns += c }

    fun addCoupon(coupon: Coupon) = coupon.also { coupons["${it.appid}/${it.code}"] = it }

    fun logs(name: String): List<JSONObject> = logs.filter { it.first == name }.map { it.second }

    internal fun inviteCode(appid: String, vid: String): String = inviteCodes.getOrPut("$appid/$vid") {
        UUID.randomUUID().toString().replace("-", "").take(12).also { inviters[it] = appid to vid }
    }

    internal fun inviter(code: String): Pair<String, String>? = inviters[code]

    internal fun nextClickId() = clickIds.incrementAndGet()
}

private val PROMO_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US).withZone(ZoneOffset.UTC)

/** A promotion answer: `result_code` 200 is success. */
private fun promoResult(vararg fields: Pair<String, Any?>) =
    BackendReply.json(jsonOf("result_code" to 200, "result_message" to "success", *fields))

private fun promoFail(code: Int, message: String) = BackendReply.json(jsonOf("result_code" to code, "result_message" to message))

private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

private fun html(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** appid, vid and did of a promotion request: in `game`/`user` of the base body, or flat. */
private class Caller(body: JSONObject) {
    val appid: String = body.optJSONObject("game")?.optString("appid").orEmpty().ifBlank { body.optString("appid") }
    val vid: String = (body.optJSONObject("user")?.optString("vid") ?: body.optString("vid")).takeUnless { it == "-703" }.orEmpty()
    val did: String = body.optJSONObject("user")?.optString("did").orEmpty().ifBlank { body.optString("did") }
    val language: String = body.optJSONObject("user")?.optString("language").orEmpty().ifBlank { body.optString("game_language") }.ifBlank { "en" }
}

/** The SDK's badge target of a campaign type, null when the type has no badge. */
private fun badgeTarget(type: String) = when (type) {
    "news", "notice" -> type
    "custom_view" -> "customview"
    "custom_board" -> "customboard"
    else -> null
}

internal fun BackendServer.promotionRoutes() {
    fun webView(c: PromotionStore.Campaign) = jsonOf(
        "url" to "$baseUrl/promotion/page?pid=${c.pid}",
        "type_webview" to c.type,
        "content_key" to c.contentKey,
        "pid" to c.pid,
        "state" to 1,
        "style" to c.style,
        "badge" to if (c.badge) jsonOf("type_badge" to "new", "startdate" to c.start.epochSecond, "expire_second" to c.end.epochSecond - c.start.epochSecond) else null,
        "banner_detail" to if (c.type == "banner_detail") jsonOf(
            "bucket_number" to c.pid % 10, "image" to c.image, "interwork_url" to "", "type_link" to "browser",
            "link" to if (c.link.isBlank()) "" else "hivepromotion://gobrowser?url=${enc(c.link)}",
            "event_period" to jsonOf("visiable" to "n"),
        ) else null,
        "web_banner" to jsonOf("use" to 0),
    )

    route("promotion/init") { req ->
        val body = req.json
        val caller = Caller(body)
        if (caller.appid.isBlank()) return@route promoFail(400, "game.appid is required")
        val promo = body.optJSONObject("promotion") ?: JSONObject()
        val type = promo.optString("type_webview")
        val contentKey = promo.optString("content_key")
        val forced = promo.optString("forced") == "on"
        // Campaigns the user chose not to see again stay hidden unless the game forces the view.
        val hidden = promo.optJSONArray("dont_show_again_click_pid")?.let { a -> (0 until a.length()).map { a.optInt(it) } }.orEmpty()
        val types = if (type == "banner") setOf("banner", "banner_detail") else setOf(type)
        val shown = promotion.campaignsFor(caller.appid, types, contentKey).filter { forced || it.pid !in hidden }
        val list = JSONArray()
        if (type == "offerwall") {
            // The offerwall is one page; its state tells whether the app has offers now.
            list.put(jsonOf("url" to "$baseUrl/promotion/offerwall?appid=${enc(caller.appid)}", "type_webview" to "offerwall",
                "content_key" to "", "pid" to 0, "state" to if (shown.isEmpty()) 0 else 1, "style" to "fullscreen", "web_banner" to jsonOf("use" to 0)))
        } else {
            shown.forEach { list.put(webView(it)) }
        }
        promoResult(
            "webview" to list, "count" to list.length(), "use_cutout" to false, "dont_show_again_period" to 1,
            "image_list" to JSONArray(shown.map { it.image }.filter { it.isNotBlank() }),
            "activate_cross_pid_list" to JSONArray(),
        )
    }

    route("promotion/page") { req ->
        val campaign = promotion.campaigns.firstOrNull { it.pid.toString() == req.query["pid"] }
            ?: return@route BackendReply(404, "no campaign ${req.query["pid"]}", "text/plain; charset=utf-8")
        val caller = runCatching { Caller(req.json) }.getOrNull()
        val link = if (campaign.link.isBlank()) "" else
            "<p><a id=\"link\" href=\"hivepromotion://gobrowser?url=${enc(campaign.link)}&amp;close=1\">${html(campaign.link)}</a></p>"
        BackendReply.html(page(caller?.language ?: "en", campaign.title,
            (if (campaign.image.isBlank()) "" else "<img src=\"${html(campaign.image)}\" alt=\"\">") +
                "<p id=\"message\">${html(campaign.message)}</p>" + link +
                (if (campaign.video.isBlank()) "" else "<p><a id=\"video\" href=\"hivepromotion://videoplay/youtube?pid=${campaign.pid}&amp;${html(campaign.video)}\">video</a></p>") +
                "<p><a id=\"offauto\" href=\"hivepromotion://offauto?type_webview=${enc(campaign.type)}&amp;pid=${campaign.pid}\">not today</a> <a id=\"back\" href=\"hivepromotion://goback\">back</a> <a id=\"close\" href=\"hivepromotion://close\">close</a></p>" +
                (caller?.vid?.takeIf { it.isNotBlank() }?.let { "<p id=\"vid\">$it</p>" } ?: "")))
    }

    route("promotion/offerwall") { req ->
        val appid = req.query["appid"].orEmpty()
        val items = promotion.campaignsFor(appid, setOf("offerwall"), "").joinToString("") {
            "<li><a href=\"hivepromotion://gobrowser?url=${enc(it.link)}\">${html(it.title)}</a> ${html(it.message)}</li>"
        }
        BackendReply.html(page(runCatching { Caller(req.json).language }.getOrDefault("en"), "offerwall",
            "<ul>$items</ul><p><a id=\"close\" href=\"hivepromotion://close\">close</a></p>"))
    }

    route("promotion/news_page") { req ->
        val appid = req.query["appid"].orEmpty()
        val items = promotion.campaignsFor(appid, setOf("news", "notice"), "").filter { it.typeCamp == req.query["menu"] }.joinToString("") {
            "<li><a href=\"$baseUrl/promotion/page?pid=${it.pid}\">${html(it.title)}</a></li>"
        }
        BackendReply.html(page(runCatching { Caller(req.json).language }.getOrDefault("en"), req.query["menu"].orEmpty(), "<ul>$items</ul>"))
    }

    route("promotion/navigation") { req ->
        val caller = Caller(req.json)
        // One menu per news menu (type_camp) that has news or notices running.
        val news = promotion.campaignsFor(caller.appid, setOf("news", "notice"), "")
        val menus = JSONArray()
        news.groupBy { it.typeCamp }.entries.forEachIndexed { i, (camp, list) ->
            menus.put(jsonOf(
                "id" to i + 1, "order" to i + 1, "title" to camp, "promotion_type" to camp, "banner_type" to list.first().typeBanner,
                "last_banner_updated" to list.maxOf { it.updated.epochSecond },
                "icon" to jsonOf("on_light_dark" to "", "off_light" to "", "off_dark" to ""),
                "contents" to jsonOf("area" to "native", "accept" to "banner",
                    "link" to "$baseUrl/promotion/news_page?appid=${enc(caller.appid)}&menu=${enc(camp)}"),
            ))
        }
        promoResult("result" to jsonOf("gift_box_icon_url" to "", "menu_list" to menus))
    }

    route("promotion/banner_list") { req ->
        val body = req.json
        val promo = body.optJSONObject("promotion") ?: JSONObject()
        val list = promotion.campaignsFor(Caller(body).appid, setOf("news", "notice"), "")
            .filter { it.typeCamp == promo.optString("type_camp") && promo.optString("type_banner").let { t -> t.isBlank() || t == it.typeBanner } }
        promoResult("banner" to JSONArray(list.map {
            jsonOf("pid" to it.pid, "image" to it.image, "link" to "$baseUrl/promotion/page?pid=${it.pid}",
                "start_unixtimestamp" to it.start.epochSecond, "end_unixtimestamp" to it.end.epochSecond,
                "type_camp" to it.typeCamp, "view_type" to it.typeBanner,
                "badge" to if (it.badge) jsonOf("type_badge" to "new", "startdate" to it.start.epochSecond, "expire_second" to it.end.epochSecond - it.start.epochSecond) else null)
        }))
    }

    route("promotion/banner") { req ->
        val body = req.json
        val promo = body.optJSONObject("promotion") ?: JSONObject()
        val camp = promo.optString("type_camp")
        val size = promo.optString("type_banner")
        val list = promotion.campaignsFor(Caller(body).appid, setOf("banner", "banner_detail", "news", "notice"), "")
            .filter { (camp.isBlank() || camp == "all" || it.typeCamp == camp) && (size.isBlank() || size == "all" || it.typeBanner == size) }
        promoResult("banner" to JSONArray(list.map {
            jsonOf("pid" to it.pid, "image" to it.image, "link" to it.link, "start_date" to PROMO_DATE.format(it.start), "end_date" to PROMO_DATE.format(it.end),
                "start_unixtimestamp" to it.start.epochSecond, "end_unixtimestamp" to it.end.epochSecond, "type_link" to "browser",
                "type_banner" to it.typeBanner, "type_camp" to it.typeCamp, "interwork_data" to "")
        }))
    }

    route("promotion/badge") { req ->
        val body = req.json
        // A badge shows until the user opened the content after the campaign last changed.
        val seen = HashMap<String, Long>()
        body.optJSONObject("promotion")?.optJSONArray("click_info")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { item ->
                val key = item.optString("content_key").ifBlank { item.optString("dashboard_nav_id") }
                seen["${item.optString("type_webview")}/$key"] = item.optLong("time_requested")
            }
        }
        val badges = promotion.campaignsFor(Caller(body).appid, setOf("news", "notice", "custom_view", "custom_board"), "")
            .filter { it.badge }
            .mapNotNull { c ->
                val key = if (c.type == "news" || c.type == "notice") c.typeCamp else c.contentKey
                val opened = seen["${c.type}/$key"]
                if (opened != null && opened >= c.updated.epochSecond) null
                else jsonOf("target" to badgeTarget(c.type), "contentsKey" to key, "badgeType" to "new")
            }.distinctBy { it.toString() }
        promoResult("badge" to JSONArray(badges))
    }

    route("promotion/review") { req ->
        val caller = Caller(req.json)
        val review = promotion.reviews[caller.appid]
        // A player who already went to the store is not asked again.
        val reviewed = promotion.logs("review_click").any { Caller(it).let { c -> c.appid == caller.appid && c.vid == caller.vid } &&
            it.optJSONObject("promotion")?.optString("type_button") in setOf("ok", review?.customReview?.optString("review_button_msg")) }
        if (review == null || reviewed) return@route promoResult("state" to 0)
        promoResult("state" to 1, "use_custom_review" to if (review.customReview != null) 1 else 0, "url" to review.url,
            "label_title" to review.title, "label_msg" to review.message, "market" to review.market, "custom_review" to review.customReview)
    }

    route("promotion/moregames") { req ->
        val exit = promotion.exits[Caller(req.json).appid] ?: PromotionStore.Exit("", "")
        promoResult("title" to exit.title, "message" to exit.message, "url" to exit.url,
            "button_cancel" to "cancel", "button_more" to "more", "button_exit" to "exit")
    }

    for (name in listOf("review_click", "moregames_click", "video_end", "video_close", "news_log_open_banner", "login", "increase_count")) {
        route("promotion/$name") { req ->
            val caller = Caller(req.json)
            if (caller.appid.isBlank()) return@route promoFail(400, "appid is required")
            promotion.logs += name to req.json
            promoResult()
        }
    }

    route("promotion/news_log_click_banner") { req ->
        if (Caller(req.json).appid.isBlank()) return@route promoFail(400, "appid is required")
        promotion.logs += "news_log_click_banner" to req.json
        // The click is tracked through the banner link by these ids (cid, tid).
        promoResult("id" to promotion.nextClickId().toString(), "tail" to UUID.randomUUID().toString().take(8))
    }

    route("promotion/cpi") { req ->
        val body = req.json
        val appid = body.optString("appid")
        val did = body.optString("did")
        if (appid.isBlank() || did.isBlank()) return@route promoFail(400, "appid and did are required")
        val deferred = body.optString("deferred_link").ifBlank { null }
        val sender = listOfNotNull(deferred, body.optString("referrer")).firstNotNullOfOrNull { link ->
            Regex("[?&]invite=([0-9a-f]+)").find(link)?.groupValues?.get(1)?.let { promotion.inviter(it) }?.takeIf { it.first == appid }?.second
        }
        val vid = body.optString("vid").ifBlank { null }
        if (promotion.downloads.none { it.appid == appid && it.did == did && it.vid == vid }) {
            promotion.downloads += PromotionStore.Download(appid, did, vid, body.optString("referrer").ifBlank { null }, deferred, sender)
        }
        promoResult()
    }

    route("promotion/ua_user") { req ->
        val caller = Caller(req.json)
        if (caller.vid.isBlank()) return@route promoFail(401, "sign in first")
        val link = "$baseUrl/promotion/invite?invite=${promotion.inviteCode(caller.appid, caller.vid)}"
        val invited = promotion.downloads.count { it.appid == caller.appid && it.sender == caller.vid && it.vid != null }
        promoResult(
            "invite_message" to "Join me in ${caller.appid}",
            "invite_link" to jsonOf("qrcode" to "", "common" to link, "hivemsg" to "$link&via=hivemsg", "facebook" to "$link&via=facebook"),
            "campaigns" to jsonOf(
                "each" to JSONArray().put(jsonOf("title" to "invite", "description" to "for each friend", "img" to "", "order" to 1,
                    "item" to JSONObject(), "count" to invited, "limit" to promotion.invitationGoal, "campaign_id" to "each")),
                "stage" to JSONArray().put(jsonOf("title" to "stage", "description" to "invite ${promotion.invitationGoal} friends", "img" to "",
                    "order" to 1, "item" to JSONObject(), "count" to invited, "limit" to 1, "campaign_id" to "stage",
                    "goal" to jsonOf("count" to minOf(invited, promotion.invitationGoal), "total" to promotion.invitationGoal))),
            ),
        )
    }

    route("promotion/invite") { req ->
        // The page of an invite link: the game's store page would follow; here it names the inviter.
        val inviter = promotion.inviter(req.query["invite"].orEmpty())
            ?: return@route BackendReply(404, "unknown invitation", "text/plain; charset=utf-8")
        BackendReply.html(page("en", inviter.first, "<p id=\"inviter\">${html(inviter.second)}</p>"))
    }

    route("promotion/ua_sender_info") { req ->
        val caller = Caller(req.json)
        val receiver = req.json.optString("receiver_vid").ifBlank { caller.vid }
        val download = promotion.downloads.lastOrNull {
            it.appid == caller.appid && it.sender != null && (it.vid == receiver || (it.vid == null && it.did == caller.did))
        }
        if (download == null) promoResult() else promoResult("result" to jsonOf("sender_vid" to download.sender))
    }

    route("userengagement/consume_coupon") { req ->
        val body = req.json
        val appid = body.optString("appid")
        val vid = body.optString("user")
        fun fail(code: Int, message: String) = BackendReply.json(jsonOf("result_code" to code, "result_msg" to message))
        val player = req.player(players) ?: return@route fail(1002, "invalid access token")
        if (player.playerId.toString() != vid) return@route fail(1003, "the coupon is for the signed-in player only")
        val coupon = promotion.coupons["$appid/${body.optString("coupon")}"] ?: return@route fail(2001, "no such coupon")
        synchronized(coupon) {
            when {
                Instant.now().isAfter(coupon.end) -> return@route fail(2002, "the coupon has expired")
                vid in coupon.usedBy -> return@route fail(2003, "the coupon was already used")
                coupon.usedBy.size >= coupon.limit -> return@route fail(2004, "the coupon is used up")
                else -> coupon.usedBy += vid
            }
        }
        promotion.logs += "consume_coupon" to body
        BackendReply.json(jsonOf("result_code" to 0, "result_msg" to "${coupon.item} given"))
    }
}

/** The running campaigns of [appid] of [types]; a [contentKey] given picks those of that key. */
private fun PromotionStore.campaignsFor(appid: String, types: Set<String>, contentKey: String) =
    campaigns.filter { it.appid == appid && it.type in types && it.active() && (contentKey.isBlank() || it.contentKey == contentKey) }.sortedBy { it.pid }

private fun page(language: String, title: String, body: String) =
    "<!DOCTYPE html><html lang=\"${html(language)}\"><head><meta charset=\"utf-8\"><title>${html(title)}</title></head>" +
        "<body><h1>${html(title)}</h1>$body</body></html>"
