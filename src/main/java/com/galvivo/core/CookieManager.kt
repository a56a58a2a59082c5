package com.galvivo.core

import android.net.Uri

/**
 * Cookies of the app's web views.
 */
object CookieManager {
    /**
     * Expires every cookie that the web views hold for [url]'s host.
     */
    fun removeCookie(url: String?) {
        val host = url?.let { Uri.parse(it).host } ?: return
        val cookieManager = android.webkit.CookieManager.getInstance()
        val paths = listOf("/") + Uri.parse(url).encodedPath.orEmpty().split("/").filter { it.isNotEmpty() }
            .runningReduce { acc, segment -> "$acc/$segment" }.map { "/$it" }
        cookieManager.getCookie(url)?.split(";")?.map { it.substringBefore("=").trim() }?.filter { it.isNotEmpty() }?.forEach {
            for (p in paths) {
                cookieManager.setCookie(url, "$it=; Max-Age=0; Path=$p")
                cookieManager.setCookie(url, "$it=; Max-Age=0; Domain=$host; Path=$p")
            }
        }
        cookieManager.flush()
    }
}
