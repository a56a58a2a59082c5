package com.galvivo.authv4.google.inappupdate

import android.app.Activity
import com.galvivo.HiveActivity
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.authv4.GoogleInAppUpdate
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * The Play in-app update flow behind [HiveModuleInAppUpdate]. The update types are those of
 * AppUpdate.AppUpdateType, which match Play's AppUpdateType (0 flexible, 1 immediate).
 */
internal class InAppUpdate {
    private val appUpdateManager: AppUpdateManager by lazy {
        AppUpdateManagerFactory.create(HiveActivity.recentActivity)
    }

    /**
     * Reports one of: not available (no update, type not allowed, or Play unreachable), developer
     * triggered (an update of an earlier launch is in progress or already downloaded), canceled,
     * or the download's progress (downloading, then downloaded).
     */
    fun launchAppUpdateFlow(appUpdateType: Int, listener: GoogleInAppUpdate.UpdateFlowListener) {
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            LoggerImpl.v("InAppUpdate, availability: ${info.updateAvailability()}, installStatus: ${info.installStatus()}")
            when {
                info.installStatus() == InstallStatus.DOWNLOADED ||
                        info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS ->
                    listener.onDeveloperTriggered()

                info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(appUpdateType) -> {
                    var downloading = false
                    val stateListener = object : InstallStateUpdatedListener {
                        override fun onStateUpdate(state: InstallState) {
                            when (state.installStatus()) {
                                InstallStatus.DOWNLOADING -> if (!downloading) {
                                    downloading = true
                                    listener.onDownloading()
                                }
                                InstallStatus.DOWNLOADED -> {
                                    appUpdateManager.unregisterListener(this)
                                    listener.onDownloaded()
                                }
                                InstallStatus.CANCELED, InstallStatus.FAILED -> {
                                    appUpdateManager.unregisterListener(this)
                                    listener.onCanceled()
                                }
                                else -> Unit
                            }
                        }
                    }
                    appUpdateManager.registerListener(stateListener)
                    appUpdateManager.startUpdateFlow(info, HiveActivity.recentActivity, AppUpdateOptions.defaultOptions(appUpdateType))
                        .addOnSuccessListener { resultCode ->
                            // The user declined (or the flow failed) before any download began.
                            if (resultCode != Activity.RESULT_OK) {
                                appUpdateManager.unregisterListener(stateListener)
                                listener.onCanceled()
                            }
                        }
                        .addOnFailureListener {
                            appUpdateManager.unregisterListener(stateListener)
                            listener.onNotAvailable()
                        }
                }

                else -> listener.onNotAvailable()
            }
        }.addOnFailureListener {
            LoggerImpl.w("InAppUpdate, getAppUpdateInfo failed: $it")
            listener.onNotAvailable()
        }
    }

    /**
     * Installs a downloaded flexible update (the app restarts); the listener gets whether Play
     * accepted the request.
     */
    fun completeUpdate(listener: ((Boolean) -> Unit)?) {
        appUpdateManager.completeUpdate()
            .addOnSuccessListener { listener?.invoke(true) }
            .addOnFailureListener { listener?.invoke(false) }
    }
}
