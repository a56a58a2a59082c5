// Stand-in for com.google.android.gms.games.LeaderboardsClient (Play Games Services v2): leaderboards kept in the process.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the best (highest) score submitted per leaderboard id.
 */
public final class LeaderboardsClient {

    /** Action of the intent that opens the screen of all leaderboards. */
    private static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";

    private static final Map<String, Long> bestScores = new HashMap<>();

    LeaderboardsClient() {
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (bestScores) {
            Long best = bestScores.get(leaderboardId);
            if (best == null || score > best) {
                bestScores.put(leaderboardId, score);
            }
        }
    }

    public Task<Void> submitScoreImmediate(String leaderboardId, long score) {
        submitScore(leaderboardId, score);
        return Tasks.forResult(null);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION_VIEW_LEADERBOARDS));
    }
}
