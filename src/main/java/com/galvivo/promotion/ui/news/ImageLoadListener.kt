package com.galvivo.promotion.ui.news

import android.graphics.Bitmap
import android.view.ViewGroup
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.galvivo.logger.LoggerImpl

/**
 * Gives a banner item the height of its image at the list's width, so the whole image shows.
 * For example an image of 600 x 200 in a list 1200 px wide makes the item 400 px high.
 */
internal class ImageLoadListener(
    private val params: ViewGroup.MarginLayoutParams,
    private val adapter: NewsV2BannerRecyclerViewAdapter
) : RequestListener<Bitmap> {

    override fun onResourceReady(
        resource: Bitmap,
        model: Any,
        target: Target<Bitmap>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        if (resource.width > 0 && adapter.parentWidth > 0) {
            params.height = adapter.parentWidth * resource.height / resource.width
        }
        return false
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Bitmap>,
        isFirstResource: Boolean
    ): Boolean {
        LoggerImpl.w("[NewsV2] banner image load failed : $model ($e)")
        return false
    }
}
