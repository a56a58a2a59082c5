/*
 * Login provider marker with no calls; named by this interface's class.
 */
package com.galvivo.module.interfaces.authv4.provider

import com.galvivo.module.HiveModule

interface ProviderLine : HiveModule {
    override fun getHiveModuleName(): String = ProviderLine::class.java.name
}
