/*
 * Sits between one async-request listener and another. It passes on the result's code, message and
 * sub-path, plus the "messages" array taken from the response, in a fresh JSON object.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class AsyncRequestMessagesListener(
    private val subPath: String,
    private val listener: SocialHive.AsyncRequestListener
) :
    SocialHive.AsyncRequestListener {
    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
        val json = JSONObject()
        try {
            json.put("error_code", result.errorCode)
            json.put("error_msg", result.errorMessage)
            json.put("type", subPath)
            // A null response yields JSON without a "messages" key.
            if (responseJsonData != null) {
                // getJSONArray throws if "messages" is missing or not an array, which sends
                // control to the 1201 branch.
                json.put("messages", responseJsonData.getJSONArray("messages"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            json.put("error_code", 1201)
            json.put("error_msg", "json parse error")
            json.put("type", subPath)
        }

        listener.onComplete(result, json)
    }
}
