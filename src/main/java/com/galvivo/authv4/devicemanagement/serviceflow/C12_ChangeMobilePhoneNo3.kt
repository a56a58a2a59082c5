/*
 * Lets the user enter a new phone number, confirm it with an SMS code, and then commit the change.
 * It holds two signatures. c11Signature comes from verifying the old number and authorizes the
 * modification. signature comes from the code sent to the new number and is used only to check
 * that code. A successful verify calls deviceModifyUser with the entered number and c11Signature.
 * That change reports true through the completion screen, while cancel reports false and close
 * reports null, each at most once through callback. onMore opens a terms page whose path depends
 * on Configuration.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.C12_ChangeMobilePhoneNo3Ui
import com.galvivo.authv4.devicemanagement.ui.C14_ChangeMobilePhoneNoCompleteUi
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.authv4.devicemanagement.ui.model.OnChangeMobilePhoneNo3Listener
import com.galvivo.core.Configuration
import com.galvivo.core.startActivityCatching
import com.galvivo.protocol.UrlManager
import com.galvivo.standalone.HiveLifecycle

/**
 * The old phone values are used only for the display string and are not kept as fields.
 */
internal class C12_ChangeMobilePhoneNo3(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    phoneCode: String,
    phoneNumber: String,
    private val c11Signature: String,
    private var listener: ((Boolean?) -> Unit)?
) {
    val c12 = C12_ChangeMobilePhoneNo3Ui(activity, "+$phoneCode $phoneNumber")
    /**
     * These are set on each send and reused unchanged by the later modify call, so a new send
     * replaces the number that will be committed.
     */
    private var inputPhoneCode: String? = null
    private var inputPhoneNumber: String? = null
    private var signature: String? = null

    fun callback(b : Boolean?) {
        listener?.invoke(b)
        listener = null
    }

    fun start() {
        c12.show(object : OnChangeMobilePhoneNo3Listener {
            override fun onSend(summit: Bundle) {
                // The leading "+" is stripped: "+82" becomes "82", and a code without "+" is left
                // unchanged.
                inputPhoneCode = summit.getString("phoneCode")?.removePrefix("+")
                inputPhoneNumber = summit.getString("phoneNumber")
                smsSend()
            }

            override fun onMore() {
                // A blank company name falls back to the fixed default.
                val targetCompany = Configuration.company.takeIf { it.isNotBlank() }
                    ?: "Example%20Corp"


                // -1 counts as unset and is replaced by 3.
                val targetCompanyIndex = Configuration.companyIndex.takeIf { it != -1 }
                    ?: 3


                // For example, company "ABC" and index 7 give the path suffix "ABC/7".
                val s = "${targetCompany}/${targetCompanyIndex}"

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("${UrlManager.Terms.deviceManagement}/${s}"))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivityCatching(intent)
            }

            override fun onActive(summit: Bundle?) {
                val code = summit?.getString("code")
                smsVerify(code)
            }

            override fun onCancel() {
                callback(false)
                c12.finish()
            }

            override fun onClose() {
                callback(null)
                c12.finish()
            }
        })
    }

    private fun smsSend() {
        // The purpose string matches the one used by the first step's send.
        DeviceManagementNetwork.smsSend(account, inputPhoneCode, inputPhoneNumber, "device/modify-user") {
            if (it.isSuccess) {
                signature = it.signature
                // On success, any earlier send error is cleared.
                c12.setSendError(false, null)

            } else {
                // This uses the same code-to-message mapping as the first step's send, but the
                // errors appear in the send area of this screen.
                when (it.resultCode) {
                    -1 -> {
                        c12.setSendError(true, activity.getString(R.string.hive_device_management_163))
                    }
                    3014 -> {
                        c12.setSendError(true, activity.getString(R.string.hive_device_management_183))
                    }
                    3105 -> {
                        c12.setSendError(true, activity.getString(R.string.hive_device_management_492))
                    }
                    3005 -> {
                        c12.setSendError(true, activity.getString(R.string.hive_device_management_403))
                    }
                    3015 -> {
                        c12.setSendError(true, activity.getString(R.string.hive_device_management_182))
                    }
                    else -> {
                        c12.setSendError(true, "${activity.getString(R.string.hive_device_management_144)} [${it.resultCode}]")
                    }
                }
            }
        }
    }

    private fun smsVerify(code: String?) {
        val signature = this.signature
        // A submit before any successful send, or without a code, fails locally without a network
        // call.
        if (code == null || signature == null) {
            c12.setChangeError(true, activity.getString(R.string.hive_device_management_120))
            return
        }

        DeviceManagementNetwork.smsVerify(account, signature, code) {

            // Verifying the code to the new number is not enough by itself; the change is
            // committed by the nested modify call, which needs the previous step's signature.
            if (it.isSuccess) {

                // 실제 핸드폰 번호 변경
                DeviceManagementNetwork.deviceModifyUser(account, inputPhoneCode, inputPhoneNumber, c11Signature, null, null) { r->
                    if (r.isSuccess) {

                        // Both buttons on the completion screen report true, since the number has
                        // already changed by this point.
                        val c14 = C14_ChangeMobilePhoneNoCompleteUi(activity)
                        c14.show(object : OnBaseButtonListener {
                            override fun onActive(summit: Bundle?) {
                                callback(true)
                                c14.finish()
                            }

                            override fun onClose() {
                                callback(true)
                                c14.finish()
                            }
                        })
                        // The input screen closes right after the completion screen opens, so only
                        // the completion screen remains.
                        c12.finish()

                    } else {
                        // If the modify call fails, the user stays on this screen and sees the
                        // result code, and can submit again.
                        c12.setChangeError(true, "${activity.getString(R.string.hive_device_management_163)} [${r.resultCode}]")
                    }
                }
            } else {
                when (it.resultCode) {
                    -1 -> {
                        c12.setChangeError(true, activity.getString(R.string.hive_device_management_163))
                    }
                    3001, 3008 -> {
                        c12.setChangeError(true, activity.getString(R.string.hive_device_management_120))
                    }
                    else -> {
                        c12.setChangeError(true, "${activity.getString(R.string.hive_device_management_163)} [${it.resultCode}]")
                    }
                }
            }
        }
    }
}
