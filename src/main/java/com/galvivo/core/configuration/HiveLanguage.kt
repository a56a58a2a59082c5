/*
 * Each supported language with the lowercase code in value, such as "ja" or "zh-hant".
 */
package com.galvivo.core.configuration

enum class HiveLanguage(val value: String) {
    LanguageAR("ar"),
    LanguageDE("de"),
    LanguageEN("en"),
    LanguageES("es"),
    LanguageFR("fr"),
    LanguageIN("in"),
    LanguageIT("it"),
    LanguageJA("ja"),
    LanguageKO("ko"),
    LanguagePT("pt"),
    LanguageRU("ru"),
    LanguageTH("th"),
    LanguageTR("tr"),
    LanguageVI("vi"),
    LanguageZHS("zh-hans"),
    LanguageZHT("zh-hant");

    /**
     * Matching is exact and case-sensitive, so "EN" or "zh-Hans" count as unknown and yield
     * English.
     */
    companion object {
        /** An unknown language code yields English. */
        fun getEnum(value: String): HiveLanguage = values().firstOrNull { it.value == value } ?: LanguageEN
    }
}
