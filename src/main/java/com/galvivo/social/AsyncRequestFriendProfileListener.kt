/*
 * Wraps an async-request listener so that a profile response reaches it as JSON. That JSON holds
 * the error code, error message and sub-path "type", plus the profile list converted under the
 * "friend" label.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class AsyncRequestFriendProfileListener(
    private val subPath: String,
    private val listener: SocialHive.AsyncRequestListener
) : SocialHive.ProfileListener {
    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
        var json = JSONObject()
        try {
            json.put("error_code", result.errorCode)
            json.put("error_msg", result.errorMessage)
            json.put("type", subPath)
            // json is reassigned to the returned object.
            json = SocialHiveImpl.getJSONFromProfileHive("friend", json, profileList)
        } catch (e: Exception) {
            // On failure the result still passes through unchanged, but the JSON carries code
            // 1201.
            e.printStackTrace()
            json.put("error_code", 1201)
            json.put("error_msg", "json parse error")
            json.put("type", subPath)
        }

        listener.onComplete(result, json)
    }
}
