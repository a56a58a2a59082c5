// Stand-in for com.google.android.gms.games.GamesSignInClient (Play Games Services v2): sign-in of this device's Play Games player.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import stubs.backend.GoogleAccounts;

/**
 * The device's player is authenticated once a sign-in is accepted (the user accepts at once here);
 * server-side access gives a one-time code that the game's server exchanges with Google.
 */
public final class GamesSignInClient {

    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.signedIn != null));
    }

    public Task<AuthenticationResult> signIn() {
        PlayGames.signedIn = PlayGames.DEVICE_PLAYER;
        return isAuthenticated();
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        String player = PlayGames.signedIn;
        if (player == null) return AchievementsClient.signInRequired();
        return Tasks.forResult(GoogleAccounts.INSTANCE.authCode(player));
    }
}
