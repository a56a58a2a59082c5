package com.galvivo.module.interfaces

import android.app.Activity
import android.content.Context
import com.galvivo.module.HiveModule

interface GoogleBase : HiveModule {
    override fun getHiveModuleName(): String = GoogleBase::class.java.name

    fun isGooglePlayServicesAvailable(context: Context, show: Boolean, minApkVersion: Int): Boolean

    /**
     * The listener receives the advertising id and whether ad tracking is limited; either may be
     * null when it cannot be read.
     */
    fun getAdvertisingClientInfo(activity: Activity, listener: (String?, Boolean?) -> Unit)
}
