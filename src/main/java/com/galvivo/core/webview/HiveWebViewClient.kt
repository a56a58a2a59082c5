/*
 * Extends WebViewClient to time page loads, send navigation to the injected SchemeHandler, serve
 * image requests from HiveResourceLoader and handle load errors. onPageStarted stamps each URL in
 * timeLogMap so that onPageFinished can log the elapsed time for the same URL. Both
 * shouldInterceptRequest overloads go through hiveResourceHandle. Main-frame errors from either
 * onReceivedError overload go to mainFrameErrorReload, which either retries without the cache or
 * passes the error to receivedErrorEvent, which subclasses can override.
 */
package com.galvivo.core.webview

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger
import com.galvivo.core.cache.HiveResourceLoader
import java.io.ByteArrayInputStream

abstract class HiveWebViewClient(private val schemeHandler: SchemeHandler) : WebViewClient() {

    private fun getCurrentTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    /**
     * Keyed by the exact URL string, and overwritten on each start; nothing in this class removes
     * an entry.
     */
    private val timeLogMap = mutableMapOf<String, Long>()

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        Logger.d("[HiveWebViewClient] onPageStarted : $url")
        timeLogMap[url] = getCurrentTimeMillis()

        HiveResourceLoader.delayed()

        if (view is HiveWebView) {
            // A URL that isWhitelistDomain rejects gives true, so blacklistDomain(true) is called.
            // Only HiveWebView instances receive this call.
            val isNot = HiveWebView.isWhitelistDomain(url).not()
            view.blacklistDomain(isNot)
        }
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        // If a page started at 1000 ms and finished at 1450 ms, this logs 450 Millis. A finish URL
        // with no stored start, such as one changed by a redirect, logs unknown.
        Logger.d("[HiveWebViewClient] onPageFinished : $url (${timeLogMap[url]?.let { getCurrentTimeMillis() - it } ?: "unknown"} Millis)")
        super.onPageFinished(view, url)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? = hiveResourceHandle(url)

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? = hiveResourceHandle(request.url.toString())

    // Serves image requests from the resource cache when available
    private fun hiveResourceHandle(url: String): WebResourceResponse? {
        // For a URL ending in a.png, the extension is png. An unrecognised extension gives a null
        // MIME type, which the check below treats as not an image.
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

        return when {
            // If the loader returns null, let yields null and the WebView fetches the image
            // itself.
            mimeType?.startsWith("image", true) == true && !url.endsWith("favicon.ico", true) ->
                HiveResourceLoader.loadResourceImmediately(url)?.let { resourceContent ->
                    Logger.d("[HiveWebViewClient] intercept request success: $url ($extension, $mimeType)")
                    WebResourceResponse(mimeType, "utf-8", ByteArrayInputStream(resourceContent))
                }
            else -> null
        }
    }

    override fun onLoadResource(view: WebView, url: String) {
        super.onLoadResource(view, url)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        Logger.w("[HiveWebViewClient] onReceivedSslError errorCode: ${error.primaryError}, failingUrl : ${error.url}")
        super.onReceivedSslError(view, handler, error)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        Logger.d("[HiveWebViewClient] shouldOverrideUrlLoading url : $url")
        // Any exception from the handler is logged and turned into false, so the WebView loads the
        // URL normally.
        return try {
            schemeHandler.handle(view, Uri.parse(url))
        } catch (e: Exception) {
            Logger.w("[HiveWebViewClient] schemeEvent Exception : $e")
            false
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        Logger.d("[HiveWebViewClient] shouldOverrideUrlLoading WebResourceRequest : ${request.url}")
        // Unlike the deprecated overload, this one does not catch exceptions from the handler.
        return schemeHandler.handle(view, request.url)
    }

    @Suppress("DEPRECATION")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        Logger.w("[HiveWebViewClient] onReceivedError \n    errorCode: $errorCode\n    description: $description\n    failingUrl: $failingUrl")
        mainFrameErrorReload(view, errorCode, description, failingUrl)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
        Logger.w("[HiveWebViewClient] onReceivedError \n    request url: ${request?.url}\n    request isForMainFrame: ${request?.isForMainFrame}\n    request headers: ${request?.requestHeaders}\n    error errorCode: ${error?.errorCode}\n    error description: ${error?.description}")
        if (request?.isForMainFrame == true) {
            // A missing error code is reported as -99.
            mainFrameErrorReload(view, error?.errorCode ?: -99, error?.description?.toString(), request.url?.toString())
        } else {
            // The Toast is shown only when core logging is on and the init context has been set.
            if (Logger.coreLogEnable && HiveCoreInitializer.isInitContextInitialized()) {
                Toast.makeText(HiveCoreInitializer.initContext, "onReceivedError in SubFrame(${error?.description.toString()})", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Retries a main frame cache miss once without the cache, otherwise reports the error
    private fun mainFrameErrorReload(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        // After the switch to LOAD_NO_CACHE, this check fails on any later cache miss, so each
        // view retries only once. The view then stays in no-cache mode for later loads.
        if (view.settings.cacheMode == WebSettings.LOAD_DEFAULT && description == "net::ERR_CACHE_MISS") {
            Logger.w("[HiveWebViewClient] Main frame cache miss error, Try no cache reload.")
            view.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            // Loads the failing URL when it is known; otherwise reloads the current page.
            failingUrl?.let { view.loadUrl(it) } ?: view.reload()
        } else {
            receivedErrorEvent(view, errorCode, description, failingUrl)
        }
    }

    /**
     * Does nothing by default. It receives every error that was not retried.
     */
    open fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
    }
}
