/*
 * Consent screen with a check that gates the active button. The check row, the check icon and the
 * caption each flip isChecked and copy it into isActive. refresh then swaps the check icon and
 * lets the base refresh enable or disable and restyle the active button. The more button forwards
 * to onMore only when the stored listener is an OnPersonalInfoListener.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.authv4.devicemanagement.ui.model.OnPersonalInfoListener
import com.galvivo.core.Logger
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

/**
 * 고유 식별정보 수집 동의 UI
 *
 */
class A2_CollectionPersonalInformationUi(parentActivity: Activity) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a2_collection_personal_information) {

    private var checkLayout: ConstraintLayout? = null

    private var checkButton: AppCompatImageView? = null

    private var checkText: TextView? = null

    private var moreButton: AppCompatImageView? = null

    /**
     * Kept on the object across recreation and mirrored into isActive, so the active button is
     * enabled only while this is checked.
     */
    private var isChecked: Boolean = false

    /**
     * UI 표시
     *
     * @param listener 이벤트 리스너
     */
    fun show(listener: OnPersonalInfoListener?) {
        // Narrows the listener type so onMore can reach it. The base-type show override below is
        // emptied, so this overload is the one that launches.
        super.show(listener)
    }

    /**
     * [더보기], 버튼 클릭 전달
     *
     */
    private fun onMore() {
        (listener as? OnPersonalInfoListener)?.onMore()
    }

    /**
     * Activity Life Cycle - onCreate
     *
     * @param activity Current activity
     * @param savedInstanceState Bundles
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        checkLayout =
            (activity.findViewById<View>(R.id.hive_device_management_check_layout) as ConstraintLayout)
                .apply {
                    // The row, the icon and the caption each flip the same state. Example: when
                    // unchecked, a tap sets isChecked and isActive to true, and refresh shows the
                    // CheckOn icon and the active style.
                    setOnClickListener {
                        Logger.d("[DeviceManagement] $tag - checkButton()")
                        val isChecked = !this@A2_CollectionPersonalInformationUi.isChecked
                        isActive = isChecked
                        this@A2_CollectionPersonalInformationUi.isChecked = isChecked
                        refresh()
                    }
                }
        checkButton =
            (activity.findViewById<View>(R.id.hive_device_management_btn_check) as AppCompatImageView).apply {
                setTouchEffect {
                    Logger.d("[DeviceManagement] $tag - checkButton()")
                    val isChecked = !this@A2_CollectionPersonalInformationUi.isChecked
                    isActive = isChecked
                    this@A2_CollectionPersonalInformationUi.isChecked = isChecked
                    refresh()
                }
            }
        checkText =
            (activity.findViewById<View>(R.id.hive_device_management_sub_title) as TextView).apply {
                setVisibleEffect(1.0f, 0.8f) {
                    Logger.d("[DeviceManagement] $tag - checkText()")
                    val isChecked = !this@A2_CollectionPersonalInformationUi.isChecked
                    isActive = isChecked
                    this@A2_CollectionPersonalInformationUi.isChecked = isChecked
                    refresh()
                }
            }
        moreButton =
            (activity.findViewById<View>(R.id.hive_device_management_btn_more) as AppCompatImageView).apply {
                setTouchEffect {
                    Logger.d("[DeviceManagement] $tag - moreButton()")
                    onMore()
                }
            }
        // Needed because the refresh inside super.onCreate ran before checkButton was assigned, so
        // the icon was not set then.
        refresh()
    }

    /**
     * UI 새로고침
     */
    override fun refresh() {
        if (isShowing) {
            launchActivity?.let { activity ->
                activity.runOnUiThread {
                    // The icon follows isChecked, and the check-on and check-off theme attributes
                    // must resolve to drawables.
                    if (isChecked) {
                        val checkValue = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonCheckOn, checkValue, true)
                        checkButton?.setImageDrawable(ContextCompat.getDrawable(activity, checkValue.resourceId))
                    } else {
                        val checkValue = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonCheckOff, checkValue, true)
                        checkButton?.setImageDrawable(ContextCompat.getDrawable(activity, checkValue.resourceId))
                    }
                    // Replaces the layout-derived isActive from the base onCreate. super.refresh
                    // then posts its styling, which runs at once because this is already the UI
                    // thread.
                    isActive = isChecked
                    super.refresh()
                }
            }
        } else {
            Logger.d("[$tag] refresh, is not showing")
        }
    }

    /**
     * An emptied override: calling show with a base listener type does nothing and launches no
     * activity.
     */
    @Deprecated("Override function", ReplaceWith("show(listener: OnPersonalInfoListener?)"))
    override fun show(listener: OnBaseButtonListener?) {}

}
