/*
 * Runs the code-entry step of changing a phone number, with the masked number, a three-minute
 * countdown, a code input, a resend link and an error line, and it reports submit, resend and
 * customer-support actions to the listener on the main thread. State lives in plain fields that
 * refresh copies into the views on the UI thread, so each setter updates the fields first and then
 * calls refresh. onCreate binds the views and creates and starts the timer once. Each tick updates
 * the clock and the resend state, and when the timer finishes it disables input and raises an
 * error until setTimerReset restarts it. finish cancels the timer.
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
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.core.Logger
import com.galvivo.ui.devicemanagement.model.OnChangeMobilePhoneNo2Listener
import com.galvivo.ui.effect.setVisibleEffect
import kotlin.ReplaceWith

class C11_ChangeMobilePhoneNo2Ui(
    parentActivity: Activity,
    private val hiddenPhoneNumberText: String,
    private val hideCustomerSupport: Boolean,
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c11_change_mobile_phone_no_2) {

    /**
     * Views are nullable rather than lateinit, so timer callbacks and refresh calls made before
     * onCreate binds them fall through the safe calls instead of throwing.
     */
    private var phoneNumber: TextView? = null
    private var timeLimit: TextView? = null
    private var inputText: EditText? = null
    private var resend: TextView? = null
    private var errorMessage: TextView? = null
    private var customerSupport: TextView? = null

    // change-mobile-phone-no 2 : 인증 번호 입력 버튼의 활성 여부(비활성일 때 클릭 이벤트 중지)
    private var isInputAuthCodeActive = true
    /**
     * isError only decides whether errorMessage is visible, and message is its text. A null
     * message falls back to the default string in refresh.
     */
    private var isError = false
    private var message: String? = null
    private var timeTick = ""
    private var countDownTimer: CountDownTimer? = null

    /**
     * 해당 UI의 결과를 수신하기 위한 listener와 함께 해당 UI를 띄웁니다.
     *
     * @param listener 결과를 수신하기 위한 listener
     */
    fun show(listener: OnChangeMobilePhoneNo2Listener?) {
        super.show(listener)
    }

    override fun refresh() {
        super.refresh()
        // When the screen is not showing, the early return leaves the views untouched, but the
        // fields keep their new values for a later refresh.
        if(!isShowing) {
            Logger.d("[$tag] refresh, is not showing")
            return
        }

        launchActivity?.runOnUiThread {
            errorMessage?.text = message ?: launchActivity?.getString(R.string.hive_device_management_120)

            // 오류 시 인증번호 재 입력 상태와 보이도록만!
            if (isError) {
                errorMessage?.visibility = View.VISIBLE
            } else {
                errorMessage?.visibility = View.GONE
            }

            // Input stays disabled after the countdown expires, until setTimerReset sets the flag
            // back to true.
            inputText?.isEnabled = isInputAuthCodeActive
        }
    }

    /**
     * 인증 제한 시간 타이머를 00:00 형태로 리셋 합니다.
     */
    fun setTimerReset() {
        launchActivity?.runOnUiThread {
            // Cancel followed by start restarts the same three-minute timer from full, so a reset
            // does not run two countdowns at once.
            countDownTimer?.cancel()
            countDownTimer?.start()

            // 인증 제한 여부 체크
            isInputAuthCodeActive = true
            // Clearing the text also fires the TextWatcher, which turns the inherited isActive off
            // if it was on.
            inputText?.setText("")
            isError = false

            refresh()
        }
    }

    /**
     * [setError]를 통해 표시할 오류 메시지를 설정하고, 해당 오류 메시지가 정의되지 않은 경우 기본 오류 메시지를 표시하는 함수입니다.
     *
     * @param isError 오류(true) 여부
     * @param message 표시할 오류 메시지
     */
    fun setError(isError: Boolean, message: String? = null) {
        // 재전송 버튼만 활성화!
        if (isError) {
            // Only the error case enables resend; passing false leaves the resend state as it is.
            resendActive(true)
        }
        this.isError = isError
        this.message = message
        refresh()
    }

    /**
     * [setVerifyError]를 통해 표시할 오류 메시지를 설정하고, 해당 오류 메시지가 정의되지 않은 경우 기본 오류 메시지를 표시하는 함수입니다.
     *
     * @param isError 오류(true) 여부
     * @param message 표시할 오류 메시지
     */
    fun setVerifyError(isError: Boolean, message: String? = null) {
        this.isError = isError
        this.message = message
        refresh()
    }

    override fun finish() {
        // The timer is cancelled first so that no later tick or finish callback writes to the
        // views of a finished screen.
        countDownTimer?.cancel()
        super.finish()
    }

    /**
     * 버튼을 클릭하면 [OnChangeMobilePhoneNo2Listener.onActive]가 호출됩니다.
     */
    override fun onActive() {
        // The submitted code is the raw input text, sent under the key "code", and any earlier
        // error line is hidden before the listener is called.
        val code = inputText?.text.toString()
        Bundle().apply {
            putString("code", code)
        }.also { bundle ->
            isError = false
            refresh()
            Handler(Looper.getMainLooper()).post {
                listener?.onActive(bundle)
            }
        }
    }

    /**
     * 해당 버튼을 클릭하면 [OnChangeMobilePhoneNo2Listener.onResend]가 호출됩니다.
     */
    fun onResend() {
        Handler(Looper.getMainLooper()).post {
            (listener as? OnChangeMobilePhoneNo2Listener)?.onResend()
        }
    }

    /**
     * 해당 버튼을 클릭하면 [OnChangeMobilePhoneNo2Listener.onContactCustomerSupport]가 호출됩니다.
     */
    fun onContactCustomerSupport() {
        Handler(Looper.getMainLooper()).post {
            (listener as? OnChangeMobilePhoneNo2Listener)?.onContactCustomerSupport()
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        phoneNumber = (activity.findViewById<View>(R.id.hive_device_management_phone_number) as TextView).apply {
            text = hiddenPhoneNumberText
        }

        timeLimit = (activity.findViewById<View>(R.id.hive_device_management_time_limit) as TextView).apply {
            text = timeTick
        }

        inputText = (activity.findViewById<View>(R.id.hive_device_management_button_input) as EditText).apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Blank input, including input of only spaces, counts as inactive. refresh
                    // runs only when the inherited isActive actually changes, not on every
                    // keystroke.
                    val isActive = !s.isNullOrBlank()
                    if (isActive != this@C11_ChangeMobilePhoneNo2Ui.isActive) {
                        this@C11_ChangeMobilePhoneNo2Ui.isActive = isActive
                        refresh()
                    }
                }
            })
        }

        resend = (activity.findViewById<View>(R.id.hive_device_management_btn_resend) as TextView).apply {
            setVisibleEffect(1.0f, 0.8f) {
                Logger.d("[DeviceManagement] $tag - resend()")
                // Resend is disabled on tap before the listener is notified. The next tick with
                // sec below 150, setError(true) or the timer's finish enables it again.
                resendActive(false)
                onResend()
            }
        }

        errorMessage = (activity.findViewById<View>(R.id.hive_device_management_error_message) as TextView).apply {
            visibility = View.GONE
        }

        customerSupport = (activity.findViewById<View>(R.id.hive_device_management_contact_customer_support) as TextView).apply {
            setVisibleEffect(1.0f, 0.8f) {
                Logger.d("[DeviceManagement] $tag - customerSupport")
                onContactCustomerSupport()
            }
            visibility = if (!hideCustomerSupport) View.VISIBLE else View.GONE
        }

        // The null check keeps a second onCreate call from creating and starting another timer
        // alongside the first.
        if (countDownTimer == null) {
            // 제한 시간 카운트 다운을 위한 timer
            val durationMillis = 1000L * 60L * 3L // 3분 = 3@60s
            countDownTimer = object : CountDownTimer(durationMillis, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // For example, millisUntilFinished 125400 gives sec 125, minute 2 and second
                    // 5, so timeTick becomes "02:05". Values 0 to 9 get a leading zero, so a value
                    // just under 180000 shows as "02:59".
                    val sec = millisUntilFinished / 1000L
                    val secLong = sec % 60
                    val minuteLong = sec / 60
                    val minute: String = if (minuteLong > 9) "$minuteLong" else "0$minuteLong"
                    val second: String = if (secLong > 9) "$secLong" else "0$secLong"
                    timeTick = "$minute:$second"

                    launchActivity?.runOnUiThread {
                        timeLimit?.let { it.text = timeTick }
                    }

                    // 재전송 제한 180초 중 30초 경과 하지 않으면 활성 되지 않도록
                    // 즉 , 180초 - 30초 미만이어야, 150seconds 미만
                    resendActive(sec < 150)
                }

                override fun onFinish() {
                    launchActivity?.let { activity ->
                        activity.runOnUiThread {
                            // On expiry the clock text is replaced by a string resource instead of
                            // "00:00".
                            timeTick = activity.getText(R.string.hive_device_management_122).toString()
                            timeLimit?.let { it.text = timeTick }

                            // 인증 제한 결과, 입력 창 리셋
                            inputText?.setText("")
                            // Input stays disabled until setTimerReset. The setError call below
                            // shows the error line and runs refresh, which applies the disabled
                            // input.
                            isInputAuthCodeActive = false

                            // 입력 창 리셋 후, 재전송 버튼 활성화
                            resendActive(true)
                            setError(true, activity.getText(R.string.hive_device_management_147).toString())
                        }
                    }
                }
            }.also { it.start() }
        }

        refresh()
    }

    /**
     *
     * 재전송 버튼 사용 활성/비활성 함수 입니다.
     *
     * @param active 버튼 사용 여부에 대한 데이터 입니다.
     */
    private fun resendActive(active: Boolean) {
        // Both the enabled state and the text color are set. The color comes from a theme
        // attribute that resolves to a color resource, with separate attributes for active and
        // inactive.
        launchActivity?.let { activity ->
            activity.runOnUiThread {
                resend?.let { it.isEnabled = active }

                val typedValue = TypedValue()
                activity.theme.resolveAttribute(
                    if (active) R.attr.hiveDeviceManagementActiveResendFontColor
                    else R.attr.hiveDeviceManagementInActiveResendFontColor,
                    typedValue,
                    true
                )
                val colorCode = ContextCompat.getColor(activity, typedValue.resourceId)
                resend?.let { it.setTextColor(colorCode) }
            }
        }
    }

    /**
     * Calling this base-typed overload does nothing; the typed show reaches the base
     * implementation through super.
     */
    @Deprecated("Override function", ReplaceWith("show(listener: OnChangeMobilePhoneNo2Listener?)"))
    override fun show(listener: OnBaseButtonListener?) {
    }
}
