/*
 * Turns a profile callback into the generic async-request callback. It copies the result's error
 * code and message, the sub-path as "type", and the "comment" string from the request data into a
 * new JSON object. The profile list itself is ignored.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class AsyncRequestCommentProfileListener(
    private val subPath: String,
    private val jsonData: JSONObject,
    private val listener: SocialHive.AsyncRequestListener
) : SocialHive.ProfileListener {
    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
        // profile list is not used; the comment is taken from the request data
        val json = JSONObject()
        try {
            json.put("error_code", result.errorCode)
            json.put("error_msg", result.errorMessage)
            json.put("type", subPath)
            json.put("comment", jsonData.optString("comment"))
        } catch (e: Exception) {
            e.printStackTrace()
            // If building the JSON fails, the error fields become 1201 with a fixed message. The
            // listener below still gets the original result.
            json.put("error_code", 1201)
            json.put("error_msg", "json parse error")
            json.put("type", subPath)
        }

        listener.onComplete(result, json)
    }
}
