/*
 * Fans one dialog outcome out to two optional listeners, then finishes the activity. The
 * result-only listener gets just the ResultAPI. The data listener gets the JSON built by
 * getSocialDialogResultJson.
 */
package com.galvivo.social

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class InternalShowHiveDialogDataListener(
    private val resultListener: SocialHive.ShowHiveDialogListener?,
    private val dataListener: SocialHive.ShowHiveDialogDataListener?,
    private val activity: Activity
) : SocialHive.ShowHiveDialogDataListener {
    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        // A null listener is skipped; the activity still finishes.
        resultListener?.onShowHiveDialog(result)
        dataListener?.onShowHiveDialogWithData(result, SocialHiveImpl.getSocialDialogResultJson(result, jsonData))

        activity.finish()
    }
}
