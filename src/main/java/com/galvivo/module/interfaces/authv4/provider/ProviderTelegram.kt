/*
 * Declares this login provider: a bot ID and a login whose listener gets id, name and token, or an
 * error.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule

interface ProviderTelegram : HiveModule {
    override fun getHiveModuleName(): String = ProviderTelegram::class.java.name

    val telegramBotId: String?

    fun login(activity: Activity, listener: (id: String?, name: String?, token: String?, error: String?) -> Unit)
}
