// Stand-in for com.google.android.gms.games.AchievementsClient (Play Games Services v2): achievements kept in the process.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records reveals, unlocks and step counts per achievement id. Step totals are defined on the
 * console, which this stand-in does not know, so an increment alone never unlocks.
 */
public final class AchievementsClient {

    /** Action of the intent that opens the achievements screen. */
    private static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    private static final Set<String> revealed = new HashSet<>();
    private static final Set<String> unlocked = new HashSet<>();
    private static final Map<String, Integer> steps = new HashMap<>();

    AchievementsClient() {
    }

    public void reveal(String id) {
        synchronized (revealed) {
            revealed.add(id);
        }
    }

    public Task<Void> revealImmediate(String id) {
        reveal(id);
        return Tasks.forResult(null);
    }

    public void unlock(String id) {
        synchronized (revealed) {
            revealed.add(id);
            unlocked.add(id);
        }
    }

    public Task<Void> unlockImmediate(String id) {
        unlock(id);
        return Tasks.forResult(null);
    }

    public void increment(String id, int numSteps) {
        synchronized (revealed) {
            Integer current = steps.get(id);
            steps.put(id, (current == null ? 0 : current) + numSteps);
        }
    }

    /** Completes with whether the achievement is unlocked after the increment. */
    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        increment(id, numSteps);
        synchronized (revealed) {
            return Tasks.forResult(unlocked.contains(id));
        }
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_VIEW_ACHIEVEMENTS));
    }
}
