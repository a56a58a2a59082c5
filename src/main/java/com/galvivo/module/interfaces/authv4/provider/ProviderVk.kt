package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule

interface ProviderVk : HiveModule {
    override fun getHiveModuleName(): String = ProviderVk::class.java.name

    /**
     * The signed-in VK user as the login hands it over.
     */
    data class User(
        val idToken: String?,
        val id: String,
        val name: String?,
        val avatar: String?
    )

    val vkClientId: String?

    /**
     * The listener receives the user, or null with an error message.
     */
    fun login(activity: Activity, listener: (user: User?, error: String?) -> Unit)
}
