package com.dralerix.yuno.core.ui;

public final class R {
    private R() {
    }

    public static final class font {
        public static int ping_fang_sc = 0x7F050000;
        public static int sf_pro = 0x7F050001;

        private font() {
        }
    }
}
