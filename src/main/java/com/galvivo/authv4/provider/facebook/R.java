package com.galvivo.authv4.provider.facebook;

public final class R {
    private R() {
    }
}
