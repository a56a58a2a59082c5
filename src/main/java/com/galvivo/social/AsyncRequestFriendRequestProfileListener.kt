/*
 * Converts a profile callback into JSON for an async-request listener. It records the result's
 * code and message and the sub-path, then merges the profile list in with the "friend" label
 * before forwarding.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class AsyncRequestFriendRequestProfileListener(
    private val subPath: String,
    private val listener: SocialHive.AsyncRequestListener
) :
    SocialHive.ProfileListener {
    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
        var json = JSONObject()
        try {
            json.put("error_code", result.errorCode)
            json.put("error_msg", result.errorMessage)
            json.put("type", subPath)
            // Its return value becomes the JSON sent on.
            json = SocialHiveImpl.getJSONFromProfileHive("friend", json, profileList)
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception leaves code 1201 and "json parse error" in the JSON, while the
            // listener gets the unmodified ResultAPI.
            json.put("error_code", 1201)
            json.put("error_msg", "json parse error")
            json.put("type", subPath)
        }

        listener.onComplete(result, json)
    }
}
