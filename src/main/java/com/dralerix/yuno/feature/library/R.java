package com.dralerix.yuno.feature.library;

public final class R {
    private R() {
    }
}
