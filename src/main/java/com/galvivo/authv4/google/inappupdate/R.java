package com.galvivo.authv4.google.inappupdate;

public final class R {
    private R() {
    }
}
