package com.minenia.global.android.commons;

public final class R {
    private R() {
    }
}
