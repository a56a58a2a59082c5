/*
 * Runs a device registration flow as a chain of dialogs: a guide screen (a1), then a
 * personal-information consent screen (a2), then registration through deviceSetUser. If the phone
 * code, number and signature were all passed in non-blank, registration runs straight away.
 * Otherwise an SMS identity check (a3) sends a code and verifies it before registering. Phone
 * code, number and signature are mutable state shared by these steps: smsSend stores the signature
 * that smsVerify and deviceSetUser then use. The result reaches the caller through callback, and
 * the Button chosen in the summary, error or timeout dialog decides what happens next.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.A1_SubscriptionGuideUi
import com.galvivo.authv4.devicemanagement.ui.A2_CollectionPersonalInformationUi
import com.galvivo.authv4.devicemanagement.ui.A3_VerifyIdentityUi
import com.galvivo.authv4.devicemanagement.ui.A5_2_RegistrationGuideUi
import com.galvivo.authv4.devicemanagement.ui.A6_ErrorGuideUi
import com.galvivo.authv4.devicemanagement.ui.A7_TimeoutGuideUi
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.authv4.devicemanagement.ui.model.OnErrorGuideListener
import com.galvivo.authv4.devicemanagement.ui.model.OnPersonalInfoListener
import com.galvivo.authv4.devicemanagement.ui.model.OnVerifyIdentityListener
import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.startActivityCatching
import com.galvivo.protocol.UrlManager
import com.galvivo.standalone.HiveLifecycle
import java.util.Date

internal class A1_SubscriptionGuide(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private var inputPhoneCode: String? = null,
    private var inputPhoneNumber: String? = null,
    private var signature: String? = null,
    private var listener: ((Boolean) -> Unit)?
) {
    /**
     * All three dialogs are created when the object is constructed, before start runs. The same a3
     * instance is used by the a3() method and by the send and verify handlers that report errors
     * on it.
     */
    val a1 = A1_SubscriptionGuideUi(activity)
    val a2 = A2_CollectionPersonalInformationUi(activity)
    val a3 = A3_VerifyIdentityUi(activity)

    /**
     * Reports the result at most once. The listener is cleared after the first call, so a later
     * cancel or close from another dialog invokes nothing.
     */
    fun callback(b: Boolean) {
        listener?.invoke(b)
        listener = null
    }
    
    fun start() {
        a1.show(object : OnBaseButtonListener {
            override fun onCancel() {
                callback(false)
                a1.finish()
            }

            override fun onClose() {
                callback(false)
                a1.finish()
            }

            // a2 is shown before a1 is finished, so the user always has a dialog on screen during
            // the handover.
            override fun onActive(summit: Bundle?) {
                a2.show(object : OnPersonalInfoListener {
                    override fun onMore() {
                        // Builds the terms URL from the configured company name and index, with
                        // fallbacks for a blank name or an index of -1. For example, a blank name
                        // and index -1 give ".../DaldaVel%20Platform/3".
                        val company = Configuration.company.takeUnless { it.isBlank() } ?: "DaldaVel%20Platform"
                        val companyIndex = Configuration.companyIndex.takeUnless { it == -1 } ?: 3
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(UrlManager.Terms.deviceManagement + "/" + "${company}/${companyIndex}")
                            ).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                        activity.startActivityCatching(intent)
                    }

                    override fun onCancel() {
                        callback(false)
                        a2.finish()
                    }

                    override fun onClose() {
                        callback(false)
                        a2.finish()
                    }

                    override fun onActive(summit: Bundle?) {
                        // The SMS step is skipped only when all three values are non-null and
                        // non-blank; then registration uses the supplied signature. Any missing or
                        // blank value sends the user to a3 instead.
                        if (inputPhoneCode != null && inputPhoneCode!!.isNotBlank() && inputPhoneNumber != null && inputPhoneNumber!!.isNotBlank() && signature != null && signature!!.isNotBlank()) {
                            // Active ends the flow with success. Cancel, which the summary, error
                            // and timeout dialogs can report, falls back to SMS verification.
                            // Close reports failure. a2 is finished only after the user picks a
                            // button, so it stays open during the request.
                            deviceSetUser(signature) {
                                when (it) {
                                    Button.Active -> {
                                        callback(true)
                                    }
                                    Button.Cancel -> {
                                        a3()
                                    }
                                    Button.Close -> {
                                        callback(false)
                                    }
                                }
                                a2.finish()
                            }
                            // Returning here keeps the a3 path below from also running after
                            // registration starts.
                            return
                        }

                        a3()
                        a2.finish()
                    }
                })

                a1.finish()
            }
        })
    }

    /**
     * Shows the identity check dialog. A send first stores the entered phone values and then
     * requests a code; Active verifies the entered code.
     */
    private fun a3() {
        a3.show(object : OnVerifyIdentityListener {
            override fun onCancel() {
                callback(false)
                a3.finish()
            }

            override fun onClose() {
                callback(false)
                a3.finish()
            }

            override fun onSend(summit: Bundle) {
                // The stored code has its leading "+" removed, so "+1" becomes "1". These fields
                // are then read by smsSend and deviceSetUser.
                inputPhoneCode = summit.getString("phoneCode")?.removePrefix("+")
                inputPhoneNumber = summit.getString("phoneNumber")

                smsSend()
            }

            override fun onResend() {
                smsSend()
            }

            override fun onActive(summit: Bundle?) {
                smsVerify(summit?.getString("code"))
            }
        })
    }

    /**
     * Requests an SMS code for "device/set-user" using the current phone fields. Known failure
     * codes map to specific messages on a3; any other code shows a generic message with the code
     * appended, such as "... [4000]". On success the returned signature replaces the stored one,
     * which smsVerify depends on.
     */
    private fun smsSend() {
        DeviceManagementNetwork.smsSend(
            account,
            inputPhoneCode,
            inputPhoneNumber,
            "device/set-user"
        ) {
            if (it.isSuccess.not()) {
                when (it.resultCode) {
                    -1 -> {
                        a3.setSendError(true, activity.getString(R.string.hive_device_management_163))
                    }
                    3015 -> {
                        a3.setSendError(true, activity.getString(R.string.hive_device_management_182))
                    }
                    3014 -> {
                        a3.setSendError(true, activity.getString(R.string.hive_device_management_183))
                    }
                    3005 -> {
                        a3.setSendError(true, activity.getString(R.string.hive_device_management_403))
                    }
                    3105 -> {
                        a3.setSendError(true, activity.getString(R.string.hive_device_management_492))
                    }
                    else -> {
                        a3.setSendError(true, "${activity.getString(R.string.hive_device_management_144)} [${it.resultCode}]")
                    }
                }

            } else {
                signature = it.signature
                a3.setSendError(false, null)
            }
        }
    }

    private fun smsVerify(code: String?) {
        val sig = signature
        // Verification needs both an entered code and a signature from an earlier successful send
        // or from the constructor. If either is missing, an error is shown and no request is made.
        if (code == null || sig == null) {
            a3.setVerifyError(true, activity.getString(R.string.hive_device_management_120))
            return
        }

        DeviceManagementNetwork.smsVerify(
            account,
            sig,
            code
        ) {
            if (it.isSuccess.not()) {
                when (it.resultCode) {
                    -1 -> {
                        a3.setVerifyError(true, activity.getString(R.string.hive_device_management_163))
                    }
                    // 3008 and 3001 show the same message as a missing code.
                    3008 -> {
                        a3.setVerifyError(true, activity.getString(R.string.hive_device_management_120))
                    }
                    3001 -> {
                        a3.setVerifyError(true, activity.getString(R.string.hive_device_management_120))
                    }
                    else -> {
                        a3.setVerifyError(true, "${activity.getString(R.string.hive_device_management_163)} [${it.resultCode}]")
                    }
                }
            } else {
                // A verified code leads straight into registration with the same signature.
                deviceSetUser(sig) {
                    when (it) {
                        Button.Active -> {
                            callback(true)
                            a3.finish()
                        }
                        // Cancel here neither reports a result nor closes a3, so the user stays in
                        // the identity dialog and can try again.
                        Button.Cancel -> {}
                        Button.Close -> {
                            callback(false)
                            a3.finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the device using the phone fields and localSig, which defaults to the signature
     * stored at call time. On success, the returned seq is saved to DeviceManagement.mySeq (null
     * when it is blank) and a summary dialog is shown. On failure, the timeout or error dialog is
     * shown. Whichever button the user presses is passed to listener.
     */
    private fun deviceSetUser(
        localSig: String? = signature,
        listener: (Button) -> Unit
    ) {
        // Falls back to an OS label such as "Android 13" when no model is known. The same text is
        // sent to the server and shown in the summary.
        val deviceModel = Android.deviceModel ?: "Android ${Android.OSVersion}"
        DeviceManagementNetwork.deviceSetUser(
            account,
            inputPhoneCode,
            inputPhoneNumber,
            localSig,
            DeviceManagement.key,
            deviceModel
        ) { response ->
            if (response.isSuccess) {
                DeviceManagement.mySeq = response.seq.takeUnless { it.isBlank() }

                val date = DeviceManagement.getHiveLocaleDateFormat(activity).format(Date())
                val text1 = activity.getString(
                    R.string.hive_device_management_153_1,
                    date
                )
                // Bold everything before the trailing formatted date
                val spannable1 = SpannableStringBuilder()
                    .append(text1)
                    .apply {
                        // The bold end is text length minus date length. For example, a
                        // 30-character text with a 10-character date bolds characters 0 to 19.
                        setSpan(
                            StyleSpan(Typeface.BOLD),
                            0,
                            text1.length - date.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }

                val text2 = activity.getString(
                    R.string.hive_device_management_154_1,
                    deviceModel
                )
                // Bold everything before the trailing device model
                val spannable2 = SpannableStringBuilder()
                    .append(text2)
                    .apply {
                        // The same arithmetic applies with the device model: a 25-character text
                        // ending in "Android 13" bolds the first 15 characters.
                        setSpan(
                            StyleSpan(Typeface.BOLD),
                            0,
                            text2.length - deviceModel.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }

                A5_2_RegistrationGuideUi(activity, spannable1, spannable2).also { ui ->
                    ui.show(object : OnBaseButtonListener {
                        override fun onActive(summit: Bundle?) {
                            listener(Button.Active)
                            ui.finish()
                        }

                        override fun onCancel() {
                            listener(Button.Cancel)
                            ui.finish()
                        }

                        override fun onClose() {
                            listener(Button.Close)
                            ui.finish()
                        }
                    })
                }
            } else {
                // Only result code 3008 leads to the timeout dialog. Every other failure goes to
                // the error dialog, with its code passed as text.
                if (response.resultCode == 3008) {
                    timeout(response.resultCode.toString()) {
                        listener(it)
                    }
                } else {
                    error(response.resultCode.toString()) {
                        listener(it)
                    }
                }
            }
        }
    }

    /**
     * The error dialog never reports Active: both its Active and Cancel buttons report Cancel, and
     * Close reports Close. The caller therefore never treats this dialog as a success. Contacting
     * customer support opens a web page without closing the dialog or reporting a result.
     */
    private fun error(
        errorCode: String,
        listener: (Button) -> Unit
    ) {
        A6_ErrorGuideUi(
            activity,
            errorCode,
            DeviceManagement.hideCustomerSupport()
        ).also { ui ->
            ui.show(object : OnErrorGuideListener {
                override fun onActive(summit: Bundle?) {
                    listener(Button.Cancel)
                    ui.finish()
                }

                override fun onCancel() {
                    listener(Button.Cancel)
                    ui.finish()
                }

                override fun onClose() {
                    listener(Button.Close)
                    ui.finish()
                }

                override fun onContactCustomerSupport() {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(UrlManager.WithHive.customerAsk)
                    ).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    activity.startActivityCatching(intent)
                }
            })
        }
    }

    /**
     * Uses the same button mapping as error, but with the timeout dialog and a fixed true third
     * argument.
     */
    private fun timeout(
        errorCode: String,
        listener: (Button) -> Unit
    ) {
        A7_TimeoutGuideUi(
            activity,
            errorCode,
            true
        ).also { ui ->
            ui.show(object : OnErrorGuideListener {
                override fun onActive(summit: Bundle?) {
                    listener(Button.Cancel)
                    ui.finish()
                }

                override fun onCancel() {
                    listener(Button.Cancel)
                    ui.finish()
                }

                override fun onClose() {
                    listener(Button.Close)
                    ui.finish()
                }

                override fun onContactCustomerSupport() {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(UrlManager.WithHive.customerAsk)
                    ).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    activity.startActivityCatching(intent)
                }
            })
        }
    }

    /**
     * Tells a caller of deviceSetUser which button closed the summary, error or timeout dialog, so
     * that caller can pick its next step.
     */
    enum class Button {
        Active, Cancel, Close,
    }
}
