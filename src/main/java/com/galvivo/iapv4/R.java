package com.galvivo.iapv4;

public final class R {
    private R() {
    }
}
