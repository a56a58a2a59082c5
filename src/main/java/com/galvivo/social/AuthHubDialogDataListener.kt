/*
 * Receives the login dialog's outcome. It tags the data with type "auth", reports it through the
 * peppermint-dialog listener, clears the in-progress auth flag, and finishes the hosting activity,
 * in that order. A null jsonData is replaced by an empty object, so the listener always gets type
 * "auth".
 */
package com.galvivo.social

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.logger.LoggerImpl
import org.json.JSONObject

internal class AuthHubDialogDataListener(
    private val listener: SocialHive.ShowPeppermintDialogListener,
    private val activity: Activity
) : SocialHive.ShowHiveDialogDataListener {
    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        val json = JSONObject()
        var jsonDataEx = jsonData ?: json
        if (jsonData != null) {
            // JSONObject.put returns the same object, so this branch runs whenever jsonData is
            // non-null.
            if (jsonData.put("type", "auth") != null) {
                listener.onPeppermintDialog(result, SocialHiveImpl.getSocialDialogResultJson(result, jsonDataEx))
                SocialHiveImpl.isAuthHubInProgress = false

                activity.finish()

                return
            }
        }
        try {
            // Only reached with null jsonData, so this tags the fresh empty object.
            jsonDataEx.put("type", "auth")
        } catch (e: Exception) {
            LoggerImpl.i("authHub, socialDialog onShowHiveDialogWithData(HIVE) exception : $e")
        }
        listener.onPeppermintDialog(result, SocialHiveImpl.getSocialDialogResultJson(result, jsonDataEx))

        SocialHiveImpl.isAuthHubInProgress = false
        activity.finish()
    }
}
