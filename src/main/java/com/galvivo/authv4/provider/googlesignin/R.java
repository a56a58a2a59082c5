package com.galvivo.authv4.provider.googlesignin;

public final class R {
    private R() {
    }
}
