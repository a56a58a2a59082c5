package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.galvivo.authv4.devicemanagement.ui.A0_BaseDeviceManagementUi
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.authv4.devicemanagement.ui.model.OnErrorGuideListener
import com.galvivo.core.startActivityCatching
import com.galvivo.protocol.UrlManager

/*
 * The button listeners of the result, error and limit guides that the device management flows
 * share. Each closes its guide after passing the button on.
 */

private fun Activity.openCustomerSupport() {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(UrlManager.WithHive.customerAsk)).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
    }
    startActivityCatching(intent)
}

/**
 * The registration result guide of [B1_NotRegisteredDevice]: passes the button on.
 */
internal class RegistrationGuideListener(
    private val listener: (B1_NotRegisteredDevice.Button) -> Unit,
    private val ui: A0_BaseDeviceManagementUi
) : OnBaseButtonListener {
    override fun onActive(summit: Bundle?) {
        listener(B1_NotRegisteredDevice.Button.Active)
        ui.finish()
    }

    override fun onCancel() {
        listener(B1_NotRegisteredDevice.Button.Cancel)
        ui.finish()
    }

    override fun onClose() {
        listener(B1_NotRegisteredDevice.Button.Close)
        ui.finish()
    }

    /**
     * The registration result guide of [A5_DeviceRegistration]: the device is registered, however
     * the guide is left.
     */
    constructor(flow: A5_DeviceRegistration, ui: A0_BaseDeviceManagementUi) : this({ _ -> flow.callback(true) }, ui)
}

/**
 * An error guide of [B1_NotRegisteredDevice]: confirming counts as cancel, as in the
 * subscription flow, so the caller never sees Active after a failure.
 */
internal class ErrorGuideListener(
    private val listener: (B1_NotRegisteredDevice.Button) -> Unit,
    private val ui: A0_BaseDeviceManagementUi,
    private val activity: Activity
) : OnErrorGuideListener {
    constructor(listener: (B1_NotRegisteredDevice.Button) -> Unit, ui: A0_BaseDeviceManagementUi, flow: B1_NotRegisteredDevice) :
        this(listener, ui, flow.activity)

    /**
     * An error guide of [A5_DeviceRegistration]: [listener] gets false when the guide was closed,
     * true otherwise.
     */
    constructor(listener: (Boolean) -> Unit, ui: A0_BaseDeviceManagementUi, flow: A5_DeviceRegistration) :
        this({ button -> listener(button != B1_NotRegisteredDevice.Button.Close) }, ui, flow.activity)

    override fun onActive(summit: Bundle?) {
        listener(B1_NotRegisteredDevice.Button.Cancel)
        ui.finish()
    }

    override fun onCancel() {
        listener(B1_NotRegisteredDevice.Button.Cancel)
        ui.finish()
    }

    override fun onClose() {
        listener(B1_NotRegisteredDevice.Button.Close)
        ui.finish()
    }

    override fun onContactCustomerSupport() = activity.openCustomerSupport()
}

/**
 * The timeout guide of [B1_NotRegisteredDevice]; it behaves as its error guide.
 */
internal fun TimeoutGuideListener(
    listener: (B1_NotRegisteredDevice.Button) -> Unit,
    ui: A0_BaseDeviceManagementUi,
    flow: B1_NotRegisteredDevice
): OnErrorGuideListener = ErrorGuideListener(listener, ui, flow)

/**
 * A send limit guide of [B1_NotRegisteredDevice]: the device stays unregistered.
 */
internal class VerificationCodeLimitErrorListener(
    private val flow: B1_NotRegisteredDevice,
    private val ui: A0_BaseDeviceManagementUi
) : OnBaseButtonListener {
    override fun onActive(summit: Bundle?) {
        flow.callback(false)
        ui.finish()
    }

    override fun onClose() {
        flow.callback(false)
        ui.finish()
    }
}

/**
 * The subscription limit guide of [B1_NotRegisteredDevice]: the device stays unregistered.
 */
internal fun SignUpLimitErrorListener(flow: B1_NotRegisteredDevice, ui: A0_BaseDeviceManagementUi): OnBaseButtonListener =
    VerificationCodeLimitErrorListener(flow, ui)

/**
 * A limit guide over the device list [flow]: closing it closes the list too, the other buttons
 * return to the list.
 */
private class DeviceListGuideListener(
    private val flow: C1_DeviceManagementInfo,
    private val ui: A0_BaseDeviceManagementUi
) : OnBaseButtonListener {
    override fun onActive(summit: Bundle?) = ui.finish()

    override fun onCancel() = ui.finish()

    override fun onClose() {
        flow.c1.onClose()
        ui.finish()
    }
}

internal fun signUpLimitButtonListener(flow: C1_DeviceManagementInfo, ui: A0_BaseDeviceManagementUi): OnBaseButtonListener =
    DeviceListGuideListener(flow, ui)

internal fun verificationCodeLimitButtonListener(ui: A0_BaseDeviceManagementUi, flow: C1_DeviceManagementInfo): OnBaseButtonListener =
    DeviceListGuideListener(flow, ui)

/**
 * The guide after the subscription ended: the device list is no longer valid, so it closes and
 * reports the devices as changed.
 */
internal fun serviceCancellationCompleteButtonListener(flow: C1_DeviceManagementInfo, ui: A0_BaseDeviceManagementUi): OnBaseButtonListener =
    object : OnBaseButtonListener {
        override fun onActive(summit: Bundle?) = onClose()

        override fun onClose() {
            flow.needCheckDevice = true
            flow.c1.onClose()
            ui.finish()
        }
    }

/**
 * An error guide over the device list: [listener] gets false when the guide was closed (the list
 * closes too), true otherwise.
 */
internal fun errorGuideListener(listener: (Boolean) -> Unit, ui: A0_BaseDeviceManagementUi, flow: C1_DeviceManagementInfo): OnErrorGuideListener =
    ErrorGuideListener({ button -> listener(button != B1_NotRegisteredDevice.Button.Close) }, ui, flow.activity)
