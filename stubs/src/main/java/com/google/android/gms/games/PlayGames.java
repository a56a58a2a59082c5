// Stand-in for com.google.android.gms.games.PlayGames (Play Games Services v2): hands out the clients of this device's Play Games.
package com.google.android.gms.games;

import android.app.Activity;

import java.security.SecureRandom;

/**
 * Entry point of the Play Games clients. The device's Play Games profile and who is signed in are
 * kept in the process, as the device service keeps them for the app.
 */
public final class PlayGames {

    /** The Play Games player id of this device's Google account. */
    static final String DEVICE_PLAYER = "g" + Math.abs(new SecureRandom().nextLong());

    /** The signed-in player, null until a sign-in is accepted. */
    static volatile String signedIn;

    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }
}
