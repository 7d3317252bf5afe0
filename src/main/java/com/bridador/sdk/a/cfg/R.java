package com.bridador.sdk.a.cfg;

public final class R {
    private R() {
    }
}
