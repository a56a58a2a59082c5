/*
 * Plays one YouTube video full screen for a promotion and reports how playback ended to the caller
 * through an activity result. onCreate reads the string extras from the launching intent, then
 * builds the player and its custom close-button controls in initYouTubePlayerView. Each later
 * outcome (finished, cancelled, unable to play, or none) is written once into mResult. The result
 * intent always copies the launching intent and is sent with RESULT_OK, so the caller must read
 * the "result" extra to learn the outcome. onDestroy fills in UNDEFINED_RESULT only when no other
 * outcome was recorded.
 */
package com.galvivo.promotion

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import com.prilerex.androidyoutubeplayer.player.PlayerConstants
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer
import com.prilerex.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions
import com.prilerex.androidyoutubeplayer.player.views.YouTubePlayerView
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

/**
 * Full-screen YouTube video player for promotions.
 */
class PromotionWebVideoActivity : AppCompatActivity() {

    private val mActivity = this
    private var mYTPlayerView: YouTubePlayerView? = null
    private var promotionWebVideoPlayerUiController: PromotionWebVideoPlayerUiController? = null

    /**
     * Stays UNDEFINED_RESULT until an outcome is recorded. onDestroy checks it so that it does not
     * overwrite a result that was already set.
     */
    private var mResult =
        UNDEFINED_RESULT
    private lateinit var mIntent: Intent
    /**
     * Both delays are in milliseconds and are passed to the UI controller. The hide delay stays -1
     * when no "hideAfter" extra is given.
     */
    private var mDelayToShowCloseButton = -1L
    private var mDelayToHideCloseButton = -1L
    private var mQueryParameter: String? = null

    private var mYTVideoId: String? = null
    private var mAutoPlay = false
    private var mEnableUserInteraction = false
    private var mLoop = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Resource.getLayoutId(this, "promotion_webvideo_main"))

        mIntent = intent
        LoggerImpl.d("TAG", "call setSystemUiVisibility")
        Util.hideSystemUI(window)
        mYTVideoId = mIntent.getStringExtra("videoId")
        val showAfter = mIntent.getStringExtra("showAfter")
        if (!TextUtils.isEmpty(showAfter)) {
            // The extra is given in whole seconds. For example, "5" becomes 5000 ms.
            mDelayToShowCloseButton = showAfter!!.toLong() * 1000
        } else {
            //Close button appears after 3 seconds by default. It can be overridden by passing 'showAfter' parameter.
            mDelayToShowCloseButton = 3000
        }
        val hideAfter = mIntent.getStringExtra("hideAfter")
        if (!TextUtils.isEmpty(hideAfter)) {
            mDelayToHideCloseButton = hideAfter!!.toLong() * 1000
        } else {
            mDelayToHideCloseButton = -1
        }

        val queryParameter = mIntent.getStringExtra("queryParameter")
        if (!TextUtils.isEmpty(queryParameter)) {
            mQueryParameter = queryParameter
        } else {
            mQueryParameter = null
        }
        val autoplay = mIntent.getStringExtra("autoplay")
        if (!TextUtils.isEmpty(autoplay)) {
            // Only the exact string "1" turns the flag on. Values such as "true" or "0" leave it
            // false. The same rule applies to "enableUserInteraction" and "loop" below.
            mAutoPlay = "1" == autoplay
        } else {
            mAutoPlay = false
        }
        val enableUserInteraction = mIntent.getStringExtra("enableUserInteraction")
        if (!TextUtils.isEmpty(enableUserInteraction)) {
            mEnableUserInteraction = "1" == enableUserInteraction
        } else {
            mEnableUserInteraction = false
        }

        val loop = mIntent.getStringExtra("loop")
        if (!TextUtils.isEmpty(loop)) {
            mLoop = "1" == loop
        } else {
            mLoop = false
        }
        // Without a video id, no player is created. The activity reports UNABLE_TO_PLAY with
        // errorMessage "invalid_parameter" and finishes at once. Setting mResult here keeps
        // onDestroy from replacing this result with UNDEFINED_RESULT.
        if (!TextUtils.isEmpty(mYTVideoId)) {
            mYTPlayerView = findViewById(Resource.getViewId(this, "youtube_player_view"))
            initYouTubePlayerView()
        } else {
            val result = Intent(
                mIntent
            )
            result.putExtra("result", UNABLE_TO_PLAY)
            result.putExtra("errorMessage", "invalid_parameter")
            mActivity.setResult(RESULT_OK, result)
            mResult = UNABLE_TO_PLAY
            finish()
        }

        // Back presses are routed to the overridden onBackPressed, which does nothing, so back
        // cannot dismiss the video.
        onBackPressedDispatcher.addCallback(this) {
            onBackPressed()
        }
    }

    /**
     * Wires the player view, its listener and the custom controls in order. The listener drives
     * playback once the player is ready, and the controller handles the close button.
     */
    private fun initYouTubePlayerView() {
        if (mYTPlayerView != null) {
            // Registering the view as a lifecycle observer ties the player view to this activity's
            // lifecycle.
            lifecycle.addObserver(mYTPlayerView as LifecycleObserver)
        }
        val optionsBuilder: IFramePlayerOptions.Builder = IFramePlayerOptions.Builder()

        // The extra is parsed as an already-encoded query string, and each parameter except
        // "playlist" becomes a player option. For example, "controls=0&playlist=abc" adds only
        // controls=0.
        if (!TextUtils.isEmpty(mQueryParameter)) {
            val uriBuilder = Uri.Builder()
            uriBuilder.encodedQuery(mQueryParameter)
            val uri = uriBuilder.build()
            val names = uri.queryParameterNames
            for (it in names) {
                if (it != "playlist") {
                    optionsBuilder.addString(it, uri.getQueryParameter(it))
                }
            }
        }
        val youTubePlayerListener = object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                play(youTubePlayer)
            }

            override fun onError(
                youTubePlayer: YouTubePlayer?, error: PlayerConstants.PlayerError?
            ) {
                super.onError(youTubePlayer, error)
            }

            override fun onStateChange(
                youTubePlayer: YouTubePlayer, youTubePlayerState: PlayerConstants.PlayerState?
            ) {
                super.onStateChange(youTubePlayer, youTubePlayerState)
                LoggerImpl.d("PromotionWebVideoActivity", "PlayerState : " + youTubePlayerState)
                // When the video ends, the activity finishes with VIDEO_PLAY_FINISHED, unless loop
                // is on. With loop on, play is called again, which restarts the video from second
                // 0.
                if (youTubePlayerState === PlayerConstants.PlayerState.ENDED) {
                    if (!mLoop) {
                        onFinishVideo()
                    } else {
                        play(youTubePlayer)
                    }
                }
            }
        }

        if (mYTPlayerView != null) {
            mYTPlayerView!!.initializePlayer(
                youTubePlayerListener, true, optionsBuilder.build()
            )
        }

        if (mYTPlayerView != null) {
            mYTPlayerView!!
                .getPlayerUiController()?.showUi(false)
        }

        var controlsCustomView: View? = null
        if (mYTPlayerView != null) {
            controlsCustomView = mYTPlayerView!!.inflateCustomPlayerUi(
                Resource.getLayoutId(this, "promotion_video_control_dialog")
            )
        }
        // The controller is created only when both the custom layout and the player are available.
        // Otherwise promotionWebVideoPlayerUiController stays null, and the safe calls in play
        // skip it.
        var youTubePlayer: YouTubePlayer? = null
        if (mYTPlayerView != null) {
            youTubePlayer = mYTPlayerView!!.getYouTubePlayer()
        }
        val promotionWebVideoPlayerUiControllerListener =
            object : PromotionWebVideoPlayerUiController.PlayerUiControllerListener {
                override fun onCloseButton() {
                    onCancelVideo()
                }
            }

        if ((controlsCustomView != null) && (youTubePlayer != null)) {
            val myPlayerUiController =
                PromotionWebVideoPlayerUiController(
                    this, controlsCustomView, youTubePlayer,
                    promotionWebVideoPlayerUiControllerListener
                )
            myPlayerUiController.setDelayToHideCloseButton(mDelayToHideCloseButton)
            myPlayerUiController.setDelayToShowCloseButton(mDelayToShowCloseButton)
            myPlayerUiController.setEnableUserInteraction(mEnableUserInteraction)
            promotionWebVideoPlayerUiController = myPlayerUiController
        }
        if (mYTPlayerView != null) {
            // Registering the controller as a player listener lets it receive the same player
            // events as the listener above.
            mYTPlayerView!!.addYouTubePlayerListener(promotionWebVideoPlayerUiController)
        }
        if (mYTPlayerView != null) {
            mYTPlayerView!!.enterFullScreen()
        }
    }

    /**
     * Called on ready and on each loop restart. With autoplay, the video loads and starts at 0,
     * and the close button waits for its show timer. Without autoplay, the video is only cued, and
     * the close button is shown right away.
     */
    private fun play(youTubePlayer: YouTubePlayer) {
        if (mAutoPlay) {
            youTubePlayer.loadVideo(mYTVideoId, 0f)
            promotionWebVideoPlayerUiController?.setCloseButtonShowTimer()
        } else {
            youTubePlayer.cueVideo(mYTVideoId, 0f)
            promotionWebVideoPlayerUiController?.showCloseButton()
        }
    }

    //Called when clicks the close button
    fun onCancelVideo() {
        // Posting to the main looper runs the result setting and finish on the main thread,
        // whichever thread calls this method.
        Handler(mainLooper).post {
            val result = Intent(
                mIntent
            )
            result.putExtra("result", VIDEO_PLAY_CANCELED)
            mActivity.setResult(RESULT_OK, result)
            mResult = VIDEO_PLAY_CANCELED
            finish()
        }
    }

    //Called when the video ends.
    fun onFinishVideo() {
        // Uses the same main-thread posting as onCancelVideo, but records VIDEO_PLAY_FINISHED.
        Handler(mainLooper).post {
            val result = Intent(mIntent)
            result.putExtra("result", VIDEO_PLAY_FINISHED)
            mActivity.setResult(RESULT_OK, result)
            mResult = VIDEO_PLAY_FINISHED
            finish()
        }
    }

    override fun onDestroy() {
        LoggerImpl.d(TAG, "onDestroy()")
        if (mResult == UNDEFINED_RESULT) {
            val result = Intent(
                mIntent
            )
            result.putExtra("result", UNDEFINED_RESULT)
            mActivity.setResult(RESULT_OK, result)
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Do nothing
    }


    /**
     * Result codes are sent in the "result" extra. UNDEFINED_RESULT means the activity closed
     * without reaching another outcome.
     */
    companion object {
        private const val TAG = "PromotionWebVideoActivity"

        val UNDEFINED_RESULT: Int = -1
        val VIDEO_PLAY_FINISHED: Int = 0
        val VIDEO_PLAY_CANCELED: Int = 1
        val UNABLE_TO_PLAY: Int = 2
    }
}
