/*
 * Maps country codes to calling codes and offers the distinct calling codes as a sorted list. A
 * picker can then show each code once and preselect the entry for a country. The list is derived
 * from the map's values when the object is first used. The lookup returns a position in that list,
 * so the position identifies a calling code, not a country: several countries share "1" or "7".
 */
package com.galvivo.authv4.devicemanagement.data

import java.util.Locale

/**
 * International calling codes (ITU-T E.164) of the countries, keyed by ISO 3166-1 alpha-2 code,
 * for the phone code choice of the verification screens.
 */
internal object CountryNumber {
    /**
     * Insertion order of the linked map does not matter for the list, which is re-sorted
     * numerically. A string sort would put "212" before "27", while toInt puts it after "98".
     * Every value must parse as an integer or initialization throws. Example lookups: "ru" is
     * uppercased to "RU", maps to "7" and gives index 1. "CA" maps to "1" and gives index 0. An
     * unknown or null country also gives 0, the same entry as "1".
     */
    private val countryNumbers: Map<String, String> = linkedMapOf(
        "US" to "1", "CA" to "1", "PR" to "1", "DO" to "1", "JM" to "1", "TT" to "1", "BS" to "1", "BB" to "1",
        "RU" to "7", "KZ" to "7",
        "EG" to "20", "ZA" to "27", "GR" to "30", "NL" to "31", "BE" to "32", "FR" to "33", "ES" to "34",
        "HU" to "36", "IT" to "39", "RO" to "40", "CH" to "41", "AT" to "43", "GB" to "44", "DK" to "45",
        "SE" to "46", "NO" to "47", "PL" to "48", "DE" to "49", "PE" to "51", "MX" to "52", "CU" to "53",
        "AR" to "54", "BR" to "55", "CL" to "56", "CO" to "57", "VE" to "58", "MY" to "60", "AU" to "61",
        "ID" to "62", "PH" to "63", "NZ" to "64", "SG" to "65", "TH" to "66", "JP" to "81", "KR" to "82",
        "VN" to "84", "CN" to "86", "TR" to "90", "IN" to "91", "PK" to "92", "AF" to "93", "LK" to "94",
        "MM" to "95", "IR" to "98",
        "MA" to "212", "DZ" to "213", "TN" to "216", "LY" to "218", "GM" to "220", "SN" to "221",
        "MR" to "222", "ML" to "223", "GN" to "224", "CI" to "225", "BF" to "226", "NE" to "227",
        "TG" to "228", "BJ" to "229", "MU" to "230", "LR" to "231", "SL" to "232", "GH" to "233",
        "NG" to "234", "TD" to "235", "CF" to "236", "CM" to "237", "CV" to "238", "ST" to "239",
        "GQ" to "240", "GA" to "241", "CG" to "242", "CD" to "243", "AO" to "244", "GW" to "245",
        "SC" to "248", "SD" to "249", "RW" to "250", "ET" to "251", "SO" to "252", "DJ" to "253",
        "KE" to "254", "TZ" to "255", "UG" to "256", "BI" to "257", "MZ" to "258", "ZM" to "260",
        "MG" to "261", "RE" to "262", "ZW" to "263", "NA" to "264", "MW" to "265", "LS" to "266",
        "BW" to "267", "SZ" to "268", "KM" to "269",
        "GI" to "350", "PT" to "351", "LU" to "352", "IE" to "353", "IS" to "354", "AL" to "355",
        "MT" to "356", "CY" to "357", "FI" to "358", "BG" to "359", "LT" to "370", "LV" to "371",
        "EE" to "372", "MD" to "373", "AM" to "374", "BY" to "375", "AD" to "376", "MC" to "377",
        "SM" to "378", "UA" to "380", "RS" to "381", "ME" to "382", "HR" to "385", "SI" to "386",
        "BA" to "387", "MK" to "389", "CZ" to "420", "SK" to "421", "LI" to "423",
        "BZ" to "501", "GT" to "502", "SV" to "503", "HN" to "504", "NI" to "505", "CR" to "506",
        "PA" to "507", "HT" to "509", "BO" to "591", "GY" to "592", "EC" to "593", "PY" to "595",
        "SR" to "597", "UY" to "598",
        "BN" to "673", "PG" to "675", "FJ" to "679", "MN" to "976",
        "HK" to "852", "MO" to "853", "KH" to "855", "LA" to "856", "BD" to "880", "TW" to "886",
        "MV" to "960", "LB" to "961", "JO" to "962", "SY" to "963", "IQ" to "964", "KW" to "965",
        "SA" to "966", "YE" to "967", "OM" to "968", "PS" to "970", "AE" to "971", "IL" to "972",
        "BH" to "973", "QA" to "974", "BT" to "975", "NP" to "977", "TJ" to "992", "TM" to "993",
        "AZ" to "994", "GE" to "995", "KG" to "996", "UZ" to "998"
    )

    /**
     * Each calling code once, in numeric order.
     */
    val uniqueCountryNumber: List<String> = countryNumbers.values.distinct().sortedBy { it.toInt() }

    /**
     * The position in [uniqueCountryNumber] of the calling code of [countryCode] (ISO alpha-2,
     * any case); 0 when the country is unknown.
     */
    fun findCountryNumberIndexFromCountryCode(countryCode: String?): Int =
        countryNumbers[countryCode?.uppercase(Locale.US)]?.let { uniqueCountryNumber.indexOf(it) }?.takeIf { it >= 0 } ?: 0
}
