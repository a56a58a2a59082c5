/*
 * Push module marker with no calls; named by this interface's class.
 */
package com.galvivo.module.interfaces.push

import com.galvivo.module.HiveModule

interface FacebookCloudGameA2u : HiveModule {
    override fun getHiveModuleName(): String = FacebookCloudGameA2u::class.java.name
}
