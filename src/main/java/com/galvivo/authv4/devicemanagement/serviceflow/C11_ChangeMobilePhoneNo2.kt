/*
 * Runs the step that re-confirms the account's current phone number by SMS before the number may
 * be changed. start shows the screen and routes its events: a resend asks the server to text the
 * account's existing number, passing null for both phone fields, and keeps the returned signature.
 * A submitted code is checked against that signature. On success, control passes to
 * C12_ChangeMobilePhoneNo3, whose result is forwarded through this class's callback. The outcome
 * reaches the listener at most once: false on cancel and null on close.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.C11_ChangeMobilePhoneNo2Ui
import com.galvivo.core.startActivityCatching
import com.galvivo.protocol.UrlManager
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.devicemanagement.model.OnChangeMobilePhoneNo2Listener

/**
 * The signature may be supplied up front; otherwise, within this class, only a successful onResend
 * sets it, and verification needs it.
 */
internal class C11_ChangeMobilePhoneNo2(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val phoneCode: String,
    private val phoneNumber: String,

    private var signature: String? = null,
    private var listener: ((Boolean?) -> Unit)?
) {
    /**
     * The number is shown as "+" plus the code, a space, then the number: phoneCode "82" and
     * phoneNumber "1012345678" give "+82 1012345678".
     */
    val c11 = C11_ChangeMobilePhoneNo2Ui(activity,"+$phoneCode $phoneNumber", DeviceManagement.hideCustomerSupport())

    /**
     * One-shot: the listener is cleared after its first call, so later cancel, close or forwarded
     * results are dropped.
     */
    fun callback(b : Boolean?) {
        listener?.invoke(b)
        listener = null
    }

    fun start() {
        c11.show(object : OnChangeMobilePhoneNo2Listener {
            override fun onResend() {
                smsSend()
            }

            override fun onContactCustomerSupport() {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(UrlManager.WithHive.customerAsk))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivityCatching(intent)

            }

            // A null bundle or a missing "code" entry yields a null code, which smsVerify rejects
            // locally.
            override fun onActive(summit: Bundle?) {
                val code = summit?.getString("code")
                smsVerify(code)
            }

            override fun onCancel() {
                callback(false)
                c11.finish()
            }

            override fun onClose() {
                callback(null)
                c11.finish()
            }
        })
    }

    private fun smsSend() {
        // The phone fields are null, so the request targets the number already on the account
        // rather than a new one.
        DeviceManagementNetwork.smsSend(account, null, null, "device/modify-user") {
            if (it.isSuccess) {

                // A later successful resend overwrites the signature, so only the most recent
                // code's signature is used for verification.
                signature = it.signature
                c11.setTimerReset()

            } else {

                // Known result codes map to specific messages; any other code shows a generic
                // message with the code appended, for example "... [3999]".
                when (it.resultCode) {
                    -1 -> {
                        c11.setError(true, activity.getString(R.string.hive_device_management_163))
                    }
                    3014 -> {
                        c11.setError(true, activity.getString(R.string.hive_device_management_183))
                    }
                    3105 -> {
                        c11.setError(true, activity.getString(R.string.hive_device_management_492))
                    }
                    3005 -> {
                        c11.setError(true, activity.getString(R.string.hive_device_management_403))
                    }
                    3015 -> {
                        c11.setError(true, activity.getString(R.string.hive_device_management_182))
                    }
                    else -> {
                        c11.setError(true, "${activity.getString(R.string.hive_device_management_144)} [${it.resultCode}]")
                    }
                }
            }
        }
    }

    private fun smsVerify(code: String?) {
        // The property is copied into a local val so the null check below smart-casts it for use
        // inside the network callback.
        val signature = this.signature
        if (code == null || signature == null) {
            c11.setVerifyError(true, activity.getString(R.string.hive_device_management_120))
            return
        }

        DeviceManagementNetwork.smsVerify(account, signature, code) {

            if (it.isSuccess) {
                // The verified signature is handed on so the next step can authorize the actual
                // number change.
                val c12 = C12_ChangeMobilePhoneNo3(activity, account, phoneCode, phoneNumber, signature) { b->
                    callback(b)
                }
                c12.start()
                // This screen closes only after the next step has been started, so the user moves
                // directly from one screen to the next.
                c11.finish()
            } else {
                when (it.resultCode) {
                    -1 -> {
                        c11.setError(true, activity.getString(R.string.hive_device_management_163))
                    }
                    3001, 3008 -> {
                        c11.setError(true, activity.getString(R.string.hive_device_management_120))
                    }
                    else -> {
                        // Unlisted verification failures reuse the same message as -1, with the
                        // result code appended.
                        c11.setError(true, "${activity.getString(R.string.hive_device_management_163)} [${it.resultCode}]")
                    }
                }
            }
        }
    }
}
