/*
 * Small string and byte helpers: a null-or-empty test, lowercase hex in both directions, and
 * Base64 through android.util.Base64, where a failure returns null instead of throwing.
 */
package com.galvivo.core

import android.util.Base64

object StringUtil {
    fun isEmptyString(s: String?): Boolean = s.isNullOrEmpty()

    fun toHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /**
     * Reads two hex digits per byte, so "0aff" gives [10, -1]; an odd last digit is dropped.
     */
    fun toHexByteArray(hex: String): ByteArray = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    fun toBase64Encode(bytes: ByteArray, flags: Int = Base64.NO_WRAP): ByteArray? = try {
        Base64.encode(bytes, flags)
    } catch (e: Exception) {
        null
    }

    fun toBase64Decode(bytes: ByteArray, flags: Int = Base64.DEFAULT): ByteArray? = try {
        Base64.decode(bytes, flags)
    } catch (e: Exception) {
        null
    }

    fun toBase64Decode(text: String, flags: Int = Base64.DEFAULT): ByteArray? = toBase64Decode(text.toByteArray(), flags)
}
