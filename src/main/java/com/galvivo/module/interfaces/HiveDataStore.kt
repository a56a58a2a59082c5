/*
 * Module contract keyed by the HiveDataStore class name for key-value data. set takes either one
 * key and value, both nullable, or a map of several pairs, and both forms report to a
 * DataStoreSetListener.
 */
package com.galvivo.module.interfaces

import com.galvivo.DataStore
import com.galvivo.module.HiveModule

interface HiveDataStore : HiveModule {
    override fun getHiveModuleName(): String = HiveDataStore::class.java.name

    fun get(key: String?, listener: DataStore.DataStoreGetListener)

    fun getMyData(listener: DataStore.DataStoreMyDataListener)

    fun getUsersData(key: String?, listener: DataStore.DataStoreUsersDataListener)

    fun set(key: String?, value: String?, listener: DataStore.DataStoreSetListener)

    fun set(data: Map<String, String>, listener: DataStore.DataStoreSetListener)
}
