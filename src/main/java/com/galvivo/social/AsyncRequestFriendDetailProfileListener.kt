/*
 * Adapts a profile callback into an async-request callback: the result code, message and sub-path
 * go into a JSON object, the profile list is merged in under the "friend" label, and the wrapped
 * listener receives it.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class AsyncRequestFriendDetailProfileListener(
    private val subPath: String,
    private val listener: SocialHive.AsyncRequestListener
) : SocialHive.ProfileListener {
    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
        var json = JSONObject()
        try {
            json.put("error_code", result.errorCode)
            json.put("error_msg", result.errorMessage)
            json.put("type", subPath)
            // The returned object replaces json, so the listener gets whatever
            // getJSONFromProfileHive produces.
            json = SocialHiveImpl.getJSONFromProfileHive("friend", json, profileList)
        } catch (e: Exception) {
            e.printStackTrace()
            // Error fields are overwritten with 1201.
            json.put("error_code", 1201)
            json.put("error_msg", "json parse error")
            json.put("type", subPath)
        }

        listener.onComplete(result, json)
    }
}
