package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.provision.GetAgreement
import java.util.ArrayList

/**
 * 셋업 중 provision/get-agreement 를 요청한다.
 * 계정 기준으로 약관 동의를 판단하는 설정이면 요청을 건너뛰고 null 을 반환한다.
 */
internal suspend fun setupAgreementFlow(): Triple<ResultAPI, GetAgreement, ArrayList<AuthV4.AuthV4MaintenanceInfo>>? {
    // When agreement is judged per account, the request is skipped and callers get null instead of
    // a Triple.
    if (ConfigurationImpl.isAgreementDetermineBaseAccount) {
        LoggerImpl.v(AuthV4.TAG, "[Setup. Skip, provision/get-agreement 통신]")
        return null
    }
    LoggerImpl.i(AuthV4.TAG, "[Setup. provision/get-agreement 통신]")
    return AuthV4Network.Provision.getAgreement()
}
