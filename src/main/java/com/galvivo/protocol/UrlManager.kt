package com.galvivo.protocol

import com.galvivo.core.Configuration
import org.json.JSONObject

/**
 * Builds every URL the SDK requests from ONE server address, [Configuration.serverUrl] (a setting of the
 * configuration file), as `<server>/<group>/<name>`. A mirror map set from provisioning replaces a host
 * that failed with its mirror.
 */
object UrlManager {
    private var mirrorHosts: Map<String, String> = emptyMap()

    private fun url(group: String, name: String) = "${Configuration.serverUrl.trimEnd('/')}/$group/$name"

    /**
     * [json] maps a host to its mirror host, e.g. {"api.example": "api-mirror.example"}.
     */
    fun setMirrorUrl(json: JSONObject) {
        mirrorHosts = json.keys().asSequence().associateWith { json.optString(it) }.filterValues { it.isNotBlank() }
    }

    /**
     * The same URL on the mirror host, or null when [url]'s host has no mirror.
     */
    fun getMirrorUrl(url: String): String? {
        val uri = try { java.net.URI(url) } catch (e: Exception) { return null }
        val mirror = mirrorHosts[uri.host ?: return null] ?: return null
        return java.net.URI(uri.scheme, uri.userInfo, mirror, uri.port, uri.path, uri.query, uri.fragment).toString()
    }

    object Provision {
        fun getMetadataInitInteraction() = url("provision", "metadata_init_interaction")
    }

    object PromotionV2 {
        /** [name] is the request's name, e.g. "init", "review", "navigation". */
        fun getUrl(name: String) = url("promotion", name)
    }

    object UserEngagement {
        fun getConsumeCoupon() = url("userengagement", "consume_coupon")
    }
}
