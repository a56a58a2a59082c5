/*
 * Passes a profile response to an async-request listener as JSON. The result's code and message
 * and the sub-path are written first, then getJSONFromProfileHive merges in the profile list using
 * the "user" label.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class AsyncRequestUserProfileListener(private val subPath: String, private val listener: SocialHive.AsyncRequestListener) :
    SocialHive.ProfileListener {
    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
        var json = JSONObject()
        try {
            json.put("error_code", result.errorCode)
            json.put("error_msg", result.errorMessage)
            json.put("type", subPath)
            // The listener receives the returned object rather than the original json.
            json = SocialHiveImpl.getJSONFromProfileHive("user", json, profileList)
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure the error code becomes 1201.
            json.put("error_code", 1201)
            json.put("error_msg", "json parse error")
            json.put("type", subPath)
        }

        listener.onComplete(result, json)
    }
}
