package com.galvivo.module.interfaces

import com.galvivo.SocialHive
import com.galvivo.module.HiveModule

interface HiveSocial : HiveModule {
    override fun getHiveModuleName(): String = HiveSocial::class.java.name

    fun showHiveDialog(
        hiveDialogType: SocialHive.HiveDialogType,
        vid: String,
        additionalInfo: String?,
        listener: SocialHive.ShowHiveDialogListener
    )

    /**
     * Returns 0 when the dialog was started, a negative code when it was not.
     */
    fun showHiveDialog(subpath: String, listener: SocialHive.ShowHiveDialogDataListener): Int
}
