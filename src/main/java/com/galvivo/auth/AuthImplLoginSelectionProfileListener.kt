/*
 * Continues a login that needs the user to choose between accounts. Once the social profile
 * arrives, it builds a JSON payload from two account maps and the first profile's identifier, then
 * opens a selection web dialog in a HiveUiActivity. Every early failure clears
 * AuthImpl.isLoginInProgress and reports through AuthImpl.onLoginFinish as an ACCOUNT login. A
 * non-blank selection goes to AuthImpl.requestUpdate, and an empty one ends the login as canceled.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.social.SocialDialog
import com.galvivo.social.SocialHiveImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

class AuthImplLoginSelectionProfileListener(private val currentVidData: Map<String, Any>, private val usedVidData: Map<String, Any>, private val fApiName: String, private val listener: AuthDataInterface.AuthLoginListener) : SocialHive.ProfileListener {
    override fun onProfile(hiveProfileResult: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
        var socialMemberNo: String? = null
        val data = JSONObject()
        // A failed profile request is not passed through as it is; it is reported as an internal
        // error with the AuthNetworkErrorShowLoginSelection code and an empty message.
        if (hiveProfileResult.isFailure()) {
            AuthImpl.isLoginInProgress = false
            val error = ResultAPI(ResultAPI.RESULT_INTERNAL_ERROR, ResultAPI.Code.AuthNetworkErrorShowLoginSelection, "")
            AuthImpl.onLoginFinish(error, AuthDataInterface.LoginType.ACCOUNT, null, null, fApiName, listener)
            return
        }
        // Only the first profile is used. With a null or empty list socialMemberNo stays null, and
        // org.json's put with a null value removes the key, so official_account then has no
        // userid.
        if (profileList != null && profileList.size > 0) {
            socialMemberNo = profileList[0].identifier
        }
        try {
            // The guest_account entry comes from currentVidData and official_account from
            // usedVidData. A mapToJSON result that is not a JSONObject fails the cast and lands in
            // the catch below, as does any JSONException.
            val usedLoginIDJson = Android.mapToJSON(currentVidData) as JSONObject
            val otherLoginIDJson = Android.mapToJSON(usedVidData) as JSONObject
            otherLoginIDJson.put("userid", socialMemberNo)
            data.put("ui_ver", 1)
            data.put("appid", ConfigurationImpl.appId)
            data.put("guest_account", usedLoginIDJson)
            data.put("official_account", otherLoginIDJson)
        } catch (exception: Exception) {
            AuthImpl.isLoginInProgress = false
            LoggerImpl.w(AuthDataInterface.TAG, "[selectLogin] invalid post data")
            val result = ResultAPI(-1, ResultAPI.Code.AuthJsonException, "[selectLogin] invalid post data")
            AuthImpl.onLoginFinish(result, AuthDataInterface.LoginType.ACCOUNT, null, null, fApiName, listener)
            return
        }

        val data1 = data.toString()
        val url = AuthImpl.recentSelectAccountUrl
        // The selection URL comes from AuthImpl state; when it is null the login is reported as
        // AuthInvalidSelectedAccountURL and no UI is opened.
        if (url == null) {
            AuthImpl.isLoginInProgress = false
            LoggerImpl.w(AuthDataInterface.TAG, "[selectLogin] select web url is empty. Please try login first")
            val result = ResultAPI(-1, ResultAPI.Code.AuthInvalidSelectedAccountURL, "[selectLogin] select web url is empty. Please try login first")
            AuthImpl.onLoginFinish(result, AuthDataInterface.LoginType.ACCOUNT, null, null, fApiName, listener)
            return
        }

        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            lateinit var dialog: LoginCenterSelectDialog

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)

                dialog = LoginCenterSelectDialog(activity, url, data1, object : LoginCenterSelectDialog.AuthLoginCenterSelectDialogListener {
                    override fun onWebViewFinish(select: String?) {
                        // A null or blank selection counts as a cancel. In both branches, the
                        // activity passed to the enclosing onCreate is finished at the end of this
                        // callback; the logout dialog finishes its own inner activity.
                        if (!select.isNullOrBlank()) {
                            AuthImpl.requestUpdate(select, listener, fApiName)
                        } else {
                            val backgroundIntent = Intent()
                            // The clear-background extra is added only when getAuthDialogClear
                            // returns false.
                            if (!SocialHiveImpl.getAuthDialogClear()) {
                                backgroundIntent.putExtra("hive_ui_clear_background", true)
                            }

                            HiveUiActivity.launch(HiveActivity.recentActivity, backgroundIntent, object : OnActivityLifecycle() {
                                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                                    super.onCreate(activity, savedInstanceState)
                                    SocialDialog.logout(activity, object : SocialHive.ShowHiveDialogDataListener {
                                        // Whatever the logout dialog returns, loginType is first
                                        // reset to AUTO, and the login then ends as canceled with
                                        // code -6, reported as a GUEST login.
                                        override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
                                            LoggerImpl.w(AuthDataInterface.TAG, "[selectLogin] webView select error (canceled)")
                                            AuthImpl.loginType = AuthDataInterface.LoginType.AUTO
                                            AuthImpl.isLoginInProgress = false
                                            val resultError = ResultAPI(-6, ResultAPI.Code.AuthCanceled, "[selectLogin] webView select error (canceled)")
                                            AuthImpl.onLoginFinish(resultError, AuthDataInterface.LoginType.GUEST, null, null, fApiName, listener)
                                            activity.finish()
                                        }
                                    }).show()
                                }
                            })
                        }
                        activity.finish()
                    }
                })

                dialog.show()
            }


            override fun onDestroy(activity: Activity) {
                // The dialog is dismissed here only when isCalledFinish is false, before the base
                // onDestroy runs.
                if (!isCalledFinish) {
                    dialog.dismiss()
                }

                super.onDestroy(activity)
            }
        })
    }
}
