/*
 * Shows the terms-agreement view in an activity and reports its outcome to a caller suspended on a
 * CancellableContinuation<Boolean>. Finishing applies the JavaScript message's under-13 and
 * hardware-ID consent flags, then hands the continuation to AuthV4Impl.onAgreementUiResult.
 * Denying resumes it with false and reports onAgreementFail. Both paths finish the activity.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4AgreementView
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume

internal class AgreementLifecycle(private val agreementList: ArrayList<AuthV4Impl.Agreement>, private val cont : CancellableContinuation<Boolean>) : OnActivityLifecycle() {

    /**
     * Set in onCreate; onBackPressed and onDestroy throw if they run before it is assigned.
     */
    lateinit var authV4AgreementView : AuthV4AgreementView

    override fun onBackPressed(): Boolean {
        return authV4AgreementView.onBackPressed()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        authV4AgreementView = AuthV4AgreementView(activity, agreementList, object : AuthV4AgreementView.AuthV4AgreementDialogListener {
            override fun onAgreementFinish(agreementList: ArrayList<AuthV4Impl.Agreement>, jsMessage: String) {
                try {
                    // A blank message skips every setting below but still completes the agreement.
                    if (jsMessage.isNotBlank()) {
                        val jsMessageData = JSONObject(jsMessage)

                        LoggerImpl.iL(AuthV4.TAG, "[Setup. JS Interface] : \n" + jsMessageData.toString(4))
                        LoggerImpl.iR(AuthV4.TAG, "[Setup. JS Interface]")

                        // 13세 미만 가입
                        when (jsMessageData.optInt("age_gate_u13")) {
                            // optInt gives 0 for a missing key, so only an explicit 1 sets the
                            // flag, and nothing here clears it.
                            1 -> ConfigurationImpl.ageGateU13 = true
                            else -> {}
                        }

                        // Private Permission 설정
                        Android.hwIds.put("androidId", jsMessageData.optBoolean("androidId", false))
                        // Like androidId above, each key missing from the message is stored as
                        // false rather than keeping an earlier value.
                        Android.hwIds.put("imei", jsMessageData.optBoolean("imei", false))
                        Android.hwIds.put("advertisingId", jsMessageData.optBoolean("advertisingId", false))
                        Android.hwIds.put("isLimitAdTracking", jsMessageData.optBoolean("isLimitAdTracking", false))
                        Android.hwIds.put("vendorId", jsMessageData.optBoolean("vendorId", false))
                        Android.hwIds.put("deviceToken", jsMessageData.optBoolean("deviceToken", false))
                        Android.hwIds.put("deviceModel", jsMessageData.optBoolean("deviceModel", false))
                        Android.hwIds.put("mdn", jsMessageData.optBoolean("mdn", false))
                        Android.hwIds.put("mcc", jsMessageData.optBoolean("mcc", false))
                        Android.hwIds.put("mnc", jsMessageData.optBoolean("mnc", false))
                    }
                } catch (e: Exception) {
                    // Bad JSON is only logged, and the agreement result below still runs.
                    LoggerImpl.w(AuthV4.TAG, "[Setup. JS Interface Exception] : $e")
                }

                // The continuation is passed on here rather than resumed by this listener.
                AuthV4Impl.onAgreementUiResult(agreementList, cont)

                activity.finish()
            }

            override fun onAgreementDeny(resultAPI: ResultAPI) {
                // Only an active continuation is resumed, since resuming it twice throws.
                if (cont.isActive) cont.resume(false)
                AuthV4Impl.onAgreementFail(resultAPI)

                activity.finish()
            }
        })
        authV4AgreementView.show()
    }

    override fun onDestroy(activity: Activity) {
        // Dismisses the view only when no finish call was recorded before destruction.
        if(!isCalledFinish()) authV4AgreementView.dismiss()
        super.onDestroy(activity)
    }
}
