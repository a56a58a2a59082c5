/*
 * Shows the account's registered devices, and lets the user rename or delete a device, change the
 * phone number, or cancel the service. The constructor sorts and reformats the device list before
 * it builds the C1_DeviceManagementInfoUi screen, so start() must be called afterwards to show it.
 * Each button callback from that screen either makes a DeviceManagementNetwork call and reports
 * the result back to c1, or opens a chain of guide screens and verification steps. needCheckDevice
 * and needCheckPhone collect what changed along these paths. When the screen closes, callback
 * hands them to the listener once.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.os.Bundle
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.authv4.devicemanagement.ui.A6_ErrorGuideUi
import com.galvivo.authv4.devicemanagement.ui.B4_SignUpLimitErrorGuideUi
import com.galvivo.authv4.devicemanagement.ui.C10_ChangeMobilePhoneNo1Ui
import com.galvivo.authv4.devicemanagement.ui.C1_DeviceManagementInfoUi
import com.galvivo.authv4.devicemanagement.ui.C3_VerificationCodeLimitErrorGuideUi
import com.galvivo.authv4.devicemanagement.ui.C7_ServiceCancellationGuideUi
import com.galvivo.authv4.devicemanagement.ui.C8_ServiceCancellationCompleteUi
import com.galvivo.authv4.devicemanagement.ui.model.DeviceInfo
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.authv4.devicemanagement.ui.model.OnManagementInfoListener
import com.galvivo.standalone.HiveLifecycle
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * - 디바이스 정보 보여줌
 * - 별칭 변경 처리
 * - 디바이스 삭제 처리
 * - 회원정보(전화번호) 변경 플로우
 * + 서비스 해지 플로우
 * - A6_ErrorGuideUi 처리
 *
 * @param activity
 * @param account
 * @param phoneCode
 * @param phoneNumber
 * @param listener 디바이스 정보가 변경된 경우 || 전화번호 변경된 경우
 */
internal class C1_DeviceManagementInfo(
    internal val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val phoneCode: String,
    private val phoneNumber: String,
    deviceInfoList: MutableList<DeviceInfo>,
    maxDeviceCount: Int,
    private var listener: ((Boolean, Boolean) -> Unit)?
) {
    /**
     * Set to true after a device delete succeeds, or after C11_ChangeMobilePhoneNo2 reports true.
     * It is passed to the listener as the first argument when the main screen closes.
     */
    var needCheckDevice = false
    /**
     * Set to true only when C11_ChangeMobilePhoneNo2 reports true. It is always passed to the
     * listener as the second argument.
     */
    var needCheckPhone = false
    val c1: C1_DeviceManagementInfoUi

    init {
        // 디바이스 리스트 정렬
        val mySeq = DeviceManagement.mySeq
        // The device whose seq equals mySeq comes first, because true sorts above false in
        // descending order. The others follow, newest first, by comparing addDate strings. This
        // runs before the dates are reformatted. In the server's yyyy-MM-dd HH:mm:ss form,
        // comparing the text character by character matches time order.
        deviceInfoList.sortWith(
            compareByDescending<DeviceInfo> { it.seq == mySeq }
                .thenByDescending { it.addDate }
        )

        // 디바이스 등록날짜 format 교체
        val serverDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // The dates are reparsed with the US-locale server pattern and rewritten with this display
        // format.
        val hiveDateFormat = DeviceManagement.getHiveLocaleDateFormat(activity)
        deviceInfoList.forEach { info ->
            runCatching {
                serverDateFormat.parse(info.addDate)?.let {
                    info.addDate = hiveDateFormat.format(it)
                }
            }
        }

        // The phone number is shown as "+" plus the code, a space, then the number. For example,
        // code 1 and number 5550100 become "+1 5550100".
        c1 = C1_DeviceManagementInfoUi(
            activity,
            "+$phoneCode $phoneNumber",
            deviceInfoList,
            mySeq,
            maxDeviceCount
        )
    }

    /**
     * Every flow below reports back through c1, so it must be called after the constructor has
     * finished.
     */
    fun start() {
        c1.show(object : OnManagementInfoListener {
            override fun onEdit(deviceInfo: DeviceInfo) {
                // The renamed device name is sent to the server. setChanged receives null on
                // success, or the numeric result code as a string on failure. A rename never sets
                // needCheckDevice.
                DeviceManagementNetwork.deviceModify(
                    account,
                    deviceInfo.seq,
                    deviceInfo.deviceName
                ) {
                    if (it.isSuccess) {
                        c1.setChanged(deviceInfo, null)
                    } else {
                        c1.setChanged(deviceInfo, it.resultCode.toString())
                    }
                }
            }

            override fun onDelete(deviceInfo: DeviceInfo) {
                // Only a successful delete marks needCheckDevice, so the listener learns that the
                // device list changed.
                DeviceManagementNetwork.deviceDelete(
                    account,
                    deviceInfo.seq
                ) {
                    if (it.isSuccess) {
                        c1.setDelete(deviceInfo, null)
                        needCheckDevice = true
                    } else {
                        c1.setDelete(deviceInfo, it.resultCode.toString())
                    }
                }
            }

            override fun onActive(summit: Bundle?) {
                // Phone-number change flow: first a confirmation screen showing the current
                // number, then an SMS request, then C11_ChangeMobilePhoneNo2.
                C10_ChangeMobilePhoneNo1Ui(activity, "+$phoneCode $phoneNumber")
                    .also { c10 ->
                        c10.show(object : OnBaseButtonListener {
                            override fun onActive(summit: Bundle?) {
                                // The SMS is requested for the "device/modify-user" action. The
                                // returned signature is handed on to C11_ChangeMobilePhoneNo2.
                                DeviceManagementNetwork.smsSend(
                                    account,
                                    null,
                                    null,
                                    "device/modify-user"
                                ) {
                                    if (it.isSuccess) {
                                        C11_ChangeMobilePhoneNo2(
                                            activity,
                                            account,
                                            phoneCode,
                                            phoneNumber,
                                            it.signature
                                        ) {
                                            // If C11 reports null, the main screen closes with no
                                            // new flags. If it reports true, both flags are set
                                            // and then the main screen closes. If it reports
                                            // false, the main screen stays open.
                                            when(it){
                                                null -> c1.onClose()
                                                true -> {
                                                    needCheckDevice = true
                                                    needCheckPhone = true
                                                    c1.onClose()
                                                }
                                                else -> Unit
                                            }
                                        }.start()
                                    } else if (it.resultCode == 3105) {
                                        // Result code 3105 opens B4_SignUpLimitErrorGuideUi, with
                                        // a listener built from this flow and the b4 screen.
                                        B4_SignUpLimitErrorGuideUi(activity)
                                            .also { b4 ->
                                                b4.show(signUpLimitButtonListener(this@C1_DeviceManagementInfo, b4))
                                            }
                                    }  else if (it.resultCode == 3005) {
                                        // Result code 3005 opens
                                        // C3_VerificationCodeLimitErrorGuideUi. The same handling
                                        // is reused in the cancellation flow below.
                                        C3_VerificationCodeLimitErrorGuideUi(activity)
                                            .also { c3 ->
                                                c3.show(verificationCodeLimitButtonListener(c3,this@C1_DeviceManagementInfo))
                                            }
                                    } else {
                                        // Any other failure shows A6_ErrorGuideUi. The main screen
                                        // closes only when the guide reports false.
                                        error(it.resultCode.toString()) {
                                            if (!it) {
                                                c1.onClose()
                                            }
                                        }
                                    }
                                    // Runs after every outcome, including success. C11 has already
                                    // been started by the time the confirmation screen finishes.
                                    c10.finish()
                                }
                            }

                            override fun onCancel() {
                                c10.finish()
                            }

                            // Closing from the confirmation screen closes the main screen as well,
                            // which ends up calling callback through the main screen's onClose.
                            override fun onClose() {
                                c1.onClose()
                                c10.finish()
                            }
                        })
                    }
            }

            override fun onCancel() {
                // Service cancellation flow: a guide screen, an SMS request, identity verification
                // with A4_VerifyIdentity, then deviceDeleteUser.
                C7_ServiceCancellationGuideUi(activity)
                    .also { c7 ->
                        c7.show(object : OnBaseButtonListener {
                            override fun onActive(summit: Bundle?) {
                                DeviceManagementNetwork.smsSend(
                                    account,
                                    null,
                                    null,
                                    "device/delete-user"
                                ) {
                                    if (it.isSuccess) {
                                        // A4_VerifyIdentity gets the same "device/delete-user"
                                        // action and the signature from the SMS step. Its callback
                                        // goes on only when success is true and the signature is
                                        // not null. Otherwise nothing more happens in this flow.
                                        A4_VerifyIdentity(
                                            activity,
                                            account,
                                            phoneCode,
                                            phoneNumber,
                                            "device/delete-user",
                                            it.signature,
                                            false
                                        ) { success, signature ->
                                            if (success && signature != null) {
                                                // The account deletion uses the signature returned
                                                // by verification, not the one returned by the SMS
                                                // step.
                                                DeviceManagementNetwork.deviceDeleteUser(
                                                    account,
                                                    signature
                                                ) {
                                                    if (it.isSuccess) {
                                                        // On success, C8_ServiceCancellationCompleteUi is
                                                        // shown, with a listener built from this flow and
                                                        // the c8 screen.
                                                        C8_ServiceCancellationCompleteUi(activity)
                                                            .also { c8 ->
                                                                c8.show(serviceCancellationCompleteButtonListener(this@C1_DeviceManagementInfo,c8))
                                                            }
                                                    } else {
                                                        error(it.resultCode.toString()) {
                                                            if (!it) {
                                                                c1.onClose()
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }.start()
                                        // The guide screen finishes right after verification
                                        // starts, without waiting for its result.
                                        c7.finish()
                                    } else {
                                        // When the SMS request fails, code 3005 opens the
                                        // verification-limit guide, and any other code goes to the
                                        // generic error guide.
                                        if (it.resultCode == 3005) {
                                            C3_VerificationCodeLimitErrorGuideUi(activity)
                                                .also { c3 ->
                                                    c3.show(verificationCodeLimitButtonListener(c3,this@C1_DeviceManagementInfo))
                                                }
                                        } else {
                                            error(it.resultCode.toString()) {
                                                if (!it) {
                                                    c1.onClose()
                                                }
                                            }
                                        }
                                        // The guide screen finishes on either failure path, after
                                        // the follow-up screen has been opened.
                                        c7.finish()
                                    }
                                }
                            }

                            override fun onCancel() {
                                c7.finish()
                            }

                            override fun onClose() {
                                c1.onClose()
                                c7.finish()
                            }
                        })
                    }
            }

            // The flags are reported before the screen is finished. callback clears the listener,
            // so closing a second time does not notify it again.
            override fun onClose() {
                callback(needCheckDevice)
                c1.finish()
            }
        })
    }

    /**
     * The listener receives b as its first argument and needCheckPhone as its second. The listener
     * is then set to null, so it can be called at most once.
     */
    fun callback(b: Boolean) {
        listener?.invoke(b, needCheckPhone)
        listener = null
    }

    /**
     * Shows A6_ErrorGuideUi with the given error code and the customer-support flag from
     * DeviceManagement. The caller's listener is passed to errorGuideListener together with the
     * screen and this flow. Every caller here closes the main screen when the listener reports
     * false.
     */
    fun error(
        errorCode: String,
        listener: (Boolean) -> Unit
    ) {
        A6_ErrorGuideUi(
            activity,
            errorCode,
            DeviceManagement.hideCustomerSupport()
        ).also { a6 ->
            a6.show(errorGuideListener(listener, a6, this))
        }
    }

}
