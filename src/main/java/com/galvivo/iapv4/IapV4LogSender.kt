package com.galvivo.iapv4

import com.galvivo.Analytics
import com.galvivo.base.Property
import com.galvivo.core.HiveKeys
import com.galvivo.core.Network
import com.galvivo.core.OauthToken
import com.galvivo.core.Request
import com.galvivo.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject

/**
 * The purchase logs the server did not take: each is kept (in the property
 * iapv4.purchase_log_queue, so it outlives the process) with its URL, body and revenue, and sent
 * again by doWork. A log leaves the queue once the server answers it; the revenue event goes out
 * when that answer is a success.
 */
internal object IapV4LogSender {
    private const val PROPERTY_KEY = "iapv4.purchase_log_queue"
    private var isWorking = false

    @Synchronized
    private fun load(): JSONArray = try {
        JSONArray(Property.INSTANCE.getValue(PROPERTY_KEY) ?: "[]")
    } catch (e: Exception) {
        LoggerImpl.w("[HiveIAP] IapV4LogSender queue unreadable: $e")
        JSONArray()
    }

    @Synchronized
    private fun save(queue: JSONArray) {
        Property.INSTANCE.setValue(PROPERTY_KEY, queue.toString())
        Property.INSTANCE.writeProperties()
    }

    @Synchronized
    fun offer(url: String, body: String, revenue: Analytics.AnalyticsRevenue?) {
        LoggerImpl.d("[HiveIAP] IapV4LogSender offer: $url")
        val queue = load()
        queue.put(JSONObject().apply {
            put("url", url)
            put("body", body)
            revenue?.let { put("revenue", revenueToJSON(it)) }
        })
        save(queue)
    }

    @Synchronized
    fun reset() {
        save(JSONArray())
    }

    /**
     * Sends the queued logs in order on a worker thread; a log whose request fails stays queued for
     * the next call. A call while a run is going on does nothing.
     */
    fun doWork() {
        synchronized(this) {
            if (isWorking || load().length() == 0) return
            isWorking = true
        }
        Thread {
            try {
                val entries = load()
                for (i in 0 until entries.length()) {
                    val entry = entries.optJSONObject(i) ?: continue
                    if (send(entry)) remove(entry)
                }
            } finally {
                synchronized(this) { isWorking = false }
            }
        }.start()
    }

    @Synchronized
    private fun remove(entry: JSONObject) {
        val queue = load()
        val kept = JSONArray()
        for (i in 0 until queue.length()) {
            val e = queue.optJSONObject(i)
            if (e == null || e.toString() != entry.toString()) kept.put(e)
        }
        save(kept)
    }

    /** True when the server answered the log, so it must not be sent again. */
    private fun send(entry: JSONObject): Boolean {
        val request = Request(entry.optString("url"), Request.MethodType.POST).apply {
            contentType = Request.ContentType.JSON
            body = entry.optString("body").toByteArray(Charsets.UTF_8)
            OauthToken.currentOauthToken?.accessToken?.let { header[HiveKeys.KEY_X_Access_Token.value] = it }
        }
        val response = Network.sync(request)
        if (!response.isSuccess) {
            LoggerImpl.w("[HiveIAP] IapV4LogSender send failed: ${response.result.message}")
            return false
        }
        val result = try {
            JSONObject(String(response.content ?: ByteArray(0), Charsets.UTF_8)).optInt("result", -1)
        } catch (e: Exception) {
            -1
        }
        LoggerImpl.d("[HiveIAP] IapV4LogSender sent, result: $result")
        IapV4Network.sendAnalyticsRevenue(result, entry.optJSONObject("revenue")?.let { revenueFromJSON(it) })
        return true
    }

    private fun revenueToJSON(revenue: Analytics.AnalyticsRevenue) = JSONObject().apply {
        put("amountMicros", revenue.amountMicros)
        put("currency", revenue.currency)
        put("description", revenue.description)
        put("price", revenue.price)
        put("formattedString", revenue.formattedString)
        put("itemCount", revenue.itemCount)
        put("pid", revenue.pid)
        put("title", revenue.title)
        put("refId", revenue.refId)
        put("productType", revenue.productType)
    }

    private fun revenueFromJSON(json: JSONObject) = Analytics.AnalyticsRevenue().apply {
        amountMicros = json.optLong("amountMicros")
        currency = json.optString("currency")
        description = json.optString("description")
        price = json.optString("price")
        formattedString = json.optString("formattedString")
        itemCount = json.optInt("itemCount", 1)
        pid = json.optString("pid")
        title = json.optString("title")
        refId = json.optString("refId")
        productType = json.optString("productType")
    }
}
