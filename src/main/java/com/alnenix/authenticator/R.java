package com.alnenix.authenticator;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int hk_blue = 2131034166;
        public static int hk_navy = 2131034167;
        public static int hk_white = 2131034168;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165286;
        public static int ic_launcher_foreground = 2131165287;
        public static int ic_launcher_legacy = 2131165288;
        public static int ic_stat_notify = 2131165289;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
        public static int notify_login_big = 2131558514;
        public static int notify_login_text = 2131558515;
        public static int notify_login_title = 2131558516;
        public static int notify_watch_text = 2131558517;
    }

    public static final class style {
        private style() {}

        public static int Theme_HkAuthenticator = 2131624207;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int network_security_config = 2131755010;
    }
}
