package app.repertoire.android;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 2130837508;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Repertoire = 2131361801;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;
        public static int network_security = 2131492865;
        private xml() {}
    }

    public static final class drawable {
        public static int repertoire_icon = 2130968595;
        private drawable() {}
    }
}
