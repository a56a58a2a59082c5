/*
 * Implements the provider logout callback with an empty body, so nothing is logged and no other
 * listener is called.
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

/** 로그아웃 결과는 사용하지 않는다. */
class ConflictSwitchLogoutListener : AuthV4ProviderAdapter.ProviderLogoutListener {

    override fun onProviderLogoutListener(result: ResultAPI) {
    }
}
