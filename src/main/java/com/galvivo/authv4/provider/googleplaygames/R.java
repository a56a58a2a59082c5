package com.galvivo.authv4.provider.googleplaygames;

public final class R {
    private R() {
    }
}
