package com.dralerix.yuno.core.model;

public final class R {
    private R() {
    }
}
