package com.jalrano.launcher;

/**
 * Resource IDs for the launcher module.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_bg = 0x7f020004;
    }

    public static final class style {
        private style() {}
        public static int Theme_JalraNo = 0x7f0a000a;
    }
}
