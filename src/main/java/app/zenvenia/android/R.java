package app.zenvenia.android;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130837508;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2130968582;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }
}
