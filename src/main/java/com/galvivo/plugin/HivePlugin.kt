package com.galvivo.plugin

import com.galvivo.ResultAPI
import org.json.JSONObject

/**
 * Helpers shared by the engine bridges (e.g. [Chat]).
 */
object HivePlugin {
    /**
     * The answer to an engine call: the call's `class` and `method` echoed so the engine can route
     * it, and `resultAPI` (ResultAPI.toJson) when [result] is given. The bridge adds its data keys.
     */
    @JvmStatic
    fun createResponse(result: ResultAPI?, jsonParam: JSONObject): JSONObject = JSONObject().apply {
        put("class", jsonParam.optString("class"))
        put("method", jsonParam.optString("method"))
        if (result != null) put("resultAPI", result.toJson())
    }
}
