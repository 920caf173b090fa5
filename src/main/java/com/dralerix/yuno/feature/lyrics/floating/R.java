package com.dralerix.yuno.feature.lyrics.floating;

public final class R {
    private R() {
    }
}
