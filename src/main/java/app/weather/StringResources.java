/*
 * Holds a fixed table of named int constants and nothing else. The class is final, its only
 * constructor is private and it declares no methods, so callers read each value directly as
 * StringResources.NAME. Every field is static final and set from a literal, so each is a
 * compile-time constant that the Java compiler copies into any class that reads it; after a value
 * is edited here, callers keep the old number until they are recompiled. Values are distinct
 * across both declaration blocks. Within each block they rise in the character order of the names,
 * not by any meaning of the names, so arithmetic between constants is unreliable. There is no
 * mutable state and no call order to respect.
 */
package app.weather;

/**
 * Declared final so no subclass can add or shadow constants, and every member is class-level, so
 * the table is usable without an instance. Field names are resolved at compile time, so a
 * misspelled name in a caller fails the build rather than failing at run time.
 */
public final class StringResources {

    /**
     * Four name groups, each with suffixes 0, 1 and 2 on consecutive values, for example
     * DST_APP_URL0 = 2131820544, DST_APP_URL1 = 2131820545 and DST_APP_URL2 = 2131820546. Within a
     * group, suffix n currently equals the URL0 value plus n. That holds only while the three stay
     * adjacent and in suffix order; the next group starts at 2131820547. 2131820544 is the lowest
     * value in the class.
     */
    public static final int DST_APP_URL0=2131820544;
    public static final int DST_APP_URL1=2131820545;
    public static final int DST_APP_URL2=2131820546;
    public static final int DST_L2G_URL0=2131820547;
    public static final int DST_L2G_URL1=2131820548;
    public static final int DST_L2G_URL2=2131820549;
    public static final int DST_RADAR_SAT_IMG_URL0=2131820550;
    public static final int DST_RADAR_SAT_IMG_URL1=2131820551;
    public static final int DST_RADAR_SAT_IMG_URL2=2131820552;
    public static final int DST_WMULTI_URL0=2131820553;
    public static final int DST_WMULTI_URL1=2131820554;
    public static final int DST_WMULTI_URL2=2131820555;
    /**
     * Seventeen direction constants, EAST through WSW, are numbered in the character order of
     * their names, not around the compass. NORTH = 2131820563, while its clockwise neighbours are
     * NNE = 2131820561 and NE = 2131820560, so adding one does not step clockwise. VARIABLE sits
     * among them at 2131820570 because V sorts between SW and WEST.
     */
    public static final int EAST=2131820556;
    public static final int ENE=2131820557;
    public static final int ESE=2131820558;
    /**
     * Sorts after ESE and before NE, so it breaks the run of direction values: ESE = 2131820558,
     * this one = 2131820559, NE = 2131820560. Code that treats EAST through WSW as one unbroken
     * range would include it.
     */
    public static final int EUMETSAT_COPYRIGHT=2131820559;
    public static final int NE=2131820560;
    public static final int NNE=2131820561;
    public static final int NNW=2131820562;
    public static final int NORTH=2131820563;
    public static final int NW=2131820564;
    public static final int SE=2131820565;
    public static final int SOUTH=2131820566;
    public static final int SSE=2131820567;
    public static final int SSW=2131820568;
    public static final int SW=2131820569;
    public static final int VARIABLE=2131820570;
    public static final int WEST=2131820571;
    public static final int WNW=2131820572;
    public static final int WSW=2131820573;
    /**
     * Uppercase names come first because uppercase letters precede lowercase ones in character
     * order. The lowercase run starts here at 2131820574, directly after WSW = 2131820573. The
     * abc_ entries from here to abc_toolbar_collapse_description take 27 consecutive values,
     * ending at 2131820600.
     */
    public static final int abc_action_bar_home_description=2131820574;
    public static final int abc_action_bar_up_description=2131820575;
    public static final int abc_action_menu_overflow_description=2131820576;
    public static final int abc_action_mode_done=2131820577;
    public static final int abc_activity_chooser_view_see_all=2131820578;
    public static final int abc_activitychooserview_choose_application=2131820579;
    public static final int abc_capital_off=2131820580;
    public static final int abc_capital_on=2131820581;
    public static final int abc_menu_alt_shortcut_label=2131820582;
    public static final int abc_menu_ctrl_shortcut_label=2131820583;
    public static final int abc_menu_delete_shortcut_label=2131820584;
    public static final int abc_menu_enter_shortcut_label=2131820585;
    public static final int abc_menu_function_shortcut_label=2131820586;
    public static final int abc_menu_meta_shortcut_label=2131820587;
    public static final int abc_menu_shift_shortcut_label=2131820588;
    public static final int abc_menu_space_shortcut_label=2131820589;
    public static final int abc_menu_sym_shortcut_label=2131820590;
    public static final int abc_prepend_shortcut_label=2131820591;
    public static final int abc_search_hint=2131820592;
    public static final int abc_searchview_description_clear=2131820593;
    public static final int abc_searchview_description_query=2131820594;
    public static final int abc_searchview_description_search=2131820595;
    public static final int abc_searchview_description_submit=2131820596;
    public static final int abc_searchview_description_voice=2131820597;
    public static final int abc_shareactionprovider_share_with=2131820598;
    public static final int abc_shareactionprovider_share_with_application=2131820599;
    public static final int abc_toolbar_collapse_description=2131820600;
    /**
     * The value 2131820601 is skipped between the previous constant and this one, and the second
     * block at the end does not use it either. Gaps like this occur throughout, so the number of
     * constants cannot be derived from the first and last values.
     */
    public static final int about_txt=2131820602;
    public static final int accessibility_bt_detailed_forecasts=2131820603;
    public static final int accessibility_bt_hourly_forecast=2131820604;
    public static final int accessibility_bt_localize_me=2131820605;
    public static final int accessibility_bt_next_fav=2131820606;
    public static final int accessibility_bt_previous_fav=2131820607;
    public static final int accessibility_bt_radar_sat=2131820608;
    public static final int advertising_title=2131820609;
    public static final int alert_action_recommended=2131820610;
    public static final int alert_affected_area=2131820611;
    public static final int alert_date_expires=2131820612;
    public static final int alert_date_info=2131820613;
    public static final int alert_date_onset=2131820614;
    public static final int alert_description=2131820615;
    public static final int alert_future_event=2131820616;
    public static final int alert_issued_by=2131820617;
    public static final int alert_severity=2131820618;
    /**
     * The severity levels are numbered alphabetically: extreme = 2131820619, minor = 2131820620,
     * moderate = 2131820621, severe = 2131820622. Comparing these ints does not rank severity;
     * numerically, minor is greater than extreme.
     */
    public static final int alert_severity_extreme=2131820619;
    public static final int alert_severity_minor=2131820620;
    public static final int alert_severity_moderate=2131820621;
    public static final int alert_severity_severe=2131820622;
    public static final int alert_source=2131820623;
    public static final int alerts_disabled=2131820624;
    public static final int alerts_disclaimer=2131820625;
    public static final int alerts_disclaimer_title=2131820626;
    public static final int alerts_filter_moderate=2131820627;
    public static final int alerts_filter_none=2131820628;
    public static final int alerts_offline=2131820629;
    public static final int alerts_title=2131820630;
    /**
     * The name is spelled alrets_ and callers must use that exact spelling. It sorts after
     * alerts_title, so its value 2131820631 follows alerts_title = 2131820630.
     */
    public static final int alrets_term_service_title=2131820631;
    public static final int androidx_startup=2131820632;
    public static final int angry=2131820633;
    public static final int annoyed=2131820634;
    public static final int app_name=2131820636;
    public static final int app_of_the_day_title=2131820637;
    public static final int app_web_url=2131820638;
    public static final int average_humidity=2131820640;
    public static final int average_temperature=2131820641;
    public static final int back_title=2131820642;
    public static final int beaufort=2131820643;
    /**
     * The thirteen beaufort_n constants follow the string order of the suffix, so 10, 11 and 12
     * come right after 1. The values are beaufort_0 = 2131820644, beaufort_1 = 2131820645,
     * beaufort_10 = 2131820646, then on through beaufort_2 = 2131820649, up to beaufort_9 =
     * 2131820656. Adding n to the beaufort_0 value is right only for n = 0 or 1. For n = 2 it
     * gives 2131820646, which is beaufort_10. Mapping a force number to its constant needs an
     * explicit list in numeric order.
     */
    public static final int beaufort_0=2131820644;
    public static final int beaufort_1=2131820645;
    public static final int beaufort_10=2131820646;
    public static final int beaufort_11=2131820647;
    public static final int beaufort_12=2131820648;
    public static final int beaufort_2=2131820649;
    public static final int beaufort_3=2131820650;
    public static final int beaufort_4=2131820651;
    public static final int beaufort_5=2131820652;
    public static final int beaufort_6=2131820653;
    public static final int beaufort_7=2131820654;
    public static final int beaufort_8=2131820655;
    public static final int beaufort_9=2131820656;
    public static final int between=2131820657;
    public static final int btn_pick_other_city=2131820660;
    public static final int btn_use_city=2131820661;
    public static final int burned=2131820662;
    public static final int button_app_of_the_day=2131820663;
    /**
     * The value 2131820667, between this constant and cfprint, is not missing. centimeters_short
     * in the second block takes it, which matches where that name would sort.
     */
    public static final int celsius_short=2131820666;
    public static final int cfprint=2131820668;
    /**
     * chance_of_rain = 2131820669 in the second block comes just before this run, because '_'
     * sorts before 'f'. The chance constants then fill 2131820670 to 2131820675. The values
     * 2131820676 to 2131820679 are not used before clear.
     */
    public static final int chanceflurries=2131820670;
    public static final int chancerain=2131820671;
    public static final int chancesleet=2131820672;
    public static final int chancesnow=2131820673;
    public static final int chancetstorm=2131820674;
    public static final int chancetstorms=2131820675;
    public static final int clear=2131820680;
    public static final int click_to_change_city=2131820682;
    public static final int closest_city=2131820683;
    public static final int cloud_cover=2131820684;
    public static final int cloudy=2131820685;
    /**
     * The common_ constants run without a gap from 2131820687 to 2131820704, eighteen values in
     * all, ending with common_signin_button_text_long.
     */
    public static final int common_google_play_services_enable_button=2131820687;
    public static final int common_google_play_services_enable_text=2131820688;
    public static final int common_google_play_services_enable_title=2131820689;
    public static final int common_google_play_services_install_button=2131820690;
    public static final int common_google_play_services_install_text=2131820691;
    public static final int common_google_play_services_install_title=2131820692;
    public static final int common_google_play_services_notification_channel_name=2131820693;
    public static final int common_google_play_services_notification_ticker=2131820694;
    public static final int common_google_play_services_unknown_issue=2131820695;
    public static final int common_google_play_services_unsupported_text=2131820696;
    public static final int common_google_play_services_update_button=2131820697;
    public static final int common_google_play_services_update_text=2131820698;
    public static final int common_google_play_services_update_title=2131820699;
    public static final int common_google_play_services_updating_text=2131820700;
    public static final int common_google_play_services_wear_update_text=2131820701;
    public static final int common_open_on_phone=2131820702;
    public static final int common_signin_button_text=2131820703;
    public static final int common_signin_button_text_long=2131820704;
    public static final int copy=2131820706;
    public static final int current_location=2131820707;
    public static final int currently=2131820708;
    public static final int damp=2131820709;
    public static final int darker_animations=2131820710;
    /**
     * The day_ and days_ names form one contiguous range, 2131820711 to 2131820724. Only
     * day_duration, day_icons_shortcut, day_label and day_remaining are declared here. day_1,
     * day_no_rain, the day_rain and day_snow variants, days_2 and days_3 fill the other values in
     * the second block, so a search of this block alone will miss them.
     */
    public static final int day_duration=2131820712;
    public static final int day_icons_shortcut=2131820713;
    public static final int day_label=2131820714;
    public static final int day_remaining=2131820720;
    public static final int def_json_settings=2131820725;
    public static final int delete_fav_help=2131820727;
    public static final int delete_favorite_used=2131820728;
    public static final int delete_history_confirm=2131820729;
    public static final int demo_city=2131820730;
    public static final int device_not_detected=2131820731;
    public static final int device_not_detected_exit=2131820732;
    public static final int dewpoint=2131820733;
    public static final int drunk=2131820735;
    public static final int error_last_time_update=2131820738;
    public static final int expand_button_title=2131820739;
    public static final int fahrenheit_short=2131820743;
    public static final int favorites_added=2131820744;
    public static final int favorites_removed=2131820745;
    public static final int flurries=2131820748;
    public static final int fog=2131820749;
    public static final int foot_per_second_short=2131820750;
    public static final int forecast_10days_title=2131820751;
    public static final int forecast_cloud=2131820752;
    public static final int forecast_precip=2131820753;
    public static final int forecast_radar=2131820754;
    public static final int freezing=2131820755;
    /**
     * Between freezing and this constant, 2131820756 belongs to from_x_hour in the second block,
     * and 2131820757 to 2131820764 are not assigned in this class.
     */
    public static final int graphics_default_view=2131820765;
    public static final int gusts=2131820766;
    public static final int happy=2131820767;
    public static final int hazy=2131820768;
    public static final int hide_label=2131820770;
    public static final int highest_temperature_first=2131820771;
    public static final int historic_title=2131820772;
    public static final int historical_day_values=2131820773;
    public static final int hot=2131820774;
    public static final int hungover=2131820776;
    public static final int in_app_disclosure_background_pos=2131820780;
    public static final int in_app_disclosure_features_list=2131820781;
    public static final int in_app_disclosure_features_list_xs=2131820782;
    public static final int in_app_disclosure_foreground_pos=2131820783;
    public static final int in_app_disclosure_title=2131820784;
    public static final int in_love=2131820785;
    public static final int info_ad=2131820788;
    /**
     * The _short unit constants are split between the two blocks. Speed units, such as this one,
     * meters_per_second_short and miles_per_hour_short, are declared here. Length units, namely
     * km_short, miles_short, millimeters_short, inches_short and centimeters_short, are declared
     * at the end. km_short = 2131820791 sits just above this value of 2131820790.
     */
    public static final int kilometers_per_hour_short=2131820790;
    public static final int lightrain=2131820793;
    public static final int lightsnow=2131820794;
    public static final int lightwetsnow=2131820795;
    public static final int list_favorites=2131820796;
    public static final int list_recent=2131820797;
    public static final int live_wallpaper=2131820798;
    public static final int live_wallpaper_configure=2131820799;
    public static final int live_wallpaper_warning=2131820800;
    public static final int loading_error=2131820801;
    public static final int local_time=2131820802;
    public static final int location_not_detected=2131820803;
    public static final int lost_in_fog=2131820804;
    public static final int lowest_temperature_first=2131820805;
    public static final int map_banner_info1=2131820806;
    public static final int map_banner_info2=2131820807;
    public static final int map_banner_info3=2131820808;
    /**
     * Fifteen values, 2131820809 to 2131820823, lie unused between map_banner_info3 and this
     * constant, and neither block takes them.
     */
    public static final int max=2131820824;
    public static final int menu_clear_history=2131820825;
    public static final int menu_edit=2131820826;
    public static final int menu_how_to_delete=2131820827;
    public static final int menu_save=2131820828;
    public static final int menu_sort_alphabetical=2131820829;
    public static final int menu_sort_custom=2131820830;
    public static final int meters_per_second_short=2131820831;
    public static final int miles_per_hour_short=2131820832;
    public static final int millibars_short=2131820834;
    /**
     * Two second-block constants bracket this one: millimeters_short = 2131820835 and moon_age =
     * 2131820837. As a result max = 2131820824 and min = 2131820836 are far apart despite their
     * paired names.
     */
    public static final int min=2131820836;
    public static final int moon_illumination=2131820838;
    /**
     * The phase constants are in alphabetical order, not lunar-cycle order: first_quarter =
     * 2131820839, full = 2131820840, last_quarter = 2131820841, new_moon = 2131820842, then the
     * waning and waxing names at 2131820843 to 2131820846. Walking the cycle from new moon to
     * waxing crescent to first quarter cannot be done by adding one.
     */
    public static final int moon_phase_first_quarter=2131820839;
    public static final int moon_phase_full=2131820840;
    public static final int moon_phase_last_quarter=2131820841;
    public static final int moon_phase_new_moon=2131820842;
    public static final int moon_phase_waning_crescent=2131820843;
    public static final int moon_phase_waning_gibbous=2131820844;
    public static final int moon_phase_waxing_crescent=2131820845;
    public static final int moon_phase_waxing_gibbous=2131820846;
    public static final int moonrise=2131820847;
    public static final int moonset=2131820848;
    public static final int mostlyclear=2131820849;
    public static final int mostlycloudy=2131820850;
    public static final int mostlysunny=2131820851;
    /**
     * The 37 values 2131820852 to 2131820888, between mostlysunny and this constant, are not
     * declared anywhere in this class.
     */
    public static final int nav_title_home=2131820889;
    public static final int nav_title_locations=2131820890;
    public static final int nav_title_next_days=2131820891;
    public static final int nav_title_radar=2131820892;
    public static final int naval_speed_knots=2131820893;
    public static final int never_show_again=2131820896;
    public static final int next_hours_end=2131820897;
    public static final int next_hours_start=2131820898;
    public static final int night_duration=2131820899;
    public static final int night_label=2131820900;
    public static final int night_remaining=2131820901;
    public static final int no_location_android=2131820903;
    public static final int no_location_common=2131820904;
    public static final int no_mood=2131820905;
    public static final int no_results=2131820906;
    public static final int no_thanks=2131820907;
    public static final int not_set=2131820908;
    public static final int notification_text_color_black=2131820909;
    public static final int notification_text_color_default=2131820910;
    public static final int notification_text_color_white=2131820911;
    public static final int now=2131820912;
    public static final int observation_city=2131820913;
    public static final int observation_precip=2131820914;
    public static final int observation_radar=2131820915;
    public static final int observation_sat=2131820916;
    public static final int ok=2131820925;
    public static final int overcast=2131820927;
    public static final int partlycloudy=2131820928;
    public static final int partlysunny=2131820929;
    public static final int permission_explanation_access_fine_location=2131820935;
    public static final int power_save_mode_info=2131820936;
    public static final int precipitation_title=2131820937;
    public static final int preference_copied=2131820938;
    /**
     * After pressure = 2131820939, the three pressure_trend_ constants from the second block take
     * 2131820940 to 2131820942. The pressure_unit_ run then resumes here at 2131820943 and ends at
     * 2131820948 with torr. An offset of 1 to 3 counted from pressure lands on a trend constant,
     * not on a unit.
     */
    public static final int pressure=2131820939;
    public static final int pressure_unit_hectopascal=2131820943;
    public static final int pressure_unit_inch_of_mercury=2131820944;
    public static final int pressure_unit_kilopascal=2131820945;
    public static final int pressure_unit_millibar=2131820946;
    public static final int pressure_unit_millimeter_of_mercury=2131820947;
    public static final int pressure_unit_torr=2131820948;
    public static final int privacy_policy_warning=2131820949;
    public static final int privacy_title=2131820950;
    public static final int probability_title=2131820951;
    /**
     * The legend entries are alphabetical, not ordered by intensity. light = 2131820958 is greater
     * than heavy = 2131820957, and frozen and mixed are interleaved with them.
     */
    public static final int radar_info_legend_frozen=2131820956;
    public static final int radar_info_legend_heavy=2131820957;
    public static final int radar_info_legend_light=2131820958;
    public static final int radar_info_legend_mixed=2131820959;
    public static final int radar_info_radar_colors=2131820960;
    public static final int radar_setting_info=2131820961;
    public static final int radar_setting_pre_fetch=2131820962;
    public static final int rainfall=2131820964;
    public static final int readability=2131820965;
    /**
     * Ten values, 2131820968 to 2131820977, are unused between remainder_of_evening in the second
     * block and this constant.
     */
    public static final int sad=2131820978;
    public static final int scared=2131820980;
    public static final int scattered_rain=2131820981;
    public static final int search_hint=2131820982;
    public static final int search_menu_title=2131820983;
    public static final int searching_location=2131820984;
    public static final int see_more_label=2131820985;
    public static final int share=2131820987;
    public static final int share_custom_info_landscape=2131820988;
    public static final int share_custom_pick_img=2131820989;
    public static final int share_custom_take_picture=2131820990;
    public static final int share_emoticon_title=2131820992;
    public static final int share_gen_error=2131820994;
    public static final int share_preview=2131820997;
    public static final int share_weather_custom_background=2131821000;
    public static final int share_weather_std_background=2131821001;
    public static final int share_weather_title=2131821002;
    public static final int short_animations=2131821003;
    public static final int showers=2131821004;
    public static final int sleet=2131821006;
    public static final int snowshowers=2131821008;
    public static final int solar_radiation=2131821009;
    public static final int sound_effects=2131821010;
    public static final int station=2131821011;
    public static final int status_bar_notification_info_overflow=2131821012;
    public static final int summary_collapsed_preference_list=2131821013;
    public static final int sun_moon_title=2131821014;
    public static final int sunny=2131821015;
    public static final int sunrise=2131821016;
    public static final int sunset=2131821017;
    public static final int tab_by_days=2131821019;
    public static final int tab_by_hours=2131821020;
    public static final int table_header_forecast=2131821025;
    public static final int tap_stop_demo=2131821026;
    public static final int targeted_advertising=2131821027;
    public static final int teasing=2131821028;
    /**
     * Unlike max and min, temp_max and temp_min are adjacent at 2131821029 and 2131821030, because
     * no other name sorts between them.
     */
    public static final int temp_max=2131821029;
    public static final int temp_min=2131821030;
    public static final int temp_order=2131821031;
    public static final int temperature_label=2131821032;
    /**
     * The text_ range runs without gaps from 2131821033 to 2131821049, seventeen values. Ten are
     * declared here. The other seven, such as text_dot_value = 2131821034 and text_with_prefix =
     * 2131821048, are in the second block, interleaved by name order.
     */
    public static final int text_dot=2131821033;
    public static final int text_dot_value_fahrenheit=2131821036;
    public static final int text_four_values=2131821038;
    public static final int text_prefix_x_on_y=2131821039;
    public static final int text_solar_radiation=2131821040;
    public static final int text_three_values_no_dots=2131821042;
    public static final int text_two_values_degree=2131821045;
    public static final int text_value_parenthesis=2131821046;
    public static final int text_value_pct=2131821047;
    public static final int text_with_prefix_parenthesis=2131821049;
    public static final int theme=2131821051;
    public static final int theme_dark=2131821052;
    public static final int theme_default=2131821053;
    public static final int theme_light=2131821054;
    public static final int time_hour_short=2131821055;
    public static final int time_min_short=2131821056;
    public static final int timezone=2131821057;
    public static final int tired=2131821058;
    public static final int title_details_day=2131821059;
    public static final int title_fav_locations=2131821060;
    public static final int title_recent_locations=2131821061;
    public static final int today=2131821062;
    public static final int tomorrow=2131821063;
    public static final int tstorm=2131821065;
    public static final int tstorms=2131821066;
    public static final int txt_punctuation_mark_space_txt=2131821067;
    public static final int txt_space_punctuation_mark_space_txt=2131821068;
    public static final int unbelievable=2131821069;
    public static final int unknown=2131821070;
    public static final int untargeted_advertising=2131821071;
    /**
     * uv_index from the second block takes 2131821072, just below this constant. off = 2131821073
     * precedes on = 2131821074 only because of name order.
     */
    public static final int v7_preference_off=2131821073;
    public static final int v7_preference_on=2131821074;
    public static final int verify_your_location_settings=2131821075;
    public static final int visibility=2131821076;
    public static final int wallpaper_setting_city_label_visible=2131821078;
    public static final int weather_into_notif_bar=2131821079;
    public static final int weather_notif=2131821080;
    public static final int weather_notif_visibility_always=2131821081;
    public static final int weather_notif_visibility_expand=2131821082;
    public static final int weatherxs_app_name=2131821083;
    public static final int wetsnow=2131821084;
    public static final int wetsnowshowers=2131821085;
    /**
     * The widget_ constants occupy 30 consecutive values, 2131821087 to 2131821116. No
     * second-block entry falls among them.
     */
    public static final int widget_background_color=2131821087;
    public static final int widget_background_transparency=2131821088;
    public static final int widget_choose_favorite=2131821089;
    public static final int widget_clock_def_action=2131821090;
    public static final int widget_clock_def_date_format=2131821091;
    public static final int widget_conf_action_alarm=2131821092;
    public static final int widget_conf_action_calendar=2131821093;
    public static final int widget_conf_font_normal=2131821094;
    public static final int widget_conf_font_thin=2131821095;
    public static final int widget_conf_tab_clock=2131821096;
    public static final int widget_conf_tab_colors=2131821097;
    public static final int widget_conf_tab_font=2131821098;
    public static final int widget_conf_tab_settings=2131821099;
    public static final int widget_config_error=2131821100;
    public static final int widget_dark_top_bar=2131821101;
    public static final int widget_default=2131821102;
    public static final int widget_font_size_large=2131821103;
    public static final int widget_font_size_title=2131821104;
    public static final int widget_font_title=2131821105;
    public static final int widget_gradient=2131821106;
    public static final int widget_icons_transparency=2131821107;
    public static final int widget_line_separator=2131821108;
    public static final int widget_location=2131821109;
    public static final int widget_round_corner=2131821110;
    public static final int widget_settings=2131821111;
    public static final int widget_show_alarm=2131821112;
    public static final int widget_show_clock=2131821113;
    public static final int widget_style=2131821114;
    public static final int widget_text_color=2131821115;
    public static final int widget_text_transparency=2131821116;
    public static final int wind=2131821117;
    /**
     * wind_n repeats the beaufort_n suffix order: wind_0 = 2131821118, wind_1 = 2131821119,
     * wind_10 = 2131821120, up to wind_9 = 2131821130. Both sets are unbroken runs of thirteen
     * values in the same order. So for each suffix from 0 to 12, wind_n minus beaufort_n is 474,
     * for example 2131821118 − 2131820644. That offset lasts only while both runs stay intact.
     */
    public static final int wind_0=2131821118;
    public static final int wind_1=2131821119;
    public static final int wind_10=2131821120;
    public static final int wind_11=2131821121;
    public static final int wind_12=2131821122;
    public static final int wind_2=2131821123;
    public static final int wind_3=2131821124;
    public static final int wind_4=2131821125;
    public static final int wind_5=2131821126;
    public static final int wind_6=2131821127;
    public static final int wind_7=2131821128;
    public static final int wind_8=2131821129;
    public static final int wind_9=2131821130;
    /**
     * No fixed offset links these to the uppercase direction constants. wind_E − EAST = 2131821131
     * − 2131820556 = 575, but wind_N − NORTH = 2131821134 − 2131820563 = 571. The offsets differ
     * because N sorts before NE while NORTH sorts after NNW, and because EUMETSAT_COPYRIGHT
     * interrupts the uppercase run.
     */
    public static final int wind_E=2131821131;
    public static final int wind_ENE=2131821132;
    public static final int wind_ESE=2131821133;
    public static final int wind_N=2131821134;
    public static final int wind_NE=2131821135;
    public static final int wind_NNE=2131821136;
    public static final int wind_NNW=2131821137;
    public static final int wind_NW=2131821138;
    public static final int wind_S=2131821139;
    public static final int wind_SE=2131821140;
    public static final int wind_SSE=2131821141;
    public static final int wind_SSW=2131821142;
    public static final int wind_SW=2131821143;
    public static final int wind_Variable=2131821144;
    public static final int wind_W=2131821145;
    public static final int wind_WNW=2131821146;
    public static final int wind_WSW=2131821147;
    /**
     * Lowercase suffixes such as average sort after every uppercase suffix, so they follow
     * wind_WSW. wind_force from the second block fills 2131821150, between wind_chill and
     * wind_gusts.
     */
    public static final int wind_average=2131821148;
    public static final int wind_chill=2131821149;
    public static final int wind_gusts=2131821151;
    public static final int wind_speed=2131821152;
    public static final int windy=2131821153;
    public static final int wxs_hide_landscape_anim=2131821154;
    /**
     * This is the highest value in the class, 2131821157, and the last constant of the first
     * block. The values 2131821155 and 2131821156 before it are unused.
     */
    public static final int yesterday=2131821157;
    /**
     * From here the declarations restart in name order with 37 constants. Each value falls into a
     * gap of the first block at the position its name would sort; for example, centimeters_short =
     * 2131820667 lies between celsius_short = 2131820666 and cfprint = 2131820668. None repeats a
     * value from above, so sorting all fields by value interleaves the two blocks. A value already
     * used in either block would make two names equal.
     */
    public static final int centimeters_short=2131820667;
    public static final int chance_of_rain=2131820669;
    /**
     * day_1 = 2131820711, days_2 = 2131820723 and days_3 = 2131820724 are not evenly spaced,
     * because the day_no_rain, day_rain and day_snow names sort between day_1 and days_2. A day
     * count cannot be turned into its constant by arithmetic.
     */
    public static final int day_1=2131820711;
    public static final int day_no_rain=2131820715;
    /**
     * The day_rain variants follow name order (plain, low, night, very_low at 2131820716 to
     * 2131820719), so their values do not rank intensity.
     */
    public static final int day_rain=2131820716;
    public static final int day_rain_low=2131820717;
    public static final int day_rain_night=2131820718;
    public static final int day_rain_very_low=2131820719;
    public static final int day_snow=2131820721;
    public static final int day_snow_night=2131820722;
    public static final int days_2=2131820723;
    public static final int days_3=2131820724;
    public static final int from_x_hour=2131820756;
    public static final int humidity=2131820775;
    public static final int inches_short=2131820787;
    public static final int km_short=2131820791;
    public static final int miles_short=2131820833;
    public static final int millimeters_short=2131820835;
    public static final int moon_age=2131820837;
    /**
     * The three trend constants are alphabetical: falling, rising, steady. They sit just above
     * pressure at 2131820939.
     */
    public static final int pressure_trend_falling=2131820940;
    public static final int pressure_trend_rising=2131820941;
    public static final int pressure_trend_steady=2131820942;
    public static final int rain=2131820963;
    public static final int remainder_of_day=2131820966;
    public static final int remainder_of_evening=2131820967;
    public static final int sensation=2131820986;
    public static final int skey=2131821005;
    public static final int snow=2131821007;
    public static final int text_dot_value=2131821034;
    public static final int text_dot_value_degree=2131821035;
    public static final int text_dot_value_pct=2131821037;
    public static final int text_three_values=2131821041;
    public static final int text_two_values=2131821043;
    public static final int text_two_values_coma=2131821044;
    public static final int text_with_prefix=2131821048;
    public static final int uv_index=2131821072;
    /**
     * This is the last declared field but not the highest value. Its 2131821150 sits between
     * wind_chill and wind_gusts, while yesterday holds the maximum.
     */
    public static final int wind_force=2131821150;

    /**
     * The only constructor is private and empty, so code outside this class cannot create an
     * instance with new. Every field is reached statically, so an instance would add nothing.
     */
    private StringResources() { }

}
