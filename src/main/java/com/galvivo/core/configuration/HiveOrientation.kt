/*
 * Requested screen orientations, each with its lowercase string.
 */
package com.galvivo.core.configuration

enum class HiveOrientation(val value: String) {
    UNDEFINED("undefined"),
    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
    ALL("all");

    /**
     * Matching ignores case, so "Portrait" gives PORTRAIT.
     */
    companion object {
        /** An unknown orientation string yields UNDEFINED. */
        fun getEnum(value: String): HiveOrientation = values().firstOrNull { it.value.equals(value, true) } ?: UNDEFINED
    }
}
