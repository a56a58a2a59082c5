/*
 * Reports a guest acquire-uid dialog outcome, tagging non-null data with type "guest/acquire_uid",
 * then clears the in-progress auth flag without finishing any activity.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

internal class GuestAcquireUidDataListener(private val listener: SocialHive.ShowPeppermintDialogListener) :
    SocialHive.ShowHiveDialogDataListener {
    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        try {
            jsonData?.put("type", "guest/acquire_uid")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Null jsonData is passed on untagged.
        listener.onPeppermintDialog(result, SocialHiveImpl.getSocialDialogResultJson(result, jsonData))

        SocialHiveImpl.isAuthHubInProgress = false
    }
}
