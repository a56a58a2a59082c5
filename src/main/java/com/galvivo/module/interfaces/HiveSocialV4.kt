/*
 * Declares the social call that shows a community page for a provider and view type, answering
 * through a listener.
 */
package com.galvivo.module.interfaces

import com.galvivo.SocialV4
import com.galvivo.module.HiveModule

interface HiveSocialV4 : HiveModule {
    override fun getHiveModuleName(): String = HiveSocialV4::class.java.name

    fun showCommunity(
        providerType: SocialV4.ProviderType,
        viewType: SocialV4.ViewType,
        url: String?,
        listener: SocialV4.SocialV4ShowCommunityListener
    )
}
