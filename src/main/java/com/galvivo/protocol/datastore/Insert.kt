package com.galvivo.protocol.datastore

import com.galvivo.protocol.UrlManager

/**
 * Stores the key-value pairs of `values` for the signed-in player, replacing earlier values.
 */
class Insert : DataStoreRequest() {
    override val url: String
        get() = UrlManager.DataStore.insert
}
