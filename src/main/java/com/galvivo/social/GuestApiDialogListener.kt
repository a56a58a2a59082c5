/*
 * Wraps a dialog data listener. Each result is passed on with its JSON rebuilt by
 * SocialHiveImpl.getSocialDialogResultJson, and the host activity is finished after that.
 */
package com.galvivo.social

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class GuestApiDialogListener(
    private val listener: SocialHive.ShowHiveDialogDataListener,
    private val activity: Activity
) : SocialHive.ShowHiveDialogDataListener {
    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        listener.onShowHiveDialogWithData(result, SocialHiveImpl.getSocialDialogResultJson(result, jsonData))
        activity.finish()
    }

}
