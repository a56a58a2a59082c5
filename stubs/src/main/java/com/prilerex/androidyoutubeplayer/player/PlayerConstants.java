// Stand-in for com.prilerex.androidyoutubeplayer.player.PlayerConstants (the renamed YouTube player library): player states and errors.
package com.prilerex.androidyoutubeplayer.player;

public final class PlayerConstants {

    private PlayerConstants() {
    }

    public enum PlayerState {
        UNSTARTED, ENDED, PLAYING, PAUSED, VIDEO_CUED
    }

    public enum PlayerError {
        INVALID_PARAMETER_IN_REQUEST
    }
}
