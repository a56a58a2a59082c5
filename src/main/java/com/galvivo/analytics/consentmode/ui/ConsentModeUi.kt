/*
 * Runs a full-screen consent screen inside a HiveUiActivity that receives this object as its
 * lifecycle callback. show() stores the listener and launches the activity, and onCreate() builds
 * the views and wires the list and buttons. The toggle handlers change the consentStatus of forms
 * in consentMode.formList in place, then refresh() redraws the list and the all-button. Submit
 * hands that same changed consentMode to the listener, and the close paths call
 * listener.onClose(). launchActivity and isShowing are set only between onCreate and onDestroy, so
 * refresh and the detail popups do nothing outside that window.
 */
package com.galvivo.analytics.consentmode.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.galvivo.Analytics
import com.galvivo.analytics.consentmode.R
import com.galvivo.analytics.consentmode.databinding.HiveConsentModeBinding
import com.galvivo.analytics.consentmode.ui.model.OnConsentModeUiListener
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect
import com.galvivo.ui.view.HiveAnimationButton

class ConsentModeUi(
    private val parentActivity: Activity,
    internal val consentMode: Analytics.ConsentMode
) : OnActivityLifecycle() {

    /**
     * Written on every show() call, including one rejected as already showing; read when the
     * screen is built and when back is pressed.
     */
    private var isRequire = false
    private var isShowing = false
    private var launchActivity: Activity? = null
    private var itemAdapter: ConsentModeFormUi? = null
    private var listener: OnConsentModeUiListener? = null

    private lateinit var binding: HiveConsentModeBinding

    fun show(isRequire: Boolean = false, listener: OnConsentModeUiListener) {
        this.isRequire = isRequire

        // A second show() while visible tells the new listener onClose at once and keeps the
        // earlier listener.
        if (isShowing) {
            listener.onClose()
            return
        }

        this.listener = listener
        HiveUiActivity.launch(
            parentActivity,
            Intent().apply {
                putExtra("hive_ui_activity_child_style", "ConsentMode")
                putExtra("hive_ui_clear_background", true)
            },
            this
        )
    }

    fun finish() {
        launchActivity?.finish()
    }

    internal fun onDataUsageCheck(formData: Analytics.ConsentMode.ConsentForm) {
        // The form is matched by providerName in consentMode.formList rather than used directly;
        // if nothing matches, only refresh() runs.
        consentMode.formList.firstOrNull { it.providerName == formData.providerName }?.also { item ->
            when {
                // Toggle rule: a granted data usage is denied; otherwise the main form grants both
                // data usage and personalization, and any other form grants only data usage.
                item.consentStatus.isGrantedDataUsage -> item.consentStatus.denyDataUsage()
                else -> {
                    if (item.isMainForm) {
                        item.consentStatus.grantDataUsage()
                        item.consentStatus.grantPersonalization()
                    } else {
                        item.consentStatus.grantDataUsage()
                    }
                }
            }

            // After the toggle, a main form left without data usage denies both consents on every
            // form, and any other form without data usage also loses its own personalization.
            if (item.isMainForm && !item.consentStatus.isGrantedDataUsage) {
                consentMode.formList.forEach {
                    it.consentStatus.denyDataUsage()
                    it.consentStatus.denyPersonalization()
                }
            } else if (!item.consentStatus.isGrantedDataUsage) {
                item.consentStatus.denyPersonalization()
            }
        }

        refresh()
    }

    /**
     * Ignored when no activity is attached, that is, before onCreate or after onDestroy.
     */
    internal fun onDataUsageDetail(formData: Analytics.ConsentMode.ConsentForm) {
        launchActivity?.also { activity ->
            ConsentModeFormDetailUi(
                activity,
                formData.dataUsageTitle,
                formData.dataUsageDescription
            ).show()
        }
    }

    /**
     * Personalization flips on its own here, without checking the form's data usage.
     */
    internal fun onPersonalizationCheck(formData: Analytics.ConsentMode.ConsentForm) {
        consentMode.formList.firstOrNull { it.providerName == formData.providerName }?.also { item ->
            when {
                item.consentStatus.isGrantedPersonalization -> item.consentStatus.denyPersonalization()
                else -> item.consentStatus.grantPersonalization()
            }
        }

        refresh()
    }

    internal fun onPersonalizationDetail(formData: Analytics.ConsentMode.ConsentForm) {
        launchActivity?.also { activity ->
            ConsentModeFormDetailUi(
                activity,
                formData.personalizationTitle,
                formData.personalizationDescription
            ).show()
        }
    }

    /**
     * If isGrantedAll() is true, both consents are denied on all forms; otherwise all are granted.
     * For example, one form missing personalization leads to granting everything.
     */
    private fun onClickAll() {
        if (isGrantedAll()) {
            consentMode.formList.forEach {
                it.consentStatus.denyDataUsage()
                it.consentStatus.denyPersonalization()
            }
        } else {
            consentMode.formList.forEach {
                it.consentStatus.grantDataUsage()
                it.consentStatus.grantPersonalization()
            }
        }

        refresh()
    }

    private fun onSubmit() {
        listener?.onSubmit(consentMode)
    }

    private fun onClose() {
        listener?.onClose()
    }

    private fun isGrantedAll(): Boolean {
        // find() stops at the first form not fully granted, and `return false` leaves isGrantedAll
        // itself early when a main form lacks data usage. A null result, including for an empty
        // list, means all are granted.
        return consentMode.formList.find {
            if (it.isMainForm && !it.consentStatus.isGrantedDataUsage)
                return false
            !it.consentStatus.isGrantedAll()
        } == null
    }

    private fun refresh() {
        // No views exist until onCreate, so state changes made earlier are only drawn by
        // onCreate's own refresh.
        if (!isShowing) return

        launchActivity?.also { activity ->
            activity.runOnUiThread {
                itemAdapter?.notifyDataSetChanged()

                // When everything is granted the button offers cancel-all, with a colour from the
                // theme attribute; otherwise it offers select-all in the theme's common white.
                if (isGrantedAll()) {
                    binding.hiveConsentModeSubButton.setText(Resource.getString("hive_consent_mode_text_cancel_all"))
                    val value = TypedValue()
                    activity.theme.resolveAttribute(R.attr.hiveConsentModeCancelAllTextColor, value, true)
                    binding.hiveConsentModeSubButton.setTextColor(
                        ContextCompat.getColor(activity, value.resourceId)
                    )
                } else {
                    binding.hiveConsentModeSubButton.setText(Resource.getString("hive_consent_mode_text_click_all"))
                    val value = TypedValue()
                    activity.theme.resolveAttribute(com.galvivo.ui.R.attr.commonWhite, value, true)
                    binding.hiveConsentModeSubButton.setTextColor(
                        ContextCompat.getColor(activity, value.resourceId)
                    )
                }
            }
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        // Set before the views are built so that refresh() and the detail popups can reach the
        // activity.
        launchActivity = activity
        isShowing = true

        binding = HiveConsentModeBinding.inflate(activity.layoutInflater).also {
            activity.setContentView(it.root)

            Util.hideSystemUI(activity.window)

            it.hiveConsentModeTitle.text = consentMode.title

            /**
             * List
             */
            it.hiveConsentModeRecyclerView.also { recycler ->
                itemAdapter = ConsentModeFormUi(activity, this)
                // The adapter is handed this object and reads the same consentMode, so
                // notifyDataSetChanged in refresh() shows the in-place changes.
                recycler.adapter = itemAdapter
                recycler.setHasFixedSize(true)
                recycler.layoutManager = LinearLayoutManager(activity).apply {
                    isAutoMeasureEnabled = false
                }
            }

            /**
             * Button
             */
            it.hiveConsentModeSubButton.setTouchEffect(Color.argb(117, 255, 255, 255)) {
                LoggerImpl.d("[ConsentModeUi] Clicks All Button")
                onClickAll()
            }

            it.hiveConsentModeMainButton.setTouchEffect {
                LoggerImpl.d("[ConsentModeUi] Submit Button")
                onSubmit()
            }

            /**
             * Privacy Policy
             */
            it.hiveConsentModePrivacyPolicy.setVisibleEffect(1f, 0.8f) {
                LoggerImpl.d("[ConsentModeUi] PrivacyPolicy Button")
                listener?.onPrivacyPolicy()
            }

            /**
             * Close Button
             */
            if (isRequire) {
                // In required mode the close button is hidden and disabled, leaving submit as the
                // way forward.
                it.hiveConsentModeButtonClose.visibility = View.GONE
                it.hiveConsentModeButtonClose.isEnabled = false
            } else {
                it.hiveConsentModeButtonClose.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                    override fun onClick() {
                        onClose()
                    }
                })
            }
        }

        // Sets the all-button label and colour to match the starting consent state.
        refresh()
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[ConsentModeUi] onDestroy")
        // onClose() is reported only when neither isCalledFinish() nor isRecreated() is true, so a
        // configuration recreate does not count as closing.
        if (!isCalledFinish() && !isRecreated()) {
            onClose()
        }

        // Cleared so that later toggles skip redrawing and detail requests are ignored.
        isShowing = false
        launchActivity = null
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        LoggerImpl.d("[ConsentModeUi] onConfigurationChanged")
        // The activity is rebuilt on every configuration change, and onCreate inflates a fresh
        // binding from the unchanged consentMode.
        activity.recreate()
    }

    override fun onBackPressed(): Boolean {
        if (!isRequire) {
            onClose()
        }

        // Back is always consumed; in required mode it does nothing at all.
        return true
    }
}
