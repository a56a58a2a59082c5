/*
 * Reads the device_mgt_flag entry from configuration metadata and turns its text into true, false,
 * or null when it is absent or unrecognized.
 */
package com.galvivo.authv4

import com.galvivo.Logger
import com.galvivo.core.Configuration

internal fun getDeviceManagementFlag(): Boolean? {
    val metaData = Configuration.metaData
    // Text equal to "null" counts as absent, and orEmpty turns absence into an empty string, which
    // the match below maps to null.
    val mgtFlag = metaData?.opt("device_mgt_flag")?.toString()
        .let { value ->
            if (value != "null") value else null
        }
        .orEmpty()
    Logger.v("[DeviceManagement] getMgtFlag: $mgtFlag")
    // Only these exact spellings count, so "True" or "yes" returns null.
    return when (mgtFlag) {
        "1", "true", "TRUE" -> true
        "0", "false", "FALSE" -> false
        else -> null
    }
}
