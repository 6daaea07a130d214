package com.solbelor.rush;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int notification_icon = 2131231239;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int app_icon = 2131689472;
        public static int app_icon_round = 2131689473;
        public static int ic_launcher = 2131689474;
        public static int ic_launcher_background = 2131689475;
        public static int ic_launcher_foreground = 2131689476;
        public static int ic_launcher_round = 2131689477;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131886116;
        public static int game_view_content_description = 2131886226;
    }
    public static final class style {
        private style() {}
        public static int BaseUnityTheme = 2131951904;
        public static int UnityThemeSelector = 2131952372;
        public static int UnityThemeSelector_Translucent = 2131952373;
    }
}
