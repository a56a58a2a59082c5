package com.galvivo.core.cache

import android.os.Handler

/**
 * One queued load of [url], answered to [listener] on [handler].
 */
class HiveResourceRequestData(val handler: Handler, val url: String, val listener: HiveResourceLoadingListener?)
