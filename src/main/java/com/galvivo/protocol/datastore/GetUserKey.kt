package com.galvivo.protocol.datastore

import com.galvivo.protocol.UrlManager

/**
 * All data keys of the signed-in player; answers `data.values`, key to value.
 */
class GetUserKey : DataStoreRequest() {
    override val url: String
        get() = UrlManager.DataStore.getUserKey
}
