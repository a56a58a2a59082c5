package com.galvivo.ui.common.model

import android.webkit.WebChromeClient
import com.galvivo.core.OauthToken
import com.galvivo.core.webview.SchemeHandler
import com.galvivo.ui.common.view.HiveCustomViewBanner

/**
 * A web page shown in a banner with a navigation bar (HiveCustomViewBanner); fields as in
 * HiveFullscreenViewData.
 */
internal data class HiveCustomViewBannerData(
    val appearance: HiveCustomViewBanner.ViewAppearance,
    val url: String,
    val postData: String?,
    val token: OauthToken?,
    val schemeHandler: SchemeHandler,
    val chromeClient: WebChromeClient?
)
