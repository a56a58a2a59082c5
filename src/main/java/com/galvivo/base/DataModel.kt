package com.galvivo.base

import org.json.JSONObject

/**
 * The base of the SDK's data classes that callers receive.
 */
abstract class DataModel {
    /**
     * The public properties as JSON; classes with their own key names override it.
     */
    open fun toJSON(): JSONObject = Android.fieldToJSON(this)
}
