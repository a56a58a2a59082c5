/*
 * Resolves a registered module as an AuthV4Module from a module name, from another module's name,
 * or from a provider type mapped to a module name. Every lookup ends in
 * HiveModuleManager.getHiveModule. It yields null for an unmapped provider type or for a
 * registered module that is not an AuthV4Module. Implementers expose their provider adapter
 * through providerModuleInstance.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName

internal interface AuthV4Module : HiveModule {

    val providerModuleInstance: AuthV4ProviderAdapter?

    companion object {

        // Maps each listed provider type to its module name; any other type falls to the else
        // branch and returns null, so getProvider reports no module for it.
        private fun getHiveModuleNameFromAuthV4ProviderType(providerType: AuthV4.ProviderType): String? {
            return when (providerType) {
                AuthV4.ProviderType.HIVE -> HiveModuleName.authV4_Provider_Hive_Membership
                AuthV4.ProviderType.FACEBOOK -> HiveModuleName.authV4_Provider_Facebook
                AuthV4.ProviderType.GOOGLE -> HiveModuleName.authV4_Provider_Google_SignIn
                AuthV4.ProviderType.QQ -> HiveModuleName.authV4_Provider_Qq
                AuthV4.ProviderType.VK -> HiveModuleName.authV4_Provider_Vk
                AuthV4.ProviderType.WECHAT -> HiveModuleName.authV4_Provider_WeChat
                AuthV4.ProviderType.SIGNIN_APPLE -> HiveModuleName.authV4_Provider_Apple_SignIn
                AuthV4.ProviderType.LINE -> HiveModuleName.authV4_Provider_Line
                AuthV4.ProviderType.WEVERSE -> HiveModuleName.authV4_Provider_Weverse
                AuthV4.ProviderType.GOOGLE_PLAY_GAMES -> HiveModuleName.authV4_Provider_Google_PlayGames
                AuthV4.ProviderType.HUAWEI -> HiveModuleName.authV4_Provider_Huawei
                AuthV4.ProviderType.STEAM -> HiveModuleName.authV4_Provider_Steam
                AuthV4.ProviderType.X -> HiveModuleName.authV4_Provider_X
                else -> null
            }
        }

        internal fun getProvider(hiveModuleName: String): AuthV4Module? {
            val hiveModule = HiveModuleManager.getHiveModule(hiveModuleName)
            // A module registered under the name but not implementing this interface is treated
            // the same as no module at all.
            if (hiveModule is AuthV4Module) {
                return hiveModule
            }
            return null
        }

        internal fun getProvider(hiveModule: HiveModule): AuthV4Module? {
            // Looks the name up again, so the result is whatever is registered under that name,
            // which need not be the instance passed in.
            return getProvider(hiveModule.hiveModuleName)
        }

        internal fun getProvider(providerType: AuthV4.ProviderType): AuthV4Module? {
            val hiveModuleName = getHiveModuleNameFromAuthV4ProviderType(providerType)
            if (hiveModuleName != null) {
                return getProvider(hiveModuleName)
            }
            return null
        }
    }
}
