// Stand-in for com.google.android.gms.games.LeaderboardsClient (Play Games Services v2): the signed-in player's leaderboard scores.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The best score of each player on each leaderboard. Without a signed-in player a fire-and-forget
 * score is dropped, and the immediate submission and the leaderboards screen fail with SIGN_IN_REQUIRED.
 */
public final class LeaderboardsClient {

    /** "player/leaderboard" → the best score submitted. */
    static final Map<String, Long> BEST = new ConcurrentHashMap<>();

    LeaderboardsClient() {
    }

    public void submitScore(String leaderboardId, long score) {
        submitScoreImmediate(leaderboardId, score);
    }

    public Task<Void> submitScoreImmediate(String leaderboardId, long score) {
        String player = PlayGames.signedIn;
        if (player == null) return AchievementsClient.signInRequired();
        BEST.merge(player + "/" + leaderboardId, score, Math::max);
        return Tasks.forResult(null);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        if (PlayGames.signedIn == null) return AchievementsClient.signInRequired();
        return Tasks.forResult(new Intent("stubs.games.SHOW_LEADERBOARDS"));
    }
}
