package com.cyravik.sonyremote;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ink     = 0x7f050040;
        public static int sand    = 0x7f05005a;
        public static int surface = 0x7f050060;
        public static int amber   = 0x7f05001b;
        public static int slate   = 0x7f05005f;
        public static int quiet   = 0x7f050057;
        public static int fault   = 0x7f05003b;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f07006c;
        public static int ic_launcher_foreground = 0x7f07006d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_SonyRemote = 0x7f0e010a;
    }
}
