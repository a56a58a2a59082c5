package com.galvivo.core;

public final class R {
    private R() {
    }
}
