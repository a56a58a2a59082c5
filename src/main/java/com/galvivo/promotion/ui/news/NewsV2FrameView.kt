/*
 * Shows a framed news page: a web view inside a rounded-corner container, a back button, and a
 * bottom bar with a toggle image and a label. The constructor stores isForced and the view type
 * before it calls initialize(). A touch on the toggle area sets isOnForce and swaps the animated
 * drawable and the label colour. A release inside the area reports to NewsV2Activity.forceListener
 * and finishes that activity 100 ms later. isForced is saved as a string in SavedState, and
 * restoring it reruns the back button and bottom bar setup.
 */
package com.galvivo.promotion.ui.news

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.customview.view.AbsSavedState
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.galvivo.core.webview.HiveWebView
import com.galvivo.promotion.R
import com.galvivo.promotion.ui.RoundedCornerView
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton
import org.json.JSONObject

class NewsV2FrameView : NewsV2View {

    private var backBtn: AppCompatImageView? = null
    private lateinit var forceTextView: AppCompatTextView
    private lateinit var forceBtn: AppCompatImageView


    internal lateinit var roundedCornerView: RoundedCornerView
    internal lateinit var bottomLayout: ConstraintLayout

    /**
     * When true, the bottom bar is hidden with INVISIBLE, so it keeps its space in the layout.
     */
    var isForced = false

    /**
     * Tracks whether the toggle is shown as pressed, so each on or off animation starts once per
     * change and not on every touch event.
     */
    private var isOnForce = false

    constructor(activity: Activity, forced: Boolean = true, url: String = "", basePostData: JSONObject? = null, showBackButton: Boolean = true) : super(activity, url, basePostData, showBackButton) {
        isForced = forced
        viewType = ViewType.FrameView
        initialize()
    }

    override fun onCreateView() {
        val rootGroup = View.inflate(activity, R.layout.news_frame_view, this) as ViewGroup

        roundedCornerView = rootGroup.findViewById(R.id.rounded_corner)

        bottomLayout = rootGroup.findViewById(R.id.contentLayout_bottom)

        webView = rootGroup.findViewById<HiveWebView>(R.id.webView)

        forceTextView = findViewById(R.id.forceTextView)
        forceBtn = findViewById(R.id.forceBtn)

        initBackButton()
        initForceLayout()

        // Portrait and landscape pass different first two arguments to the corner sizing.
        if (Util.isPortrait(activity)) {
            roundedCornerView.setScaledCornerSize(1, 439.0f, 8.5f)
        }
        else {
            roundedCornerView.setScaledCornerSize(0, 456.0f, 8.5f)
        }
    }

    private fun initBackButton() {
        backBtn = rootView.findViewById<HiveAnimationButton>(R.id.back_imageView).apply {
            setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                override fun onClick() {
                    onBackPressed()
                }

            })
            // INVISIBLE rather than GONE keeps the button's slot, so the layout does not shift
            // when it is hidden.
            visibility = if (showBackButton) VISIBLE else INVISIBLE
        }
    }

    private fun initForceLayout() {
        bottomLayout.visibility = if (isForced) INVISIBLE else VISIBLE

        // A one-shot global layout listener applies the visibility again after the next layout
        // pass and then removes itself. The isAlive checks matter because adding to or removing
        // from a dead ViewTreeObserver throws IllegalStateException.
        bottomLayout.viewTreeObserver.let { it ->
            if (it.isAlive) {
                it.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    @Suppress("DEPRECATION")
                    override fun onGlobalLayout() {
                        bottomLayout.visibility = if (isForced) INVISIBLE else VISIBLE
                        if (it.isAlive) {
                            it.removeOnGlobalLayoutListener(this)
                        }
                    }

                })
            }
        }

        // The label height is a fraction of the screen height in pixels. It is divided by
        // scaledDensity because the textSize setter takes sp. For example, a height of 1920 with a
        // fraction of 0.02 gives 38.4 px, which at scaledDensity 3 is 12.8 sp and renders as 38.4
        // px.
        Util.getScreenSize(activity).let { screenSize ->
            val heightPercent = Util.getFloat(activity, "promotion_news_force_textView_height_percent")
            val textSize = screenSize.y * heightPercent / resources.displayMetrics.scaledDensity
            forceTextView.textSize = textSize
        }

        forceTextView.text = Resource.getString("hive_promotion_style_banner")

        findViewById<ConstraintLayout>(R.id.forceLayout).setOnTouchListener { v, event ->

            when (event.action) {
                // A press shows the on state at once.
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnForce) {
                        isOnForce = true
                        startForceOnAnimation()
                    }
                }

                // Dragging out of the area turns the toggle off, and dragging back in turns it on
                // again, so the visual state follows the finger.
                MotionEvent.ACTION_MOVE -> {
                    if (isViewInside(v, event)) {
                        if (!isOnForce) {
                            isOnForce = true
                            startForceOnAnimation()
                        }
                    }
                    else {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                        }
                    }
                }

                // The release acts only if the toggle is still on and the finger is inside the
                // area, so dragging out before lifting cancels the action.
                MotionEvent.ACTION_UP -> {
                    if (isOnForce) {
                        isOnForce = false
                        startForceOffAnimation()

                        if (isViewInside(v, event)) {
                            // Notify the listener and close after a short delay
                            this@NewsV2FrameView.postDelayed({
                                // The report and the finish happen only when the host is a
                                // NewsV2Activity, because the listener is given that activity's
                                // data.type.
                                if (activity is NewsV2Activity) {
                                    NewsV2Activity.forceListener?.onClickedForceButton((activity as NewsV2Activity).data.type)
                                    (activity as NewsV2Activity).finish()
                                }
                            }, 100)
                        }
                    }
                }

                else -> return@setOnTouchListener false
            }
            // Returning true consumes ACTION_DOWN, so MOVE and UP keep arriving at this listener.
            true
        }
    }

    /**
     * Runs after a restore so the visibility and listeners match the restored isForced. Each call
     * adds another one-shot layout listener and replaces the click and touch listeners.
     */
    private fun updateView() {
        initBackButton()
        initForceLayout()
    }

    /**
     * Event coordinates are relative to v, so the check is against 0 and its measured size, with
     * the edges counted as inside.
     */
    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        return v != null &&
                e.x >= 0 &&
                e.y >= 0 &&
                e.x <= v.measuredWidth &&
                e.y <= v.measuredHeight
    }

    /**
     * If the drawable cannot be created, the image is left unchanged, but the label colour still
     * switches.
     */
    private fun startForceOnAnimation() {
        val id = Resource.getDrawableId(activity, "promotion_news_force_from_off_to_on")

        AnimatedVectorDrawableCompat.create(this.activity, id)?.let {
            forceBtn.setImageDrawable(it)
            it.start()
        }

        (activity.theme.obtainStyledAttributes(R.styleable.NewsColorStyle).getColor(R.styleable.NewsColorStyle_newsOnColor, 0xff000000.toInt())).let {
            // The colour comes from the theme's newsOnColor attribute, with opaque black as the
            // fallback.
            forceTextView.setTextColor(it)
        }
    }

    private fun startForceOffAnimation() {
        val id = Resource.getDrawableId(activity, "promotion_news_force_from_on_to_off")

        AnimatedVectorDrawableCompat.create(this.activity, id)?.let {
            forceBtn.setImageDrawable(it)
            it.start()
        }

        (activity.theme.obtainStyledAttributes(R.styleable.NewsColorStyle).getColor(R.styleable.NewsColorStyle_newsOffColor, 0xff000000.toInt())).let {
            forceTextView.setTextColor(it)
        }
    }

    /**
     * The flag is stored as a string. If the superclass returns no state, nothing is saved.
     */
    override fun onSaveInstanceState(): Parcelable? {
        return super.onSaveInstanceState()?.let {
            SavedState(it).apply {
                isForced = this@NewsV2FrameView.isForced.toString()
            }
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is SavedState) {
            super.onRestoreInstanceState(state.superState)

            // A stored "false" restores false, while a missing value makes isForced true.
            state.isForced?.let {
                isForced = it.toBoolean()
            } ?: isForced.also {
                isForced = true
            }

            updateView()

        }
        else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * Carries isForced across view state saves. writeToParcel and the Parcel constructor must
     * write and read the fields in the same order.
     */
    class SavedState : AbsSavedState {

        var isForced: String? = null

        companion object {
            @JvmField
            val CREATOR: Parcelable.ClassLoaderCreator<SavedState> = object : Parcelable.ClassLoaderCreator<SavedState> {
                override fun createFromParcel(source: Parcel, loader: ClassLoader): SavedState {
                    return SavedState(source, loader)
                }

                override fun createFromParcel(source: Parcel): SavedState {
                    return SavedState(source, null)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }

        constructor(superState: Parcelable) : super(superState)

        /**
         * Reads isForced after the superclass state, matching the order writeToParcel uses.
         */
        constructor(source: Parcel, loader: ClassLoader?) : super(source, loader) {
            isForced = source.readString()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeString(isForced)
        }

    }

}
