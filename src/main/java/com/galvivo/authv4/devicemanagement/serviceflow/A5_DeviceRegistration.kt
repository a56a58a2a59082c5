/*
 * Registers the current device for an account after the user confirms or edits a device name.
 * start shows the naming screen. Its confirm action sends the name with the stored signature and
 * DeviceManagement.key. On success it records the returned sequence and opens a guide showing
 * today's date and the name; on failure it opens an error guide. callback passes a result to the
 * caller at most once.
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
import com.galvivo.authv4.devicemanagement.ui.A5_1_DeviceRegistrationUi
import com.galvivo.authv4.devicemanagement.ui.A5_2_RegistrationGuideUi
import com.galvivo.authv4.devicemanagement.ui.A6_ErrorGuideUi
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import java.util.Date

internal class A5_DeviceRegistration(
    val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val signature: String,
    private var listener: ((Boolean) -> Unit)?
) {
    /**
     * Naming screen, prefilled with the device model, or an empty string when the model is
     * unknown.
     */
    val a5_1 = A5_1_DeviceRegistrationUi(activity, Android.deviceModel ?: "")

    /**
     * Clears the listener after invoking it, so any later call from a button or a guide listener
     * is ignored.
     */
    fun callback(b: Boolean) {
        listener?.invoke(b)
        listener = null
    }

    fun start() {
        a5_1.show(object : OnBaseButtonListener {
            override fun onActive(summit: Bundle?) {
                // Uses the name submitted under "deviceName", falling back to the device model and
                // then to an empty string.
                val name = summit?.getString("deviceName") ?: (Android.deviceModel ?: "")

                DeviceManagementNetwork.deviceAdd(account, signature, DeviceManagement.key, name) { r ->
                    if (r.isSuccess) {
                        // A blank sequence is stored as null rather than as an empty string.
                        DeviceManagement.mySeq = r.seq.ifBlank { null }

                        // A5-2
                        val date = DeviceManagement.getHiveLocaleDateFormat(activity).format(Date())

                        // Bold the label text that precedes the inserted value
                        val date_s = activity.getString(R.string.hive_device_management_153_1, date)
                        val date_span = SpannableStringBuilder().also {
                            it.append(date_s)
                            // The bold range ends where the inserted value begins, which holds
                            // only if the resource puts the value last: for "Date: X" (7 chars)
                            // and value "X" (1 char) the span covers 0 to 6, which is "Date: ".
                            it.setSpan(StyleSpan(Typeface.BOLD), 0, date_s.length - date.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }

                        val name_s = activity.getString(R.string.hive_device_management_154_1, name)
                        val name_span = SpannableStringBuilder().also {
                            it.append(name_s)
                            // Same prefix rule as the date span; an empty name leaves the whole
                            // string bold.
                            it.setSpan(StyleSpan(Typeface.BOLD), 0, name_s.length - name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }

                        A5_2_RegistrationGuideUi(activity, date_span, name_span).also {
                            // No callback is made here on success; the guide listener receives
                            // this instance instead.
                            it.show(RegistrationGuideListener(this@A5_DeviceRegistration, it))
                        }
                    } else {
                        // The error guide's outcome is reported to the caller as false.
                        error(r.resultCode.toString()) { callback(false) }
                    }
                    // Runs after either branch, so the naming screen closes once the server
                    // replies.
                    a5_1.finish()
                }
            }

            override fun onCancel() {
                callback(false)
                a5_1.finish()
            }

            override fun onClose() {
                callback(false)
                a5_1.finish()
            }
        })
    }

    /**
     * Shows the error guide for the code, with customer support shown or hidden per
     * DeviceManagement.hideCustomerSupport(), and routes its outcome to listener.
     */
    fun error(errorCode: String, listener: (Boolean) -> Unit) {
        A6_ErrorGuideUi(activity, errorCode, DeviceManagement.hideCustomerSupport()).also {
            it.show(ErrorGuideListener(listener, it, this))
        }
    }
}
