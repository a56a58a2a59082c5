/*
 * Reads the host app's package name, version name, version code and label from the package
 * manager, through the context that HiveCoreInitializer holds; every property is computed again on
 * each read, so nothing is cached here.
 */
package com.galvivo.core

import android.content.pm.PackageManager
import android.os.Build

/**
 * The host app as its package manager describes it.
 */
object Product {
    private val context get() = HiveCoreInitializer.initContext

    /**
     * Null when the package manager does not know the app's own package, and then buildVersion
     * falls back to an empty string and appVersionCode to 0.
     */
    private val packageInfo
        get() = try { context.packageManager.getPackageInfo(context.packageName, 0) } catch (e: PackageManager.NameNotFoundException) { null }

    @get:JvmName("appIdentifierValue")
    val appIdentifier: String?
        get() = if (HiveCoreInitializer.isInitContextInitialized()) context.packageName else null

    fun getAppIdentifier(): String? = appIdentifier

    /** The app's version name. */
    val buildVersion: String
        get() = packageInfo?.versionName.orEmpty()

    /**
     * Uses longVersionCode from API 28 on and widens the int versionCode below that.
     */
    val appVersionCode: Long
        get() = packageInfo?.let { if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong() } ?: 0

    val applicationName: String
        get() = context.applicationInfo.loadLabel(context.packageManager).toString()
}
