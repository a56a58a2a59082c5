package com.galvivo.protocol.datastore

import com.galvivo.protocol.UrlManager

/**
 * The signed-in player's value of the data key `key`; answers `data.value`.
 */
class Get : DataStoreRequest() {
    override val url: String
        get() = UrlManager.DataStore.get
}
