package com.dralerix.yuno.core.playback;

public final class R {
    private R() {
    }
}
