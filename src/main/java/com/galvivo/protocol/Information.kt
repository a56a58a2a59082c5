package com.galvivo.protocol

/**
 * Hive Protocol SDK Information
 */
object Information {
    /**
     * Hive Protocol SDK Public Release Version
     */
    const val Version = "25.8.0"
}
