package com.galvivo.authv4

import com.galvivo.Configuration
import com.galvivo.logger.LoggerImpl

/**
 * 셋업 시 Hive Core / Protocol / SDK 버전을 `"Hive"` 태그로 로그에 남긴다.
 */
internal fun setupLogVersion() {
    // Core and Protocol versions are fixed text. Only the SDK version is read at runtime.
    val msg = "\n\n=== Hive Core Version ===\n" +
            "Hive Core = 25.8.0\n" +
            "Hive Protocol = 25.8.0\n\n" +
            "=== SDK Version ===\n\n" +
            "Hive SDK = ${Configuration.hiveSDKVersion}\n"
    LoggerImpl.i("Hive", msg)
}
