/*
 * Wraps an async-request listener for profile callbacks. The result code, message and sub-path,
 * together with the profile list merged under the "users" label, are packed into JSON and
 * forwarded.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class AsyncRequestUsersProfileListener(private val subPath: String, private val listener: SocialHive.AsyncRequestListener) :
    SocialHive.ProfileListener {
    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
        var json = JSONObject()
        try {
            json.put("error_code", result.errorCode)
            json.put("error_msg", result.errorMessage)
            json.put("type", subPath)
            // json becomes the object this call returns.
            json = SocialHiveImpl.getJSONFromProfileHive("users", json, profileList)
        } catch (e: Exception) {
            e.printStackTrace()
            // On exception the JSON reports 1201 regardless of the result's own code.
            json.put("error_code", 1201)
            json.put("error_msg", "json parse error")
            json.put("type", subPath)
        }

        listener.onComplete(result, json)
    }
}
