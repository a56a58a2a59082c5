/*
 * Holds shared constants: the SDK version string and log tag.
 */
package com.galvivo

internal object Const {
    const val HIVE_SDK_VERSION = "4.25.8.0"
    internal const val TAG = "Hive"
}
