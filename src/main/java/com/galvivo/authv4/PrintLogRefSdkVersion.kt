/*
 * Logs the configured reference SDK version under the "Hive" tag, skipping an empty value.
 */
package com.galvivo.authv4

import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl

internal fun printLogRefSDKVersion() {
    ConfigurationImpl.referenceSDKVersion.apply {
        if (this.isNotEmpty()) {
            LoggerImpl.i("Hive", this)
        }
    }
}
