// Stand-in for com.google.android.gms.games.AchievementsClient (Play Games Services v2): the signed-in player's achievements.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Achievement states of each player: revealed, unlocked, or the steps taken so far. Without a
 * signed-in player the fire-and-forget calls are dropped and the others fail with SIGN_IN_REQUIRED.
 */
public final class AchievementsClient {

    /** "player/achievement" → "revealed", "unlocked" or the steps taken. */
    static final Map<String, String> STATES = new ConcurrentHashMap<>();

    AchievementsClient() {
    }

    static <T> Task<T> signInRequired() {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    private static Task<Void> record(String id, String state) {
        String player = PlayGames.signedIn;
        if (player == null) return signInRequired();
        STATES.merge(player + "/" + id, state, (old, now) -> old.equals("unlocked") ? old : now);
        return Tasks.forResult(null);
    }

    public void reveal(String id) {
        revealImmediate(id);
    }

    public Task<Void> revealImmediate(String id) {
        return record(id, "revealed");
    }

    public void unlock(String id) {
        unlockImmediate(id);
    }

    public Task<Void> unlockImmediate(String id) {
        return record(id, "unlocked");
    }

    public void increment(String id, int numSteps) {
        incrementImmediate(id, numSteps);
    }

    /** Completes with whether the achievement is now unlocked, which these steps never decide here (no step goal is known). */
    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        String player = PlayGames.signedIn;
        if (player == null) return signInRequired();
        STATES.merge(player + "/" + id, String.valueOf(numSteps), (old, now) ->
            old.equals("unlocked") ? old : String.valueOf((old.equals("revealed") ? 0 : Integer.parseInt(old)) + numSteps));
        return Tasks.forResult("unlocked".equals(STATES.get(player + "/" + id)));
    }

    public Task<Intent> getAchievementsIntent() {
        if (PlayGames.signedIn == null) return signInRequired();
        return Tasks.forResult(new Intent("stubs.games.SHOW_ACHIEVEMENTS"));
    }
}
