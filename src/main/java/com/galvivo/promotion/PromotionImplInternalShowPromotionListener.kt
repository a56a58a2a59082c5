/*
 * Reports a banner's taps and finished loads to the promotion network. A tap first sends a click
 * log, and the link is opened only if that call succeeds with result code 200. The link is split
 * into a Scheme and handed to PromotionImpl on the main thread. A finished load only sends an open
 * log.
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

internal class PromotionImplInternalShowPromotionListener : PromotionViewImageBanner.PromotionViewImageBannerListener {
    override fun onTouch(webViewInfo: PromotionView.WebViewInfo) {
        // The view info is rebuilt from its string form, so its toString must give valid JSON or
        // JSONObject throws here.
        val info = PromotionNetwork.WebViewInfo(JSONObject(webViewInfo.toString()))
        PromotionNetwork.newsLogClickAPI(info) {
            if (it.response.isSuccess) {
                // Both the success flag and result code 200 must hold; any other reply is only
                // logged below.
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
                    for (key in uri.queryParameterNames) {
                        try {
                            // If reading a key throws, the error is printed and that key is left
                            // out, while the other keys are still copied.
                            params[key] = uri.getQueryParameter(key)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    val scheme = Scheme(uri.scheme, uri.host, uri.path, params, uri.toString())
                    // Posting to the main looper makes the scheme handling run on the main thread,
                    // whatever thread delivers the network callback.
                    Handler(Looper.getMainLooper()).post {
                        PromotionImpl.processPromotionScheme(scheme)
                    }
                } else {
                    LoggerImpl.wL("[Promotion::newsLogClick] response failed : " + it.response)
                }
            } else {
                LoggerImpl.wL("[Promotion::newsLogClick] request failed : " + it.response)
            }
        }
    }

    override fun onLoadingComplete(webViewInfo: PromotionView.WebViewInfo) {
        val info = PromotionNetwork.WebViewInfo(JSONObject(webViewInfo.toString()))
        PromotionNetwork.newsLogOpenAPI(info) {
        }
    }

}
