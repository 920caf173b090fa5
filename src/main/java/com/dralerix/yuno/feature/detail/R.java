package com.dralerix.yuno.feature.detail;

public final class R {
    private R() {
    }
}
