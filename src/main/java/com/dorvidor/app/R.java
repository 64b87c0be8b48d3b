package com.dorvidor.app;

public final class R {
    private R() {}

    public static final class anim {
        public static int rns_fade_from_bottom = 2130772022;
        public static int rns_fade_to_bottom = 2130772025;
        public static int rns_no_animation_250 = 2130772035;
        public static int rns_no_animation_350 = 2130772036;

        private anim() {}
    }

    public static final class color {
        public static int activityBackground = 2131099675;
        public static int colorPrimary = 2131099699;
        public static int iconBackground = 2131099771;
        public static int notification_icon_color = 2131100599;
        public static int proxima_accent_red = 2131100609;
        public static int proxima_accent_red_text = 2131100610;
        public static int proxima_accent_red_wash = 2131100611;
        public static int proxima_accent_red_wash_rule = 2131100612;
        public static int proxima_bg = 2131100613;
        public static int proxima_ember = 2131100614;
        public static int proxima_gold_text = 2131100615;
        public static int proxima_rule = 2131100616;
        public static int proxima_text_body = 2131100617;
        public static int proxima_text_faint = 2131100618;
        public static int proxima_text_muted = 2131100619;
        public static int proxima_text_primary = 2131100620;
        public static int splashscreen_background = 2131100627;

        private color() {}
    }

    public static final class drawable {
        public static int assets_images_emoji_calm = 2131230839;
        public static int assets_images_emoji_calmstill = 2131230840;
        public static int assets_images_emoji_couple = 2131230841;
        public static int assets_images_emoji_couplestill = 2131230842;
        public static int assets_images_emoji_excited = 2131230843;
        public static int assets_images_emoji_excitedstill = 2131230844;
        public static int assets_images_emoji_fire = 2131230845;
        public static int assets_images_emoji_firestill = 2131230846;
        public static int assets_images_emoji_gotit = 2131230847;
        public static int assets_images_emoji_gotitstill = 2131230848;
        public static int assets_images_emoji_happy = 2131230849;
        public static int assets_images_emoji_happystill = 2131230850;
        public static int assets_images_emoji_homesafe = 2131230851;
        public static int assets_images_emoji_homesafestill = 2131230852;
        public static int assets_images_emoji_hug = 2131230853;
        public static int assets_images_emoji_hugstill = 2131230854;
        public static int assets_images_emoji_laugh = 2131230855;
        public static int assets_images_emoji_laughstill = 2131230856;
        public static int assets_images_emoji_love = 2131230857;
        public static int assets_images_emoji_lovestill = 2131230858;
        public static int assets_images_emoji_low = 2131230859;
        public static int assets_images_emoji_lowstill = 2131230860;
        public static int assets_images_emoji_okay = 2131230861;
        public static int assets_images_emoji_okaystill = 2131230862;
        public static int assets_images_emoji_party = 2131230863;
        public static int assets_images_emoji_partystill = 2131230864;
        public static int assets_images_emoji_restless = 2131230865;
        public static int assets_images_emoji_restlessstill = 2131230866;
        public static int assets_images_emoji_sad = 2131230867;
        public static int assets_images_emoji_sadstill = 2131230868;
        public static int assets_images_emoji_sensitive = 2131230869;
        public static int assets_images_emoji_sensitivestill = 2131230870;
        public static int assets_images_emoji_stressed = 2131230871;
        public static int assets_images_emoji_stressedstill = 2131230872;
        public static int assets_images_emoji_thanks = 2131230873;
        public static int assets_images_emoji_thanksstill = 2131230874;
        public static int assets_images_emoji_tired = 2131230875;
        public static int assets_images_emoji_tiredstill = 2131230876;
        public static int assets_images_emoji_wow = 2131230877;
        public static int assets_images_emoji_wowstill = 2131230878;
        public static int assets_images_games_3d_ayoboard = 2131230879;
        public static int assets_images_games_3d_ayoseed1 = 2131230880;
        public static int assets_images_games_3d_ayoseed2 = 2131230881;
        public static int assets_images_games_3d_ayoseed3 = 2131230882;
        public static int assets_images_games_3d_ayoseed4 = 2131230883;
        public static int assets_images_games_3d_ayoseed5 = 2131230884;
        public static int assets_images_games_3d_ayoseed6 = 2131230885;
        public static int assets_images_games_3d_ayoseed7 = 2131230886;
        public static int assets_images_games_3d_ayoseed8 = 2131230887;
        public static int assets_images_games_3d_bottle = 2131230888;
        public static int assets_images_games_3d_dierest1 = 2131230889;
        public static int assets_images_games_3d_dierest2 = 2131230890;
        public static int assets_images_games_3d_dierest3 = 2131230891;
        public static int assets_images_games_3d_dierest4 = 2131230892;
        public static int assets_images_games_3d_dierest5 = 2131230893;
        public static int assets_images_games_3d_dierest6 = 2131230894;
        public static int assets_images_games_3d_diethrow1 = 2131230895;
        public static int assets_images_games_3d_diethrow2 = 2131230896;
        public static int assets_images_games_3d_diethrow3 = 2131230897;
        public static int assets_images_games_3d_diethrow4 = 2131230898;
        public static int assets_images_games_3d_diethrow5 = 2131230899;
        public static int assets_images_games_3d_diethrow6 = 2131230900;
        public static int assets_images_welcome_curls = 2131230901;
        public static int assets_images_welcome_curlsperson = 2131230902;
        public static int assets_images_welcome_rooftop = 2131230903;
        public static int assets_images_welcome_rooftopperson = 2131230904;
        public static int assets_images_welcome_sofa = 2131230905;
        public static int assets_images_welcome_sofaperson = 2131230906;
        public static int ic_launcher_background = 2131231047;
        public static int node_modules_exporouter_assets_arrow_down = 2131231198;
        public static int node_modules_exporouter_assets_arrow_right = 2131231199;
        public static int node_modules_exporouter_assets_checkmark = 2131231200;
        public static int node_modules_exporouter_assets_error = 2131231201;
        public static int node_modules_exporouter_assets_file = 2131231202;
        public static int node_modules_exporouter_assets_forward = 2131231203;
        public static int node_modules_exporouter_assets_pkg = 2131231204;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131231205;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131231206;
        public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131231207;
        public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131231208;
        public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131231209;
        public static int node_modules_exporouter_assets_sitemap = 2131231210;
        public static int node_modules_exporouter_assets_unmatched = 2131231211;
        public static int notification_icon = 2131231219;
        public static int proxima_pill = 2131231228;
        public static int proxima_pill_quiet = 2131231229;
        public static int proxima_widget_bg = 2131231230;
        public static int rn_edit_text_material = 2131231233;
        public static int splashscreen_logo = 2131231245;

        private drawable() {}
    }

    public static final class id {
        public static int proxima_push_icon = 2131362295;
        public static int proxima_push_line = 2131362296;
        public static int proxima_push_pill1 = 2131362297;
        public static int proxima_push_pill1_bg = 2131362298;
        public static int proxima_push_pill1_text = 2131362299;
        public static int proxima_push_pill2 = 2131362300;
        public static int proxima_push_pill2_bg = 2131362301;
        public static int proxima_push_pill2_text = 2131362302;
        public static int proxima_push_pill3 = 2131362303;
        public static int proxima_push_pill3_bg = 2131362304;
        public static int proxima_push_pill3_text = 2131362305;
        public static int proxima_push_pills = 2131362306;
        public static int proxima_push_title = 2131362307;
        public static int pw_age = 2131362308;
        public static int pw_cta = 2131362309;
        public static int pw_detail = 2131362310;
        public static int pw_event = 2131362311;
        public static int pw_event_detail = 2131362312;
        public static int pw_glow = 2131362313;
        public static int pw_goal = 2131362314;
        public static int pw_goal_detail = 2131362315;
        public static int pw_i1 = 2131362316;
        public static int pw_i2 = 2131362317;
        public static int pw_i3 = 2131362318;
        public static int pw_in = 2131362319;
        public static int pw_kicker = 2131362320;
        public static int pw_next = 2131362321;
        public static int pw_next_when = 2131362322;
        public static int pw_pct = 2131362323;
        public static int pw_person = 2131362324;
        public static int pw_person_detail = 2131362325;
        public static int pw_root = 2131362326;
        public static int pw_row1 = 2131362327;
        public static int pw_row2 = 2131362328;
        public static int pw_row3 = 2131362329;
        public static int pw_streak = 2131362330;
        public static int pw_t1 = 2131362331;
        public static int pw_t2 = 2131362332;
        public static int pw_t3 = 2131362333;
        public static int pw_title = 2131362334;
        public static int pw_v1 = 2131362335;
        public static int pw_v2 = 2131362336;
        public static int pw_v3 = 2131362337;
        public static int pw_who = 2131362338;

        private id() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427401;

        private integer() {}
    }

    public static final class interpolator {
        public static int proxima_ease_out = 2131492882;

        private interpolator() {}
    }

    public static final class layout {
        public static int proxima_push = 2131558541;
        public static int proxima_push_big = 2131558542;
        public static int proxima_widget_next = 2131558543;
        public static int proxima_widget_small = 2131558544;
        public static int proxima_widget_tall = 2131558545;
        public static int proxima_widget_wide = 2131558546;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_monochrome = 2131755010;
        public static int ic_launcher_round = 2131755011;

        private mipmap() {}
    }

    public static final class raw {
        public static int assets_fonts_bebasneueregular = 2131886080;
        public static int assets_fonts_caveatbold = 2131886081;
        public static int assets_fonts_geologicabold = 2131886082;
        public static int assets_fonts_geologicalight = 2131886083;
        public static int assets_fonts_geologicamedium = 2131886084;
        public static int assets_fonts_geologicaregular = 2131886085;
        public static int assets_fonts_geologicasemibold = 2131886086;
        public static int assets_fonts_pacificoregular = 2131886087;
        public static int assets_fonts_playfairdisplaybold = 2131886088;
        public static int assets_fonts_spacemonobold = 2131886089;
        public static int assets_sounds_games_card = 2131886090;
        public static int assets_sounds_games_correct = 2131886091;
        public static int assets_sounds_games_dice_throw = 2131886092;
        public static int assets_sounds_games_drop = 2131886093;
        public static int assets_sounds_games_join = 2131886094;
        public static int assets_sounds_games_lose = 2131886095;
        public static int assets_sounds_games_music = 2131886096;
        public static int assets_sounds_games_pick = 2131886097;
        public static int assets_sounds_games_place = 2131886098;
        public static int assets_sounds_games_reveal = 2131886099;
        public static int assets_sounds_games_seeds = 2131886100;
        public static int assets_sounds_games_spin = 2131886101;
        public static int assets_sounds_games_start = 2131886102;
        public static int assets_sounds_games_stone_1 = 2131886103;
        public static int assets_sounds_games_stone_2 = 2131886104;
        public static int assets_sounds_games_stone_3 = 2131886105;
        public static int assets_sounds_games_stone_take = 2131886106;
        public static int assets_sounds_games_tick = 2131886107;
        public static int assets_sounds_games_tie = 2131886108;
        public static int assets_sounds_games_turn = 2131886109;
        public static int assets_sounds_games_wall = 2131886110;
        public static int assets_sounds_games_win = 2131886111;
        public static int assets_sounds_games_wrong = 2131886112;
        public static int assets_sounds_proxima_connect = 2131886113;
        public static int incallmanager_busytone = 2131886115;
        public static int incallmanager_ringback = 2131886116;
        public static int incallmanager_ringtone = 2131886117;
        public static int keep = 2131886118;
        public static int proxima_message = 2131886119;
        public static int proxima_ringtone = 2131886120;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131951645;
        public static int default_web_client_id = 2131951725;
        public static int expo_runtime_version = 2131951798;
        public static int expo_splash_screen_resize_mode = 2131951799;
        public static int expo_system_ui_user_interface_style = 2131951800;
        public static int gcm_defaultSenderId = 2131951817;
        public static int google_api_key = 2131951821;
        public static int google_app_id = 2131951822;
        public static int google_crash_reporting_api_key = 2131951823;
        public static int google_storage_bucket = 2131951824;
        public static int project_id = 2131951966;
        public static int react_native_dev_server_ip = 2131951968;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2132017165;
        public static int Theme_App_SplashScreen = 2132017799;

        private style() {}
    }

    public static final class xml {
        public static int proxima_widget_2x2 = 2132148233;
        public static int proxima_widget_4x2 = 2132148234;
        public static int proxima_widget_4x2_stale = 2132148235;
        public static int proxima_widget_4x4 = 2132148236;
        public static int proxima_widget_next = 2132148237;

        private xml() {}
    }
}
