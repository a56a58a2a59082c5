/*
 * Extends GoogleSignInModule rather than HiveModule, adding only its own module name.
 */
package com.galvivo.module.interfaces.authv4.provider

import com.galvivo.module.GoogleSignInModule

interface ProviderGoogleCredentialSignIn : GoogleSignInModule {
    override fun getHiveModuleName(): String = ProviderGoogleCredentialSignIn::class.java.name
}
