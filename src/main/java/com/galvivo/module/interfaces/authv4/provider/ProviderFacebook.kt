package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import android.net.Uri
import com.galvivo.module.HiveModule

interface ProviderFacebook : HiveModule {
    override fun getHiveModuleName(): String = ProviderFacebook::class.java.name

    /**
     * Opens the share dialog for the content link with the message.
     */
    fun shareDialog(activity: Activity, content: Uri, message: String)
}
