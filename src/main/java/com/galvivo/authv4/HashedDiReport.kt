/*
 * Logs a hashed DI lookup result with its value, then hands both unchanged to the caller's
 * listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

internal fun reportHashedDi(
    resultApi: ResultAPI,
    hashedDi: String,
    listener: AuthV4.AuthV4GetHashedDiListener
) {
    LoggerImpl.d("[AuthV4] getHashedDi: $resultApi, \n         hashedDi: $hashedDi")
    listener.onAuthV4GetHashedDi(resultApi, hashedDi)
}
