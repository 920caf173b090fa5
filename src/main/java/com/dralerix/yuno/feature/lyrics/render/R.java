package com.dralerix.yuno.feature.lyrics.render;

public final class R {
    private R() {
    }
}
