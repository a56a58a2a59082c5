/*
 * Checks an SMS code in a single dialog (a4) that shows the phone number as "+code number". The
 * code is verified against the signature given at construction, or against a newer one after a
 * resend. Success reports true together with the signature; cancel or close reports false.
 * callback fires at most once because it clears the listener afterwards. smsSend keeps signature
 * current, so smsVerify and callback always use the newest value.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.A4_VerifyIdentityAuthCodeUi
import com.galvivo.authv4.devicemanagement.ui.model.OnVerifyIdentityAuthCodeListener
import com.galvivo.core.startActivityCatching
import com.galvivo.protocol.UrlManager
import com.galvivo.standalone.HiveLifecycle

internal class A4_VerifyIdentity(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val phoneCode: String?,
    private val phoneNumber: String?,
    private val useApi: String,
    private var signature: String? = null,
    private val isSubscriptionGuide: Boolean = false,
    private var listener: ((Boolean, String?) -> Unit)?
) {
    /**
     * The phone label is built once, when the object is constructed.
     */
    val a4 = A4_VerifyIdentityAuthCodeUi(activity, "+$phoneCode $phoneNumber", DeviceManagement.hideCustomerSupport())

    /**
     * Passes the current signature along with the result, so after a resend the caller receives
     * the signature from the latest successful send.
     */
    fun callback(b: Boolean) {
        listener?.invoke(b, signature)
        listener = null
    }

    fun start() {
        a4.show(object : OnVerifyIdentityAuthCodeListener {
            override fun onContactCustomerSupport() {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(UrlManager.WithHive.customerAsk)
                ).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                activity.startActivityCatching(intent)
            }

            override fun onCancel() {
                callback(false)
                a4.finish()
            }

            override fun onClose() {
                callback(false)
                a4.finish()
            }

            override fun onActive(summit: Bundle?) {
                smsVerify(summit?.getString("code"))
            }

            override fun onResend() {
                smsSend()
            }
        })
    }

    /**
     * Phone values are sent only when isSubscriptionGuide is true; otherwise both go as null, and
     * useApi names the API the code is for. Failure codes map to the same messages as the
     * subscription flow. Success stores the new signature and resets the dialog timer.
     */
    private fun smsSend() {
        DeviceManagementNetwork.smsSend(
            account,
            if (isSubscriptionGuide) phoneCode else null,
            if (isSubscriptionGuide) phoneNumber else null,
            useApi
        ) {
            if (it.isSuccess.not()) {
                when (it.resultCode) {
                    -1 -> {
                        a4.setError(true, activity.getString(R.string.hive_device_management_163))
                    }
                    3015 -> {
                        a4.setError(true, activity.getString(R.string.hive_device_management_182))
                    }
                    3014 -> {
                        a4.setError(true, activity.getString(R.string.hive_device_management_183))
                    }
                    3005 -> {
                        a4.setError(true, activity.getString(R.string.hive_device_management_403))
                    }
                    3105 -> {
                        a4.setError(true, activity.getString(R.string.hive_device_management_492))
                    }
                    else -> {
                        a4.setError(true, "${activity.getString(R.string.hive_device_management_144)} [${it.resultCode}]")
                    }
                }

            } else {
                signature = it.signature
                a4.setTimerReset()
            }
        }
    }

    private fun smsVerify(code: String?) {
        val sig = signature
        // Without an entered code or a signature, an error is shown and no request is sent.
        if (code == null || sig == null) {
            a4.setError(true, activity.getString(R.string.hive_device_management_120))
            return
        }

        DeviceManagementNetwork.smsVerify(
            account,
            sig,
            code
        ) {
            // Any failure leaves the dialog open with a message; 3008 and 3001 share the same
            // message as a missing code. Only success reports true and closes the dialog.
            if (it.isSuccess.not()) {
                when (it.resultCode) {
                    -1 -> {
                        a4.setError(true, activity.getString(R.string.hive_device_management_163))
                    }
                    3008 -> {
                        a4.setError(true, activity.getString(R.string.hive_device_management_120))
                    }
                    3001 -> {
                        a4.setError(true, activity.getString(R.string.hive_device_management_120))
                    }
                    else -> {
                        a4.setError(true, "${activity.getString(R.string.hive_device_management_163)} [${it.resultCode}]")
                    }
                }
            } else {
                callback(true)
                a4.finish()
            }
        }
    }
}
