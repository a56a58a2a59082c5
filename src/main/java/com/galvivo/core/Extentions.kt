/*
 * Extension helpers used across the core module: activity launches that log and report failures
 * instead of throwing, a context with a copied configuration for activities, reading a serialized
 * map from bytes, null-aware JSON field reads, structural JSON comparison, and 16-byte UUID
 * conversion. The helpers share no state. Failures are caught with runCatching, logged through
 * Logger.coreLog, and then turned into null, false or a callback. The two similar functions call
 * each other to descend into nested objects and arrays.
 */
package com.galvivo.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID

///////////////////////////////////////////////////////////////////////////
// Context
///////////////////////////////////////////////////////////////////////////

fun Context.startActivityCatching(intent: Intent, function: ((Throwable) -> Unit)? = null) {
    // Any Throwable from the launch, such as no activity matching the intent, is logged as a
    // warning and handed to the optional callback. Nothing is rethrown, so callers learn of a
    // failure only through that callback.
    runCatching { startActivity(intent) }.onFailure { throwable ->
        Logger.coreLog("startActivityCatching exception: $throwable", Logger.LogType.Warning)
        function?.invoke(throwable)
    }
}

@Suppress("DEPRECATION")
fun Activity.startActivityForResultCatching(intent: Intent, requestCode: Int, function: ((Throwable) -> Unit)? = null) {
    // Same contract as startActivityCatching, but using the request-code launch so the result
    // comes back to this activity.
    runCatching { startActivityForResult(intent, requestCode) }.onFailure { throwable ->
        Logger.coreLog("startActivityForResultCatching exception: $throwable", Logger.LogType.Warning)
        function?.invoke(throwable)
    }
}

/**
 * Activity使用的ResourceContext
 */
fun Activity.getResourceContext(): Context {
    // Copying the configuration keeps the returned context independent of the activity's own
    // Configuration instance.
    return createConfigurationContext(Configuration(resources.configuration))
}

///////////////////////////////////////////////////////////////////////////
// ByteArray
///////////////////////////////////////////////////////////////////////////

fun <K, V> ByteArray.toMutableMap(): Map<K, V>? {
    return runCatching {
        // Reads exactly one object with Java serialization. If it is not a map the safe cast
        // yields null, and any read error is logged and also gives null. Only the map type is
        // checked here, not the key and value types.
        ObjectInputStream(ByteArrayInputStream(this)).use { objectInputStream ->
            objectInputStream.readObject() as? MutableMap<K, V>
        }
    }.onFailure { throwable ->
        Logger.coreLog("ByteArray.toMutableMap() exception\n${throwable.message}")
    }.getOrNull()
}

///////////////////////////////////////////////////////////////////////////
// JSONObject
///////////////////////////////////////////////////////////////////////////

fun JSONObject.optStringOrNull(name: String): String? {
    // Missing keys and JSON null both give null; any other value is stringified, so a number 5
    // yields "5".
    return if (opt(name) != null && opt(name) != JSONObject.NULL) opt(name)?.toString() else null
}

fun JSONObject.optBooleanOrNull(name: String): Boolean? {
    // Accepts a Boolean or a string in any case, so "TRUE" gives true, while 1, "yes" or a missing
    // key give null.
    return when (opt(name)?.toString()?.lowercase(Locale.ROOT)) {
        "true" -> true
        "false" -> false
        else -> null
    }
}

/**
 * Two objects match when they have the same key count and every key's value matches, recursing
 * into nested objects and arrays.
 */
fun JSONObject.similar(other: Any?): Boolean {
    // Any exception while comparing ends as false rather than propagating.
    return runCatching {
        other is JSONObject
                && length() == other.length()
                && keys().asSequence().all {
            // all and runCatching are inline, so this return leaves similar itself with false as
            // soon as a key is missing on the other side.
            if (!other.has(it)) return false
            val leftAny = get(it)
            val rightAny = other.get(it)
            // Numbers compare by double value, so an Int 1 and a Double 1.0 match.
            return@all when {
                leftAny is JSONObject -> leftAny.similar(rightAny)
                leftAny is JSONArray -> leftAny.similar(rightAny)
                // Need to compare numerical numbers by using Double
                leftAny is Number && rightAny is Number -> leftAny.toDouble() == rightAny.toDouble()
                else -> leftAny == rightAny
            }
        }
    }.getOrDefault(false)
}

///////////////////////////////////////////////////////////////////////////
// JSONArray
///////////////////////////////////////////////////////////////////////////

fun JSONArray.similar(other: Any?): Boolean {
    return runCatching {
        // Arrays match element by element in order, so [1,2] and [2,1] differ.
        other is JSONArray
                && this.length() == other.length()
                && (0 until this.length())
            .all {
                val leftAny = get(it)
                val rightAny = other.get(it)
                return@all when {
                    // Plain equality is tried first and settles equal elements before the
                    // type-specific checks.
                    leftAny == rightAny -> true
                    leftAny is JSONObject -> leftAny.similar(rightAny)
                    leftAny is JSONArray -> leftAny.similar(rightAny)
                    // Need to compare numerical numbers by using Double
                    leftAny is Number && rightAny is Number -> leftAny.toDouble() == rightAny.toDouble()
                    else -> leftAny == rightAny
                }
            }
    }.getOrDefault(false)
}

///////////////////////////////////////////////////////////////////////////
// UUID
///////////////////////////////////////////////////////////////////////////

fun UUID.asBytes(): ByteArray = ByteBuffer.wrap(ByteArray(16)).apply {
    // ByteBuffer writes big-endian by default, so the most significant half fills bytes 0 to 7 and
    // the least significant half fills bytes 8 to 15.
    putLong(mostSignificantBits)
    putLong(leastSignificantBits)
}.array()

/**
 * Arguments evaluate left to right, so the first eight bytes become the most significant bits.
 * Fewer than 16 bytes throws BufferUnderflowException, and bytes past 16 are ignored.
 */
fun ByteArray.asUuid(): UUID = ByteBuffer.wrap(this).run { UUID(long, long) }
