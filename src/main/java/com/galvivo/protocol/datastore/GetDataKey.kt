package com.galvivo.protocol.datastore

import com.galvivo.protocol.UrlManager

/**
 * Every player's value of the data key `key`; answers `data.values`, player id to value.
 */
class GetDataKey : DataStoreRequest() {
    override val url: String
        get() = UrlManager.DataStore.getDataKey
}
