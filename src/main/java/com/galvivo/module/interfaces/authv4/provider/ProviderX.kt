/*
 * Declares this login provider: a client ID and a login whose listener gets user ID, user name and
 * access token, or an error.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule

interface ProviderX : HiveModule {
    override fun getHiveModuleName(): String = ProviderX::class.java.name

    val xClientId: String?

    fun login(
        activity: Activity,
        listener: (userId: String?, userName: String?, accessToken: String?, error: String?) -> Unit
    )
}
