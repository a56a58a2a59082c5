// Stand-in for com.google.android.gms.games.LeaderboardsClient (Play Games Services v2): leaderboards on a device without Play Games.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * No player is ever signed in (see [GamesSignInClient]): a fire-and-forget score is dropped, and
 * the immediate submission and the leaderboards screen fail with SIGN_IN_REQUIRED.
 */
public final class LeaderboardsClient {

    LeaderboardsClient() {
    }

    public void submitScore(String leaderboardId, long score) {
    }

    public Task<Void> submitScoreImmediate(String leaderboardId, long score) {
        return AchievementsClient.signInRequired();
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return AchievementsClient.signInRequired();
    }
}
