/*
 * A RecyclerView adapter that lists news banners with one footer row at the end. When a banner's
 * pid is missing from NewsV2Activity.downloadBannerList, its row is collapsed to zero height and
 * its position is saved in notDownloadIndex. The footer shows a refresh button only while that
 * list is non-empty. Tapping refresh preloads those images, clears the list and rebinds every row.
 * Visible banners load their image with Glide, can show a gift icon and a badge, and pass taps to
 * OnItemClickListener with the adapter position.
 */
package com.galvivo.promotion.ui.news

import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.Target
import com.galvivo.promotion.R
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect

/**
 * A null mItemList gives zero rows. Otherwise there are size + 1 rows, and the last one is the
 * footer.
 */
internal class NewsV2BannerRecyclerViewAdapter(
    private val activity: Activity,
    private val mItemList: ArrayList<BannerList.Banner>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Stays null until setOnItemClickListener is called, and taps are ignored until then.
     */
    private var itemClickListener: OnItemClickListener? = null
    fun setOnItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    /**
     * Taken from the parent each time a holder is created. It reads 0 if the parent has not been
     * laid out yet.
     */
    var parentWidth = 0
        private set
    /**
     * View type 0 is a banner row and 1 is the footer row. getItemViewType decides which one a
     * position gets.
     */
    private var TYPE_ITEM = 0
    private val TYPE_FOOTER = 1
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        parentWidth = parent.width
        return if (viewType == TYPE_ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.promotion_news_banner_item,
                parent,
                false
            )
            ItemHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.promotion_news_banner_footer_item,
                parent,
                false
            )
            FooterHolder(view)
        }
    }

    // Positions whose banner image has not been downloaded yet
    private var notDownloadIndex: ArrayList<Int> = ArrayList()
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            val point = Util.getScreenSize(activity)
            val params = holder.layout.layoutParams as ViewGroup.MarginLayoutParams
            // Only the first banner gets a top margin of screen height times a percentage. For
            // example, 1920 px × 0.05 gives a 96 px margin.
            if (position == 0) {
                val marginTop = Util.getFloat(activity, "promotion_news_banner_item_marginTop_percent")
                params.setMargins(0, (point.y * marginTop).toInt(), 0, 0)
            } else {
                params.setMargins(0, 0, 0, 0)
            }
            if (mItemList != null) {
                // An undownloaded banner is collapsed and its position is recorded, and binding
                // stops before the image, gift and badge are touched. Each bind of such a position
                // appends it again.
                if (!NewsV2Activity.downloadBannerList.containsKey(mItemList[position].pid)) {
                    params.height = 0
                    notDownloadIndex.add(position)
                    return
                }
                holder.layout.visibility = View.VISIBLE
                // A blank image URL skips the load, so the view keeps whatever it showed before.
                if (mItemList[position].image.isNotBlank()) {
                    Glide.with(activity).asBitmap().load(mItemList[position].image)
                        .override(Target.SIZE_ORIGINAL)
                        .listener(ImageLoadListener(params, this@NewsV2BannerRecyclerViewAdapter))
                        .into(holder.itemImageView)
                }
                // A null gift list leaves the gift icon's visibility unchanged. The same happens
                // for a listed pid when navigation is null or has a blank icon URL.
                if (NewsV2Activity.getGiftPidList() != null) {
                    if (NewsV2Activity.getGiftPidList()!!.contains(mItemList[position].pid)) {
                        if (NewsV2Activity.navigation != null && NewsV2Activity.navigation!!.giftBoxIconUrl.isNotBlank()) {
                            holder.giftImageView.visibility = View.VISIBLE
                            Glide.with(activity)
                                .load(NewsV2Activity.navigation!!.giftBoxIconUrl)
                                .into(holder.giftImageView)
                        }
                    } else {
                        holder.giftImageView.visibility = View.INVISIBLE
                    }
                }
                if (mItemList[position].badge == null) {
                    holder.badgeLayout.visibility = View.INVISIBLE
                } else {
                    val badge: BannerList.Badge? = mItemList[position].badge
                    // Both "shutdown" and any unknown type use the time icon. Only "gift" gets its
                    // own icon.
                    when(badge!!.type) {
                        "shutdown" -> holder.badgeImageView.setImageResource(R.drawable.promotion_news_v2_badge_time_icon)
                        "gift" -> holder.badgeImageView.setImageResource(R.drawable.promotion_news_v2_badge_gift_icon)
                        else -> holder.badgeImageView.setImageResource(R.drawable.promotion_news_v2_badge_time_icon)
                    }
                    holder.badgeTextView.text = badge.title
                    holder.badgeLayout.visibility = View.VISIBLE
                    // If the gift icon has no measured height yet, a PreDrawListener for this
                    // holder is added before the row's next draw. When it is already measured,
                    // nothing is registered.
                    if(holder.giftImageView.measuredHeight == 0) {
                        holder.itemView.viewTreeObserver.addOnPreDrawListener(PreDrawListener(holder))
                            return
                    }
                }
            }
        } else if (holder is FooterHolder) {
            val point = Util.getScreenSize(activity)
            val params = holder.layout.layoutParams as ViewGroup.MarginLayoutParams
            // Footer height and bottom margin are fractions of screen height. For example, 1920 px
            // × 0.1 gives 192 px.
            val itemHeight = Util.getFloat(activity, "promotion_news_banner_footer_item_height_percent")
            params.height = (point.y * itemHeight).toInt()
            val marginTop = Util.getFloat(activity, "promotion_news_banner_item_marginTop_percent")
            params.setMargins(0, 0, 0, (point.y * marginTop).toInt())
            var totalSize = 0
            for ((_, value) in NewsV2Activity.bannerLists) {
                totalSize += value.bannerList.size
            }
            // This only reflects positions collapsed by banner binds that ran before this footer
            // bind.
            holder.layout.visibility = if (notDownloadIndex.isEmpty()) View.INVISIBLE else View.VISIBLE
            // Each recorded position is preloaded with the memory cache skipped and the source
            // data kept in the disk cache. Then the list is cleared, and notifyDataSetChanged
            // rebinds every row so that collapsed rows check downloadBannerList again.
            holder.refreshButton.setTouchEffect(Color.argb(66, 0, 0, 0)) {
                for (idx in notDownloadIndex) {
                    if (mItemList != null) {
                        Glide.with(activity).load(mItemList[idx].image).skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .listener(PreloadListener(mItemList, idx)).preload()

                    }
                }
                notDownloadIndex.clear()
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The row just past the last banner is the footer. With a null list, getItemCount is 0, so the
     * fallback is never reached.
     */
    override fun getItemViewType(position: Int): Int {
        return if (mItemList != null) {
            if (position == mItemList.size) TYPE_FOOTER else TYPE_ITEM
        } else {
            TYPE_ITEM
        }
    }

    override fun getItemCount(): Int {
        return if (mItemList != null) {
            mItemList.size + 1
        } else {
            0
        }
    }

    /**
     * Holds one banner row's views. It also sizes the badge from the gift icon and sends taps on
     * the banner image to the click listener.
     */
    internal inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val layout: ConstraintLayout = itemView.findViewById(R.id.bannerItem_layout)
        internal val itemImageView: AppCompatImageView = itemView.findViewById(R.id.promotion_news_banner_item_imageView)
        internal val giftImageView: AppCompatImageView = itemView.findViewById(R.id.promotion_news_banner_item_gift_imageView)
        internal val badgeLayout: ConstraintLayout = itemView.findViewById(R.id.promotion_news_banner_item_badge_layout)
        internal val badgeImageView: AppCompatImageView = itemView.findViewById(R.id.promotion_news_banner_item_badge_icon_image)
        internal val badgeTextView: TextView = itemView.findViewById(R.id.promotion_news_banner_item_badge_text)
        internal val badgeSpaceLeft: Space = itemView.findViewById(R.id.promotion_news_banner_badge_marginLeft)
        internal val badgeSpaceBottom: Space = itemView.findViewById(R.id.promotion_news_banner_badge_marginBottom)

        /**
         * Reference heights for each device class. Only their ratios to the gift icon height are
         * used.
         */
        private val TABLET_GIFT_ICON_HEIGHT = 52f
        private val TABLET_BADGE_LAYOUT_HEIGHT = 28f
        private val TABLET_BADGE_FONT_HEIGHT = 12f
        private val MOBILE_GIFT_ICON_HEIGHT = 32f
        private val MOBILE_BADGE_LAYOUT_HEIGHT = 20f
        private val MOBILE_BADGE_FONT_HEIGHT = 9f

        // Scales the badge layout and its text in proportion to the gift icon height
        fun resizeBadgeLayout() {
            // Worked example on mobile with a 64 px gift icon: badge height is 64 × 20 / 32 = 40
            // px, and text is 64 × 9 / 32 = 18 px. On tablet with 104 px, the badge is 104 × 28 /
            // 52 = 56 px.
            val giftImageViewHeight = giftImageView.height
            val isTablet = activity.resources.getBoolean(R.bool.com_galvivo_sdk_ui_is_tablet)
            val badgeLayoutHeight = (giftImageViewHeight * if (isTablet) (TABLET_BADGE_LAYOUT_HEIGHT / TABLET_GIFT_ICON_HEIGHT) else (MOBILE_BADGE_LAYOUT_HEIGHT / MOBILE_GIFT_ICON_HEIGHT)).toInt()
            // The badge's layout params are replaced completely. Its start and bottom constraints
            // are set again so it keeps its place next to the two spacers.
            val layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, badgeLayoutHeight)
            layoutParams.startToEnd = badgeSpaceLeft.id
            layoutParams.bottomToTop = badgeSpaceBottom.id
            badgeLayout.layoutParams = layoutParams
            // setTextSize with a plain float takes scaled pixels, so the pixel size is divided by
            // scaledDensity. For example, 18 px at density 2 gives 9 sp.
            badgeTextView.setTextSize(
                giftImageViewHeight * (if (isTablet) TABLET_BADGE_FONT_HEIGHT / TABLET_GIFT_ICON_HEIGHT else MOBILE_BADGE_FONT_HEIGHT / MOBILE_GIFT_ICON_HEIGHT) /
                    activity.resources.displayMetrics.scaledDensity)
        }

        init {
            // absoluteAdapterPosition is NO_POSITION while the holder is detached from the data.
            // Such taps, and taps made before a listener is set, are dropped.
            itemImageView.setTouchEffect(Color.argb(66, 0, 0, 0), mode = PorterDuff.Mode.DARKEN, onClickListener = { v ->
                val position = absoluteAdapterPosition
                val listener = itemClickListener
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onItemClick(v, position)
                }
            })
        }
    }

    /**
     * Holds the footer row and its refresh button. Its visibility and tap action are set in
     * onBindViewHolder.
     */
    internal inner class FooterHolder(footerView: View) : RecyclerView.ViewHolder(footerView) {
        internal val layout: ConstraintLayout = footerView.findViewById(R.id.footerItem_layout)
        internal val refreshButton: AppCompatImageView = footerView.findViewById(R.id.refreshButton)
    }

    /**
     * Receives the tapped view and the banner's adapter position, which matches its index in
     * mItemList.
     */
    interface OnItemClickListener {
        fun onItemClick(v: View?, position: Int)
    }
}
