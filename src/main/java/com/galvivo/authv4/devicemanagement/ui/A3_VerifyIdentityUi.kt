/*
 * Drives a phone-number identity check in two stages: sending a code to a number, then entering
 * that code. Tapping send packs the chosen calling code and the number into a Bundle and posts it
 * to OnVerifyIdentityListener.onSend. The caller reports the result through setSendError; on
 * success a 180-second countdown starts and code entry unlocks. Submitting the code posts it
 * through onActive, and the caller reports that outcome through setVerifyError. Every change sets
 * boolean flags and calls refresh, which redraws all widgets from those flags, so onCreate must
 * bind the widgets before any state shows.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.data.CountryNumber
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.authv4.devicemanagement.ui.model.OnVerifyIdentityListener
import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.ui.effect.setTouchEffect

internal class A3_VerifyIdentityUi(parentActivity: Activity)
    : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a3_verify_identity) {
    /**
     * Views stay null until onCreate binds them, so every access uses a safe call.
     */
    private var spinner: Spinner? = null
    private var inputNewPhoneNumber: EditText? = null
    private var authCodeInput: EditText? = null
    private var timeLimit: TextView? = null
    private var errorMessage1: TextView? = null
    private var errorMessage2: TextView? = null
    private var send: TextView? = null

    /**
     * These flags are the only state that refresh draws from. At first the number can be edited,
     * send stays off until text is typed, and code entry is locked.
     */
    private var isInputNumberActive = true
    private var isSendActive = false
    private var isInputNotEmpty = false
    private var isInputAuthCodeActive = false

    /**
     * Each error flag has an optional message. When the message is null, refresh shows the generic
     * string hive_device_management_144 instead.
     */
    private var isSendError = false
    private var isVerifyError = false
    private var sendErrorMessage: String? = null
    private var verifyErrorMessage: String? = null

    /**
     * Holds the remaining time as "mm:ss", or the expiry text after the countdown ends. A blank
     * value hides timeLimit.
     */
    private var timeTick = ""
    private var countDownTimer: CountDownTimer? = null

    /**
     * Does nothing, so the screen only opens through the overload that takes an
     * OnVerifyIdentityListener. onSend casts the stored listener to that type and calls nothing if
     * the cast fails.
     */
    @Deprecated(message = "Override function",
        replaceWith = ReplaceWith(expression = "show(listener: OnVerifyIdentityListener?)", imports = [])
    )
    @Suppress("RedundantOverride")
    override fun show(listener: OnBaseButtonListener?) {
        // DO NOT CALL THIS.
    }

    fun show(listener: OnVerifyIdentityListener?) {
        super.show(listener)
    }

    /**
     * When the screen is not showing, this only logs. Otherwise it applies every flag to the views
     * on the UI thread and then lets the base class refresh.
     */
    override fun refresh() {
        if (isShowing) {
            launchActivity?.let { activity ->
                activity.runOnUiThread {
                    spinner?.isEnabled = isInputNumberActive
                    inputNewPhoneNumber?.isEnabled = isInputNumberActive
                    if (isSendActive) {
                        send?.isEnabled = true
                        val context = activity
                        // One TypedValue is reused: it is first resolved to the button drawable
                        // and then overwritten with the text colour attribute.
                        TypedValue().let { typedValue ->
                            context.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonActive, typedValue, true)
                            send?.background = ContextCompat.getDrawable(context, typedValue.resourceId)
                            context.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorActive, typedValue, true)
                            send?.setTextColor(ContextCompat.getColor(context, typedValue.resourceId))
                        }
                    }
                    else {
                        val context = activity
                        TypedValue().let { typedValue ->
                            context.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonInActive, typedValue, true)
                            send?.background = ContextCompat.getDrawable(context, typedValue.resourceId)
                            context.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorInActive, typedValue, true)
                            send?.setTextColor(ContextCompat.getColor(context, typedValue.resourceId))
                        }
                        send?.isEnabled = false
                    }
                    if (isSendError && errorMessage1 != null) {
                        errorMessage1?.text = sendErrorMessage ?: launchActivity?.getString(R.string.hive_device_management_144)
                        errorMessage1?.visibility = View.VISIBLE
                    }
                    else {
                        errorMessage1?.visibility = View.GONE
                    }
                    timeLimit?.text = timeTick
                    // Blank time text hides the timer, for example after setTimerCancel clears
                    // timeTick.
                    if (timeTick.isBlank()) { timeLimit?.visibility = View.GONE }
                    else                    { timeLimit?.visibility = View.VISIBLE }

                    authCodeInput?.isEnabled = isInputAuthCodeActive
                    if (isVerifyError && errorMessage2 != null) {
                        errorMessage2?.text = verifyErrorMessage ?: launchActivity?.getString(R.string.hive_device_management_144)
                        errorMessage2?.visibility = View.VISIBLE
                    }
                    else {
                        errorMessage2?.visibility = View.GONE
                    }

                    // The base action button depends only on whether the code field holds
                    // non-blank text, not on the timer or on error state.
                    isActive = isInputNotEmpty
                    super.refresh()
                }
            }
            return
        }
        Logger.d("[$tag] refresh, is not showing")
    }

    /**
     * Cancelling before start restarts the countdown from the full 180 seconds, even while a
     * countdown is running. It also clears any old code and verify error.
     */
    private fun setTimerReset() {
        launchActivity?.runOnUiThread {
            countDownTimer?.cancel()
            countDownTimer?.start()
            timeLimit?.visibility = View.VISIBLE

            authCodeInput?.setText("")
            isVerifyError = false
            refresh()
        }
    }

    private fun setTimerCancel() {
        launchActivity?.runOnUiThread {
            countDownTimer?.cancel()
            timeTick = ""
            timeLimit?.visibility = View.GONE
            refresh()
        }
    }

    @Suppress("unused")
    fun setSendError(
        isError : Boolean,
        message : String? = null
    ) {
        // A failed send unlocks the number and the send button so the user can retry. Success
        // locks the number, restarts the timer and opens code entry.
        if (isError) {
            isInputNumberActive = true
            isSendActive = true
        }
        else {
            setTimerReset()
            isInputNumberActive = false
            isSendActive = false
            isInputAuthCodeActive = true
        }
        isSendError = isError
        sendErrorMessage = message
        refresh()
    }

    /**
     * Only shows or hides the code error. It leaves input locks and the timer unchanged.
     */
    @Suppress("unused")
    fun setVerifyError(
        isError: Boolean,
        message: String? = null
    ) {
        isVerifyError = isError
        verifyErrorMessage = message
        refresh()
    }

    private fun onSend() {
        Bundle().let { data ->
            val phoneCode = spinner?.selectedItem.toString()
            val phoneNumber = inputNewPhoneNumber?.text.toString()
            data.putString("phoneCode", phoneCode)
            data.putString("phoneNumber", phoneNumber)

            // Locks the number and send button before the callback, so refresh disables them while
            // the request is pending. setSendError unlocks them again.
            isInputNumberActive = false
            isSendActive = false
            isSendError = false
            refresh()

            // Posting to the main looper runs the callback on a later pass, after this click
            // handler returns.
            Handler(Looper.getMainLooper()).post {
                val listener = listener as? OnVerifyIdentityListener
                listener?.onSend(data)
            }
        }
    }

    override fun finish() {
        // Stops the countdown so ticks do not keep calling refresh after the screen closes.
        countDownTimer?.cancel()
        super.finish()
    }

    override fun onActive() {
        Bundle().let { data ->
            val code = authCodeInput?.text.toString()
            // Sent under the key "code"; the text is read as it is, without trimming.
            data.putString("code", code)

            // A stale code error is hidden while the new code is being checked.
            isVerifyError = false
            refresh()

            Handler(Looper.getMainLooper()).post {
                listener?.onActive(data)
            }
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // Each unique country number becomes an entry "+N" through toInt. The first selection is
        // the index matching Configuration.hiveCountry.
        spinner = activity.findViewById<Spinner>(R.id.hive_device_management_phone_code_spinner)!!.also {
            val adapter = ArrayAdapter<String>(activity, R.layout.hive_device_management_a3_spinner_item)
            for (countryNumber in CountryNumber.uniqueCountryNumber) {
                adapter.add("+${countryNumber.toInt()}")
            }
            it.adapter = adapter
            it.setSelection(CountryNumber.findCountryNumberIndexFromCountryCode(Configuration.hiveCountry))
        }

        inputNewPhoneNumber = activity.findViewById<EditText>(R.id.hive_device_management_button_input_1)!!.also { input ->
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // The send button follows the number field only while number entry is open. It
                    // refreshes only when the empty/non-empty state actually changes.
                    val isNotEmpty = s?.isNotBlank() ?: false
                    if (this@A3_VerifyIdentityUi.isInputNumberActive &&
                        isSendActive != isNotEmpty) {
                        isSendActive = isNotEmpty
                        refresh()
                    }
                }

            })
        }

        errorMessage1 = activity.findViewById<TextView>(R.id.hive_device_management_error_message_1)!!.also {
            it.visibility = View.GONE
        }

        send = activity.findViewById<TextView>(R.id.hive_device_management_send_verification_code_button)!!.also { view ->
            view.setTouchEffect { _ ->
                Logger.d("[DeviceManagement] ${view.tag} - sendButton()")
                onSend()
            }
        }

        timeLimit = activity.findViewById<TextView>(R.id.hive_device_management_time_limit)!!.also {
            it.text = timeTick
        }

        authCodeInput = activity.findViewById<EditText>(R.id.hive_device_management_button_input_2)!!.also { input ->
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    val isNotEmpty = s?.isNotBlank() ?: false
                    // Whether this field is non-empty feeds isActive in refresh. Refresh runs only
                    // on a transition, not on every keystroke.
                    if (this@A3_VerifyIdentityUi.isInputNotEmpty != isNotEmpty) {
                        this@A3_VerifyIdentityUi.isInputNotEmpty = isNotEmpty
                        refresh()
                    }
                }

            })
        }

        errorMessage2 = activity.findViewById<TextView>(R.id.hive_device_management_error_message_2)!!.also {
            it.visibility = View.GONE
        }

        // The timer is created only once, so setTimerReset can later restart the same instance. It
        // runs 180 seconds and ticks every second.
        if (countDownTimer == null) {
            countDownTimer = object : CountDownTimer(180 * 1000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val remainingSeconds = millisUntilFinished / 1000
                    val minute = remainingSeconds / 60
                    val second = remainingSeconds % 60
                    // Minutes and seconds are padded to two digits. For example, 125 seconds left
                    // gives minute 2 and second 5, shown as "02:05".
                    timeTick = "${if (minute > 9) minute else "0$minute"}:${if (second > 9) second else "0$second"}"

                    launchActivity?.runOnUiThread {
                        timeLimit?.text = timeTick
                    }

                    // After 30 seconds have passed (below 150 left, e.g. a tick at 149), the
                    // number and send button unlock so a new code can be requested. This happens
                    // even while the code is still valid, and send turns on whatever the number
                    // field holds.
                    if (remainingSeconds < 180 - 30) {
                        isInputNumberActive = true
                        isSendActive = true
                    }

                    refresh()
                }

                override fun onFinish() {
                    // When time runs out, the expiry text is shown, the code field is cleared and
                    // locked, and the error is shown with message hive_device_management_147.
                    // setVerifyError then redraws the screen.
                    launchActivity?.let { activity ->
                        activity.runOnUiThread {
                            timeTick = activity.getText(R.string.hive_device_management_122).toString()
                            timeLimit?.text = timeTick
                            authCodeInput?.setText("")

                            isInputAuthCodeActive = false
                            setVerifyError(true, activity.getText(R.string.hive_device_management_147).toString())
                        }
                    }
                }
            }
        }

        // Draws the starting state once all widgets are bound.
        refresh()
    }
}
