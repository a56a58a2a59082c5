// Stand-in for com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener (the renamed YouTube player library): the player's events.
package com.prilerex.androidyoutubeplayer.player.listeners;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;

public interface YouTubePlayerListener {

    /** The player is ready to take commands. */
    void onReady(YouTubePlayer youTubePlayer);

    void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state);

    void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error);

    void onCurrentSecond(YouTubePlayer youTubePlayer, Float second);

    void onVideoLoadedFraction(YouTubePlayer youTubePlayer, Float loadedFraction);

    void onVideoId(YouTubePlayer youTubePlayer, String videoId);
}
