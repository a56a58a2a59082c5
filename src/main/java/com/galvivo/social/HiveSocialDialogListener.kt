/*
 * Forwards each dialog result to the wrapped listener, with its JSON rebuilt by
 * SocialHiveImpl.getSocialDialogResultJson, and then finishes the host activity.
 */
package com.galvivo.social

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class HiveSocialDialogListener(
    private val listener: SocialHive.ShowHiveDialogDataListener,
    private val activity: Activity
) : SocialHive.ShowHiveDialogDataListener {
    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        listener.onShowHiveDialogWithData(result, SocialHiveImpl.getSocialDialogResultJson(result, jsonData))
        activity.finish()
    }

}
