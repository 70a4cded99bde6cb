package ru.weldatia.control;

public final class R {

    public static final class color {
        public static int launcher_background = 2131034168;
        public static int launcher_mark = 2131034169;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165279;
        public static int ic_notification = 2131165280;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int notification_channel_name = 2131558437;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131755008;

        private xml() {
        }
    }

    private R() {
    }
}
