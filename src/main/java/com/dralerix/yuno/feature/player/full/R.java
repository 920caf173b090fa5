package com.dralerix.yuno.feature.player.full;

public final class R {
    private R() {
    }
}
