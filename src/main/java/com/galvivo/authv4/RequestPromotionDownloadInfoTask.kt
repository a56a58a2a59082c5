/*
 * Wraps one promotion download info request, always passing true.
 */
package com.galvivo.authv4

internal class RequestPromotionDownloadInfoTask {

    suspend operator fun invoke() {
        AuthV4Impl.requestPromotionDownloadInfo(true)
    }
}
