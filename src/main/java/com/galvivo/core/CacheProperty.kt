package com.galvivo.core

/**
 * A [Property] kept in the app's cache folder.
 */
class CacheProperty(fileName: String, fixedKey: Boolean = false) :
    Property(fileName, HiveCoreInitializer.initContext.cacheDir.path + "/hive", fixedKey)
