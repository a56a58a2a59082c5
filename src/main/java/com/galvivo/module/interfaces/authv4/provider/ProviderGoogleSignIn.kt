/*
 * Same GoogleSignInModule contract, reported under this interface's own class name.
 */
package com.galvivo.module.interfaces.authv4.provider

import com.galvivo.module.GoogleSignInModule

interface ProviderGoogleSignIn : GoogleSignInModule {
    override fun getHiveModuleName(): String = ProviderGoogleSignIn::class.java.name
}
