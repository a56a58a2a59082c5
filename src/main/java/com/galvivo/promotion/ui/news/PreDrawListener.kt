package com.galvivo.promotion.ui.news

import android.view.ViewTreeObserver

/**
 * Sizes a banner's badge once its gift icon has been measured; until then the frames are drawn
 * and the listener waits.
 */
internal class PreDrawListener(
    private val holder: NewsV2BannerRecyclerViewAdapter.ItemHolder
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        if (holder.giftImageView.measuredHeight == 0) return true
        val observer = holder.itemView.viewTreeObserver
        if (observer.isAlive) observer.removeOnPreDrawListener(this)
        holder.resizeBadgeLayout()
        // This frame is skipped so the next one draws the new badge size.
        return false
    }
}
