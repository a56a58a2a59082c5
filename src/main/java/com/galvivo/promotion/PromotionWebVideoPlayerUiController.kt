/*
 * Drives a promotional video player's overlay. It shows or hides the whole control view and a
 * close button whose show and hide run on countdown timers. A touch-down anywhere on the control
 * view shows the close button. Showing it starts a hide timer, and hiding it cancels and clears
 * that timer so the next show starts a fresh one. Both delays are read only when a timer is
 * created, so the setters must be called before `setCloseButtonShowTimer` or the first touch.
 * Player events are received but ignored, and tapping the close button is reported through the
 * listener.
 */
package com.galvivo.promotion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.prilerex.androidyoutubeplayer.player.PlayerConstants
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer
import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener
import com.prilerex.androidyoutubeplayer.ui.PlayerUiController
import com.prilerex.androidyoutubeplayer.ui.menu.YouTubePlayerMenu
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

/**
 * A custom UI Controller that implements hiding/showing for the sub-set of controller views.
 *
 */
internal class PromotionWebVideoPlayerUiController(context: Context, view: View, youTubePlayer: YouTubePlayer, private val playerUiControllerListener: PlayerUiControllerListener) : PlayerUiController, YouTubePlayerListener {
    /**
     * Callback raised when the close button is tapped. The owner decides what closing means.
     */
    internal interface PlayerUiControllerListener {
        fun onCloseButton()
    }

    /**
     * Menu with no visible UI, so the player's menu requests have no effect on screen.
     */
    private val youTubePlayerMenu: YouTubePlayerMenu = PromotionWebVideoPlayerMenu(context)
    private val closeButton: ImageView
    private val rootView: View
    /**
     * Null means no timer is pending. Each show timer guards against starting a second copy while
     * one exists.
     */
    private var timerCloseButtonHide: CountDownTimer? = null
    private var timerCloseButtonShow: CountDownTimer? = null
    /**
     * Millisecond delays, defaulting to -1 until a setter runs. Android's `CountDownTimer`
     * finishes at once for a non-positive duration, so unset delays make the show or hide happen
     * almost immediately.
     */
    private var delayToShowCloseButton: Long = -1
    private var delayToHideCloseButton: Long = -1
    /**
     * When false, the touch listener consumes touches on the control view, so the view's own touch
     * handling does not run.
     */
    private var enableUserInteraction = false
    /**
     * Only records added and removed items in a list. Nothing reads them back for display.
     */
    inner class PromotionWebVideoPlayerMenu(context: Context) : YouTubePlayerMenu {
        private val menuItems: MutableList<MenuItem> = ArrayList()
        override fun addItem(menuItem: MenuItem): YouTubePlayerMenu {
            menuItems.add(menuItem)
            return this
        }

        override fun removeItem(menuItem: MenuItem): YouTubePlayerMenu {
            menuItems.remove(menuItem)
            return this
        }

        /**
         * Index-based removal follows `ArrayList.removeAt`, so an index outside 0 until size
         * throws.
         */
        override fun removeItem(i: Int): YouTubePlayerMenu {
            menuItems.removeAt(i)
            return this
        }

        override fun dismiss() {
            // No UI
        }

        override fun show(view: View) {
            // No UI
        }

    }

    /**
     * Interface overload that unwraps the nullable flag and delegates to the non-null version, so
     * a null argument throws.
     */
    override fun showUi(b: Boolean?): PlayerUiController {
        return showUi(b!!)
    }

    fun showUi(show: Boolean): PlayerUiController {
        // GONE rather than INVISIBLE, so the hidden control view also gives up its layout space.
        rootView.visibility = if (show) View.VISIBLE else View.GONE
        return this
    }

    fun showCloseButton() {
        closeButton.visibility = View.VISIBLE
        // While a hide timer is pending, repeated touches keep the button visible without
        // restarting the countdown. For example, with a 3000 ms hide delay, a second tap at 2000
        // ms does not extend the visible time.
        if (timerCloseButtonHide == null) {
            timerCloseButtonHide = object: CountDownTimer(delayToHideCloseButton, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    // The hide is posted to the main looper so the view change runs on the UI
                    // thread.
                    Handler(Looper.getMainLooper()).post {
                        hideCloseButton()
                    }
                }
            }.start()
        }
    }

    /**
     * Schedules the close button to appear `delayToShowCloseButton` ms from this call.
     * `timerCloseButtonShow` is never cleared, so this schedules at most once per controller.
     */
    fun setCloseButtonShowTimer() {
        if (timerCloseButtonShow == null) {
            timerCloseButtonShow = object: CountDownTimer(delayToShowCloseButton, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    Handler(Looper.getMainLooper()).post {
                        showCloseButton()
                    }
                }
            }.start()
        }
    }

    /**
     * Hiding also drops the hide timer, which lets a later `showCloseButton` start a new
     * countdown.
     */
    private fun hideCloseButton() {
        closeButton.visibility = View.GONE
        timerCloseButtonHide?.cancel()
        timerCloseButtonHide = null
    }

    /**
     * Takes effect only for hide timers created after this call.
     */
    fun setDelayToHideCloseButton(mDelayToHideCloseButton: Long) {
        delayToHideCloseButton = mDelayToHideCloseButton
    }

    fun setDelayToShowCloseButton(mDelayToShowCloseButton: Long) {
        delayToShowCloseButton = mDelayToShowCloseButton
    }

    fun setEnableUserInteraction(mEnableUserInteraction: Boolean) {
        enableUserInteraction = mEnableUserInteraction
    }

    /**
     * The controller reacts only to touches and timers, so all player callbacks are no-ops.
     */
    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float?) {
        // Intentionally empty.
    }

    override fun onError(youTubePlayer: YouTubePlayer, playerError: PlayerConstants.PlayerError) {
        // Intentionally empty.
    }

    override fun onReady(youTubePlayer: YouTubePlayer) {
        // Intentionally empty.
    }

    override fun onStateChange(youTubePlayer: YouTubePlayer, playerState: PlayerConstants.PlayerState) {
        // Intentionally empty.
    }

    override fun onVideoId(youTubePlayer: YouTubePlayer, s: String) {
        // Intentionally empty.
    }

    override fun onVideoLoadedFraction(youTubePlayer: YouTubePlayer, loadedFraction: Float?) {
        // Intentionally empty.
    }

    /**
     * Looks up views by resource name through `Resource` rather than generated R ids.
     */
    init {
        closeButton = view.findViewById(Resource.getViewId(context, "iv_close_button"))
        val backgroundBitmap = BitmapFactory.decodeResource(context.resources, Resource.getDrawableId(context, "hive_promotion_btn_native_x"))
        val scaledBitmap = Bitmap.createScaledBitmap(backgroundBitmap, backgroundBitmap.width, backgroundBitmap.height, true)
        closeButton.setImageBitmap(scaledBitmap)
        // Tapping the button tints it with translucent white and forwards the tap to the listener.
        closeButton.setTouchEffect(
            changeColor = Color.argb(0x75, 0xff, 0xff, 0xff)
        ) {
            this.playerUiControllerListener.onCloseButton()
        }
        // The close button starts hidden and appears only after a touch or the show timer.
        closeButton.visibility = View.GONE
        rootView = view.findViewById(Resource.getViewId(context, "youtube_control_dialog"))
        // Only ACTION_DOWN shows the button, so a single gesture triggers it once rather than on
        // every move event.
        rootView.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                showCloseButton()
            }
            !enableUserInteraction
        }
    }
}
