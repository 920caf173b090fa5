package com.dralerix.yuno.feature.home;

public final class R {
    private R() {
    }
}
