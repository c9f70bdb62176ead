package com.quaritia.textrus;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f060065;
        public static int ic_launcher_foreground = 0x7f060066;
        public static int ic_launcher_monochrome = 0x7f060067;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0b0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_TextRus = 0x7f0d00de;
    }
}
