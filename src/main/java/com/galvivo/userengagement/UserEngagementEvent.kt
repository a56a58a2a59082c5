package com.galvivo.userengagement

import android.net.Uri
import com.galvivo.module.interfaces.HiveUserEngagement.InterworkApi
import org.json.JSONObject

/**
 * One engagement URI, e.g. `interwork://hive/promotioncoupon?couponid=ABC` (an SDK API, host "hive")
 * or `mygame://game/event?id=7` (handed to the game, host "game"), split into its parts.
 */
class UserEngagementEvent(val uri: String) {

    enum class ValidationResult {
        OK,
        INVALID_URI,
        INVALID_SCHEME,
        INVALID_HOST,
        INVALID_API
    }

    var scheme: String? = null
        private set
    var host: String? = null
        private set
    var path: String? = null
        private set
    /** The raw query, e.g. "couponid=ABC&x=1". */
    var query: String? = null
        private set
    /** The query parameters, decoded. */
    val hashMapQuery = HashMap<String, String?>()

    val validationResult: ValidationResult

    init {
        validationResult = try {
            val parsed = Uri.parse(uri)
            scheme = parsed.scheme
            host = parsed.host
            path = parsed.path?.ifEmpty { null }
            query = parsed.encodedQuery
            if (!parsed.isOpaque) {
                parsed.queryParameterNames.forEach { hashMapQuery[it] = parsed.getQueryParameter(it) }
            }
            when {
                parsed.isOpaque -> ValidationResult.INVALID_URI
                scheme.isNullOrBlank() -> ValidationResult.INVALID_SCHEME
                host != "hive" && host != "game" -> ValidationResult.INVALID_HOST
                // An SDK API must be one the SDK knows.
                host == "hive" && path?.let { InterworkApi.getInterworkApi(it) } == null -> ValidationResult.INVALID_API
                else -> ValidationResult.OK
            }
        } catch (e: Exception) {
            ValidationResult.INVALID_URI
        }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("uri", uri)
        put("scheme", scheme)
        put("host", host)
        put("path", path)
        put("query", query)
        put("validationResult", validationResult.name)
    }

    override fun toString() = toJson().toString()

    companion object {
        /** The query of the event being handled; the pages opened meanwhile get them in their post data. */
        private var queryParameters: Map<String, String?> = emptyMap()

        @JvmStatic
        fun setQueryParameters(parameters: Map<String, String?>) {
            queryParameters = HashMap(parameters)
        }

        @JvmStatic
        fun clearQueryParameters() {
            queryParameters = emptyMap()
        }

        /**
         * Puts the query parameters of the event being handled into [jsonObject] (a new object when
         * null) and returns it; a key the object already has keeps its value.
         */
        @JvmStatic
        fun appendQueryParameters(jsonObject: JSONObject?): JSONObject {
            val json = jsonObject ?: JSONObject()
            queryParameters.forEach { (key, value) ->
                if (value != null && !json.has(key)) json.put(key, value)
            }
            return json
        }
    }
}
