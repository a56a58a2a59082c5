/*
 * Shows the consent-mode dialog and turns the user's choice into one callback on an
 * Analytics.ConsentModeListener. show() passes a listener to ConsentModeUi. On submit, each form's
 * ConsentStatus is collected, the UI is finished, and an empty ResultAPI is reported together with
 * the statuses. On close, the dialog is shown again when consent is required; otherwise a cancel
 * result with an empty list is reported. The privacy-policy link opens through a clear-background
 * HiveUiActivity, which starts an ACTION_VIEW intent and finishes itself when that intent returns.
 */
package com.galvivo.analytics.consentmode.serviceflow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.Analytics
import com.galvivo.ResultAPI
import com.galvivo.analytics.consentmode.ui.ConsentModeUi
import com.galvivo.analytics.consentmode.ui.model.OnConsentModeUiListener
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

class ConsentModeServiceFlow(
    private val activity: Activity,
    private val consentMode: Analytics.ConsentMode
) {
    /**
     * This is created once per flow, so a re-show for required consent reuses the same UI object
     * and the same consent data.
     */
    val consentModeUi = ConsentModeUi(activity, consentMode)

    fun show(isRequire: Boolean = false, listener: Analytics.ConsentModeListener) {
        LoggerImpl.d("[ConsentModeServiceFlow] show()")

        consentModeUi.show(isRequire, object : OnConsentModeUiListener {

            override fun onSubmit(consentMode: Analytics.ConsentMode) {
                // Each status gets its form's provider name and is passed through consent() with
                // the form's retention period before it is collected, so the list keeps formList
                // order.
                val statusList = mutableListOf<Analytics.ConsentMode.ConsentStatus>()
                consentMode.formList.forEach { form ->
                    val status = form.consentStatus
                    status.providerName = form.providerName
                    status.consent(form.retentionPeriod)
                    statusList.add(status)
                }
                // The UI is finished before the listener runs, so the listener sees the dialog
                // already gone.
                consentModeUi.finish()
                listener.onConsentModeDismissed(
                    ResultAPI(),
                    statusList,
                )
            }

            override fun onPrivacyPolicy() {
                openUrl(activity, consentMode.privacyPolicy)
            }

            override fun onClose() {
                if (isRequire) {
                    // A required consent cannot be dismissed, so the form is shown again
                    Handler(Looper.getMainLooper()).post {
                        show(isRequire = true, listener)
                    }
                } else {
                    consentModeUi.finish()
                    listener.onConsentModeDismissed(
                        ResultAPI(-6, ResultAPI.Code.AnalyticsConsentModeCanceled),
                        mutableListOf()
                    )
                }
            }
        })
    }

    private fun openUrl(parentActivity: Activity, url: String) {
        LoggerImpl.d("[ConsentModeServiceFlow] openUrl: $url")
        // A blank URL only logs and opens nothing, and the dialog stays as it is.
        if (url.isBlank()) return

        HiveUiActivity.launch(
            parentActivity,
            Intent().putExtra("hive_ui_clear_background", true),
            object : OnActivityLifecycle() {
                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    // Registration happens inside onCreate because the activity-result API needs
                    // it done before the activity is started. The cast means the launched activity
                    // must be an AppCompatActivity.
                    val register = (activity as AppCompatActivity).registerForActivityResult(
                        object : ActivityResultContract<Uri, Int>() {
                            override fun createIntent(context: Context, input: Uri): Intent {
                                return Intent(Intent.ACTION_VIEW, input)
                            }

                            // Only the raw result code is kept, and any returned intent is
                            // ignored.
                            override fun parseResult(resultCode: Int, intent: Intent?): Int {
                                return resultCode
                            }
                        }
                    ) {
                        LoggerImpl.d("[ConsentModeServiceFlow] openUrl result: $it")
                        // Whatever the result code, the host activity finishes once the viewer
                        // returns.
                        activity.finish()
                    }
                    register.launch(Uri.parse(url))
                }

                override fun onDestroy(activity: Activity) {
                    // A warning is logged when the host is destroyed while isCalledFinish()
                    // reports false.
                    if (!isCalledFinish()) {
                        LoggerImpl.w("[ConsentModeServiceFlow] openUrl customTabs forced destroy.")
                    }
                }
            }
        )
    }
}
