/*
 * Sends click and open logs for an image banner showing custom contents. On a tap, the click reply
 * must report success and result code 200 before the banner's link is built, parsed into a Scheme
 * and passed to PromotionImpl on the main thread. When loading completes, only an open log is sent
 * and its reply is ignored.
 */
package com.galvivo.promotion

import android.net.Uri
import android.os.Handler
import android.os.Looper

import com.galvivo.core.Scheme
import com.galvivo.logger.LoggerImpl
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.PromotionViewImageBanner

import org.json.JSONObject

internal class PromotionImplShowCustomContentsListener : PromotionViewImageBanner.PromotionViewImageBannerListener {
    override fun onTouch(webViewInfo: PromotionView.WebViewInfo) {
        // The view info goes through JSONObject via its toString text, which must parse as JSON.
        val info = PromotionNetwork.WebViewInfo(JSONObject(webViewInfo.toString()))
        PromotionNetwork.newsLogClickAPI(info) {
            if (it.response.isSuccess) {
                // A failed request or a result code other than 200 only writes a warning, and
                // nothing is opened.
                if (it.response.resultCode == 200) {
                    // Prefer the interwork URL; otherwise build the banner link with click tracking ids
                    val uri = (
                        if (!webViewInfo.bannerDetail?.interworkUrl.isNullOrBlank())
                            webViewInfo.bannerDetail?.interworkUrl
                        else (webViewInfo.bannerDetail?.bannerLink + (
                                if (it.response.tail.isNotBlank())
                                    (if (webViewInfo.bannerDetail?.bannerLink?.contains('?') == true) "&" else "?") +
                                        "cid=" + it.response.id + "&tid=" + it.response.tail
                                else ""
                                ))
                        ).let { Uri.parse(it) }
                    val params = mutableMapOf<String, String>()
                    // With no query string, the loop does nothing and the Scheme gets an empty
                    // map. If the tail was blank, cid and tid are absent.
                    for (key in uri.queryParameterNames) {
                        try {
                            // A key whose value read throws is printed and skipped, so the map may
                            // hold fewer keys than the URI.
                            params[key] = uri.getQueryParameter(key)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    val scheme = Scheme(uri.scheme, uri.host, uri.path, params, uri.toString())
                    // The callback thread is not assumed, so processPromotionScheme is queued on
                    // the main looper.
                    Handler(Looper.getMainLooper()).post {
                        PromotionImpl.processPromotionScheme(scheme)
                    }
                } else {
                    LoggerImpl.wL("[Promotion::newsLogClick(spotCrossPromotionClick)] response failed : " + it.response)
                }
            } else {
                LoggerImpl.wL("[Promotion::newsLogClick(spotCrossPromotionClick)] request failed : " + it.response)
            }
        }
    }

    override fun onLoadingComplete(webViewInfo: PromotionView.WebViewInfo) {
        val info = PromotionNetwork.WebViewInfo(JSONObject(webViewInfo.toString()))
        // The callback is empty, so a failed open log goes unnoticed.
        PromotionNetwork.newsLogOpenAPI(info) {
        }
    }

}
