package com.solteto.minitroopers;

public final class R {
    public static final class layout {
        public static final int activity_game = 0x7f040000;
    }
    public static final class mipmap {
        public static final int launcher = 0x7f050000;
    }
    public static final class drawable {
        public static final int helmet = 0x7f020000;
        public static final int logo = 0x7f020001;
        public static final int trooper = 0x7f020002;
    }
    public static final class color {
        public static final int icon_background = 0x7f010000;
    }
    public static final class style {
        public static final int GameTheme = 0x7f060000;
    }
    public static final class id {
        public static final int container = 0x7f030000;
        public static final int game = 0x7f030003;
        public static final int error_view = 0x7f030002;
        public static final int progress = 0x7f030004;
        public static final int retry = 0x7f030005;
        public static final int error_message = 0x7f030001;
    }
}
