package com.galvivo.hercules;

public final class R {
    private R() {
    }
}
