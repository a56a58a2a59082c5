/*
 * Assembles an event's attribute payload from two lazily created JSONObjects. One holds free-form
 * custom values and the other holds per-tracker blocks keyed by lowercased tracker name; toJson
 * combines both into one object.
 */
package com.galvivo.analytics.provider.attributes

import android.util.Log
import org.json.JSONObject

class AnalyticsAttributes(
    var moduleSpecificAttributes: JSONObject? = null,
    var customAttributes: JSONObject? = null,
) {
    fun addCustomAttribute(name: String, value: Any) {
        if (null == customAttributes) {
            customAttributes = JSONObject()
        }

        runCatching {
            customAttributes?.put(name, value)
        }.onFailure {
            Log.w("Hive", "[AnalyticsAttributesLegacy] addCustomAttribute() exception : $it")
        }
    }

    /**
     * The block is taken from analyticsSpecific.toJson() at call time. A second specific whose
     * tracker name differs only in case replaces the first, for example "AIRBRIDGE" and
     * "Airbridge".
     */
    fun addModuleSpecificAttribute(analyticsSpecific: IAnalyticsSpecific) {
        if (null == moduleSpecificAttributes) {
            moduleSpecificAttributes = JSONObject()
        }

        runCatching {
            moduleSpecificAttributes?.put(
                analyticsSpecific.trackerName.lowercase(),
                analyticsSpecific.toJson()
            )
        }.onFailure {
            Log.w("Hive", "[AnalyticsAttributesLegacy] addModuleSpecificAttribute() exception : $it")
        }
    }

    /**
     * A map that was never created is null, and put with null removes the key, so an unused part
     * is absent from the result rather than present as null.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            runCatching {
                put("moduleSpecificAttributes", moduleSpecificAttributes)
                put("customAttributes", customAttributes)
            }.onFailure {
                Log.w("Hive", "[AnalyticsAttributes] toJson() exception : $it")
            }
        }
    }
}
