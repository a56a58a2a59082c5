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
        fun getVerifyRemoteLogging() = url("provision", "verify_remote_logging")
    }

    object PushV4 {
        val agreementInfo get() = url("pushv4", "agreement_info")
        val fcmInfo get() = url("pushv4", "fcm_info")
        val opens get() = url("pushv4", "opens")
        val senderId get() = url("pushv4", "sender_id")
        val tokens get() = url("pushv4", "tokens")
    }

    /**
     * The Firebase options come from the push server (pushv4 FcmInfo); no API key is built into
     * the SDK, so the fallback is empty.
     */
    object Fcm {
        fun getApiKey() = ""
    }

    object Analytics {
        val log get() = url("analytics", "log")
    }

    /** The concurrent-user report and the standby server it falls back to. */
    object ActiveCcu {
        val ccu get() = url("ccu", "active")
    }

    object StandByCcu {
        val ccu get() = url("ccu", "standby")
    }
}
