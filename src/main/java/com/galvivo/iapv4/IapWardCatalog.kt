package com.galvivo.iapv4

import android.app.Activity
import android.text.TextUtils
import com.galvivo.IAPV4

/**
 * The local market selection page, shown when the server's page does not load: one link per
 * connected market, each answering `c2s://marketSelectResult?result=<name>` like the server's page,
 * and a cancel link.
 */
internal object IapWardCatalog {
    /** The result name of each market on the selection page. */
    private val resultNames = linkedMapOf(
        IAPV4.IAPV4Type.GOOGLE_PLAYSTORE to "google",
        IAPV4.IAPV4Type.ONESTORE to "onestore",
        IAPV4.IAPV4Type.APPLE_APPSTORE to "apple",
        IAPV4.IAPV4Type.AMAZON_APPSTORE to "amazon",
        IAPV4.IAPV4Type.HUAWEI_APPGALLERY to "huawei",
        IAPV4.IAPV4Type.XIAOMI_APPSTORE to "xiaomi",
        IAPV4.IAPV4Type.VIVO_APPSTORE to "vivo",
        IAPV4.IAPV4Type.OPPO_APPMARKET to "oppo",
        IAPV4.IAPV4Type.SAMSUNG_GALAXYSTORE to "samsung",
        IAPV4.IAPV4Type.HIVE_LEBI to "lebi",
        IAPV4.IAPV4Type.HUAWEI_APPGALLERY_CHINA to "huawei_china"
    )

    fun getShowPaymentLocalHTMLSource(activity: Activity): String {
        val links = StringBuilder()
        resultNames.forEach { (type, name) ->
            val market = IapV4Impl.markets[type.value]
            if (market != null && market !== NotSupportMarket && market.isMarketValueInitialized()) {
                links.append("<li><a href=\"c2s://marketSelectResult?result=").append(name).append("\">")
                    .append(TextUtils.htmlEncode(type.getDisplayName())).append("</a></li>")
            }
        }
        val title = TextUtils.htmlEncode(activity.applicationInfo.loadLabel(activity.packageManager).toString())
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>" +
            "<body><h3>$title</h3><ul>$links</ul>" +
            "<p><a href=\"c2s://marketSelectResult?result=cancel\">Cancel</a></p></body></html>"
    }
}
