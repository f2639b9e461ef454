package com.minenia.global.android.network;

public final class R {
    private R() {
    }
}
