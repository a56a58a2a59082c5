/*
 * Routes host lifecycle, sign-in and Activity events to AnalyticsImpl and RemoteLoggerV2 after
 * registering with both event sources on construction. Initialization passes the device id and
 * analytics id, then syncs transfer readiness with the network state. When it runs depends on
 * ConfigurationImpl.isAgreementDetermineBaseAccount: true means onAgreement, false means
 * onSetupFinished, and onInitializeFinished initializes in either case. Sign-in and sign-out
 * switch the custom user id and concurrent-user reporting.
 */
package com.galvivo.analytics

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.NetworkObserver
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle

class AnalyticsLifeCycle : OnActivityLifecycle(), HiveLifecycle.HiveLifecycleListener {
    init {
        HiveLifecycle.registerHiveLifecycleListeners(this)
        HiveActivity.registerHiveActivityLifecycleListeners(this)
    }

    /**
     * Readiness follows the current network state here and is then updated by onNetworkAvailable.
     */
    private fun analyticsInit(){
        AnalyticsImpl.initialize(HiveLifecycle.account.did, Configuration.analyticsId)
        AnalyticsImpl.setTransferReadyState(HiveLifecycle.networkAvailable)
    }

    /**
     * The agreement funnel log is sent whatever the setting, with or without initialization.
     */
    override fun onAgreement() {
        if (ConfigurationImpl.isAgreementDetermineBaseAccount) {
            analyticsInit()
        }

        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        // Responses are observed from Activity creation until onSignIn detaches the observer.
        NetworkObserver.attach(AnalyticsImpl.networkResponseObserver)
        AnalyticsImpl.onCreate(activity.intent)
    }

    override fun onInitializeFinished() {
        analyticsInit()
        AnalyticsImpl.sendDeviceInfoLog()
    }

    override fun onNetworkAvailable(isAvailable: Boolean) {
        AnalyticsImpl.setTransferReadyState(isAvailable)
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        AnalyticsImpl.onNewIntent(activity, intent)
        RemoteLoggerV2.onNewIntent(activity,intent)
    }

    override fun onPause(activity: Activity) {
        AnalyticsImpl.onPause(activity)
    }

    override fun onResume(activity: Activity) {
        AnalyticsImpl.onResume(activity)
        RemoteLoggerV2.onResume(activity)
    }

    override fun onSetupFinished() {
        if (!ConfigurationImpl.isAgreementDetermineBaseAccount) {
            analyticsInit()
        }

        AnalyticsImpl.sendDeviceInfoLog()
    }

    override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
        // stop observing network responses.
        NetworkObserver.detach(AnalyticsImpl.networkResponseObserver)

        // A non-blank vid wins; otherwise a non-blank uid is used, and if both are blank no custom
        // user id is set.
        AnalyticsImpl.let {
            (hiveAccount.vid.takeIf { str -> !str.isNullOrBlank() }
                ?: hiveAccount.uid.takeIf { str -> !str.isNullOrBlank() })
                ?.run { it.setCustomUserId(this) }
        }

        // send login funnel and activate concurrent user report.
        AnalyticsImpl.let {
            it.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.LOGIN)
            // Reporting started here is stopped in onSignOut.
            it.activateConCurrentUserLog()
        }

        AnalyticsImpl.sendStandardEvent(AnalyticsProviderAdapter.StandardEventType.SIGN_IN)
        AnalyticsImpl.sendDeviceInfoLog()
    }

    override fun onSignOut() {
        AnalyticsImpl.let {
            // Clears the id that onSignIn set.
            it.setCustomUserId(null)
            it.deactivateConcurrentUserLog()
        }

        AnalyticsImpl.sendStandardEvent(AnalyticsProviderAdapter.StandardEventType.SIGN_OUT)
    }

}
