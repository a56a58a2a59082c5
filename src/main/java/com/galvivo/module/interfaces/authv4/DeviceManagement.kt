/*
 * Declares the device management module: checkDevice accepts an optional account and phone
 * details, while show needs a non-null account; both report a single ResultAPI through a Kotlin
 * listener.
 */
package com.galvivo.module.interfaces.authv4

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule
import com.galvivo.standalone.HiveLifecycle.HiveAccount

interface DeviceManagement : HiveModule {
    override fun getHiveModuleName(): String = DeviceManagement::class.java.name

    fun checkDevice(
        activity: Activity,
        account: HiveAccount?,
        disableSubscriptionGuide: Boolean,
        phoneCode: String?,
        phoneNumber: String?,
        signature: String?,
        listener: (hiveResult: ResultAPI) -> Unit
    )

    fun show(
        activity: Activity,
        account: HiveAccount,
        disableSubscriptionGuide: Boolean,
        listener: (hiveResult: ResultAPI) -> Unit
    )
}
