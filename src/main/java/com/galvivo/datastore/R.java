package com.galvivo.datastore;

public final class R {
    private R() {
    }
}
