package com.galvivo.authv4.provider.googlecredentialsignin;

public final class R {
    private R() {
    }
}
