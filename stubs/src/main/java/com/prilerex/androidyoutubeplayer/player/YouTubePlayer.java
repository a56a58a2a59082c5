// Stand-in for com.prilerex.androidyoutubeplayer.player.YouTubePlayer (the renamed YouTube player library): the commands a player takes.
package com.prilerex.androidyoutubeplayer.player;

public interface YouTubePlayer {

    /** Loads the video and starts playing it from startSeconds. */
    void loadVideo(String videoId, float startSeconds);

    /** Loads the video's thumbnail and waits for play, from startSeconds. */
    void cueVideo(String videoId, float startSeconds);
}
