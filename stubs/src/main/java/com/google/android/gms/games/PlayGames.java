// Stand-in for com.google.android.gms.games.PlayGames (Play Games Services v2): hands out the clients of a device without Play Games.
package com.google.android.gms.games;

import android.app.Activity;

/**
 * Entry point of the Play Games clients. The clients of this stand-in keep their state in the
 * process, as the device service would keep it for the app.
 */
public final class PlayGames {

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
