package com.galvivo.authv4

/**
 * 셋업 중 promotions/download 정보를 요청한다(requestPromotionDownloadInfo(false)).
 */
internal suspend fun setupPromotionDownload() {
    // Nothing is returned, so any outcome stays inside requestPromotionDownloadInfo.
    AuthV4Impl.requestPromotionDownloadInfo(
        false,
    )
}
