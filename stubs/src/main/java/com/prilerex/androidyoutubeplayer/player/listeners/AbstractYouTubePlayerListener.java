// Stand-in for com.prilerex.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener (the renamed YouTube player library): a listener that ignores every event.
package com.prilerex.androidyoutubeplayer.player.listeners;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;

/** Override only the events you need. */
public abstract class AbstractYouTubePlayerListener implements YouTubePlayerListener {

    @Override
    public void onReady(YouTubePlayer youTubePlayer) {
    }

    @Override
    public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
    }

    @Override
    public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {
    }

    @Override
    public void onCurrentSecond(YouTubePlayer youTubePlayer, Float second) {
    }

    @Override
    public void onVideoLoadedFraction(YouTubePlayer youTubePlayer, Float loadedFraction) {
    }

    @Override
    public void onVideoId(YouTubePlayer youTubePlayer, String videoId) {
    }
}
