package com.dralerix.yuno.core.rust;

public final class R {
    private R() {
    }
}
