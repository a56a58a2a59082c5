package com.galvivo.promotion.ui.news

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.galvivo.core.Scheme
import com.galvivo.core.startActivityCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.promotion.PromotionNetwork
import com.galvivo.promotion.R
import com.galvivo.ui.view.HiveAnimationButton
import java.lang.ref.WeakReference
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * The news (or notice) screen: a tab per menu of the navigation, each showing either its web page
 * or, for native banner menus, the list of its banners. Pages that the news opens (windowopen)
 * lie over it until closed. Started by Promotion with the extra "bundle" holding Data under
 * "data"; the listeners and lists are set in the companion before.
 */
class NewsV2Activity : AppCompatActivity() {

    /**
     * @param isOff true hides the "don't show today" bar
     * @param type "news" or "notice"
     * @param menu the id of the menu to open first; null or unknown opens the first menu
     * @param isPortrait the orientation of the game when the news was opened
     */
    class Data(val isOff: Boolean, val type: String, val menu: String?, val isPortrait: Boolean) : Parcelable {
        constructor(parcel: Parcel) : this(
            parcel.readInt() == 1, parcel.readString() ?: "", parcel.readString(), parcel.readInt() == 1
        )

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (isOff) 1 else 0)
            dest.writeString(type)
            dest.writeString(menu)
            dest.writeInt(if (isPortrait) 1 else 0)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Data> {
                override fun createFromParcel(parcel: Parcel): Data = Data(parcel)
                override fun newArray(size: Int): Array<Data?> = arrayOfNulls(size)
            }
        }
    }

    /** "Don't show today" was chosen on the news of this type ("news" or "notice"). */
    fun interface ForceListener {
        fun onClickedForceButton(type: String)
    }

    fun interface ButtonClickedListener {
        fun onClickedCloseButton()
    }

    fun interface MenuListener {
        fun onMenuSelected(menu: PromotionNetwork.Menu)
    }

    /** Told true when the screen opens and false when it is finished. */
    fun interface ViewListener {
        fun onViewStateChanged(isShowing: Boolean)
    }

    companion object {
        /** The last navigation answer; null until updatePromotionData got one. */
        @Volatile
        var navigation: Navigation? = null

        /** The banner list of each native banner menu, by menu id. */
        val bannerLists = ConcurrentHashMap<Int, BannerList>()

        /** The banners whose image is in the cache: pid to image url. */
        val downloadBannerList = ConcurrentHashMap<Int, String>()

        var forceListener: ForceListener? = null
            private set
        private var buttonClickedListener: ButtonClickedListener? = null
        private var menuListener: MenuListener? = null
        private var viewListener: ViewListener? = null
        private var basePostData: JSONObject? = null
        private var gifts: ArrayList<Int>? = null

        /** Gets the schemes of the news pages other than http(s). */
        internal var schemeEvent: ((Scheme) -> Boolean)? = null
            private set
        internal var chromeClient: WebChromeClient? = null
            private set

        private var instance: WeakReference<NewsV2Activity>? = null

        fun setBasePostData(postData: JSONObject) {
            basePostData = postData
        }

        fun setOnForceListener(listener: ForceListener) {
            forceListener = listener
        }

        fun setOnButtonClickedListener(listener: ButtonClickedListener) {
            buttonClickedListener = listener
        }

        fun setOnMenuListener(listener: MenuListener) {
            menuListener = listener
        }

        fun setOnViewListener(listener: ViewListener) {
            viewListener = listener
        }

        /** The pids of the banners that show the gift icon. */
        fun setGiftPidList(list: ArrayList<Int>?) {
            gifts = list
        }

        fun getGiftPidList(): ArrayList<Int>? = gifts

        fun setSchemeEventFunc(f: (Scheme) -> Boolean) {
            schemeEvent = f
        }

        fun setPromotionWebChromeClient(client: WebChromeClient) {
            chromeClient = client
        }

        fun getInstance(): NewsV2Activity? = instance?.get()

        fun isShow(): Boolean = getInstance() != null
    }

    lateinit var data: Data
        private set

    private lateinit var rootLayout: FrameLayout
    private lateinit var contentLayout: FrameLayout
    private val tabAdapter = TabAdapter()
    private var menus: List<PromotionNetwork.Menu> = emptyList()
    private var selected: PromotionNetwork.Menu? = null
    private var bannerAdapter: NewsV2BannerRecyclerViewAdapter? = null
    /** The pages opened over the news, the top one last. */
    private val overlays = ArrayList<NewsV2View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val got = intent.getBundleExtra("bundle")?.let { bundle ->
            bundle.classLoader = Data::class.java.classLoader
            @Suppress("DEPRECATION")
            bundle.getParcelable<Data>("data")
        }
        val nav = navigation
        if (got == null || nav == null) {
            LoggerImpl.w("[NewsV2Activity] no data or navigation, finish")
            finish()
            return
        }
        data = got
        instance = WeakReference(this)
        requestedOrientation = if (data.isPortrait) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        setContentView(R.layout.activity_promotion_news_v2)
        rootLayout = findViewById(R.id.root_layout)
        contentLayout = findViewById(R.id.contentLayout)
        findViewById<HiveAnimationButton>(R.id.close_imageView).setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                buttonClickedListener?.onClickedCloseButton()
                finish()
            }
        })
        findViewById<RecyclerView>(R.id.tabList).apply {
            layoutManager = LinearLayoutManager(
                this@NewsV2Activity,
                if (data.isPortrait) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL,
                false
            )
            adapter = tabAdapter
        }

        menus = nav.menuList.sortedBy { it.order }
        if (savedInstanceState == null) viewListener?.onViewStateChanged(true)
        (menus.firstOrNull { it.id.toString() == data.menu } ?: menus.firstOrNull())?.let { selectMenu(it) }
    }

    override fun onDestroy() {
        if (getInstance() === this) instance = null
        if (isFinishing && ::data.isInitialized) viewListener?.onViewStateChanged(false)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val top = overlays.lastOrNull() ?: contentLayout.getChildAt(0) as? NewsV2View
        if (top != null) top.onBackPressed() else finish()
    }

    /**
     * Opens the menu whose page is the offerwall, if the navigation has one.
     *
     * @return false when there is none
     */
    fun showOfferwall(): Boolean {
        val menu = menus.firstOrNull { it.promotionType == "offerwall" || it.contents?.accept == "offerwall" }
            ?: return false
        runOnUiThread { selectMenu(menu) }
        return true
    }

    /**
     * Opens the url of a windowopen scheme over the news: type "fullscreen" full screen,
     * "external" in the browser, anything else in a frame.
     */
    fun addView(scheme: Scheme) {
        val url = scheme.parameter["url"]?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
        if (url.isNullOrBlank()) {
            LoggerImpl.w("[NewsV2Activity] addView without url : $scheme")
            return
        }
        runOnUiThread {
            when (scheme.parameter["type"]) {
                "external" -> startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                "fullscreen" -> openOverlay(NewsV2FullScreenView(this, url, basePostData))
                else -> openOverlay(NewsV2FrameView(this, forced = true, url = url, basePostData = basePostData))
            }
        }
    }

    /** Closes a page opened over the news; the menu's own page closes the news. */
    fun closeView(view: NewsV2View) {
        if (overlays.remove(view)) rootLayout.removeView(view) else finish()
    }

    /** Shows the banners whose image has arrived since. */
    internal fun refreshBanners() {
        runOnUiThread { bannerAdapter?.notifyDataSetChanged() }
    }

    private fun openOverlay(view: NewsV2View) {
        overlays.add(view)
        rootLayout.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun selectMenu(menu: PromotionNetwork.Menu) {
        selected = menu
        tabAdapter.notifyDataSetChanged()
        contentLayout.removeAllViews()
        bannerAdapter = null
        val contents = menu.contents
        if (contents?.area == "native" && contents.accept == "banner") {
            showBanners(bannerLists[menu.id]?.bannerList ?: ArrayList())
        } else {
            contentLayout.addView(
                NewsV2FrameView(this, forced = data.isOff, url = contents?.link ?: "", basePostData = basePostData, showBackButton = false),
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }
        menuListener?.onMenuSelected(menu)
    }

    private fun showBanners(banners: ArrayList<BannerList.Banner>) {
        val view = LayoutInflater.from(this).inflate(R.layout.news_banner_fragment, contentLayout, false)
        contentLayout.addView(view)
        val adapter = NewsV2BannerRecyclerViewAdapter(this, banners)
        adapter.setOnItemClickListener(object : NewsV2BannerRecyclerViewAdapter.OnItemClickListener {
            override fun onItemClick(v: View?, position: Int) {
                banners.getOrNull(position)?.let { openBanner(it) }
            }
        })
        bannerAdapter = adapter
        view.findViewById<RecyclerView>(R.id.promotion_news_banner_listView).apply {
            layoutManager = LinearLayoutManager(this@NewsV2Activity)
            this.adapter = adapter
        }
        // Images not yet in the cache are fetched; each one shows when it arrives.
        banners.forEachIndexed { index, banner ->
            if (!downloadBannerList.containsKey(banner.pid) && banner.image.isNotBlank()) {
                Glide.with(this).load(banner.image).diskCacheStrategy(DiskCacheStrategy.DATA)
                    .listener(PreloadListener(banners, index)).preload()
            }
        }
    }

    /** A web link opens in a frame over the news; any other scheme goes to the promotion handler. */
    private fun openBanner(banner: BannerList.Banner) {
        if (banner.link.isBlank()) return
        val uri = Uri.parse(banner.link)
        if (uri.scheme == "http" || uri.scheme == "https") {
            openOverlay(NewsV2FrameView(this, forced = true, url = banner.link, basePostData = basePostData))
        } else {
            schemeEvent?.invoke(Scheme(uri))
        }
    }

    private inner class TabAdapter : RecyclerView.Adapter<TabAdapter.TabHolder>() {
        inner class TabHolder(view: View) : RecyclerView.ViewHolder(view) {
            val text: TextView = view.findViewById(R.id.tabItem_textView)
            val icon: AppCompatImageView = view.findViewById(R.id.tabItem_icon)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabHolder =
            TabHolder(LayoutInflater.from(parent.context).inflate(R.layout.promotion_news_tab_item, parent, false))

        override fun getItemCount(): Int = menus.size

        override fun onBindViewHolder(holder: TabHolder, position: Int) {
            val menu = menus[position]
            val isOn = menu === selected
            holder.text.text = menu.title
            holder.text.setTextColor(
                getColor(if (isOn) R.color.com_galvivo_sdk_promotion_news_tab_item_on_color else R.color.com_galvivo_sdk_promotion_news_tab_item_off_color)
            )
            val iconUrl = menu.icon?.let { if (isOn) it.onLightDark else it.offLight }
            if (iconUrl.isNullOrBlank()) {
                holder.icon.setImageResource(R.drawable.promotion_news_tab_item_default_icon)
            } else {
                Glide.with(this@NewsV2Activity).load(iconUrl).into(holder.icon)
            }
            holder.itemView.setOnClickListener { if (selected !== menu) selectMenu(menu) }
        }
    }
}
