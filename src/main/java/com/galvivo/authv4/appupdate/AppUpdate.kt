/*
 * Picks and runs a Google in-app update flow for a login maintenance notice. appUpdateType turns a
 * type-2 maintenance record into Flexible or Immediate, and launchAppUpdateFlow passes that type
 * to the GoogleInAppUpdate module, reporting the outcome through a listener that is invoked at
 * most once. completeUpdate saves the current app version and a complete state to a property file
 * before acting. When the module later calls back with onDeveloperTriggered, those saved values
 * decide whether a flexible update is replayed or finished. If no module is available, flows
 * report false and completion does nothing.
 */
package com.galvivo.authv4.appupdate

import androidx.annotation.IntDef
import com.galvivo.AuthV4
import com.galvivo.auth.AuthDataInterface
import com.galvivo.base.Android
import com.galvivo.core.PropertyManager
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.GoogleInAppUpdate
import com.galvivo.standalone.HiveLifecycle

object AppUpdate {
    /**
     * Resolved once when the object initializes; it is null when no module is registered under
     * that name or the registered one is not a GoogleInAppUpdate.
     */
    private val googleAppUpdate: GoogleInAppUpdate? = HiveModuleManager.getHiveModule(GoogleInAppUpdate::class.java.name) as? GoogleInAppUpdate

    /**
     * Returns -1 unless type is 2. Otherwise it takes the highest action value across exButtons
     * and the record's own action. The result is Flexible only when that maximum equals DONE's
     * value; any other maximum, higher or lower than DONE, gives Immediate.
     */
    fun appUpdateType(maintenanceInfo: AuthV4.AuthV4MaintenanceInfo): Int {
        var maxAction = -1

        if (maintenanceInfo.type == 2) {
            maintenanceInfo.exButtons?.let { buttons ->
                buttons.forEach {
                    if (maxAction < it.action.value) {
                        maxAction = it.action.value
                    }
                }
            }
            // The record's own action is folded into the maximum here. With null exButtons,
            // maxAction is still -1, so this action alone decides.
            maxAction = when {
                maxAction < maintenanceInfo.action.value -> maintenanceInfo.action.value
                else -> maxAction
            }
            return when (maxAction == AuthV4.AuthV4MaintenanceActionType.DONE.value) {
                true -> AppUpdateType.Flexible
                else -> AppUpdateType.Immediate
            }
        } else {
            return -1
        }
    }

    /**
     * Same rule for a nullable record: a null record gives -1, and a null button or record action
     * counts as -1, so it never raises the maximum.
     */
    fun appUpdateType(maintenanceInfo: AuthDataInterface.AuthMaintenanceInfo?): Int {
        var maxAction = -1

        if (maintenanceInfo?.type == 2) {
            maintenanceInfo?.exButtons?.let { buttons ->
                buttons.forEach {
                    if (maxAction < (it.action?.getValue() ?: -1)) {
                        maxAction = it.action?.getValue() ?: -1
                    }
                }
            }
            maxAction = when {
                maxAction < (maintenanceInfo?.action?.getValue() ?: -1) -> maintenanceInfo?.action?.getValue() ?: -1
                else -> maxAction
            }
            return when (maxAction == AuthV4.AuthV4MaintenanceActionType.DONE.value) {
                true -> AppUpdateType.Flexible
                else -> AppUpdateType.Immediate
            }
        } else {
            return -1
        }
    }

    /**
     * Version and state are written before acting, so that onDeveloperTriggered in a later flow
     * can match the saved state to the running version. A null appVersion is stored as an empty
     * string. RestartUpdate and LaterUpdate only record the state; ImmediateUpdate and any
     * unlisted value complete at once.
     */
    fun completeUpdate(@AppUpdate.CompleteState completeState: Int = AppUpdate.CompleteState.ImmediateUpdate) {
        LoggerImpl.v("AppUpdate, completeUpdate($completeState)")
        prop.set(AppUpdate.keyAppVersion, Android.appVersion ?: "")
        prop.set(AppUpdate.keyCompleteState, "$completeState")
        prop.write()

        when (completeState) {
            AppUpdate.CompleteState.ImmediateUpdate -> {
                googleAppUpdate?.completeUpdate()
            }
            AppUpdate.CompleteState.RestartUpdate,
            AppUpdate.CompleteState.LaterUpdate -> Unit
            else -> googleAppUpdate?.completeUpdate()
        }
    }

    fun launchAppUpdateFlow(@AppUpdate.AppUpdateType appUpdateType: Int, listener: (Boolean) -> Unit) {
        LoggerImpl.v("AppUpdate, startUpdateFlow($appUpdateType)")

        // Local nullable copy: each callback invokes it and then clears it, so at most one result
        // reaches the caller.
        var oneTimeListener: ((Boolean) -> Unit)? = listener
        when (appUpdateType) {
            AppUpdate.AppUpdateType.Flexible,
            AppUpdate.AppUpdateType.Immediate -> Unit
            else -> {
                // The apply block runs on the logger's return value; it only reports false and
                // drops the listener.
                LoggerImpl.w("AppUpdate, startUpdateFlow - invalid appUpdateType: ($appUpdateType)").apply {
                    oneTimeListener?.invoke(false)
                    oneTimeListener = null
                }
                return
            }
        }

        when (googleAppUpdate != null) {
            true -> {
                googleAppUpdate.launchAppUpdateFlow(appUpdateType, object : GoogleInAppUpdate.UpdateFlowListener {
                    override fun onNotAvailable() {
                        oneTimeListener?.invoke(false)
                        LoggerImpl.w("AppUpdate, startUpdateFlow - onNotAvailable.")
                        oneTimeListener = null
                    }

                    override fun onCanceled() {
                        // A canceled Flexible flow still counts as success (true), while a
                        // canceled Immediate flow reports false.
                        oneTimeListener?.invoke(appUpdateType == AppUpdate.AppUpdateType.Flexible)
                        LoggerImpl.w("AppUpdate, startUpdateFlow - onCanceled.")
                        oneTimeListener = null
                    }

                    override fun onDownloading() {
                        // Only Flexible reports success as soon as downloading starts; Immediate
                        // reports nothing here and waits for the download.
                        when (appUpdateType) {
                            AppUpdate.AppUpdateType.Flexible -> {
                                oneTimeListener?.invoke(true)
                                oneTimeListener = null
                            }
                            else -> Unit
                        }
                    }

                    override fun onDownloaded() {
                        when (appUpdateType) {
                            AppUpdate.AppUpdateType.Flexible -> {
                                // The downloaded notice goes through HiveLifecycle before the
                                // listener is told true.
                                HiveLifecycle.onProcessUri("interwork://hive/appupdate/downloaded")
                                oneTimeListener?.invoke(true)
                                oneTimeListener = null
                            }
                            else -> googleAppUpdate.completeUpdate() // NOTE: AppUpdate.AppUpdateType.Immediate 일때만 여기로 들어옴.
                        }
                    }

                    // NOTE prop 에 저장된 appVersion, completeState 를 이용하여 이어서 처리함
                    override fun onDeveloperTriggered() {
                        // These values are written by completeUpdate; they are null if nothing has
                        // been saved yet.
                        val savedAppVersion = prop.get(AppUpdate.keyAppVersion)
                        val savedCompleteState = prop.get(AppUpdate.keyCompleteState)

                        LoggerImpl.v("AppUpdate, startUpdateFlow - onDeveloperTriggered.\n    savedAppVersion: ${savedAppVersion}\n    savedCompleteState: ${savedCompleteState}\n")

                        when (appUpdateType) {
                            AppUpdate.AppUpdateType.Flexible -> {
                                // The saved state is honored only when the saved version equals
                                // the current one, with a null version compared as an empty
                                // string. LaterUpdate replays onDownloaded, so the downloaded
                                // notice fires again. A null state, any other state, or a version
                                // mismatch completes the update immediately.
                                when (savedAppVersion == (Android.appVersion ?: "")) {
                                    true -> {
                                        val intSavedCompleteState = savedCompleteState?.toInt()

                                        when (intSavedCompleteState) {
                                            AppUpdate.CompleteState.LaterUpdate -> {
                                                onDownloaded()
                                            }
                                            AppUpdate.CompleteState.ImmediateUpdate, AppUpdate.CompleteState.RestartUpdate -> {
                                                googleAppUpdate.completeUpdate()
                                            }
                                            else -> {
                                                googleAppUpdate.completeUpdate()
                                            }
                                        }
                                    }
                                    else -> {
                                        googleAppUpdate.completeUpdate()
                                    }
                                }
                            }
                            else -> googleAppUpdate.completeUpdate()
                        }

                    }
                })
            }
            else -> {
                // With no module, the original listener is told false directly, and the later
                // nulling silences any further use.
                listener.invoke(false)
                LoggerImpl.w("AppUpdate, startUpdateFlow - Idp GoogleAppUpdate Error.").apply {
                    oneTimeListener = null
                }
            }
        }
    }

    /**
     * Backing store shared by completeUpdate, which writes it, and onDeveloperTriggered, which
     * reads it, under the two keys below.
     */
    private val prop = PropertyManager.getInstance("HiveAuthV4AppUpdate.dat")
    @IntDef(AppUpdate.CompleteState.ImmediateUpdate,
        AppUpdate.CompleteState.RestartUpdate,
        AppUpdate.CompleteState.LaterUpdate)
    /**
     * Stored as decimal text under keyCompleteState and parsed back with toInt in
     * onDeveloperTriggered.
     */
    annotation class CompleteState {
        companion object {
            const val ImmediateUpdate = 1
            const val RestartUpdate = 2
            const val LaterUpdate = 3
        }
    }
    private const val keyAppVersion = "appVersion"
    private const val keyCompleteState = "completeState"

    @IntDef(AppUpdate.AppUpdateType.Flexible,
        AppUpdate.AppUpdateType.Immediate)
    /**
     * These values are passed unchanged to the module's launchAppUpdateFlow; any other value is
     * rejected before the module is called.
     */
    annotation class AppUpdateType {
        companion object {
            const val Flexible = 0
            const val Immediate = 1
        }
    }
}
