package com.talvarex.operatorapp;

public final class R {
    private R() {}
    public static final class color {
        public static int colorAccent=0x7f060030;
        public static int ic_launcher_background=0x7f06006e;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_background=0x7f0800a2;
        public static int ic_launcher_foreground=0x7f0800a3;
        public static int ic_push_icon=0x7f0800aa;
        public static int splash=0x7f0800f7;
        private drawable() {}
    }
    public static final class font {
        public static int notosans=0x7f090000;
        private font() {}
    }
    public static final class layout {
        public static int activity_main=0x7f0d001c;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f0e0000;
        public static int ic_launcher_background=0x7f0e0001;
        public static int ic_launcher_foreground=0x7f0e0002;
        public static int ic_launcher_round=0x7f0e0003;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name=0x7f11001c;
        public static int custom_url_scheme=0x7f11003e;
        public static int default_web_client_id=0x7f11003f;
        public static int gcm_defaultSenderId=0x7f110045;
        public static int google_api_key=0x7f110046;
        public static int google_app_id=0x7f110047;
        public static int google_crash_reporting_api_key=0x7f110048;
        public static int google_storage_bucket=0x7f110049;
        public static int package_name=0x7f110086;
        public static int project_id=0x7f11008c;
        private string() {}
    }
    public static final class style {
        public static int AppTheme=0x7f120008;
        public static int AppTheme_NoActionBar=0x7f120009;
        public static int AppTheme_NoActionBarLaunch=0x7f12000a;
        private style() {}
    }
    public static final class xml {
        public static int config=0x7f140000;
        public static int file_paths=0x7f140002;
        public static int network_security_config=0x7f140003;
        private xml() {}
    }
}
