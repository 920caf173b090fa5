package dev.chrisbanes.haze.glass;

public final class R {
    private R() {
    }
}
