/*
 * Forwards a guest-bind dialog outcome. Non-null data is tagged with type "guest/bind" before the
 * listener is called, and the in-progress auth flag is cleared afterwards.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

internal class GuestBindDataListener(private val listener: SocialHive.ShowPeppermintDialogListener) :
    SocialHive.ShowHiveDialogDataListener {
    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        try {
            jsonData?.put("type", "guest/bind")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Null data is forwarded without a type.
        listener.onPeppermintDialog(result, SocialHiveImpl.getSocialDialogResultJson(result, jsonData))

        SocialHiveImpl.isAuthHubInProgress = false
    }
}
