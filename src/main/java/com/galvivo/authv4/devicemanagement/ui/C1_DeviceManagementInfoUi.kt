/*
 * Shows the registered devices in a non-scrolling list and relays edit and delete choices to an
 * OnManagementInfoListener. The adapter reads deviceInfoList directly, so setDeviceInfoList,
 * setChanged and setDelete change that shared list and then notify the adapter on the UI thread.
 * Row buttons call onEdit and onDelete, which open a dialog and, on confirm, post the listener
 * call to the main looper. itemAdapter exists only after onCreate has run.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.model.DeviceInfo
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.authv4.devicemanagement.ui.model.OnManagementInfoListener
import com.galvivo.core.Logger
import kotlin.ReplaceWith

/**
 * Rows whose seq equals this seq get the connection icon and a disabled delete button in the
 * adapter.
 */
internal class C1_DeviceManagementInfoUi(
    parentActivity: Activity,
    private val hiddenPhoneNumberText: String,
    internal val deviceInfoList: MutableList<DeviceInfo>,
    internal val seq: String?,
    private val maxDeviceCount: Int
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c1_device_management_info) {

    private lateinit var itemAdapter : C1_DeviceManagementInfoUi_ItemAdapter

    /**
     * super.show reaches the base implementation, bypassing the empty deprecated override below.
     */
    fun show(listener: OnManagementInfoListener?) { super.show(listener) }

    override fun refresh() {
        super.refresh()

        // Unless the screen is showing and the adapter is built, only super.refresh runs;
        // onCreate's own refresh later redraws the rows.
        if (this@C1_DeviceManagementInfoUi.isShowing)
            launchActivity?.runOnUiThread { if (::itemAdapter.isInitialized) itemAdapter.notifyDataSetChanged() }
    }

    /**
     * Edits in place because the adapter reads this same list object.
     */
    fun setDeviceInfoList(newList: List<DeviceInfo>) {
        deviceInfoList.clear()
        deviceInfoList.addAll(newList)

        refresh()
    }

    /**
     * A non-blank errorCode only shows the name-change error dialog. Otherwise indexOf, matching
     * by equals(), finds the entry, which is replaced and redrawn on its own; no match logs a
     * warning.
     */
    fun setChanged(deviceInfo: DeviceInfo, errorCode: String? = null) {
        if (!errorCode.isNullOrBlank()) {
            launchActivity?.let { C6_ChangeNameErrorGuideUi(it, errorCode).show() }

            return
        }

        val index = deviceInfoList.indexOf(deviceInfo)
        if (index == -1) {
            Logger.w("[${tag}] setChanged, is not work")
            return
        }

        deviceInfoList[index] = deviceInfo

        if (this@C1_DeviceManagementInfoUi.isShowing)
            launchActivity?.runOnUiThread { itemAdapter.notifyItemChanged(index) }
    }

    fun setDelete(deviceInfo: DeviceInfo, errorCode: String? = null) {
        if (!errorCode.isNullOrBlank()) {
            launchActivity?.let { C4_DeleteErrorGuideUi(it, errorCode).show() }

            return
        }

        val index = deviceInfoList.indexOf(deviceInfo)
        if (index == -1) {
            Logger.w("[${tag}] setDelete, is not work")
            return
        }

        // Deleting index 1 of three items leaves two; notifyItemRemoved(1) moves the former third
        // row up.
        deviceInfoList.removeAt(index)

        if (this@C1_DeviceManagementInfoUi.isShowing)
            launchActivity?.runOnUiThread { itemAdapter.notifyItemRemoved(index) }
    }
    /**
     * Posting runs the listener on the main thread after the current call returns.
     */
    override fun onActive() {
        Handler(Looper.getMainLooper()).post {
            listener?.onActive()
        }
    }

    override fun onCancel() {
        Handler(Looper.getMainLooper()).post {
            listener?.onCancel()
        }
    }

    fun onEdit(deviceInfo: DeviceInfo) {
        launchActivity?.let {
            val ui = C5_ChangeNameUi(it, deviceInfo.deviceName)

            ui.show(object : OnBaseButtonListener{
                override fun onActive(summit: Bundle?) {
                    // A null bundle or a missing key yields an empty name; only deviceName changes
                    // in the copy.
                    val deviceName = summit?.getString("deviceName", "") ?: ""
                    val newDeviceInfo = deviceInfo.copy(deviceName = deviceName)

                    // The posted call reaches the listener only if it is an
                    // OnManagementInfoListener, and it runs after ui.finish() below.
                    Handler(Looper.getMainLooper()).post {
                        (listener as? OnManagementInfoListener)?.onEdit(newDeviceInfo)
                    }

                    ui.finish()
                }

                override fun onCancel() { ui.finish() }
                override fun onClose() { ui.finish() }
            })
        }
    }

    fun onDelete(deviceInfo: DeviceInfo) {
        launchActivity?.let {
            // With one or no device left, the last-delete guide replaces the confirmation and the
            // listener is never called.
            if (deviceInfoList.size <= 1) {
                C15_LastDeleteGuideUi(it).show()
                return
            }

            val ui = C2_DeleteGuideUi(it)

            ui.show(object : OnBaseButtonListener{
                override fun onActive(summit: Bundle?) {
                    Handler(Looper.getMainLooper()).post {
                        (listener as? OnManagementInfoListener)?.onDelete(deviceInfo)
                    }

                    ui.finish()
                }

                override fun onCancel() { ui.finish() }
                override fun onClose() { ui.finish() }
            })
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // If the view is absent or not a RecyclerView, itemAdapter stays uninitialized.
        activity.findViewById<View>(R.id.hive_device_management_device_management_info_recycler_view)
            ?.apply {
                if (this is RecyclerView) {
                    layoutManager = C1_DeviceManagementInfoUi.LayoutManager(activity)
                    itemAdapter = C1_DeviceManagementInfoUi_ItemAdapter(activity, this@C1_DeviceManagementInfoUi)
                    adapter = itemAdapter
                }
            }

        // Both header texts use maxDeviceCount as their format argument; !! throws if either view
        // is missing.
        activity.findViewById<TextView>(R.id.hive_device_management_text_1)!!.text = activity.getString(R.string.hive_device_management_95, maxDeviceCount)
        activity.findViewById<TextView>(R.id.hive_device_management_text_2)!!.text = activity.getString(R.string.hive_device_management_96, maxDeviceCount)

        refresh()
    }

    /**
     * Returning true consumes the back press; closing goes through onClose.
     */
    override fun onBackPressed(): Boolean {
        Logger.d("[DeviceManagement] ${tag} - onBackPressed()")

        onClose()

        return true
    }

    @Deprecated(message = "Override function", replaceWith = ReplaceWith("show(listener: OnManagementInfoListener?)"))
    override fun show(listener: OnBaseButtonListener?) {}

    class LayoutManager(activity: Activity) : LinearLayoutManager(activity) {
        override fun canScrollVertically(): Boolean { return false }
    }
}
