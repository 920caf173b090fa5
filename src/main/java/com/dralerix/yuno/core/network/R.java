package com.dralerix.yuno.core.network;

public final class R {
    private R() {
    }
}
