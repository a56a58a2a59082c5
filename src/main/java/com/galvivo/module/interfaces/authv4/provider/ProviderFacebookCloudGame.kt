/*
 * Login provider marker with no calls; it answers to this interface's class name.
 */
package com.galvivo.module.interfaces.authv4.provider

import com.galvivo.module.HiveModule

interface ProviderFacebookCloudGame : HiveModule {
    override fun getHiveModuleName(): String = ProviderFacebookCloudGame::class.java.name
}
