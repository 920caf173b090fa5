package com.dralerix.yuno.feature.search;

public final class R {
    private R() {
    }
}
