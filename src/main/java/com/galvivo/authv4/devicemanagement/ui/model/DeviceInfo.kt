/*
 * Holds a device record read from a JSON object, where any missing key becomes an empty string
 * through optString. Equality and hash use seq alone, so entries that share a seq count as
 * duplicates.
 */
package com.galvivo.authv4.devicemanagement.ui.model

import org.json.JSONObject

internal data class DeviceInfo(
    val seq: String,
    val os: String,
    val deviceModel: String,
    val deviceName: String,
    var addDate: String
) : Comparable<DeviceInfo> {
    constructor(jsonObject: JSONObject) : this(
        jsonObject.optString("seq"),
        jsonObject.optString("os"),
        jsonObject.optString("device_model"),
        jsonObject.optString("device_name"),
        jsonObject.optString("add_date")
    )

    override fun equals(other: Any?): Boolean {
        if (other is DeviceInfo) {
            return other.seq == seq
        }
        return false
    }

    override fun hashCode(): Int {
        return seq.hashCode()
    }

    override fun compareTo(other: DeviceInfo): Int {
        // Dates compare as plain strings, so "9" sorts after "10". Equal dates tie whatever their
        // seq.
        return this.addDate.compareTo(other.addDate)
    }
}
