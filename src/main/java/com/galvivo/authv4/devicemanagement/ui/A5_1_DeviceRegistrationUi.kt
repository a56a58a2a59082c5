/*
 * Lets the user name the device being registered. The input field is prefilled with a default
 * name, and the inherited isActive flag follows whether the text is blank. onActive posts the
 * entered name to the listener.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

import com.galvivo.authv4.devicemanagement.R

class A5_1_DeviceRegistrationUi(
    parentActivity: Activity,
    private val defaultDeviceName : String
) : A0_BaseDeviceManagementUi(
    parentActivity,
    R.layout.hive_device_management_a5_1_device_registration
) {
    private var inputButton: EditText? = null

    /**
     * onActive
     */
    override fun onActive() {
        val inputString = inputButton?.text.toString()
        val bundle = Bundle().apply {
            // The listener receives the name under the key "deviceName".
            putString("deviceName", inputString)
        }
        Handler(Looper.getMainLooper()).post {
            listener?.onActive(bundle)
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        inputButton = (activity.findViewById<View>(R.id.hive_device_management_button_input) as EditText).apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    val isActive = s?.isNotBlank()?:false
                    // refresh runs only when blankness changes, not on every keystroke.
                    if((this@A5_1_DeviceRegistrationUi.isActive)!= isActive) {
                        this@A5_1_DeviceRegistrationUi.isActive = isActive
                        refresh()
                    }
                }

            })
            // The name is set after the watcher is attached, so a non-blank default immediately
            // sets isActive to true.
            setText(defaultDeviceName)
        }
        refresh()
    }


}
