package com.galvivo.module.interfaces.authv4.provider;

import com.galvivo.ResultAPI;
import com.galvivo.module.HiveModule;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Written in Java so that both {@code playGamesServerClientId} and {@code getPlayGamesServerClientId()}
 * work from Kotlin; the overloads without a listener stand in for a default null listener.
 */
public interface ProviderGooglePlayGames extends HiveModule {

    @Override
    default String getHiveModuleName() {
        return ProviderGooglePlayGames.class.getName();
    }

    String getPlayGamesServerClientId();

    String getPlayGamesRedirectUri();

    boolean isGpgPcEnvironment();

    boolean lastAuthenticated();

    /**
     * The listener receives the server auth code, empty on failure, and a message.
     */
    void isAuthenticated(Function2<? super String, ? super String, Unit> listener);

    /**
     * Like isAuthenticated, after an interactive sign-in.
     */
    void signIn(Function2<? super String, ? super String, Unit> listener);

    void achievementsReveal(String achievementId, Function1<? super ResultAPI, Unit> listener);

    default void achievementsReveal(String achievementId) {
        achievementsReveal(achievementId, null);
    }

    void achievementsUnlock(String achievementId, Function1<? super ResultAPI, Unit> listener);

    default void achievementsUnlock(String achievementId) {
        achievementsUnlock(achievementId, null);
    }

    void achievementsIncrement(String incrementalAchievementId, int value, Function1<? super ResultAPI, Unit> listener);

    default void achievementsIncrement(String incrementalAchievementId, int value) {
        achievementsIncrement(incrementalAchievementId, value, null);
    }

    void showAchievements(Function1<? super ResultAPI, Unit> listener);

    default void showAchievements() {
        showAchievements(null);
    }

    void leaderboardsSubmitScore(String leaderboardId, long score, Function1<? super ResultAPI, Unit> listener);

    default void leaderboardsSubmitScore(String leaderboardId, long score) {
        leaderboardsSubmitScore(leaderboardId, score, null);
    }

    void showLeaderboards(Function1<? super ResultAPI, Unit> listener);

    default void showLeaderboards() {
        showLeaderboards(null);
    }
}
