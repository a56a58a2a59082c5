// Stand-in for com.google.android.gms.games.GamesSignInClient (Play Games Services v2): sign-in as on a device without Play Games.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Without the Play Games service no player can be signed in: both checks complete with a result
 * that is not authenticated, and server-side access fails for want of a signed-in player.
 */
public final class GamesSignInClient {

    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(false));
    }

    public Task<AuthenticationResult> signIn() {
        return Tasks.forResult(new AuthenticationResult(false));
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }
}
