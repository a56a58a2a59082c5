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

    object DeviceManagement {
        val smsSend: String get() = url("devicemanagement", "sms_send")
        val smsVerify: String get() = url("devicemanagement", "sms_verify")
        val deviceSetUser: String get() = url("devicemanagement", "device_set_user")
        val deviceModifyUser: String get() = url("devicemanagement", "device_modify_user")
        val deviceAdd: String get() = url("devicemanagement", "device_add")
        val deviceGet: String get() = url("devicemanagement", "device_get")
        val deviceGetSeq: String get() = url("devicemanagement", "device_get_seq")
        val deviceModify: String get() = url("devicemanagement", "device_modify")
        val deviceDelete: String get() = url("devicemanagement", "device_delete")
        val deviceDeleteUser: String get() = url("devicemanagement", "device_delete_user")
    }

    object AdultConfirm {
        val adultCheck: String get() = url("adultconfirm", "adult_check")
        val diHash: String get() = url("adultconfirm", "di_hash")

        /** The identity verification page. */
        val adultConfirm: String get() = url("adultconfirm", "verify")
    }

    object Membership {
        val getSession: String get() = url("membership", "get_session")
    }

    /** The device management terms page; callers append "/<company>/<company index>". */
    object Terms {
        val deviceManagement: String get() = url("terms", "device_management")
    }

    object WithHive {
        /** The customer support contact page. */
        val customerAsk: String get() = url("withhive", "customer_ask")
    }

    object CustomerCenter {
        /** The inquiry page of the customer center. */
        fun getInquiry(): String = url("customercenter", "inquiry")
    }

    object Chatbot {
        /** The chatbot page. */
        val chat: String get() = url("chatbot", "chat")
    }
}
