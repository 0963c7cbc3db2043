package com.sollario.subscriptionsdk;

public final class R {
    public static final class drawable {
        public static final int ic_action_search=0x7f02001a;
        public static final int ic_launcher=0x7f02001c;
    }

    public static final class string {
        public static final int app_name = 0x7f070001;
        public static final int use_user_agent = 0x7f070002;
        public static final int hello_world = 0x7f070003;
        public static final int menu_settings = 0x7f070004;
        public static final int title_activity_main = 0x7f070005;
    }
    public static final class style {
        public static final int AppTheme = 0x7f080002;
    }
}
