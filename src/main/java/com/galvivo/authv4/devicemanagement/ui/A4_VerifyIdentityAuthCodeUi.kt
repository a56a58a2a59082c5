/*
 * Drives the screen where the user enters an authentication code sent to a phone number. It shows
 * the number, runs a three-minute countdown, controls when the resend button and the input box are
 * usable, and forwards user actions to an OnVerifyIdentityAuthCodeListener by posting them to the
 * main looper. The flags isError, message and isInputAuthCodeActive are set by setError,
 * setTimerReset and the timer callbacks. refresh then applies them to the views, and it does so
 * only while the screen is showing. The view fields stay null until onCreate looks them up, so any
 * earlier null-checked view update does nothing.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.authv4.devicemanagement.ui.model.OnVerifyIdentityAuthCodeListener
import com.galvivo.core.Logger
import com.galvivo.ui.effect.setVisibleEffect

import kotlin.ReplaceWith

/**
 * A4_VerifyIdentityAuthCodeUi is ui class for verify identity screen
 * @param parentActivity parent activity
 * @param phoneNumberText phone number shown on the screen
 * @param hideCustomerSupport hide customer support
 * */
class A4_VerifyIdentityAuthCodeUi(
    parentActivity: Activity,
    private val phoneNumberText: String,
    private val hideCustomerSupport: Boolean
) : A0_BaseDeviceManagementUi(
    parentActivity,
    R.layout.hive_device_management_a4_verify_identity_auth_code
){

    private var inputText: EditText? = null
    private var resend: TextView? = null
    private var errorMessage: TextView? = null
    private var customerSupport: TextView? = null
    private var phoneNumber: TextView? = null
    private var timeLimit: TextView? = null

    /**
     * Custom error text set by setError; when it is null, refresh shows the default string
     * resource instead.
     */
    private var message: String? = null

    /**
     * Created only once, in onCreate; setTimerReset restarts it and finish cancels it.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Cleared when the countdown expires and set again by setTimerReset; refresh copies it to the
     * input field's enabled state.
     */
    private var isInputAuthCodeActive : Boolean = true

    private var isError: Boolean = false

    /**
     * Latest formatted remaining time, such as "02:05", or the expiry text after onFinish;
     * onCreate seeds the time label from it.
     */
    private var timeTick: String = ""

    /**
     * show ui
     * @param listener listener
     * */
    fun show(listener: OnVerifyIdentityAuthCodeListener?) {
        // Taking the narrower listener type matters because onContactCustomerSupport and onResend
        // only reach the listener through an "as?" cast to OnVerifyIdentityAuthCodeListener.
        super.show(listener)
    }

    /**
     * onContactCustomerSupport
     * */
    fun onContactCustomerSupport() {
        // Posting runs the callback on a later main-looper pass rather than inside the click
        // handler.
        Handler(Looper.getMainLooper()).post {
            (listener as? OnVerifyIdentityAuthCodeListener)?.onContactCustomerSupport()
        }
    }

    /**
     * refresh the error message and the input state
     * */
    override fun refresh() {
        super.refresh()
        // When the screen is not showing, the fields keep their values and only a later refresh
        // applies them to the views.
        if(isShowing){
            launchActivity?.runOnUiThread {
                if(this.errorMessage != null){
                    // falls back to the default error text when no message is set
                    this.errorMessage?.text = this.message ?: launchActivity?.getString(R.string.hive_device_management_120)
                }
                if(isError) {
                    errorMessage?.visibility = View.VISIBLE
                } else {
                    errorMessage?.visibility = View.GONE
                }
                // After expiry this keeps the field disabled until setTimerReset turns it back on.
                inputText?.isEnabled = isInputAuthCodeActive
            }
        } else {
            Logger.d("[${tag}] refresh, is not showing")
        }
    }

    /**
     * setTimerReset to reset timer
     * */
    fun setTimerReset() {
        Logger.d("[${tag}] setTimerReset")
        launchActivity?.runOnUiThread {
            // Cancelling and then starting restarts the countdown from the full three minutes
            // instead of resuming it.
            countDownTimer?.cancel()
            countDownTimer?.start()
            isInputAuthCodeActive = true
            inputText?.setText("")
            isError = false
            // With isError cleared and input re-enabled, this refresh hides the error label and
            // unlocks the field.
            refresh()
        }
    }

    /**
     * setError
     * @param isError if true, it will set the error message
     * @param message if you want to set the error message, you should set the message parameter
     * */
    fun setError(isError: Boolean, message: String? = null) {
        Logger.w("[${tag}] setError($isError, $message)")
        // This reads the error state from before this call, so resend is re-enabled only if an
        // error was already set.
        if(this.isError){
            resendActive(true)
        }
        this.isError = isError
        this.message = message
        // refresh shows or hides the label according to the new flag, using the given message or
        // the default text.
        refresh()
    }

    /**
     * clear ui
     * */
    override fun finish() {
        // Cancelling first means no further tick or finish callback writes to the views or the
        // listener state after the screen closes.
        countDownTimer?.cancel()
        super.finish()
    }

    /**
     * onActive
     * */
    override fun onActive() {
        val inputString = inputText?.text.toString()
        val bundle = Bundle().apply {
            // The listener receives the typed code under the key "code".
            putString("code", inputString)
        }
        // Clearing the error before posting hides any stale message while the listener handles the
        // new code.
        isError = false
        refresh()
        Handler(Looper.getMainLooper()).post {
            listener?.onActive(bundle)
        }
    }

    /**
     * onResend
     * */
    fun onResend() {
        Handler(Looper.getMainLooper()).post {
            (listener as? OnVerifyIdentityAuthCodeListener)?.onResend()
        }
    }

    /**
     * onCreate
     * @param savedInstanceState saved instance state
     * */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        phoneNumber = (activity.findViewById<View>(R.id.hive_device_management_phone_number) as TextView).apply {
            text = phoneNumberText
        }
        timeLimit = (activity.findViewById<View>(R.id.hive_device_management_time_limit) as TextView).apply {
            text = timeTick
        }
        inputText = (activity.findViewById<View>(R.id.hive_device_management_button_input) as EditText).apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // refresh runs only when the text flips between blank and non-blank; typing "1"
                // then "12" refreshes once.
                override fun afterTextChanged(s: Editable?) {
                    val isActive = s?.isNotBlank()?:false
                    if((this@A4_VerifyIdentityAuthCodeUi.isActive)!= isActive) {
                        this@A4_VerifyIdentityAuthCodeUi.isActive = isActive
                        refresh()
                    }
                }

            })
        }
        resend = (activity.findViewById<View>(R.id.hive_device_management_btn_resend) as TextView).apply {
            setVisibleEffect(1f, 0.8f) {
                Logger.d("[DeviceManagement] ${this.tag} - resend()")
                // Disabled on tap so it cannot be pressed again until a timer tick, the expiry or
                // a later setError call enables it.
                resendActive(false)
                onResend()
            }
        }

        errorMessage = (activity.findViewById<View>(R.id.hive_device_management_error_message) as TextView).apply {
            visibility = View.GONE
        }
        customerSupport = (activity.findViewById<View>(R.id.hive_device_management_contact_customer_support) as TextView).apply {
            setVisibleEffect(1f, 0.8f) {
                Logger.d("[DeviceManagement] ${this.tag} - customerSupport()")
                onContactCustomerSupport()
            }
            visibility = if(!hideCustomerSupport) View.VISIBLE else {
                View.GONE
            }
        }

        // The guard keeps a single countdown if onCreate runs again on the same object.
        if(countDownTimer == null){
            countDownTimer = object : CountDownTimer(3 * 60 * 1000L, 1000L)  { //3 minutes
                override fun onTick(millisUntilFinished: Long) {
                    // Worked example: 125000 ms left gives m = 125, so 2 minutes and 5 seconds,
                    // shown as "02:05" with zero padding below 10.
                    val m = millisUntilFinished / 1000
                    val minutes = m/ 60
                    val seconds = m % 60
                    timeTick = "${if (minutes > 9) minutes else "0$minutes"}:${if (seconds > 9) seconds else "0$seconds"}"
                    Logger.d("[${tag}] countDownTimer onTick() - $timeTick")
                    launchActivity?.runOnUiThread {
                        timeLimit?.text = timeTick
                    }
                    // Resend is enabled once fewer than 150 seconds remain, that is 30 seconds
                    // into the 180-second countdown; earlier ticks keep it disabled.
                    resendActive(m < 150)
                }
                override fun onFinish() {
                    Logger.d("[${tag}] countDownTimer onFinish()")
                    launchActivity?.let { finishActivity ->
                        finishActivity.runOnUiThread {
                            timeTick = finishActivity.getText(R.string.hive_device_management_122).toString()
                            timeLimit?.text = timeTick
                            inputText?.setText("")
                            isInputAuthCodeActive = false
                            resendActive(true)
                            val errorMsg = finishActivity.getText(R.string.hive_device_management_147).toString()
                            // setError ends in refresh, which disables the input and shows the
                            // expiry message.
                            setError(true, errorMsg)
                        }
                    }
                }
            }
            countDownTimer?.start()
        }
        refresh()
    }

    /**
     * set resend button active
     * @param active active state
     * */
    private fun resendActive(active: Boolean) {
        launchActivity?.let { activity ->
            activity.runOnUiThread {
                resend?.isEnabled = active
                val context: Context = activity
                val typedValue = TypedValue()
                val theme = activity.theme
                // The colour comes from a theme attribute; the attribute is resolved to a colour
                // resource id and then to the actual colour.
                var colorResource: Int = if(active){
                    R.attr.hiveDeviceManagementActiveResendFontColor
                } else {
                    R.attr.hiveDeviceManagementInActiveResendFontColor
                }
                theme.resolveAttribute(colorResource, typedValue, true)
                val color = ContextCompat.getColor(context,  typedValue.resourceId)
                resend?.setTextColor(color)
            }
        }
    }

    /**
     * This inherited overload ignores its argument, so the screen only receives a listener through
     * the typed show.
     */
    @Deprecated("Override function", ReplaceWith("show(listener: OnVerifyIdentityListener?)"))
    override fun show(listener: OnBaseButtonListener?) {
        // nothing
    }
}
