/*
 * Server zones by string; matching is case-sensitive, so "Sandbox" yields REAL.
 */
package com.galvivo.core.configuration

enum class HiveZoneType(val value: String) {
    REAL("real"),
    SANDBOX("sandbox"),
    TEST("test"),
    DEV("dev");

    companion object {
        /** An unknown zone string yields REAL. */
        fun getEnum(value: String): HiveZoneType = values().firstOrNull { it.value == value } ?: REAL
    }
}
