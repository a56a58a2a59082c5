/*
 * Edits a device name in a text field prefilled with the current name. Typing toggles the
 * inherited isActive flag only when the text switches between blank and non-blank. onActive
 * cancels if the name is unchanged; otherwise it posts a Bundle keyed "deviceName" to the listener
 * on the main looper.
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
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.core.Logger

internal class C5_ChangeNameUi(parentActivity: Activity, private val presentName: String) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c5_change_name) {

    /**
     * Null until onCreate binds it. If onActive runs first, toString on the null text gives the
     * name "null".
     */
    private var inputButton: EditText? = null
    override fun onActive() {
        val name = inputButton?.text.toString()
        // The match is exact: "Phone" left as it is cancels, while "Phone " counts as a new name.
        if (name == presentName) {
            Logger.w("[${tag}] onActive, input name == present name")
            listener?.onCancel()
            return
        }
        Bundle().also {
            it.putString("deviceName", name)
            // Posting makes the listener run on a later turn of the main looper, even when
            // onActive is already on the main thread.
            Handler(Looper.getMainLooper()).post {
                listener?.onActive(it)
            }
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        (activity.findViewById<View>(R.id.hive_device_management_button_input) as EditText).apply {
            // The text is set before the watcher is attached, so this prefilled name never goes
            // through afterTextChanged.
            setText(presentName)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // The confirm button is active only while the entered name is not blank
                override fun afterTextChanged(s: Editable?) {
                    val enable = s.isNullOrBlank().not()
                    // Clearing "a" to "" switches the flag off, while "a" to "ab" leaves it
                    // unchanged and skips refresh.
                    val needModify = isActive != enable
                    if (needModify) {
                        isActive = enable
                        refresh()
                    }
                }

            })

        }.also {
            inputButton = it
        }
        refresh()
    }
}
