package com.galvivo.ui.common.model

import android.webkit.WebChromeClient
import com.galvivo.core.OauthToken
import com.galvivo.core.webview.SchemeHandler

/**
 * A web page shown over the whole screen with a close button.
 *
 * @param postData sent as the body of a POST when not null; otherwise the page is loaded by GET
 * @param token the token the web view adds for whitelisted pages; null sends none
 */
data class HiveFullscreenViewData(
    val url: String,
    val postData: String?,
    val token: OauthToken?,
    val schemeHandler: SchemeHandler,
    val chromeClient: WebChromeClient?
)
