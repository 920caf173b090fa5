package com.dralerix.yuno.core.glass;

public final class R {
    private R() {
    }
}
