package com.galvivo.core.webview

import android.net.Uri
import android.webkit.WebView

/**
 * Handles a URL that a web view is about to load; true when it was handled and must not load.
 */
interface SchemeHandler {
    fun handle(view: WebView, uri: Uri): Boolean
}
