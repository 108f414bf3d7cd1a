package kr.daltenex.phone;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_daltenex = 0x7f040015;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f080000;
        public static int bpm = 0x7f080001;
        public static int empty_reading = 0x7f080014;
        public static int loading = 0x7f080015;
        public static int measured_at = 0x7f080016;
        public static int received = 0x7f080017;
        public static int refresh = 0x7f080018;
        public static int sent_at = 0x7f080019;
        public static int setup_help = 0x7f08001a;
        public static int unavailable = 0x7f08001c;
        public static int waiting = 0x7f08001d;
        public static int watch_reading = 0x7f08001e;
    }

    public static final class style {
        private style() {
        }

        public static int DalteNexTheme = 0x7f090000;
        public static int DalteNexThemeBase = 0x7f090001;
    }
}
