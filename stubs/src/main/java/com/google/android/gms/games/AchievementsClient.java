// Stand-in for com.google.android.gms.games.AchievementsClient (Play Games Services v2): achievements on a device without Play Games.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * No player is ever signed in (see [GamesSignInClient]): the fire-and-forget calls are dropped,
 * and the immediate calls and the achievements screen fail with SIGN_IN_REQUIRED.
 */
public final class AchievementsClient {

    AchievementsClient() {
    }

    static <T> Task<T> signInRequired() {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    public void reveal(String id) {
    }

    public Task<Void> revealImmediate(String id) {
        return signInRequired();
    }

    public void unlock(String id) {
    }

    public Task<Void> unlockImmediate(String id) {
        return signInRequired();
    }

    public void increment(String id, int numSteps) {
    }

    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        return signInRequired();
    }

    public Task<Intent> getAchievementsIntent() {
        return signInRequired();
    }
}
