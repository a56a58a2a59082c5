package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import org.json.JSONObject

/**
 * Remembers when each badge target's contents were last requested, so the badge request can tell
 * the server what the user has already seen. Each target keeps a JSON object {key: time in seconds}
 * in the property named by its promotionKey.
 */
internal object PromotionBadgeManager {

    fun memorizeContentsRequest(target: Promotion.PromotionBadgeTarget, contentsKey: String) {
        val saved = read(target)
        saved.put(contentsKey, System.currentTimeMillis() / 1000)
        Property.INSTANCE.setValue(target.promotionKey, saved.toString())
        Property.INSTANCE.writeProperties()
    }

    /**
     * Every remembered request as {key: {"type_webview": ..., "time_requested": seconds}}, or null
     * when nothing was requested yet.
     */
    fun getTimeContentsRequested(): JSONObject? {
        val result = JSONObject()
        Promotion.PromotionBadgeTarget.values().forEach { target ->
            val typeWebView = when (target) {
                Promotion.PromotionBadgeTarget.NEWS -> Promotion.PromotionWebviewType.NEWS
                Promotion.PromotionBadgeTarget.NOTICE -> Promotion.PromotionWebviewType.NOTICE
                Promotion.PromotionBadgeTarget.CUSTOMVIEW -> Promotion.PromotionWebviewType.CUSTOM_VIEW
                Promotion.PromotionBadgeTarget.CUSTOMBOARD -> Promotion.PromotionWebviewType.CUSTOM_BOARD
            }.value
            val saved = read(target)
            saved.keys().forEach { key ->
                result.put(key, JSONObject().put("type_webview", typeWebView).put("time_requested", saved.optLong(key)))
            }
        }
        return if (result.length() == 0) null else result
    }

    private fun read(target: Promotion.PromotionBadgeTarget): JSONObject {
        val saved = Property.INSTANCE.getValue(target.promotionKey, "")
        return try {
            if (saved.isBlank()) JSONObject() else JSONObject(saved)
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionBadgeManager] unreadable ${target.promotionKey}: $e")
            JSONObject()
        }
    }
}
