/*
 * Routes photo-sharing and community-display requests to the social provider registered for the
 * requested type, and relays the provider's result to the caller's listener. Each method logs the
 * call, looks the provider up through SocialV4ProviderAdapter.getInstance, and wraps the caller's
 * listener in the adapter's matching internal listener interface. An unsupported provider type or
 * an absent provider is answered at once with an error ResultAPI passed to the listener, instead
 * of an exception.
 */
package com.galvivo.socialv4

import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.SocialV4.ProviderType
import com.galvivo.SocialV4.SocialV4SharePhotoListener
import com.galvivo.SocialV4.SocialV4ShowCommunityListener
import com.galvivo.SocialV4.ViewType
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveSocialV4
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter.SharePhotoListener
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter.ShowCommunityListener

internal object SocialV4Impl: HiveSocialV4 {
    val TAG: String = SocialV4Impl::class.java.simpleName

    /**
     * Only FACEBOOK is accepted here; any other type, HIVE included, gets a SocialInvalidParam
     * result.
     */
    fun sharePhoto(providerType: ProviderType, listener: SocialV4SharePhotoListener) {
        LoggerImpl.i(
            TAG,
            "Call sharePhoto(providerType: ${providerType.getStringValue()}"
        )

        when (providerType) {
            ProviderType.FACEBOOK -> {
                val provider = SocialV4ProviderAdapter.getInstance(ProviderType.FACEBOOK)
                // getInstance returns null for FACEBOOK until a Facebook adapter has been
                // constructed, because that type is read from the adapter's registration map.
                if (provider != null) {
                    provider.sharePhoto(object : SharePhotoListener {
                        override fun onShare(result: ResultAPI) {
                            listener.onShare(result)
                        }
                    })
                } else {
                    LoggerImpl.d(SocialV4.TAG, "SocialProvider is not initialized.")
                    // Reported as CommonLibraryMissing, so callers can tell an absent Facebook
                    // provider apart from an unsupported provider type.
                    listener.onShare(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Facebook does not exist"))
                }
            }
            else -> {
                LoggerImpl.d(
                    TAG,
                    "sharePhoto() ProviderType($providerType) is not supported"
                )
                listener.onShare(ResultAPI(-2, ResultAPI.Code.SocialInvalidParam))
            }
        }
    }

    /**
     * Only HIVE is accepted; viewType and url go to the provider unchanged, and url may be null.
     */
    override fun showCommunity(providerType: ProviderType, viewType: ViewType, url: String?, listener: SocialV4ShowCommunityListener) {
        LoggerImpl.i(
            TAG,
            "Call showCommunity(providerType: ${providerType.getStringValue()}, viewType: ${viewType.name})"
        )

        when (providerType) {
            ProviderType.HIVE -> {
                val provider = SocialV4ProviderAdapter.getInstance(ProviderType.HIVE)
                if (provider != null) {
                    provider.showCommunity(viewType, url, object : ShowCommunityListener {
                        override fun onShowCommunity(result: ResultAPI) {
                            listener.onShowCommunity(result)
                        }
                    })
                } else {
                    LoggerImpl.w(SocialV4.TAG, "SocialProvider is not initialized.")
                    // Unlike sharePhoto, a missing provider here is reported as
                    // SocialProviderNotInitialized rather than CommonLibraryMissing.
                    listener.onShowCommunity(ResultAPI(-2, ResultAPI.Code.SocialProviderNotInitialized))
                }
            }
            else -> {
                LoggerImpl.d(
                    TAG,
                    "showCommunity() ProviderType($providerType) is not supported"
                )
                listener.onShowCommunity(ResultAPI(-2, ResultAPI.Code.SocialInvalidParam))
            }
        }
    }
}
