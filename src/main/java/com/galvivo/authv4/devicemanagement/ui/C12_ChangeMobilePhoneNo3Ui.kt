/*
 * A screen for changing the phone number: the user picks a calling code, enters a new number, asks
 * for a verification code and then enters that code. onCreate binds the views and wires the text
 * watchers and click handlers, which only change boolean flags and call refresh, the one place
 * that turns those flags into view state. onSend passes the number to the listener, and the caller
 * reports the outcome through setSendError, which on success starts a 180-second countdown and
 * opens the code field. onActive sends the code and the caller answers through setChangeError. The
 * countdown reopens number entry after about 30 seconds, and when it runs out it clears and locks
 * the code field; finish stops it.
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
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.data.CountryNumber
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.authv4.devicemanagement.ui.model.OnChangeMobilePhoneNo3Listener
import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

/**
 * UI class for changing mobile phone number,
 * and entering the authentication number
 *
 * ## Layout Set parameters
 *
 * R.layout.hive_device_management_c12_change_mobile_phone_no_3
 *
 * ## Activatable Components
 *
 * hive_device_management_button_input_1, hive_device_management_send_verification_code_button
 *
 * hive_device_management_error_message_1,hive_device_management_time_limit
 *
 * hive_device_management_button_input_2,hive_device_management_error_message_2
 *
 * hive_device_management_btn_check, hive_device_management_btn_more
 *
 * @param parentActivity UI를 사용하는 부모 activity
 * @param hiddenPhoneNumberText 현재 기기에 입력된 전화번호정보 (일부 가려진 형태)
 *
 * @see OnChangeMobilePhoneNo3Listener
 * @see OnBaseButtonListener
 * @see A0_BaseDeviceManagementUi
 *
 */
internal class C12_ChangeMobilePhoneNo3Ui(
    parentActivity: Activity,
    private val hiddenPhoneNumberText: String
): A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c12_change_mobile_phone_no_3) {

    /**
     * View references are looked up in onCreate and are null before that, so every use goes
     * through a safe call.
     */
    private var hiddenPhoneNumber: TextView? = null
    private var spinner: Spinner? = null
    private var inputNewPhoneNumber: EditText? = null
    private var errorMessage1: TextView? = null
    private var send: TextView? = null
    private var timeLimit: TextView? = null
    private var authCodeInput: EditText? = null
    private var errorMessage2: TextView? = null
    private var checkLayout: ConstraintLayout? = null
    private var checkButton: AppCompatImageView? = null
    private var checkText: TextView? = null
    private var moreButton: AppCompatImageView? = null

    /**
     * Screen state read by refresh: number entry starts open, while the send button and code entry
     * start closed until a number is typed or a send succeeds.
     */
    private var isInputNumberActive = true
    private var isSendActive = false
    private var isSendError = false
    private var sendErrorMessage: String? = null
    private var isInputAuthCodeActive = false
    private var isChangeError = false
    private var changeErrorMessage: String? = null
    /**
     * isChecked is flipped by the check layout, its icon and its text; together with
     * isInputNotEmpty it decides isActive in refresh.
     */
    private var isChecked = false
    private var isInputNotEmpty = false
    /**
     * Makes the 30-second reopening in onTick happen once per countdown; setTimerReset clears it
     * so the next countdown can reopen again.
     */
    private var isResendOpened = false


    @Deprecated(
        message = "Override function",
        replaceWith = ReplaceWith(expression = "show(listener: OnChangeMobilePhoneNo3Listener?)")
    )
    /**
     * Calling this overload does nothing, so no listener is set through it; callers use the typed
     * overload below.
     */
    override fun show(listener: OnBaseButtonListener?) {
        //Unused
    }

    /**
     * Hands the typed listener to the base show; onSend and onMore cast listener back to
     * OnChangeMobilePhoneNo3Listener and skip the call if the cast fails.
     */
    fun show(listener: OnChangeMobilePhoneNo3Listener?) {
        super.show(listener)
    }


    /**
     * Does nothing but log when the screen is not showing; otherwise, on the UI thread, it redraws
     * every view from the flags, so each mutator only sets flags and then calls this.
     */
    override fun refresh() {
        if (isShowing) {
            launchActivity?.let { activity ->
                activity.runOnUiThread {

                    // The calling-code spinner and the number field are enabled or locked
                    // together.
                    val isVisible = isInputNumberActive
                    spinner?.isEnabled = isVisible
                    inputNewPhoneNumber?.isEnabled = isVisible

                    // Background and text colour come from theme attributes on each refresh, so
                    // the active and inactive look of the send button follows the activity theme.
                    if (isSendActive) {
                        send?.isEnabled = true
                        val activeBackgroundValue = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonActive, activeBackgroundValue, true)
                        var activeBackground = ContextCompat.getDrawable(activity, activeBackgroundValue.resourceId)
                        send?.background = activeBackground

                        val activeFontColorValue = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorActive, activeFontColorValue, true)
                        var activeFontColor = ContextCompat.getColor(activity, activeFontColorValue.resourceId)
                        send?.setTextColor(activeFontColor)
                    } else {
                        val inActiveBackgroundValue = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonInActive, inActiveBackgroundValue, true)
                        var inActiveBackground = ContextCompat.getDrawable(activity, inActiveBackgroundValue.resourceId)
                        send?.background = inActiveBackground

                        val inActiveFontColorValue = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorInActive, inActiveFontColorValue, true)
                        var inActiveFontColor = ContextCompat.getColor(activity, inActiveFontColorValue.resourceId)
                        send?.setTextColor(inActiveFontColor)
                        send?.isEnabled = false
                    }

                    if(isSendError) {
                        // Without a caller-supplied message, the default string resource is shown.
                        errorMessage1?.text = if (sendErrorMessage != null) sendErrorMessage!! else launchActivity?.getString(R.string.hive_device_management_144)
                        errorMessage1?.visibility = View.VISIBLE
                    } else {
                        errorMessage1?.visibility = View.GONE
                    }

                    // A blank timeTick means no countdown is showing, either before the first send
                    // or after setTimerCancel, so the label is hidden.
                    timeLimit?.text = timeTick
                    if(timeTick.isBlank()) {
                        timeLimit?.visibility = View.GONE
                    } else {
                        timeLimit?.visibility = View.VISIBLE
                    }

                    authCodeInput?.isEnabled = isInputAuthCodeActive

                    if(isChangeError) {
                        errorMessage2?.text = if (changeErrorMessage != null) changeErrorMessage!! else launchActivity?.getString(R.string.hive_device_management_144)
                        errorMessage2?.visibility = View.VISIBLE
                    } else {
                        errorMessage2?.visibility = View.GONE
                    }

                    if (isChecked) {
                        val checkValue = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonCheckOn, checkValue, true)
                        var check = ContextCompat.getDrawable(activity, checkValue.resourceId)
                        checkButton?.setImageDrawable(check)
                    } else {
                        val checkValue = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonCheckOff, checkValue, true)
                        var check = ContextCompat.getDrawable(activity, checkValue.resourceId)
                        checkButton?.setImageDrawable(check)
                    }

                    // The confirm action is enabled only when the code field holds non-blank text
                    // and the box is ticked, for example typed code with the box unticked gives
                    // false; the base refresh runs afterwards with the new value.
                    isActive = isInputNotEmpty && isChecked
                    super.refresh()
                }
            }
        } else {
            Logger.d("[${tag}] refresh, is not showing")
        }
    }

    /**
     * Restarts the 180-second countdown from the start, lets the reopening happen again, and
     * clears the old code and its error; setText("") also fires the code watcher, which sets
     * isInputNotEmpty to false.
     */
    private fun setTimerReset() {
        launchActivity?.runOnUiThread {
            countDownTimer?.cancel()
            isResendOpened = false
            countDownTimer?.start()
            timeLimit?.visibility = View.VISIBLE
            authCodeInput?.setText("")
            isChangeError = false
            refresh()
        }
    }

    /**
     * Stops the countdown and blanks timeTick so that refresh hides the time label.
     */
    private fun setTimerCancel() {
        launchActivity?.runOnUiThread {
            countDownTimer?.cancel()
            timeTick = ""
            timeLimit?.visibility = View.GONE
            refresh()
        }
    }

    /**
     * 전화번호 post error message set
     */
    fun setSendError(isError: Boolean, message: String? = null) {
        // On a send error, number entry and the send button reopen so the user can retry. On
        // success, the countdown restarts, number entry locks and code entry opens.
        if(isError) {
            isInputNumberActive = true
            isSendActive = true
        } else {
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
     * Records the result of the code check; with a null message, refresh falls back to the default
     * error string.
     */
    fun setChangeError(isError: Boolean, message: String? = null) {
        isChangeError = isError
        changeErrorMessage = message
        refresh()
    }

    /**
     * The spinner items are built as "+" plus a country number, so phoneCode carries that text,
     * for example "+82", under the key "phoneCode".
     */
    private fun onSend() {
        val countryNumber = spinner?.selectedItem.toString()
        val inputNumber = inputNewPhoneNumber?.text.toString()
        val data = Bundle().apply {
            putString("phoneCode", countryNumber)
            putString("phoneNumber", inputNumber)
        }

        // Locks the number field and send button before the request, so a second tap cannot send
        // again until setSendError or the countdown reopens them.
        isInputNumberActive = false
        isSendActive = false
        isSendError = false
        refresh()

        // The listener runs in a later main-thread message, so the locked state from this refresh
        // is applied before the send callback starts.
        Handler(Looper.getMainLooper()).post {
            (listener as? OnChangeMobilePhoneNo3Listener)?.onSend(data)
        }
    }

    private fun onMore() {
        (listener as? OnChangeMobilePhoneNo3Listener)?.onMore()
    }

    /**
     * Stops the countdown so its ticks no longer update the screen after it closes.
     */
    override fun finish() {
        countDownTimer?.cancel()
        super.finish()
    }

    /**
     * Sends the typed code under the key "code" and hides any earlier code error before the
     * listener is called on a later main-thread message.
     */
    override fun onActive() {

        val authCode = authCodeInput?.text.toString()
        val data = Bundle().apply {
            putString("code", authCode)
        }

        isChangeError = false
        refresh()

        Handler(Looper.getMainLooper()).post {
            listener?.onActive(data)
        }
    }

    /**
     * Holds "mm:ss" while counting down, the expiry text from R.string.hive_device_management_122
     * after the countdown ends, and is blank before any countdown.
     */
    private var timeTick: String = ""
    /**
     * Built once in onCreate and reused; setTimerReset cancels and restarts the same instance on
     * each successful send.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        hiddenPhoneNumber = activity.findViewById<TextView>(R.id.hive_device_management_non_editable)!!.apply {
            text = hiddenPhoneNumberText
        }

        // Fills the spinner with "+"-prefixed numbers from CountryNumber.uniqueCountryNumber and
        // selects the index that findCountryNumberIndexFromCountryCode gives for
        // Configuration.hiveCountry.
        spinner = activity.findViewById<Spinner>(R.id.hive_device_management_phone_code_spinner)!!.apply {

            var adapterLocal = ArrayAdapter<String>(activity, R.layout.hive_device_management_a3_spinner_item)
            CountryNumber.uniqueCountryNumber.forEach { countryNumber ->
                adapterLocal.add("+${countryNumber}")
            }

            adapter = adapterLocal

            setSelection(CountryNumber.findCountryNumberIndexFromCountryCode(Configuration.hiveCountry))
        }

        inputNewPhoneNumber = activity.findViewById<EditText>(R.id.hive_device_management_button_input_1)!!.apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    p0: CharSequence?,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                // Watches the number field; it changes the send button only while number entry is
                // open, and refreshes only when the button state would flip.
                override fun afterTextChanged(p0: Editable?) {
                    val isEmpty = (p0 == null || p0.isBlank())
                    // Example: typing the first digit into an empty field makes the button state
                    // false but !isEmpty true, so it flips and refreshes; later digits match and
                    // change nothing.
                    if (isInputNumberActive && isSendActive != !isEmpty) {
                        isSendActive = !isEmpty
                        refresh()
                    }
                }

            })
        }

        errorMessage1 = activity.findViewById<TextView>(R.id.hive_device_management_error_message_1)!!.apply {
            visibility = View.GONE
        }

        send = activity.findViewById<TextView>(R.id.hive_device_management_send_verification_code_button)!!.apply {
            setTouchEffect {
                Logger.d("[DeviceManagement] $tag - sendButton()")
                onSend()
            }
        }

        timeLimit = activity.findViewById<TextView>(R.id.hive_device_management_time_limit)!!.apply {
            text = timeTick
        }

        authCodeInput = activity.findViewById<EditText>(R.id.hive_device_management_button_input_2)!!.apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    p0: CharSequence?,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                // Tracks whether the code field has non-blank text, refreshing only on a change
                // such as empty to one character or back.
                override fun afterTextChanged(p0: Editable?) {

                    val isNowEmpty = p0 == null || p0.isBlank()
                    if (isInputNotEmpty != !isNowEmpty) {
                        isInputNotEmpty = !isNowEmpty

                        refresh()
                    }
                }

            })
        }

        errorMessage2 = activity.findViewById<TextView>(R.id.hive_device_management_error_message_2)!!.apply {
            visibility = View.GONE
        }

        // The layout, the icon and the text all flip the same isChecked flag, so a tap on any of
        // them toggles the box.
        checkLayout = activity.findViewById<ConstraintLayout>(R.id.hive_device_management_check_layout)!!.apply {
            setOnClickListener {
                Logger.d("[DeviceManagement] $tag - checkButton()")
                isChecked = !isChecked
                refresh()
            }
        }

        checkButton = activity.findViewById<AppCompatImageView>(R.id.hive_device_management_btn_check)!!.apply {
            setTouchEffect {
                Logger.d("[DeviceManagement] $tag - checkButton()")
                isChecked = !isChecked
                refresh()
            }
        }

        checkText = activity.findViewById<TextView>(R.id.hive_device_management_sub_title)!!.apply {
            setVisibleEffect(1f, 0.8f) {
                Logger.d("[DeviceManagement] $tag - checkText()")
                isChecked = !isChecked
                refresh()
            }
        }

        moreButton = activity.findViewById<AppCompatImageView>(R.id.hive_device_management_btn_more)!!.apply {
            setTouchEffect {
                Logger.d("[DeviceManagement] $tag - moreButton()")
                onMore()
            }
        }

        // The null check keeps a single timer even if onCreate runs again.
        if(countDownTimer == null) {
            // 3 minute limit for the verification code, ticking every second
            countDownTimer = object : CountDownTimer(180000, 1000) {
                // Example: 179000 ms gives time 179, min 2 and sec 59, so the text is "02:59";
                // 65000 ms gives "01:05".
                override fun onTick(millisUntilFinished: Long) {
                    val time = millisUntilFinished / 1000
                    val min = time / 60
                    val sec = time % 60
                    timeTick = "" + (if(min>9) min else "0$min") + ":" + (if(sec>9) sec else "0$sec")
                    launchActivity?.runOnUiThread {
                        timeLimit?.text = timeTick
                    }

                    // allow sending the code again once 30 seconds have passed
                    if(time < 150 && !isResendOpened) {
                        // Once 30 of the 180 seconds have passed, the number field and send button
                        // open again while the code field stays usable. This runs once per
                        // countdown, so later edits and sends keep their own state.
                        isResendOpened = true
                        isInputNumberActive = true
                        // The send button reopens only if the number field already holds non-blank
                        // text; the reopening happens on the first tick where whole remaining
                        // seconds drop below 150.
                        isSendActive = !inputNewPhoneNumber?.text.isNullOrBlank()
                    }
                    // Refreshes on every tick so that reopened entry and the label redraw
                    // together.
                    refresh()
                }

                // On expiry the label shows the expiry text, the code is cleared and locked, and
                // the change error appears with R.string.hive_device_management_147;
                // isResendOpened stays set, so number entry remains open to request a new code.
                override fun onFinish() {
                    launchActivity?.let { launchActivity ->
                        launchActivity.runOnUiThread {
                            timeTick = launchActivity.getText(R.string.hive_device_management_122).toString()
                            timeLimit?.text = timeTick
                            authCodeInput?.setText("")
                            isInputAuthCodeActive = false
                            setChangeError(true, launchActivity.getText(R.string.hive_device_management_147).toString())
                        }
                    }
                }
            }
        }
        // Draws the initial state: number entry open, send inactive, errors and time label hidden.
        refresh()
    }


}
