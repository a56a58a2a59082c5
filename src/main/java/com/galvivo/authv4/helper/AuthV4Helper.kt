/*
 * Lists the account, conflict and game-service operations that an AuthV4.Helper implementation
 * must provide. No method returns a value: each one takes an AuthV4HelperListener to hear its
 * outcome, so a caller gets results only through that listener.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4
import com.galvivo.AuthV4.Helper.AuthV4HelperListener

/**
 * The jobs of AuthV4.Helper; AuthV4.Helper picks the implementation by the Google legacy flag of the
 * provisioning metadata (AuthV4HelperLegacy or AuthV4HelperPlayGames).
 */
internal interface AuthV4Helper {
    /**
     * signIn and the leaderboard and achievement methods accept a null listener; the sign-out,
     * delete, connect, sync, switch and conflict methods all require one.
     */
    fun signIn(listener: AuthV4HelperListener?)
    fun signOut(listener: AuthV4HelperListener)
    fun playerDelete(listener: AuthV4HelperListener)
    fun connect(providerType: AuthV4.ProviderType, listener: AuthV4HelperListener)
    fun disconnect(providerType: AuthV4.ProviderType, listener: AuthV4HelperListener)
    fun syncAccount(providerType: AuthV4.ProviderType, listener: AuthV4HelperListener)
    fun switchAccount(listener: AuthV4HelperListener)
    fun resolveConflict(listener: AuthV4HelperListener)
    fun showConflict(listener: AuthV4HelperListener)
    /**
     * Overload of showConflict that takes the conflict's details from the caller as a
     * ConflictSingleViewInfo, instead of taking no conflict data.
     */
    fun showConflict(conflictData: AuthV4.Helper.ConflictSingleViewInfo, listener: AuthV4HelperListener)
    fun showLeaderboard(listener: AuthV4HelperListener?)
    fun showAchievements(listener: AuthV4HelperListener?)
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4HelperListener?)
    fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener?)
    fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener?)
    fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AuthV4HelperListener?)
}
