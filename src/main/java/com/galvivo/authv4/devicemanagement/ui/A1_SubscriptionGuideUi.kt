/*
 * Subscription guide screen that adds a product-info popup to the base layout. The question button
 * opens the popup, its close button hides it, and back closes it before falling back to cancel.
 * The open state lives in a field, so onCreate can restore it after the activity is recreated.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.galvivo.authv4.devicemanagement.R
import com.galvivo.core.Logger
import com.galvivo.ui.effect.setVisibleEffect

/**
 * 구독 안내, 심플 UI
 */
class A1_SubscriptionGuideUi(parentActivity: Activity) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a1_subscription_guide) {

    private var popupBoard: ConstraintLayout? = null

    /**
     * Survives the recreation done on configuration change, because onCreate runs again on the
     * same object and reapplies it.
     */
    private var isPopupBoardVisible: Boolean = false

    /**
     * Activity Life Cycle - onCreate
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // 기타 설정
        popupBoard =
            (activity.findViewById<View>(R.id.hive_device_management_popup_board) as ConstraintLayout).apply {
                // Consumes every touch so that taps on the open popup do not reach the views
                // beneath it.
                setOnTouchListener { _, _ -> true }
                visibility = if (isPopupBoardVisible) View.VISIBLE else View.GONE
            }
        //[상품 안내 보기]
        (activity.findViewById<View>(R.id.hive_device_management_button_question) as ImageView).apply {
            setVisibleEffect(1.0f, 0.8f) {
                Logger.d("[DeviceManagement] $tag - questionButton()")
                isPopupBoardVisible = true
                popupBoard?.visibility = View.VISIBLE
            }
        }
        //[닫기]
        (activity.findViewById<View>(R.id.hive_device_management_btn_close) as ImageView).apply {
            setVisibleEffect(1.0f, 0.8f) {
                Logger.d("[DeviceManagement] $tag - questionButton()")
                isPopupBoardVisible = false
                popupBoard?.visibility = View.GONE
            }
        }
    }

    /**
     * Activity Life Cycle - onBackPressed, 작업 취소 버튼 클릭 가능
     *
     * @return true: 백버튼 별도 처리, false: 기본 백버튼 처리
     */
    override fun onBackPressed(): Boolean {
        Logger.d("[DeviceManagement] $tag - onBackPressed()")
        // While the popup is open, back only hides it; otherwise back cancels the screen.
        if (popupBoard != null && popupBoard?.visibility == View.VISIBLE) {
            isPopupBoardVisible = false
            popupBoard?.visibility = View.GONE
        } else {
            onCancel()
        }
        return true
    }

}
