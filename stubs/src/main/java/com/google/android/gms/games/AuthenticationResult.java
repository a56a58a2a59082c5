// Stand-in for com.google.android.gms.games.AuthenticationResult (Play Games Services v2): the outcome of a sign-in check.
package com.google.android.gms.games;

public final class AuthenticationResult {

    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
