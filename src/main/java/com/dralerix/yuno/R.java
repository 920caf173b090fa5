package com.dralerix.yuno;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7F0A0003;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F090000;

        private mipmap() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7F020004;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7F040008;

        private drawable() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7F0D0000;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_Yuno = 0x7F0B000E;

        private style() {
        }
    }
}
