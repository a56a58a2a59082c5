package com.galvivo.analytics.provider.attributes

import org.json.JSONObject

/**
 * Attributes meant for one tracker only, keyed in [AnalyticsAttributes] by [trackerName].
 */
abstract class IAnalyticsSpecific(val trackerName: String) {
    abstract fun toJson(): JSONObject
}
