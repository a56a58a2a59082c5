/*
 * Declares this login provider: a client ID, a login reporting user ID and access token or an
 * error, and logout.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule

interface ProviderWeverse : HiveModule {
    override fun getHiveModuleName(): String = ProviderWeverse::class.java.name

    val weverseClientId: String?

    fun login(activity: Activity, listener: (userId: String?, accessToken: String?, error: String?) -> Unit)

    fun logout()
}
