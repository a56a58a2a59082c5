package com.galvivo.iapv4.market.google;

public final class R {
    private R() {
    }
}
