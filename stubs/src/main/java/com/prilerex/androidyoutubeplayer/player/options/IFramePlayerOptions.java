// Stand-in for com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions (the renamed YouTube player library): the player parameters.
package com.prilerex.androidyoutubeplayer.player.options;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Player parameters by name, as the embedded player takes them (for example "rel", "start",
 * "end").
 */
public final class IFramePlayerOptions {

    private final Map<String, String> playerVars;

    private IFramePlayerOptions(Map<String, String> playerVars) {
        this.playerVars = playerVars;
    }

    /** The value of a parameter, or null when it is not set. */
    public String getString(String key) {
        return playerVars.get(key);
    }

    public static final class Builder {

        private final Map<String, String> playerVars = new LinkedHashMap<>();

        public Builder addString(String key, String value) {
            playerVars.put(key, value);
            return this;
        }

        public IFramePlayerOptions build() {
            return new IFramePlayerOptions(new LinkedHashMap<>(playerVars));
        }
    }
}
