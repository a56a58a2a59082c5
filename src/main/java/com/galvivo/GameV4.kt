/*
 * Declares provider types as a serializable enum with a string value, plus a reverse lookup from
 * that value back to the constant.
 */
package com.galvivo

import androidx.annotation.Keep
import java.io.Serializable

internal object GameV4 {
    @JvmStatic
    val TAG: String = GameV4::class.java.simpleName

    @Keep
    enum class ProviderType(val value: String) : Serializable {
        GOOGLE("GOOGLE"), ;

        companion object {
            private val map = HashMap<String, ProviderType?>().apply {
                ProviderType.values().forEach { put(it.value, it) }
            }

            /**
             * The match is exact and case-sensitive, and an unknown key yields null.
             */
            @JvmStatic
            fun getProviderType(key: String): ProviderType? {
                return map[key]
            }
        }
    }
}
