package live.xproject.xplay;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131099681;
        public static int white = 2131099797;
        public static int xplay_bg = 2131099798;
        public static int xplay_blue = 2131099799;
        public static int xplay_blue_dark = 2131099800;
        public static int xplay_surface = 2131099801;

        private color() {}
    }

    public static final class drawable {
        public static int av_alien = 2131230799;
        public static int av_bear = 2131230800;
        public static int av_cat = 2131230801;
        public static int av_dog = 2131230802;
        public static int av_ghost = 2131230803;
        public static int av_heart = 2131230804;
        public static int av_man = 2131230805;
        public static int av_robot = 2131230806;
        public static int av_star = 2131230807;
        public static int av_woman = 2131230808;
        public static int splash_logo = 2131231251;
        public static int tv_banner = 2131231255;
        public static int xplay_emblem = 2131231256;
        public static int xplay_logo = 2131231257;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static int account_banned = 2131755035;
        public static int account_disabled = 2131755036;
        public static int account_expired = 2131755037;
        public static int add_profile = 2131755038;
        public static int app_name = 2131755040;
        public static int app_version = 2131755041;
        public static int apps_installed = 2131755042;
        public static int apps_none = 2131755043;
        public static int apps_title = 2131755044;
        public static int back = 2131755045;
        public static int back_to_live = 2131755046;
        public static int cancel = 2131755056;
        public static int cast_label = 2131755080;
        public static int cast_unsupported = 2131755105;
        public static int cat_lock = 2131755111;
        public static int cat_lock_hint = 2131755112;
        public static int cat_lock_no_pin = 2131755113;
        public static int cat_search_none = 2131755114;
        public static int cat_search_title = 2131755115;
        public static int catchup = 2131755116;
        public static int catchup_empty = 2131755117;
        public static int catchup_hint = 2131755118;
        public static int channels_title = 2131755119;
        public static int check_updates = 2131755120;
        public static int checking = 2131755121;
        public static int chmenu_catchup = 2131755122;
        public static int chmenu_fav_add = 2131755123;
        public static int chmenu_fav_remove = 2131755124;
        public static int chmenu_hint = 2131755125;
        public static int chmenu_lock = 2131755126;
        public static int chmenu_locked = 2131755127;
        public static int chmenu_multiview_add = 2131755128;
        public static int chmenu_multiview_full = 2131755129;
        public static int chmenu_multiview_open = 2131755130;
        public static int chmenu_record = 2131755131;
        public static int chmenu_record_busy = 2131755132;
        public static int chmenu_record_preview_paused = 2131755133;
        public static int chmenu_record_started = 2131755134;
        public static int chmenu_record_stop = 2131755135;
        public static int chmenu_record_stopped = 2131755136;
        public static int chmenu_title = 2131755137;
        public static int chmenu_unlock = 2131755138;
        public static int choose_avatar = 2131755139;
        public static int code_field = 2131755142;
        public static int code_invalid = 2131755143;
        public static int continue_watching = 2131755162;
        public static int delete = 2131755165;
        public static int delete_profile = 2131755166;
        public static int download = 2131755167;
        public static int download_channel_name = 2131755168;
        public static int downloaded = 2131755169;
        public static int downloading = 2131755170;
        public static int downloads_empty = 2131755171;
        public static int downloads_title = 2131755172;
        public static int duration = 2131755174;
        public static int edit_profile = 2131755175;
        public static int empty_mylist = 2131755176;
        public static int enter_pin = 2131755177;
        public static int epg_until = 2131755178;
        public static int error_live = 2131755179;
        public static int error_series = 2131755180;
        public static int error_server_down = 2131755181;
        public static int error_sports = 2131755182;
        public static int error_vod = 2131755183;
        public static int favorites = 2131755236;
        public static int feeds_title = 2131755237;
        public static int from_the_start = 2131755238;
        public static int genre = 2131755239;
        public static int guide_title = 2131755240;
        public static int info_next = 2131755244;
        public static int info_now = 2131755245;
        public static int kids_badge = 2131755246;
        public static int kids_profile = 2131755247;
        public static int lang_bosnian = 2131755248;
        public static int lang_english = 2131755249;
        public static int lang_german = 2131755250;
        public static int lang_spanish = 2131755251;
        public static int lang_system = 2131755252;
        public static int limit_hint = 2131755253;
        public static int limit_reached = 2131755254;
        public static int live = 2131755255;
        public static int lock_category_body = 2131755256;
        public static int lock_no_pin_body = 2131755257;
        public static int lock_open_anyway = 2131755258;
        public static int lock_open_now = 2131755259;
        public static int lock_preview_hint = 2131755260;
        public static int lock_prompt_body = 2131755261;
        public static int lock_unlock = 2131755262;
        public static int login_button = 2131755263;
        public static int login_connecting = 2131755264;
        public static int login_empty_fields = 2131755265;
        public static int login_failed = 2131755266;
        public static int login_host = 2131755267;
        public static int login_no_server = 2131755268;
        public static int login_password = 2131755269;
        public static int login_port = 2131755270;
        public static int login_self_subtitle = 2131755271;
        public static int login_server = 2131755272;
        public static int login_server_down = 2131755273;
        public static int login_subtitle = 2131755274;
        public static int login_tab_code = 2131755275;
        public static int login_tab_password = 2131755276;
        public static int login_title = 2131755277;
        public static int login_username = 2131755278;
        public static int logout = 2131755279;
        public static int master_pin = 2131755337;
        public static int multiview_add = 2131755373;
        public static int multiview_empty = 2131755374;
        public static int multiview_title = 2131755375;
        public static int no_epg = 2131755377;
        public static int on_now = 2131755379;
        public static int paywall_activate = 2131755380;
        public static int paywall_body = 2131755381;
        public static int paywall_code_hint = 2131755382;
        public static int paywall_get = 2131755383;
        public static int paywall_invalid = 2131755384;
        public static int paywall_month = 2131755385;
        public static int paywall_title = 2131755386;
        public static int paywall_trial_note = 2131755387;
        public static int picture_16_9 = 2131755388;
        public static int picture_4_3 = 2131755389;
        public static int picture_fill = 2131755390;
        public static int picture_fit = 2131755391;
        public static int picture_zoom = 2131755392;
        public static int pin_again = 2131755393;
        public static int pin_again_body = 2131755394;
        public static int pin_mismatch = 2131755395;
        public static int pin_need_four = 2131755396;
        public static int pin_new = 2131755397;
        public static int pin_next = 2131755398;
        public static int pin_set_body = 2131755399;
        public static int pin_wait = 2131755400;
        public static int play = 2131755401;
        public static int play_failed_network = 2131755402;
        public static int play_failed_stream = 2131755403;
        public static int play_offline = 2131755404;
        public static int player_forward = 2131755405;
        public static int player_options = 2131755406;
        public static int player_pause = 2131755407;
        public static int player_play = 2131755408;
        public static int player_rewind = 2131755409;
        public static int preview_hint = 2131755410;
        public static int preview_no_signal = 2131755411;
        public static int preview_open = 2131755412;
        public static int profile_name = 2131755413;
        public static int profile_pin = 2131755414;
        public static int profiles = 2131755415;
        public static int provider_message = 2131755416;
        public static int provider_message_ok = 2131755417;
        public static int rating = 2131755420;
        public static int recent = 2131755421;
        public static int reconnected = 2131755422;
        public static int record = 2131755423;
        public static int recording_now = 2131755424;
        public static int recordings_empty = 2131755425;
        public static int recordings_title = 2131755426;
        public static int recstore_delete_later = 2131755427;
        public static int recstore_drive_missing = 2131755428;
        public static int recstore_failed = 2131755429;
        public static int recstore_fallback = 2131755430;
        public static int recstore_file_missing = 2131755431;
        public static int recstore_removable = 2131755432;
        public static int require_master_pin = 2131755433;
        public static int resume = 2131755434;
        public static int retry = 2131755435;
        public static int save = 2131755436;
        public static int search_channels = 2131755437;
        public static int search_hint = 2131755438;
        public static int search_none = 2131755440;
        public static int season = 2131755441;
        public static int season_specials = 2131755442;
        public static int server_switched = 2131755444;
        public static int server_trying = 2131755445;
        public static int settings_connections = 2131755446;
        public static int settings_expires = 2131755447;
        public static int settings_language = 2131755448;
        public static int settings_status = 2131755449;
        public static int settings_updates = 2131755450;
        public static int sports_all_leagues = 2131755451;
        public static int sports_channels_looking = 2131755452;
        public static int sports_channels_none = 2131755453;
        public static int sports_channels_open = 2131755454;
        public static int sports_credit = 2131755455;
        public static int sports_empty = 2131755456;
        public static int sports_live = 2131755457;
        public static int sports_on_tv = 2131755458;
        public static int sports_round = 2131755459;
        public static int sports_sport = 2131755460;
        public static int sports_title = 2131755461;
        public static int sports_venue = 2131755462;
        public static int start_over = 2131755463;
        public static int start_over_in = 2131755464;
        public static int support_close = 2131755469;
        public static int support_no_app = 2131755470;
        public static int support_open = 2131755471;
        public static int support_qr = 2131755472;
        public static int support_qr_failed = 2131755473;
        public static int support_scan = 2131755474;
        public static int support_title = 2131755475;
        public static int switch_profile = 2131755476;
        public static int switched_to = 2131755478;
        public static int sys_about = 2131755479;
        public static int sys_all = 2131755480;
        public static int sys_apps = 2131755481;
        public static int sys_bluetooth = 2131755482;
        public static int sys_display = 2131755483;
        public static int sys_sound = 2131755484;
        public static int sys_wifi = 2131755485;
        public static int system_settings = 2131755486;
        public static int tab_live = 2131755488;
        public static int tab_movies = 2131755489;
        public static int tab_mylist = 2131755490;
        public static int tab_series = 2131755491;
        public static int tab_settings = 2131755492;
        public static int tagline = 2131755493;
        public static int timeshift_available = 2131755495;
        public static int timeshift_paused = 2131755496;
        public static int unlimited = 2131755499;
        public static int up_to_date = 2131755500;
        public static int update_available = 2131755501;
        public static int update_now = 2131755502;
        public static int vpn_config_ph = 2131755503;
        public static int vpn_connect = 2131755504;
        public static int vpn_disconnect = 2131755505;
        public static int vpn_down = 2131755506;
        public static int vpn_hint = 2131755507;
        public static int vpn_import = 2131755508;
        public static int vpn_save = 2131755509;
        public static int vpn_title = 2131755510;
        public static int vpn_up = 2131755511;
        public static int watch = 2131755512;
        public static int whos_watching = 2131755513;
        public static int wrong_pin = 2131755514;
        public static int year = 2131755515;

        private string() {}
    }

    public static final class style {
        public static int Theme_XPlay = 2131820888;
        public static int Theme_XPlay_Splash = 2131820889;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951617;

        private xml() {}
    }
}
