/*
 * Runs the flow for a signed-up phone number whose unregistered device exceeds the registration
 * limit: it shows a guide screen, then either hands the account, phone data, device list, limit
 * and listener to C1_DeviceManagementInfo or reports failure. The listener is reported through
 * callback, which lets it fire once.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.os.Bundle
import com.galvivo.authv4.devicemanagement.ui.B2_DevicesExceededGuideUi
import com.galvivo.authv4.devicemanagement.ui.model.DeviceInfo
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.standalone.HiveLifecycle

/**
 * ユーザの電話番号がサインアップ済みかつ、本デバイスが未登録かつ、デバイス登録が上限を超えている場合
 */
internal class B2_DevicesExceeded(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val phoneCode: String,
    private val phoneNumber: String,
    private val deviceInfoList: List<DeviceInfo>,
    private val maxDeviceCount: Int,
    private var listener: ( (isSuccess: Boolean, needCheckPhone: Boolean) -> Unit)?
) {
    /**
     * [listener] 呼び出し
     */
    fun callback(isSuccess: Boolean, needCheckPhone: Boolean) {
        listener?.invoke(isSuccess, needCheckPhone)
        // Clearing the listener makes any later callback call do nothing.
        listener = null
    }

    /**
     * サービスフロー処理開始
     */
    fun start() {
        val guideUi = B2_DevicesExceededGuideUi(activity)
        // The active path passes a mutable copy of deviceInfoList, so C1 can change its list
        // without touching this one.
        guideUi.show(object : OnBaseButtonListener {
            // Active
            override fun onActive(bundle: Bundle?) {
                // [C1_DeviceManagementInfo]を表示
                C1_DeviceManagementInfo(activity, account, phoneCode, phoneNumber, deviceInfoList.toMutableList(), maxDeviceCount, listener).start()
                // B2_Guideを閉じる
                guideUi.finish()
            }

            // Cancel
            override fun onCancel() {
                // B2_Guideを閉じる
                callback(false, false)
                // The listener gets (false, false) before the guide is finished.
                guideUi.finish()
            }

            // Close
            override fun onClose() {
                // B2_Guideを閉じる
                callback(false, false)
                // Close is handled the same as cancel.
                guideUi.finish()
            }
        })
    }
}
