package com.galvivo.iapv4

import android.webkit.WebView

/**
 * Handed to the Lebi market's WeChat payment with the WebView of the payment page that asked for
 * it, so that the market can report the payment back to that page.
 */
class OnWXPayListenerImpl(val webView: WebView)
