/*
 * Logs the step and then returns the network layer's Triple of result, parsed response and
 * maintenance list, without inspecting any of it.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.provision.MetadataInitInteraction
import java.util.ArrayList

/**
 * 셋업 중 /provision/metadata-init-interaction 을 기본 인자로 요청하고 응답을 그대로 반환한다.
 */
internal suspend fun setupMetaDataFlow(): Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
    LoggerImpl.i(AuthV4.TAG, "[Setup. /provision/metadata-init-interaction 통신]")
    return AuthV4Network.Provision.getMetadataInitInteraction()
}
