package com.dralerix.yuno.data;

public final class R {
    private R() {
    }
}
