/*
 * Glide preload listener for one banner image. On success it records the banner's pid and image
 * url in NewsV2Activity.downloadBannerList and asks the open news screen, if there is one, to
 * redraw its banner list; on failure it only logs.
 */
package com.galvivo.promotion.ui.news

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.galvivo.logger.LoggerImpl

/**
 * Marks a banner as downloaded once its image is in the cache, and has the open news screen show
 * it.
 */
internal class PreloadListener(
    private val itemList: ArrayList<BannerList.Banner>,
    private val index: Int
) : RequestListener<Drawable> {

    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        target: Target<Drawable>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        // An index past the end of the list leaves the image unrecorded.
        itemList.getOrNull(index)?.let { banner ->
            NewsV2Activity.downloadBannerList[banner.pid] = banner.image
            NewsV2Activity.getInstance()?.refreshBanners()
        }
        // Returning false lets Glide go on to notify its target as usual.
        return false
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean
    ): Boolean {
        LoggerImpl.w("[NewsV2] banner image preload failed : $model ($e)")
        // False leaves the failure to Glide's normal handling.
        return false
    }
}
