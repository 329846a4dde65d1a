package com.yg.by9wingbot;

public final class R {
    private R() {}

    public static final class id {
        public static int btnSubmit = 2131230820;
        public static int btnDismiss = 2131230818;
        public static int btnDownloadInstall = 2131230819;
        public static int pbLoading = 2131231080;
        public static int pbDownload = 2131231079;
        public static int centerWrapper = 2131230829;
        public static int llProgressContainer = 2131230970;
        public static int llVersionCard = 2131230971;
        public static int tvCurrentCode = 2131231210;
        public static int tvCurrentVersion = 2131231211;
        public static int tvRequiredCode = 2131231217;
        public static int tvRequiredVersion = 2131231218;
        public static int tvUpdateNotice = 2131231220;
        public static int tvStatusAlert = 2131231219;
        public static int tvDialogTitle = 2131231213;
        public static int tvDialogUserWelcome = 2131231214;
        public static int tvDialogError = 2131231212;
        public static int tvProgressStatus = 2131231216;
        public static int tvProgressDetail = 2131231215;
        public static int etUsername = 2131230905;
        public static int etPassword = 2131230904;
        public static int ivAppLogo = 2131230955;
        public static int ivDialogLogo = 2131230957;
        public static int ivBackgroundWallpaper = 2131230956;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int dialog_update_alert = 2131427373;

        private layout() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2131165339;
        public static int ic_launcher_round = 2131165340;
        public static int logo_9wing = 2131165350;
        public static int bg_wallpaper = 2131165315;
        public static int bg_input_modern = 2131165311;
        public static int bg_btn_gold = 2131165305;
        public static int bg_btn_secondary = 2131165306;
        public static int bg_btn_yellow = 2131165307;
        public static int bg_card = 2131165308;
        public static int bg_logo_badge = 2131165312;
        public static int bg_version_tag = 2131165314;
        public static int bg_tab_active = 2131165313;
        public static int bg_dialog_card = 2131165309;
        public static int bg_input = 2131165310;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class color {
        public static int black = 2131034148;
        public static int white = 2131034902;
        public static int gold_primary = 2131034213;
        public static int gold_dark = 2131034212;
        public static int btn_yellow = 2131034155;
        public static int btn_yellow_pressed = 2131034156;
        public static int bg_main = 2131034147;
        public static int bg_card = 2131034145;
        public static int bg_input = 2131034146;
        public static int text_white = 2131034899;
        public static int text_primary = 2131034897;
        public static int text_secondary = 2131034898;
        public static int text_muted = 2131034895;
        public static int text_muted_sub = 2131034896;
        public static int text_hint = 2131034894;
        public static int danger = 2131034165;
        public static int input_bg = 2131034216;
        public static int input_stroke = 2131034217;

        private color() {}
    }

    public static final class style {
        public static int Theme_NineWing = 2131755636;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {}
    }
}
