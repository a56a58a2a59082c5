/*
 * Handles a device that is not registered by offering to register it. If a signature is already
 * held, confirming registers the device directly. Otherwise, or when the user cancels from that
 * registration result, an SMS code is requested and identity is verified through
 * A4_VerifyIdentity, and the device is then registered with the signature that verification
 * returns. Registration, error and timeout screens report back through the Button enum, and each
 * caller maps that to a true or false result. callback passes a result to the caller at most once,
 * and the guide screen b1 is closed once the flow moves on or ends.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.A5_2_RegistrationGuideUi
import com.galvivo.authv4.devicemanagement.ui.A6_ErrorGuideUi
import com.galvivo.authv4.devicemanagement.ui.A7_TimeoutGuideUi
import com.galvivo.authv4.devicemanagement.ui.B1_NotRegisteredGuideUi
import com.galvivo.authv4.devicemanagement.ui.B3_VerificationCodeLimitErrorGuideUi
import com.galvivo.authv4.devicemanagement.ui.B4_SignUpLimitErrorGuideUi
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import java.util.Date

internal class B1_NotRegisteredDevice(
        val activity: Activity,
        private val account: HiveLifecycle.HiveAccount,
        private val phoneCode: String,
        private val phoneNumber: String,
        private val signature: String?,
        private var listener: ((Boolean) -> Unit)?
) {
    /**
     * Outcome of a registration, error or timeout screen, passed to the listener given to
     * deviceAdd, error or timeout.
     */
    enum class Button {
        Active, Cancel, Close
    }

    val b1 = B1_NotRegisteredGuideUi(activity)

    /**
     * Clears the listener after invoking it, so only the first result reaches the caller.
     */
    fun callback(b: Boolean) {
        listener?.invoke(b)
        listener = null
    }

    fun start() {
        b1.show(object : OnBaseButtonListener {
            override fun onActive(summit: Bundle?) {
                // A null or blank signature skips direct registration and goes straight to SMS
                // verification.
                if (signature.isNullOrBlank()) smsSend() else deviceAdd(signature) {
                    when (it) {
                        Button.Active -> {
                            callback(true)
                            b1.finish()
                        }
                        // Cancel from the direct attempt falls back to SMS verification rather
                        // than ending the flow.
                        Button.Cancel -> smsSend()
                        Button.Close -> {
                            callback(false)
                            b1.finish()
                        }
                    }
                }
            }

            override fun onCancel() {
                callback(false)
                b1.finish()
            }

            override fun onClose() {
                callback(false)
                b1.finish()
            }
        })
    }

    private fun smsSend() {
        DeviceManagementNetwork.smsSend(account, null, null, "device/add") { sms ->
            if (sms.isSuccess) {
                // Verification runs with the signature from the SMS response. The signature it
                // returns, not the one given to the constructor, is used for registration.
                A4_VerifyIdentity(activity, account, phoneCode, phoneNumber,
                        "device/add", sms.signature, false) { success, verifySignature ->
                    if (success && verifySignature != null)
                        // After verification only Active counts as success; Cancel and Close both
                        // end the flow with false, with no further SMS retry.
                        deviceAdd(verifySignature) {
                            when (it) {
                                Button.Active -> {
                                    callback(true)
                                }
                                Button.Cancel -> {
                                    callback(false)
                                }
                                Button.Close -> {
                                    callback(false)
                                }
                            }
                        }
                    else
                        callback(false)
                }.start()
                // The not-registered screen is closed as soon as verification starts, while the
                // verification flow carries on.
                b1.finish()
            } else {
                // 3005 and 3105 get dedicated limit guides that receive this instance; any other
                // code shows the generic error guide and reports false.
                when (sms.resultCode.toInt()) {
                    3005 -> {
                        B3_VerificationCodeLimitErrorGuideUi(activity).also {
                            it.show(VerificationCodeLimitErrorListener(this, it))
                        }
                    }
                    3105 -> {
                        B4_SignUpLimitErrorGuideUi(activity).also {
                            it.show(SignUpLimitErrorListener(this, it))
                        }
                    }
                    else -> {
                        error(sms.resultCode.toString()) { callback(false) }
                    }
                }
                b1.finish()
            }
        }
    }

    private fun deviceAdd(verifySignature: String, listener: (Button) -> Unit) {
        // The user does not choose this name. It is the device model, or "Android " plus the OS
        // version when the model is unknown.
        val name = Android.deviceModel ?: "Android ${Android.OSVersion}"
        DeviceManagementNetwork.deviceAdd(account, verifySignature, DeviceManagement.key, name) { r ->
            if (r.isSuccess) {
                // Stores the returned sequence, keeping a blank value as null.
                DeviceManagement.mySeq = r.seq.ifBlank { null }

                val date = DeviceManagement.getHiveLocaleDateFormat(activity).format(Date())

                // Bold the label text that precedes the inserted value
                val date_s = activity.getString(R.string.hive_device_management_153_1, date)
                val date_span = SpannableStringBuilder().also {
                    it.append(date_s)
                    // Bolds only the label before the date. The span ends at the full length minus
                    // the date length, which assumes the date sits at the end of the string.
                    it.setSpan(StyleSpan(Typeface.BOLD), 0, date_s.length - date.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                val name_s = activity.getString(R.string.hive_device_management_154_1, name)
                val name_span = SpannableStringBuilder().also {
                    it.append(name_s)
                    // Same prefix rule for the name label; if the model string is empty, the whole
                    // text is bold.
                    it.setSpan(StyleSpan(Typeface.BOLD), 0, name_s.length - name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                A5_2_RegistrationGuideUi(activity, date_span, name_span).also {
                    // The guide reports its Button straight to the caller's listener, so the
                    // mapping in start or smsSend decides the result.
                    it.show(RegistrationGuideListener(listener, it))
                }
            } else {
                // Code 3008 shows a timeout guide, and any other failure shows the error guide;
                // both forward the chosen Button.
                when (r.resultCode.toInt()) {
                    3008 -> {
                        timeout(r.resultCode.toString()) { listener(it) }
                    }
                    else -> {
                        error(r.resultCode.toString()) { listener(it) }
                    }
                }
            }
        }
    }

    /**
     * Error guide for the code; its listener also receives this instance.
     */
    private fun error(errorCode: String, listener: (Button) -> Unit) {
        A6_ErrorGuideUi(activity, errorCode, DeviceManagement.hideCustomerSupport()).also {
            it.show(ErrorGuideListener(listener, it, this))
        }
    }

    /**
     * Same pattern as error, but it uses the timeout guide and its own listener type.
     */
    private fun timeout(errorCode: String, listener: (Button) -> Unit) {
        A7_TimeoutGuideUi(activity, errorCode, true).also {
            it.show(TimeoutGuideListener(listener, it, this))
        }
    }
}
