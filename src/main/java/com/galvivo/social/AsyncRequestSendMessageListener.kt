/*
 * Turns a send-message callback into JSON for an async-request listener. It always carries the
 * result's code and message and the sub-path. Four optional response fields are copied across only
 * when present: "uid" and "fbid" as strings, "push_result" and "invite_result" as booleans.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class AsyncRequestSendMessageListener(private val subPath: String, private val listener: SocialHive.AsyncRequestListener) :
    SocialHive.SendMessageListenerEx {
    override fun onSendMessage(result: ResultAPI, responseJson: JSONObject?) {
        val json = JSONObject()
        try {
            json.put("error_code", result.errorCode)
            json.put("error_msg", result.errorMessage)
            json.put("type", subPath)

            // With a null response, only the three base fields are sent.
            if (responseJson != null) {
                if (responseJson.has("uid")) {
                    // optString converts a non-string value, such as a number, to its string form.
                    json.put("uid", responseJson.optString("uid"))
                }

                if (responseJson.has("fbid")) {
                    json.put("fbid", responseJson.optString("fbid"))
                }

                if (responseJson.has("push_result")) {
                    // optBoolean yields false when the value is not a boolean or a "true"/"false"
                    // string.
                    json.put("push_result", responseJson.optBoolean("push_result"))
                }

                if (responseJson.has("invite_result")) {
                    json.put("invite_result", responseJson.optBoolean("invite_result"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Failure replaces the error fields with 1201, and any optional fields already copied
            // stay in place.
            json.put("error_code", 1201)
            json.put("error_msg", "json parse error")
            json.put("type", subPath)
        }
        listener.onComplete(result, json)
    }
}
