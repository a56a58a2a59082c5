package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule

interface ProviderSteam : HiveModule {
    override fun getHiveModuleName(): String = ProviderSteam::class.java.name

    /**
     * The listener receives the auth ticket and the Steam ID; either is null or blank on failure.
     */
    fun login(activity: Activity, listener: (ticket: String?, steamId: String?) -> Unit)
}
