/*
 * Loads a cache-backed property file by name. When a context is given, its application context is
 * first stored for core use.
 */
package com.galvivo.base

import android.content.Context
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.PropertyManager

internal class CacheProperty(propertiesFileName: String) : Property(propertiesFileName) {

    override fun loadProperties(context: Context?): com.galvivo.core.Property {

        // When isPrefixFileName is set, the zone value and an underscore are placed before the
        // file name.
        val fullFileName = if (isPrefixFileName) "${Configuration.zone.value}_$propertiesFileName" else propertiesFileName

        context?.run { HiveCoreInitializer.initContext = applicationContext }
        return PropertyManager.getCacheInstance(fullFileName)
    }
}
