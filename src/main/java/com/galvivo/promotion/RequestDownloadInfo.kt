/*
 * Sends the cpi request at most once per download-info version, or once per account per version
 * when the agreement is based on the account. Every path then sets progressedCpi and calls
 * requestLogin. Only a successful response removes the deferred deep link info and saves the
 * version, so after a failure a later call sends the request again.
 */
package com.galvivo.promotion

import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle

internal suspend fun requestDownloadInfo(isAgreementDetermineBaseAccount: Boolean, authType: String) {
    if(!isAgreementDetermineBaseAccount) {
        if (PromotionImpl.isUpdatedDownloadInfo()) {
            if (PromotionNetwork.cpi(authType, null, false).response.isSuccess) {
                PromotionImpl.removeDeferredDeeplinkInfo()
                PromotionImpl.saveDownloadInfoVersion()
            }
        }
        PromotionImpl.progressedCpi = true
        PromotionImpl.requestLogin()
    }
    else {
        val account = HiveLifecycle.account
        if (PromotionImpl.isUpdatedDownloadInfo()) {
            // A new version clears the list of sent player ids, so every account reports again.
            Property.INSTANCE.removeValue("promotion.sent_cpi_player_id_list")
            Property.INSTANCE.writeProperties()
        }
        // Accounts already in the sent list skip the network call.
        if (PromotionImpl.isSentCpiPlayerId(account.accountId)) {
            PromotionImpl.progressedCpi = true
            PromotionImpl.requestLogin()
        } else {
            if (PromotionNetwork.cpi(authType, account, true).response.isSuccess) {
                PromotionImpl.removeDeferredDeeplinkInfo()
                PromotionImpl.saveDownloadInfoVersion()
                PromotionImpl.saveSentCpiPlayerId(account.accountId)
            }
            PromotionImpl.progressedCpi = true
            PromotionImpl.requestLogin()
        }
    }
}
