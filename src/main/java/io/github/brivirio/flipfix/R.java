package io.github.brivirio.flipfix;

public final class R {

    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f050000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f020002;
        public static int ic_flipfix = 0x7f020001;
        public static int ic_status_needed = 0x7f020003;
        public static int ic_status_ok = 0x7f020004;
        public static int ic_chevron = 0x7f020000;
    }

    public static final class color {
        private color() {
        }

        public static int launcher_background = 0x7f01000a;
        public static int ff_background = 0x7f010001;
        public static int ff_card = 0x7f010002;
        public static int ff_ripple = 0x7f010007;
        public static int ff_accent = 0x7f010000;
        public static int ff_ok = 0x7f010006;
        public static int ff_needed = 0x7f010005;
        public static int ff_danger = 0x7f010003;
        public static int ff_text = 0x7f010008;
        public static int ff_text_secondary = 0x7f010009;
        public static int ff_divider = 0x7f010004;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_cover = 0x7f040000;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_FlipFix_Settings = 0x7f070001;
        public static int Theme_FlipFix_Cover = 0x7f070000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f060001;
        public static int a11y_description = 0x7f060000;
    }

    public static final class id {
        private id() {
        }

        public static int root = 0x7f030003;
        public static int status = 0x7f030004;
        public static int clock = 0x7f030000;
        public static int media = 0x7f030002;
        public static int glass = 0x7f030001;
    }

    public static final class xml {
        private xml() {
        }

        public static int flipfix_accessibility = 0x7f080000;
    }
}
