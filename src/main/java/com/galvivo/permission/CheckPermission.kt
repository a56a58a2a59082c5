package com.galvivo.permission

import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import androidx.core.content.ContextCompat
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import com.galvivo.core.HiveCoreInitializer

/**
 * Which of the app's permissions the permission view explains.
 */
@Deprecated(message = "4.16.2, GCPSDK4-906")
object CheckPermission {
    private val STORAGE_PERMISSIONS = setOf(
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
    )

    /** Storage permissions count only once the game enabled them. */
    private var enableRequestStoragePermission = false

    fun setEnableRequestStoragePermission() {
        enableRequestStoragePermission = true
    }

    /** Whether the permission check was already marked done on this device (`auth.is_checked_permission`). */
    val isChecked: Boolean
        get() = Property.INSTANCE.getValue(AuthKeys.IS_CHECKED_PERMISSION).toBoolean()

    /** The dangerous permissions the app's manifest requests that are not granted yet. */
    val shouldShowRationalePermissions: List<String>
        get() {
            val context = HiveCoreInitializer.initContext
            val requested = runCatching {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
            }.getOrNull() ?: return emptyList()
            return requested.filterNotNull().filter { permission ->
                (enableRequestStoragePermission || permission !in STORAGE_PERMISSIONS)
                        && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
                        && runCatching {
                            (context.packageManager.getPermissionInfo(permission, 0).protectionLevel and
                                    PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS
                        }.getOrDefault(false)
            }
        }
}
