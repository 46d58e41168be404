package com.torlezo.appinfo;

public final class R {
    private R() {
    }
}
