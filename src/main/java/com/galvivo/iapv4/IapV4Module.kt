package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName

/**
 * A market module (registered with HiveModuleManager under its market interface name) that hands
 * out the market's implementation.
 */
interface IapV4Module {
    fun getMarketModuleInstance(): BaseMarketAPI

    companion object {
        /**
         * The registered module of the market, or null when no such module is registered or the
         * market has none.
         */
        fun getMarket(type: IAPV4.IAPV4Type): IapV4Module? {
            val moduleName = when (type) {
                IAPV4.IAPV4Type.GOOGLE_PLAYSTORE -> HiveModuleName.IapV4_Market_Google
                IAPV4.IAPV4Type.ONESTORE -> HiveModuleName.IapV4_Market_OneStore
                IAPV4.IAPV4Type.AMAZON_APPSTORE -> HiveModuleName.IapV4_Market_Amazon
                IAPV4.IAPV4Type.SAMSUNG_GALAXYSTORE -> HiveModuleName.IapV4_Market_Samsung
                IAPV4.IAPV4Type.HUAWEI_APPGALLERY -> HiveModuleName.IapV4_Market_Huawei
                IAPV4.IAPV4Type.OPPO_APPMARKET -> HiveModuleName.IapV4_Market_Oppo
                IAPV4.IAPV4Type.VIVO_APPSTORE -> HiveModuleName.IapV4_Market_Vivo
                IAPV4.IAPV4Type.XIAOMI_APPSTORE -> HiveModuleName.IapV4_Market_Xiaomi
                IAPV4.IAPV4Type.HIVE_LEBI -> HiveModuleName.IapV4_Market_Lebi
                IAPV4.IAPV4Type.FACEBOOK_CLOUD_GAME -> HiveModuleName.IapV4_Market_Facebook_CloudGame
                IAPV4.IAPV4Type.HIVESTORE -> HiveModuleName.IapV4_Market_HiveStore
                else -> return null
            }
            return getMarket(moduleName)
        }

        fun getMarket(moduleName: String): IapV4Module? =
            HiveModuleManager.getHiveModule(moduleName) as? IapV4Module
    }
}
