/*
 * Completes a custom sign-in once the maintenance check returns; the maintenance info list is
 * unused, and onSignInFinish passes on the maintenance result with the stored player info.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import java.util.ArrayList

/** 계정 메모리 정보를 초기화한 뒤 최종 callback을 호출한다 */
class CustomSignInMaintenanceListener(
    val playerInfo: AuthV4.PlayerInfo?,
    val apiName: String,
    val listener: AuthV4.AuthV4SignInListener
):
    AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(
        result: ResultAPI,
        maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?
    ) {
        AuthV4Account.memoryReset()
        AuthV4Impl.onSignInFinish(result, playerInfo, apiName, listener)
    }
}
