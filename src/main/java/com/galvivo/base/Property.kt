package com.galvivo.base

import android.content.Context
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.PropertyManager

/**
 * The SDK's key-value settings, kept encrypted in one file per name through core.Property. A
 * prefixed file name carries the server zone, so each zone keeps its own values.
 */
internal open class Property(protected val propertiesFileName: String) {
    protected open val isPrefixFileName: Boolean = true

    open fun loadProperties(context: Context?): com.galvivo.core.Property {
        val fullFileName = if (isPrefixFileName) "${Configuration.zone.value}_$propertiesFileName" else propertiesFileName
        return context?.let { PropertyManager.getInstance(it, fullFileName) } ?: PropertyManager.getInstance(fullFileName)
    }

    private val properties: com.galvivo.core.Property
        get() = loadProperties(null)

    fun getValue(key: String): String? = properties[key]

    fun getValue(key: String, defValue: String): String = properties[key, defValue]

    fun setValue(key: String, value: String?) {
        if (value == null) properties.remove(key) else properties[key] = value
    }

    fun removeValue(key: String) = properties.remove(key)

    fun writeProperties(): Boolean = properties.write()

    fun deletePropertyFile(): Boolean = properties.delete()

    /** The SDK's main settings file; both `Property.INSTANCE.getValue(..)` and `Property.getValue(..)` reach it. */
    companion object INSTANCE : Property("hive.properties")
}
