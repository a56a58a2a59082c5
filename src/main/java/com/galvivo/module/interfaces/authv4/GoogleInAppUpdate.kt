package com.galvivo.module.interfaces.authv4

import com.galvivo.module.HiveModule

interface GoogleInAppUpdate : HiveModule {
    override fun getHiveModuleName(): String = GoogleInAppUpdate::class.java.name

    /**
     * Progress of an update flow started with launchAppUpdateFlow.
     */
    interface UpdateFlowListener {
        fun onNotAvailable()
        fun onCanceled()
        fun onDownloading()
        fun onDownloaded()
        fun onDeveloperTriggered()
    }

    fun launchAppUpdateFlow(appUpdateType: Int, listener: UpdateFlowListener)

    /**
     * The listener, if given, receives whether the update could be completed.
     */
    fun completeUpdate(listener: ((Boolean) -> Unit)? = null)
}
