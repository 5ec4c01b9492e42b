package com.torvivik.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_torvivik = 2130968576;
        public static int tv_banner = 2130968589;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_TorvivikTV = 2131296261;
        private style() {}
    }

    public static final class string {
        public static int app_name = 2131230720;
        private string() {}
    }
}
