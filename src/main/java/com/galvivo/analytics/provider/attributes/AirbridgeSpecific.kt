/*
 * Builds the per-tracker extras for one event: chainable setters write into one JSONObject, and
 * toJson nests it under "semanticAttributes". A failed put is only logged, so a chain of calls
 * never throws.
 */
package com.galvivo.analytics.provider.attributes

import android.util.Log
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import org.json.JSONObject

class AirbridgeSpecific : IAnalyticsSpecific(AnalyticsProviderAdapter.AnalyticsProviderType.AIRBRIDGE.value) {
    private val semanticAttributes = JSONObject()

    /**
     * A null value removes any existing entry of that name instead of storing null. The names
     * "action", "label" and "value" share this map with the setters below, so the last write wins.
     */
    fun addSemanticAttribute(name: String, value: Any?): IAnalyticsSpecific {
        runCatching {
            semanticAttributes.put(name, value)
        }.onFailure {
            Log.w("Hive", "[AirbridgeSpecific] addSemanticAttribute() exception : $it")
        }

        return this
    }

    fun setSemanticAction(name: String): IAnalyticsSpecific {
        runCatching {
            semanticAttributes.put("action", name)
        }.onFailure {
            Log.w("Hive", "[AirbridgeSpecific] setAction() exception : $it")
        }

        return this
    }

    fun setSemanticLabel(name: String): IAnalyticsSpecific {
        runCatching {
            semanticAttributes.put("label", name)
        }.onFailure {
            Log.w("Hive", "[AirbridgeSpecific] setLabel() exception : $it")
        }

        return this
    }

    /**
     * A NaN or infinite value makes put throw, so the value stays unset and only a warning is
     * logged.
     */
    fun setSemanticValue(value: Double): IAnalyticsSpecific {
        runCatching {
            semanticAttributes.put("value", value)
        }.onFailure {
            Log.w("Hive", "[AirbridgeSpecific] setValue() exception : $it")
        }

        return this
    }

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("semanticAttributes", semanticAttributes)
        }
    }
}
