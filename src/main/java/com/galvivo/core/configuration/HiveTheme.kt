package com.galvivo.core.configuration

enum class HiveTheme(val value: String) {
    HiveLight("hiveLight"),
    HiveDark("hiveDark");

    /** The value in lower case (Locale.US), e.g. "hivelight". */
    val lowerCaseValue: String
        get() = value.lowercase(java.util.Locale.US)

    companion object {
        /** An unknown theme string yields HiveLight. */
        fun getEnum(value: String): HiveTheme = values().firstOrNull { it.value == value } ?: HiveLight
    }
}
