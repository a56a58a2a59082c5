package com.galvivo.authv4

/**
 * 셋업 중 provision/download 를 요청하고 완료까지 대기한다.
 */
internal suspend fun setupProvisionDownload() {
    // Nothing is returned, so failures never reach setup through this function.
    AuthV4Impl.requestProvisionDownload()
}
