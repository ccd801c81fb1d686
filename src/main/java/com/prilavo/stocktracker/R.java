package com.prilavo.stocktracker;

public final class R {
    private R() {}

    public static final class bool {
        public static int light_system_bars = 2130968578;
        private bool() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034222;
        public static int tiger_bg             = 2131034899;
        public static int tiger_surface        = 2131034923;
        public static int tiger_surface2       = 2131034924;
        public static int tiger_text_primary   = 2131034925;
        public static int tiger_text_secondary = 2131034926;
        public static int tiger_text_tertiary  = 2131034927;
        public static int tiger_gold           = 2131034915;
        public static int tiger_orange         = 2131034920;
        public static int tiger_orange_dim     = 2131034921;
        public static int tiger_green          = 2131034916;
        public static int tiger_red            = 2131034922;
        public static int tiger_divider        = 2131034912;
        public static int tiger_boll_green     = 2131034901;
        public static int tiger_error          = 2131034913;
        public static int tiger_cost_line      = 2131034908;
        public static int tiger_chart_fill     = 2131034903;
        public static int tiger_chart_grid     = 2131034904;
        public static int tiger_chart_zero     = 2131034907;
        public static int tiger_ma_cyan        = 2131034917;
        public static int tiger_chart_outline  = 2131034905;
        public static int tiger_chart_session  = 2131034906;
        public static int tiger_chart_cross    = 2131034902;
        public static int tiger_blue             = 2131034900;
        public static int tiger_ma_orange        = 2131034918;
        public static int tiger_ma_purple        = 2131034919;
        public static int tiger_extended_session = 2131034914;
        public static int tiger_crosshair        = 2131034909;
        public static int tiger_tooltip          = 2131034928;
        public static int tiger_dividend_red     = 2131034911;
        public static int tiger_dividend_popup   = 2131034910;
        private color() {}
    }

    public static final class drawable {
        public static int bg_card          = 2131165305;
        public static int bg_card_elevated = 2131165306;
        public static int bg_search        = 2131165310;
        public static int bg_input         = 2131165307;
        public static int bg_orange_pill   = 2131165309;
        public static int bg_tab_active    = 2131165311;
        public static int bg_legend_up     = 2131165308;
        public static int nav_icon_color   = 2131165428;
        public static int ic_heart_add     = 2131165355;
        public static int ic_heart_saved   = 2131165356;
        public static int ic_launcher_fg   = 2131165359;
        public static int ic_launcher_art_v2 = 2131165358;
        public static int ic_notification  = 2131165367;
        private drawable() {}
    }

    public static final class id {
        public static int bottom_nav      = 2131230820;
        public static int fragment_container = 2131231000;
        public static int nav_quote       = 2131231123;
        public static int nav_watchlist   = 2131231125;
        public static int nav_chart       = 2131231120;
        public static int nav_trades      = 2131231124;
        public static int nav_holdings    = 2131231121;
        public static int nav_profile     = 2131231122;

        public static int search_bar      = 2131231210;
        public static int et_search       = 2131230978;
        public static int btn_search      = 2131230857;
        public static int tab_login       = 2131231270;
        public static int tab_register    = 2131231273;
        public static int et_username     = 2131230981;
        public static int layout_password = 2131231049;
        public static int et_password     = 2131230974;
        public static int btn_toggle_pw   = 2131230866;
        public static int label_email       = 2131231043;
        public static int label_password    = 2131231044;
        public static int label_reset_code  = 2131231045;
        public static int label_captcha     = 2131231042;
        public static int layout_captcha_row = 2131231048;
        public static int layout_reset_code_row = 2131231050;
        public static int et_captcha       = 2131230970;
        public static int captcha_question_box = 2131230880;
        public static int tv_captcha_question  = 2131231331;
        public static int tv_switch_hint  = 2131231365;
        public static int btn_forgot_password = 2131230847;
        public static int btn_submit      = 2131230863;
        public static int et_email        = 2131230973;
        public static int et_reset_code   = 2131230977;
        public static int btn_resend_code = 2131230856;
        public static int btn_switch_mode = 2131230864;
        public static int suggestion_list = 2131231260;
        public static int card_investment_detail = 2131230884;
        public static int tab_container   = 2131231266;
        public static int tab_day         = 2131231267;
        public static int tab_week        = 2131231274;
        public static int tab_month       = 2131231271;
        public static int tab_year        = 2131231275;
        public static int tab_quarter     = 2131231272;
        public static int tab_intraday    = 2131231269;
        public static int tab_candle      = 2131231265;
        public static int intraday_chart  = 2131231034;
        public static int candle_chart    = 2131230879;
        public static int indicator_legend         = 2131231031;
        public static int crosshair_detail         = 2131230920;
        public static int tv_cross_candle_date     = 2131231335;
        public static int tv_cross_close           = 2131231337;
        public static int tv_cross_chg_pct         = 2131231336;
        public static int tv_cross_high            = 2131231338;
        public static int tv_cross_low             = 2131231339;
        public static int btn_indicator_none       = 2131230850;
        public static int btn_indicator_ma         = 2131230849;
        public static int btn_indicator_boll       = 2131230848;
        public static int tv_name         = 2131231353;
        public static int tv_ticker       = 2131231366;
        public static int btn_watchlist   = 2131230871;
        public static int tv_price        = 2131231356;
        public static int tv_change       = 2131231332;
        public static int tv_src          = 2131231364;
        public static int tv_market_status = 2131231351;

        public static int tv_earnings_date      = 2131231345;
        public static int tv_earnings_badge     = 2131231344;
        public static int tv_update_time  = 2131231373;
        public static int tv_rt_open      = 2131231361;
        public static int tv_rt_high      = 2131231359;
        public static int tv_rt_low       = 2131231360;
        public static int tv_rt_prev      = 2131231362;
        public static int tv_rt_amplitude = 2131231358;
        public static int tv_rt_volume    = 2131231363;
        public static int tv_52w_high     = 2131231326;
        public static int tv_52w_low      = 2131231327;
        public static int card_fundamentals = 2131230883;
        public static int tv_market_cap     = 2131231350;
        public static int tv_pe             = 2131231354;
        public static int tv_eps            = 2131231347;
        public static int tv_dividend_yield = 2131231343;

        public static int swipe_refresh    = 2131231262;
        public static int scroll_analysis  = 2131231206;
        public static int card_news        = 2131230885;
        public static int news_container   = 2131231136;
        public static int card_sector      = 2131230887;
        public static int sector_pie       = 2131231219;
        public static int card_fund_holdings   = 2131230882;
        public static int holdings_container = 2131231015;
        public static int tab_analysis     = 2131231264;

        public static int container_detail_rows = 2131230911;
        public static int benchmark_chart       = 2131230816;
        public static int btn_detail_sort        = 2131230845;
        public static int btn_cost_average       = 2131230837;
        public static int btn_cost_fifo          = 2131230839;
        public static int btn_cost_diluted       = 2131230838;
        public static int btn_detail_1m          = 2131230840;
        public static int btn_detail_3m          = 2131230842;
        public static int btn_detail_6m          = 2131230843;
        public static int btn_detail_1y          = 2131230841;
        public static int btn_detail_all         = 2131230844;
        public static int et_detail_search       = 2131230972;

        public static int trend_chart   = 2131231324;
        public static int btn_trend_3m  = 2131230868;
        public static int btn_trend_6m  = 2131230869;
        public static int btn_trend_1y  = 2131230867;
        public static int btn_trend_all = 2131230870;
        public static int btn_nav_30d   = 2131230852;
        public static int btn_nav_90d   = 2131230853;
        public static int btn_nav_180d  = 2131230851;

        public static int watchlist_container = 2131231391;

        public static int cal_week_header  = 2131230875;
        public static int cal_grid         = 2131230874;
        public static int tv_cal_period_title  = 2131231328;
        public static int tv_cal_total_pnl     = 2131231330;
        public static int tv_cal_total_pct     = 2131231329;
        public static int tv_win_rate      = 2131231375;
        public static int tv_win_days  = 2131231374;
        public static int tv_lose_days = 2131231349;
        public static int tv_max_day       = 2131231352;
        public static int tv_today_pnl     = 2131231368;
        public static int card_portfolio_history    = 2131230886;
        public static int btn_prev_period  = 2131230855;
        public static int tv_period_label  = 2131231355;
        public static int btn_next_period  = 2131230854;

        public static int iv_watchlist_heart = 2131231039;
        public static int scroll_content             = 2131231207;
        public static int card_benchmark             = 2131230881;
        public static int tv_cost_label              = 2131231333;

        public static int tv_date           = 2131231340;
        public static int tv_total_cost      = 2131231369;
        public static int tv_unrealized_pnl  = 2131231372;
        public static int tv_realized_pnl    = 2131231357;
        public static int tv_detail_realized = 2131231342;
        public static int tv_detail_date_range = 2131231341;

        public static int tv_total_value = 2131231371;
        public static int tv_total_pnl   = 2131231370;

        public static int intraday_card    = 2131231033;
        public static int candle_card      = 2131230878;
        public static int tv_count = 2131231334;
        public static int divider_pnl_breakdown = 2131230946;
        public static int row_pnl_breakdown = 2131231195;
        public static int et_shares        = 2131230979;
        public static int row_cost_method  = 2131231193;
        public static int et_price         = 2131230976;
        public static int et_commission    = 2131230971;
        public static int et_platform_fee  = 2131230975;
        public static int row_theme_settings = 2131231196;
        public static int tv_title = 2131231367;
        public static int et_ticker = 2131230980;
        public static int btn_buy = 2131230832;
        public static int btn_sell = 2131230860;
        public static int btn_cancel = 2131230835;
        public static int btn_add_watchlist = 2131230830;
        public static int btn_alert = 2131230831;
        public static int btn_cal_month = 2131230833;
        public static int btn_cal_year = 2131230834;
        public static int btn_confirm = 2131230836;
        public static int btn_export_tax = 2131230846;
        public static int btn_search_cancel = 2131230858;
        public static int btn_search_confirm = 2131230859;
        public static int btn_show_amount = 2131230861;
        public static int btn_show_pct = 2131230862;
        public static int btn_toggle_all = 2131230865;
        public static int fab_add = 2131230985;
        public static int progress = 2131231180;
        public static int tab_holdings = 2131231268;
        public static int trade_list = 2131231313;
        public static int tv_empty = 2131231346;
        public static int tv_error = 2131231348;
        private id() {}
    }

    public static final class layout {
        public static int activity_main             = 2131427357;
        public static int fragment_quote         = 2131427378;
        public static int fragment_watchlist     = 2131427380;
        public static int fragment_trades = 2131427379;
        public static int fragment_holdings = 2131427377;
        public static int activity_login = 2131427356;
        public static int dialog_add_trade = 2131427376;
        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 2131623936;
        public static int ic_launcher_round = 2131623937;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name           = 2131820575;
        public static int appearance_settings = 2131820577;
        public static int theme_system       = 2131820741;
        public static int theme_light        = 2131820739;
        public static int theme_dark         = 2131820738;
        public static int theme_settings     = 2131820740;
        private string() {}
    }

    public static final class style {
        public static int Theme_StockTracker       = 2131886710;
        public static int Base_Theme_StockTracker  = 2131886200;
        public static int TigerCard                = 2131886825;
        public static int PeriodTab                = 2131886391;
        private style() {}
    }

    public static final class xml {
        public static int file_provider_paths        = 2132017152;
        public static int network_security_config    = 2132017154;
        private xml() {}
    }

}
