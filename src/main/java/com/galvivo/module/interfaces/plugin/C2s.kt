/*
 * Plugin module with no calls; its name is this interface's class.
 */
package com.galvivo.module.interfaces.plugin

import com.galvivo.module.HiveModule

interface C2s : HiveModule {
    override fun getHiveModuleName(): String = C2s::class.java.name
}
