package com.galvivo.authv4.google.recaptcha;

public final class R {
    private R() {
    }
}
