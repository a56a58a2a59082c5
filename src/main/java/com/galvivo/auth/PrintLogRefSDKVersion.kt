/*
 * Logs the reference SDK version under the Hive tag and skips the log when the version string is
 * empty.
 */
package com.galvivo.auth

import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl

internal suspend fun printLogRefSDKVersion() {
    // 사용 SDK 버전 정보 출력
    ConfigurationImpl.getReferenceSDKVersion().let { refSDKVersion ->
        if (refSDKVersion.isNotEmpty()) LoggerImpl.i("Hive", refSDKVersion)
    }
}
