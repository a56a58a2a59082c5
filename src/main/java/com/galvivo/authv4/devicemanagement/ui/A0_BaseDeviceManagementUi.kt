/*
 * Base for the device management screens. show launches the shared host activity with this object
 * as its lifecycle callback. onCreate inflates the given layout, wires the optional close, active
 * and cancel buttons and styles them through refresh. Button taps and back presses go through
 * onClose, onActive and onCancel, which post to the main thread, call the listener, and finish the
 * activity when that call yields null. launchActivity and isShowing hold the host from onCreate to
 * onDestroy, and subclasses extend onCreate after calling super.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.core.Logger
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

/**
 * 디바이스 관리 UI Base
 */
abstract class A0_BaseDeviceManagementUi(
    private val parentActivity: Activity,
    @LayoutRes private val layoutResId: Int
) :
    OnActivityLifecycle() {

    protected val tag: String = this.javaClass.simpleName

    /**
     * Null before onCreate and after onDestroy, so every use goes through a null-safe call.
     */
    protected var launchActivity: Activity? = null

    protected open var listener: OnBaseButtonListener? = null

    /**
     * Enables and styles the active button in refresh; onCreate seeds it from the layout.
     */
    var isActive: Boolean = false
        protected set

    /**
     * Set in onCreate, not in show, and cleared in onDestroy; show and refresh both check it.
     */
    var isShowing: Boolean = false
        protected set

    protected var closeButton: AppCompatImageView? = null

    protected var activeButton: TextView? = null

    protected var cancelButton: TextView? = null

    /**
     * UI 표시
     *
     * @param listener 이벤트 리스너
     */
    open fun show(listener: OnBaseButtonListener? = null) {
        Logger.d("[DeviceManagement] $tag - show()")
        if (!isShowing) {
            this.listener = listener
            val intent = Intent().apply {
                putExtra("hive_ui_activity_child_style", "DeviceManagement")
            }
            // Passes this object as the lifecycle callback, so the host's events come back to the
            // overrides below.
            HiveUiActivity.launch(parentActivity, intent, this)
        }
    }

    /**
     * UI 새로고침
     */
    open fun refresh() {
        Logger.d("[DeviceManagement] $tag - refresh()")
        if (isShowing) {
            launchActivity?.let { activity ->
                activity.runOnUiThread {
                    // Example: when isActive is true, the button is enabled with the ButtonActive
                    // background and FontColorActive text; when false, it is disabled with the
                    // InActive pair.
                    if (isActive) {
                        activeButton?.isEnabled = true
                        val backgroundValue = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonActive, backgroundValue, true)
                        activeButton?.background = ContextCompat.getDrawable(
                            activity,
                            backgroundValue.resourceId
                        )

                        val fontColorValue = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorActive, fontColorValue, true)
                        activeButton?.setTextColor(
                            ContextCompat.getColor(
                                activity,
                                fontColorValue.resourceId
                            )
                        )
                    } else {
                        activeButton?.isEnabled = false
                        val backgroundValue = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonInActive, backgroundValue, true)
                        activeButton?.background = ContextCompat.getDrawable(
                            activity,
                            backgroundValue.resourceId
                        )

                        val fontColorValue = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorInActive, fontColorValue, true)
                        activeButton?.setTextColor(
                            ContextCompat.getColor(
                                activity,
                                fontColorValue.resourceId
                            )
                        )
                    }
                }
            }
        } else {
            Logger.d("[DeviceManagement] $tag - refresh, is not showing")
        }
    }

    /**
     * 종료
     */
    open fun finish() {
        launchActivity?.finish()
    }

    /**
     * 닫기, 버튼 클릭
     */
    open fun onClose() {
        // Posted so the listener runs after the current touch or lifecycle callback returns.
        // finish runs when the listener call yields null, which includes having no listener set.
        // onActive and onCancel follow the same pattern.
        Handler(Looper.getMainLooper()).post {
            listener?.onClose() ?: run {
                finish()
            }
        }
    }

    /**
     * 활성화, 버튼 클릭
     */
    open fun onActive() {
        Handler(Looper.getMainLooper()).post {
            listener?.onActive() ?: run {
                finish()
            }
        }
    }

    /**
     * 작업 취소, 버튼 클릭
     */
    open fun onCancel() {
        Handler(Looper.getMainLooper()).post {
            listener?.onCancel() ?: run {
                finish()
            }
        }
    }

    /**
     * Activity Life Cycle - onCreate
     */
    @CallSuper
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d("[DeviceManagement] $tag - onCreate()")
        launchActivity = activity
        isShowing = true
        // Must come before the lookups. The as? casts leave a field null when the layout lacks
        // that view, so a layout may omit any of the three buttons.
        activity.setContentView(layoutResId)
        //[닫기]
        closeButton = (activity.findViewById<View>(R.id.hive_device_management_button_close) as? AppCompatImageView)
            ?.apply {
                setVisibleEffect(1.0f, 0.8f) {
                    Logger.d("[DeviceManagement] $tag - closeButton()")
                    onClose()
                }
            }
        //[활성화]
        activeButton = (activity.findViewById<View>(R.id.hive_device_management_active_button) as? TextView)
            ?.apply {
                isActive = isEnabled
                setTouchEffect {
                    Logger.d("[DeviceManagement] $tag - activeButton()")
                    onActive()
                }
            }
        //[작업 취소]
        cancelButton = (activity.findViewById<View>(R.id.hive_device_management_cancel_button) as? TextView)
            ?.apply {
                setTouchEffect(Color.argb(117, 255, 255, 255)) {
                    Logger.d("[DeviceManagement] $tag - cancelButton()")
                    onCancel()
                }
            }
        // Dispatches to a subclass refresh, whose own view fields are still null at this point.
        refresh()
    }

    /**
     * Activity Life Cycle - onDestroy
     */
    @CallSuper
    override fun onDestroy(activity: Activity) {
        Logger.d("[DeviceManagement] $tag - onDestroy()")
        // A teardown that came through neither finish nor a recreation counts as a close. The
        // posted onClose runs after the state below is cleared.
        if (!isCalledFinish() && !isRecreated()) {
            onClose()
        }
        isShowing = false
        launchActivity = null
    }

    /**
     * Activity Life Cycle - onConfigurationChanged
     */
    @CallSuper
    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        Logger.d("[DeviceManagement] $tag - onConfigurationChanged()")
        // onCreate then runs again on this same object, so fields such as isActive carry over
        // while the views are looked up afresh.
        activity.recreate()
    }

    /**
     * Activity Life Cycle - onBackPressed
     * @return true: 백버튼 별도 처리, false: 기본 백버튼 처리
     */
    @CallSuper
    override fun onBackPressed(): Boolean {
        Logger.d("[DeviceManagement] $tag - onBackPressed()")
        // Back runs the cancel action, and returning true suppresses the default back handling.
        onCancel()
        return true
    }

}
