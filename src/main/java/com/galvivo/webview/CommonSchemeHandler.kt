/*
 * Routes "hiveclient" URLs to an action chosen by their host. execute() checks scheme and host,
 * then calls one CommonScheme method; only gobrowser and inappbrowser do work, the rest just log.
 * gobrowser URL-decodes the "url" parameter and opens it with an ACTION_VIEW intent, while
 * inappbrowser decodes "url" and an optional "navigation_color" and shows them in InAppBrowser.
 */
package com.galvivo.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.galvivo.ResultAPI
import com.galvivo.core.Logger
import com.galvivo.core.Scheme
import com.galvivo.core.startActivityCatching
import com.galvivo.platformhelper.InAppBrowser
import com.galvivo.platformhelper.InAppBrowserData
import java.net.URLDecoder

class CommonSchemeHandler(val scheme: Scheme, val context: Context) : CommonScheme {
    companion object {
        /**
         * Matched exactly and case-sensitively against the URL's scheme.
         */
        private const val COMMON_SCHEME: String = "hiveclient"
    }

    /**
     * Returns true for any URL with the common scheme, even an unknown host; false for other
     * schemes, a missing scheme or host, or an escaped exception, so the caller can try other
     * handlers.
     */
    fun execute(): Boolean {
        try {
            // A null scheme or host throws into the catch below, which turns it into false.
            val schemeName = scheme.scheme ?: throw IllegalStateException("scheme is null.")
            val host = scheme.host ?: throw IllegalStateException("host is null.")

            if (schemeName != COMMON_SCHEME) {
                return false
            }

            when (host) {
                "gobrowser" -> gobrowser()
                "sendsms" -> sendsms()
                "sharesns" -> sharesns()
                "getpicture" -> getpicture()
                "inappbrowser" -> inappbrowser()
                else -> {
                    Logger.d("[SchemeController] This host($host) is not supported.")
                    // Unknown hosts are still reported as handled.
                    return true
                }
            }

            return true
        } catch (e: Exception) {
            Logger.w("[SchemeController] execute() Exception." + "\nMessage: " + e.message)
            return false
        }
    }

    override fun sendsms() {
        Logger.d("[SchemeController] sendsms(). This is not yet supported.")
    }

    override fun sharesns() {
        Logger.d("[SchemeController] sharesns(). This is not yet supported.")
    }

    override fun getpicture() {
        Logger.d("[SchemeController] getpicture(). This is not yet supported.")
    }

    override fun gobrowser() {
        Logger.d("[SchemeController] gobrowser().")

        try {
            val url = scheme.parameter["url"] ?: throw IllegalStateException("url is null.")

            // URLDecoder turns "%20" and "+" into spaces, so "a%20b+c" becomes "a b c".
            val decodedUrl = URLDecoder.decode(url, Charsets.UTF_8.name())
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(decodedUrl)
            // A missing url or failed launch is only logged here, and execute() still returns
            // true.
            context.startActivityCatching(intent)
        } catch (e: Exception) {
            Logger.w("[SchemeController] gobrowser()" + "\nException: " + e.message)
        }
    }

    override fun inappbrowser() {
        Logger.d("[SchemeController] inappbrowser().")

        val decodedUrl: String?
        try {
            val url = scheme.parameter["url"] ?: throw IllegalStateException("url is null.")
            decodedUrl = URLDecoder.decode(url, Charsets.UTF_8.name())
        } catch (e: Exception) {
            Logger.w("[SchemeController] inappbrowser() decodedUrl parse" + "\nException: " + e.message)
            // Without a usable url nothing is shown, so decodedUrl is always assigned past this
            // point.
            return
        }


        var decodedColor: String? = null
        try {
            val navigationColor = scheme.parameter["navigation_color"]
            if(navigationColor != null ) {
                decodedColor = URLDecoder.decode(navigationColor, Charsets.UTF_8.name())
            } else {
                decodedColor = null
            }

        } catch (e: Exception) {
            // A bad color is logged and decodedColor stays null, so the browser opens without one.
            Logger.w("[SchemeController] inappbrowser() decodedColor parse" + "\nException: " + e.message)
        }

        val inAppBrowserData = InAppBrowserData(
            url = decodedUrl!!,
            navigationColor = decodedColor
        )
        InAppBrowser.show(context, inAppBrowserData, object:InAppBrowser.InAppBrowserListener {
            override fun onInAppBrowser(resultAPI: ResultAPI) {
                Logger.d("[SchemeController] inappbrowser resultAPI = $resultAPI")
            }
        })
    }
}
