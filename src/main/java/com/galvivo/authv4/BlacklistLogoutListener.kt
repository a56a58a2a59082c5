/*
 * Receives the provider logout result after a blacklist error and only writes it to the debug log;
 * no other callback follows.
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.logger.LoggerImpl

internal class BlacklistLogoutListener : AuthV4ProviderAdapter.ProviderLogoutListener {

    override fun onProviderLogoutListener(result: ResultAPI) {
        LoggerImpl.d("[internalConnect] blacklist error, provider logout result : ${result}")
    }
}
