package com.dralerix.yuno.feature.lyrics.portrait;

public final class R {
    private R() {
    }
}
