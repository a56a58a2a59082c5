// Stand-in for com.prilerex.androidyoutubeplayer.player.views.YouTubePlayerView (the renamed YouTube player library): a player view that keeps the state it is told.
package com.prilerex.androidyoutubeplayer.player.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;
import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener;
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions;
import com.prilerex.androidyoutubeplayer.ui.PlayerUiController;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Plays no video data: it keeps the state that its commands lead to and reports it to the
 * listeners on the main thread, after the call that caused it, as the embedded player does. A
 * loaded video plays until the "end" player parameter (in seconds), if given, and then ends.
 * The view pauses when its lifecycle stops and drops its listeners when it is destroyed.
 */
public class YouTubePlayerView extends FrameLayout implements DefaultLifecycleObserver {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<YouTubePlayerListener> listeners = new LinkedHashSet<>();
    private final Runnable endOfVideo = () -> setState(PlayerConstants.PlayerState.ENDED);
    private View controls;
    private PlayerUiController defaultUiController;
    private IFramePlayerOptions playerOptions;
    private Player player;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FrameLayout defaultControls = new FrameLayout(context);
        controls = defaultControls;
        addView(defaultControls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        defaultUiController = new PlayerUiController() {
            @Override
            public PlayerUiController showUi(Boolean show) {
                defaultControls.setVisibility(Boolean.TRUE.equals(show) ? VISIBLE : GONE);
                return this;
            }
        };
    }

    /**
     * Makes the player and reports onReady to the listeners. Nothing is loaded over the network,
     * so there are no network events to handle.
     */
    public void initializePlayer(YouTubePlayerListener youTubePlayerListener, boolean handleNetworkEvents, IFramePlayerOptions playerOptions) {
        if (player != null) {
            throw new IllegalStateException("The player is already initialized.");
        }
        this.playerOptions = playerOptions;
        Player newPlayer = new Player();
        player = newPlayer;
        addYouTubePlayerListener(youTubePlayerListener);
        handler.post(() -> {
            for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
                listener.onReady(newPlayer);
            }
        });
    }

    /** The player once initializePlayer was called, else null. */
    public YouTubePlayer getYouTubePlayer() {
        return player;
    }

    /** The controller of the default controls; null once a custom UI replaced them. */
    public PlayerUiController getPlayerUiController() {
        return defaultUiController;
    }

    /** Replaces the controls with the layout and returns its view. */
    public View inflateCustomPlayerUi(int layoutId) {
        removeView(controls);
        defaultUiController = null;
        controls = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(controls);
        return controls;
    }

    public boolean addYouTubePlayerListener(YouTubePlayerListener listener) {
        return listener != null && listeners.add(listener);
    }

    public void enterFullScreen() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        if (player != null && player.state == PlayerConstants.PlayerState.PLAYING) {
            handler.removeCallbacks(endOfVideo);
            setState(PlayerConstants.PlayerState.PAUSED);
        }
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    private void setState(PlayerConstants.PlayerState state) {
        player.state = state;
        for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
            listener.onStateChange(player, state);
        }
    }

    private final class Player implements YouTubePlayer {

        private PlayerConstants.PlayerState state = PlayerConstants.PlayerState.UNSTARTED;

        @Override
        public void loadVideo(String videoId, float startSeconds) {
            open(videoId, startSeconds, PlayerConstants.PlayerState.PLAYING);
        }

        @Override
        public void cueVideo(String videoId, float startSeconds) {
            open(videoId, startSeconds, PlayerConstants.PlayerState.VIDEO_CUED);
        }

        private void open(String videoId, float startSeconds, PlayerConstants.PlayerState newState) {
            handler.removeCallbacks(endOfVideo);
            handler.post(() -> {
                if (videoId == null || videoId.isEmpty()) {
                    for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
                        listener.onError(this, PlayerConstants.PlayerError.INVALID_PARAMETER_IN_REQUEST);
                    }
                    return;
                }
                for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
                    listener.onVideoId(this, videoId);
                }
                setState(newState);
                Float end = endSeconds();
                if (newState == PlayerConstants.PlayerState.PLAYING && end != null) {
                    handler.postDelayed(endOfVideo, (long) (Math.max(0f, end - startSeconds) * 1000));
                }
            });
        }

        /** The "end" player parameter in seconds, or null when it is absent or not a number. */
        private Float endSeconds() {
            String end = playerOptions == null ? null : playerOptions.getString("end");
            if (end == null) {
                return null;
            }
            try {
                return Float.parseFloat(end);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
