package ma.akila.suivi;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_bg = 2130837508;

        private color() {}
    }

    public static final class drawable {
        public static int ic_fg = 2130968582;

        public static int logo = 2130968583;

        private drawable() {}
    }

    public static final class font {
        public static int cairo_black = 2131034112;

        public static int cairo_bold = 2131034113;

        public static int cairo_extralight = 2131034114;

        public static int cairo_light = 2131034115;

        public static int cairo_regular = 2131034116;

        public static int cairo_semibold = 2131034117;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;

        private mipmap() {}
    }
}
