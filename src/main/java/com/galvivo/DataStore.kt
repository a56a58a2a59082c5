package com.galvivo

import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveDataStore

object DataStore {
    private val dataStore by lazy {
        HiveModuleManager.getHiveModule(HiveDataStore::class.java.name) as? HiveDataStore
    }

    private fun getLibraryMissingError(): ResultAPI {
        // Every API falls back to this result, code -13, when no HiveDataStore module was
        // discovered, so callers always get exactly one callback.
        return ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "DataStore library missing.")
    }

    /**
     * DataStore Get API : Get data for the data key
     * @param key ([String]) : Data Key
     * @param listener ([DataStoreGetListener]) : Port for receiving call results
     */

    interface DataStoreGetListener {
        fun onDataStoreGet(result: ResultAPI, data: String?)
    }

    @JvmStatic
    fun get(key: String?, listener: DataStoreGetListener) {
        return if (dataStore != null) {
            // The lazy lookup resolves the module once; if it returns null here, every later call
            // also reports the library as missing.
            dataStore!!.get(key, listener)
        } else {
            listener.onDataStoreGet(getLibraryMissingError(), null)
        }
    }

    /**
     * DataStore GetMyData API : Get data for all data keys of your user
     * @param listener ([DataStoreMyDataListener]) : Port for receiving call results
     */
    interface DataStoreMyDataListener {
        fun onDataStoreMyData(result: ResultAPI, myData: Map<String, String>?)
    }

    @JvmStatic
    fun getMyData(listener: DataStoreMyDataListener) {
        return if (dataStore != null) {
            dataStore!!.getMyData(listener)
        } else {
            // The fallback passes an empty map rather than null, so listeners see a failed result
            // with no entries.
            listener.onDataStoreMyData(getLibraryMissingError(), emptyMap())
        }
    }

    /**
     * DataStore GetUsersData API : Get data for individual data keys of another user
     * @param key ([String]) : Data Key
     * @param listener ([DataStoreUsersDataListener]) : Port for receiving call results
     */

    interface DataStoreUsersDataListener {
        fun onDataStoreUsersData(result: ResultAPI, key: String?, usersData: Map<Long, String>?)
    }

    @JvmStatic
    fun getUsersData(key: String?, listener: DataStoreUsersDataListener) {
        return if (dataStore != null) {
            dataStore!!.getUsersData(key, listener)
        } else {
            // The requested key is echoed back even on failure, so a listener shared across keys
            // can tell which request failed.
            listener.onDataStoreUsersData(getLibraryMissingError(), key, emptyMap())
        }
    }


    /**
     * DataStore Set API : Store data in the data key
     * @param key ([String]) : Data Key
     * @param value ([String]) : Data to be stored
     * @param listener ([DataStoreSetListener]) : Port for receiving call results
     */

    interface DataStoreSetListener {
        fun onDataStoreSet(result: ResultAPI)
    }

    @JvmStatic
    fun set(key: String?, value: String?, listener: DataStoreSetListener) {
        return if (dataStore != null) {
            dataStore!!.set(key, value, listener)
        } else {
            listener.onDataStoreSet(getLibraryMissingError())
        }
    }

    /**
     * DataStore Set API : Multiple data store
     * @param data ([Map]) : Key and value
     * @param listener ([DataStoreSetListener]) : Port for receiving call results
     */
    @JvmStatic
    fun set(data: Map<String, String>, listener: DataStoreSetListener) {
        // Batch writes share the single-key listener type, so one callback reports the result for
        // the whole map.
        return if (dataStore != null) {
            dataStore!!.set(data, listener)
        } else {
            listener.onDataStoreSet(getLibraryMissingError())
        }
    }

}
