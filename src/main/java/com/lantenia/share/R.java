package com.lantenia.share;

public final class R {
    private R() {}

    public static final class bool {
        public static int migration_auth = 2131034114;

        private bool() {
        }
    }

    public static final class color {
        public static int cdv_splashscreen_background = 2131099698;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_action_next_item = 2131230846;
        public static int ic_action_previous_item = 2131230847;
        public static int ic_action_remove = 2131230848;
        public static int ic_cdv_splashscreen = 2131230849;
        public static int screen = 2131230889;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int activity_name = 2131755035;
        public static int app_name = 2131755037;
        public static int com_crashlytics_android_build_id = 2131755046;
        public static int default_web_client_id = 2131755068;
        public static int gcm_defaultSenderId = 2131755084;
        public static int google_api_key = 2131755088;
        public static int google_app_id = 2131755089;
        public static int google_crash_reporting_api_key = 2131755090;
        public static int google_storage_bucket = 2131755091;
        public static int launcher_name = 2131755095;
        public static int notification_channel_description = 2131755146;
        public static int notification_channel_name = 2131755147;
        public static int project_id = 2131755153;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_App_SplashScreen = 2131820940;

        private style() {
        }
    }

    public static final class xml {
        public static int camera_provider_paths = 2131951616;
        public static int config = 2131951617;
        public static int network_security_config = 2131951619;

        private xml() {
        }
    }
}
