/*
 * Defines a fixed table of named int constants and nothing else: no method reads or combines them,
 * so other code refers to each value through the class name. Two kinds of field sit side by side.
 * Most are compile-time constants set at their declaration, and the Java compiler copies them into
 * every class that reads them. The names in the opening multi-name declaration are blank finals
 * that get their values only when the static block at the end runs, so reading one triggers class
 * initialization. Within each kind the values rise in declaration order, and the numbering follows
 * the sorted names, not what the names mean.
 */
package app.weather.resources;

/**
 * Declaring the class final and its constructor private means no outside code can create or
 * subclass it. Everything it offers is static, so an instance would carry nothing.
 */
public final class StringResources {
	/** DONT INSTANTIATE ME */
	private StringResources(){}
	
	/**
	 * Blank finals: each is declared here without a value and assigned exactly once in the static
	 * block below, as Java's definite-assignment rule requires. A name added here without an
	 * assignment there fails to compile. Their values are not constant expressions, so callers
	 * read them at run time. That means they cannot serve as case labels in a switch. It also
	 * means a changed number in the block reaches callers without recompiling them.
	 */
	public static final int
		DST_APP_URL0, DST_APP_URL1, DST_APP_URL2,
		DST_L2G_URL0, DST_L2G_URL1, DST_L2G_URL2,
		DST_RADAR_SAT_IMG_URL0, DST_RADAR_SAT_IMG_URL1, DST_RADAR_SAT_IMG_URL2,
		DST_WMULTI_URL0, DST_WMULTI_URL1, DST_WMULTI_URL2,
		EAST, ENE, ESE, NE, NNE, NNW, NORTH, NW, SE, SOUTH, SSE, SSW, SW, VARIABLE, 
		WEST, WNW, WSW, chancetstorms,
		clear, cloudy, fog, foot_per_second_short,
		hazy, inches_short, kilometers_per_hour_short, lightrain, 
		lightsnow, lightwetsnow, meters_per_second_short, miles_per_hour_short,
		millimeters_short, moon_phase_first_quarter, moon_phase_full,
		moon_phase_last_quarter, moon_phase_new_moon,
		moon_phase_waning_crescent,	moon_phase_waning_gibbous,
		moon_phase_waxing_crescent, moon_phase_waxing_gibbous,
		mostlysunny, naval_speed_knots, overcast, partlycloudy,
		pressure_unit_hectopascal, pressure_unit_inch_of_mercury,
		pressure_unit_kilopascal, pressure_unit_millibar,
		pressure_unit_millimeter_of_mercury, pressure_unit_torr, rain,
		scattered_rain, showers, snow, snowshowers, sunny,
		today, tomorrow, tstorms, unknown, wetsnow, wetsnowshowers,
		wind_E, wind_ENE, wind_ESE, wind_N, wind_NE, wind_NNE, wind_NNW,
		wind_NW, wind_S,  wind_SE, wind_SSE, wind_SSW, wind_SW, 
		wind_Variable, wind_W, wind_WNW, wind_WSW,
		yesterday;
	
	/**
	 * This is a compile-time constant, like every field declared with a literal from here down to
	 * windy. The compiler copies the value into each calling class, so a changed number here only
	 * takes effect in callers once they are recompiled. Unlike the blank finals above, these can
	 * be used as switch case labels.
	 */
	public static final int accessibility_bt_detailed_forecasts = 2131820603;

	public static final int accessibility_bt_hourly_forecast = 2131820604;

	public static final int accessibility_bt_localize_me = 2131820605;

	public static final int accessibility_bt_next_fav = 2131820606;

	public static final int accessibility_bt_previous_fav = 2131820607;

	public static final int accessibility_bt_radar_sat = 2131820608;

	public static final int advertising_title = 2131820609;

	public static final int alert_action_recommended = 2131820610;

	public static final int alert_affected_area = 2131820611;

	public static final int alert_date_expires = 2131820612;

	/**
	 * Neighbouring names need not differ by one. alert_date_expires is 2131820612 and
	 * alert_date_onset is 2131820614, so code should never derive one field from another by
	 * arithmetic.
	 */
	public static final int alert_date_onset = 2131820614;

	public static final int alert_description = 2131820615;

	public static final int alert_future_event = 2131820616;

	public static final int alert_issued_by = 2131820617;

	public static final int alert_severity = 2131820618;

	/**
	 * The four severity values run in name order: extreme 2131820619, minor 2131820620, moderate
	 * 2131820621, severe 2131820622. Comparing the numbers therefore does not rank severity, and a
	 * mapping from a severity level must name each field.
	 */
	public static final int alert_severity_extreme = 2131820619;

	public static final int alert_severity_minor = 2131820620;

	public static final int alert_severity_moderate = 2131820621;

	public static final int alert_severity_severe = 2131820622;

	public static final int alert_source = 2131820623;

	public static final int alerts_disabled = 2131820624;

	public static final int alerts_disclaimer = 2131820625;

	public static final int alerts_disclaimer_title = 2131820626;

	public static final int alerts_filter_moderate = 2131820627;

	public static final int alerts_filter_none = 2131820628;

	public static final int alerts_offline = 2131820629;

	public static final int alerts_title = 2131820630;

	public static final int alrets_term_service_title = 2131820631;

	public static final int angry = 2131820633;

	public static final int annoyed = 2131820634;

	public static final int app_name = 2131820636;

	public static final int app_of_the_day_title = 2131820637;

	public static final int average_humidity = 2131820640;

	public static final int average_temperature = 2131820641;

	public static final int back_title = 2131820642;

	/**
	 * The thirteen beaufort_ values follow the string sort of their names, not the numeric suffix.
	 * beaufort_0 is 2131820644, beaufort_10 is 2131820646 and beaufort_2 is 2131820649. So
	 * beaufort_0 + 2 gives beaufort_10, not beaufort_2; code must name the field for each level.
	 */
	public static final int beaufort_0 = 2131820644;

	public static final int beaufort_1 = 2131820645;

	public static final int beaufort_10 = 2131820646;

	public static final int beaufort_11 = 2131820647;

	public static final int beaufort_12 = 2131820648;

	public static final int beaufort_2 = 2131820649;

	public static final int beaufort_3 = 2131820650;

	public static final int beaufort_4 = 2131820651;

	public static final int beaufort_5 = 2131820652;

	public static final int beaufort_6 = 2131820653;

	public static final int beaufort_7 = 2131820654;

	public static final int beaufort_8 = 2131820655;

	public static final int beaufort_9 = 2131820656;

	public static final int between = 2131820657;

	public static final int btn_pick_other_city = 2131820660;

	public static final int btn_use_city = 2131820661;

	public static final int burned = 2131820662;

	public static final int button_app_of_the_day = 2131820663;

	public static final int centimeters_short = 2131820667;

	public static final int cfprint = 2131820668;

	public static final int chance_of_rain = 2131820669;

	public static final int chanceflurries = 2131820670;

	public static final int chancerain = 2131820671;

	public static final int chancesleet = 2131820672;

	public static final int chancesnow = 2131820673;

	/**
	 * chancetstorm (2131820674) and chancetstorms (set to 2131820675 in the static block) are
	 * distinct fields with distinct values. The two names are not interchangeable.
	 */
	public static final int chancetstorm = 2131820674;



	public static final int click_to_change_city = 2131820682;

	public static final int closest_city = 2131820683;

	public static final int cloud_cover = 2131820684;



	public static final int common_google_play_services_enable_button = 2131820687;

	public static final int common_google_play_services_enable_text = 2131820688;

	public static final int common_google_play_services_enable_title = 2131820689;

	public static final int common_google_play_services_install_button = 2131820690;

	public static final int common_google_play_services_install_text = 2131820691;

	public static final int common_google_play_services_install_title = 2131820692;

	public static final int common_google_play_services_notification_channel_name = 2131820693;

	public static final int common_google_play_services_notification_ticker = 2131820694;

	public static final int common_google_play_services_unknown_issue = 2131820695;

	public static final int common_google_play_services_unsupported_text = 2131820696;

	public static final int common_google_play_services_update_button = 2131820697;

	public static final int common_google_play_services_update_text = 2131820698;

	public static final int common_google_play_services_update_title = 2131820699;

	public static final int common_google_play_services_updating_text = 2131820700;

	public static final int common_google_play_services_wear_update_text = 2131820701;

	public static final int common_open_on_phone = 2131820702;

	public static final int common_signin_button_text = 2131820703;

	public static final int common_signin_button_text_long = 2131820704;

	public static final int current_location = 2131820707;

	public static final int currently = 2131820708;

	public static final int damp = 2131820709;

	public static final int darker_animations = 2131820710;

	/**
	 * day_1 (2131820711) is not adjacent to days_2 (2131820723) and days_3 (2131820724). A day
	 * count cannot be added to day_1 to reach the right field.
	 */
	public static final int day_1 = 2131820711;

	public static final int day_icons_shortcut = 2131820713;

	public static final int day_label = 2131820714;

	public static final int days_2 = 2131820723;

	public static final int days_3 = 2131820724;

	public static final int def_json_settings = 2131820725;

	public static final int delete_favorite_used = 2131820728;

	public static final int delete_history_confirm = 2131820729;

	public static final int demo_city = 2131820730;

	public static final int device_not_detected = 2131820731;

	public static final int device_not_detected_exit = 2131820732;

	public static final int dewpoint = 2131820733;

	public static final int drunk = 2131820735;

	public static final int error_last_time_update = 2131820738;

	public static final int favorites_added = 2131820744;

	public static final int favorites_removed = 2131820745;

	public static final int flurries = 2131820748;

	public static final int forecast_cloud = 2131820752;

	public static final int forecast_precip = 2131820753;

	public static final int forecast_radar = 2131820754;

	public static final int freezing = 2131820755;

	public static final int from_x_hour = 2131820756;

	public static final int gusts = 2131820766;

	public static final int happy = 2131820767;

	public static final int highest_temperature_first = 2131820771;

	public static final int historical_day_values = 2131820773;

	public static final int hot = 2131820774;

	public static final int humidity = 2131820775;

	public static final int hungover = 2131820776;

	public static final int in_app_disclosure_background_pos = 2131820780;

	public static final int in_app_disclosure_features_list = 2131820781;

	public static final int in_app_disclosure_foreground_pos = 2131820783;

	public static final int in_app_disclosure_title = 2131820784;

	public static final int in_love = 2131820785;

	public static final int info_ad = 2131820788;

	public static final int km_short = 2131820791;



	public static final int list_favorites = 2131820796;

	public static final int list_recent = 2131820797;

	public static final int live_wallpaper = 2131820798;

	public static final int live_wallpaper_configure = 2131820799;

	public static final int live_wallpaper_warning = 2131820800;

	public static final int loading_error = 2131820801;

	public static final int local_time = 2131820802;

	public static final int location_not_detected = 2131820803;

	public static final int lost_in_fog = 2131820804;

	public static final int lowest_temperature_first = 2131820805;



	public static final int max = 2131820824;

	public static final int menu_clear_history = 2131820825;

	public static final int menu_edit = 2131820826;



	public static final int menu_save = 2131820828;

	public static final int menu_sort_alphabetical = 2131820829;

	public static final int menu_sort_custom = 2131820830;



	public static final int miles_short = 2131820833;

	public static final int millibars_short = 2131820834;



	public static final int min = 2131820836;

	/**
	 * moon_age and moon_illumination (2131820837, 2131820838) are followed in value by the eight
	 * moon_phase_ fields from the static block (2131820839 to 2131820846), and then by moonrise at
	 * 2131820847. The two kinds of field interleave in one numeric run.
	 */
	public static final int moon_age = 2131820837;

	public static final int moon_illumination = 2131820838;




	public static final int moonrise = 2131820847;

	public static final int moonset = 2131820848;

	public static final int mostlyclear = 2131820849;

	public static final int mostlycloudy = 2131820850;



	public static final int never_show_again = 2131820896;



	public static final int night_label = 2131820900;



	public static final int no_location_android = 2131820903;

	public static final int no_location_common = 2131820904;

	public static final int no_mood = 2131820905;

	public static final int no_results = 2131820906;

	public static final int no_thanks = 2131820907;

	/**
	 * The three notification text color values are in name order: black 2131820909, default
	 * 2131820910, white 2131820911. The middle value is not a neutral point between two extremes.
	 */
	public static final int notification_text_color_black = 2131820909;

	public static final int notification_text_color_default = 2131820910;

	public static final int notification_text_color_white = 2131820911;

	public static final int now = 2131820912;

	public static final int observation_city = 2131820913;

	public static final int observation_precip = 2131820914;

	public static final int observation_radar = 2131820915;

	public static final int observation_sat = 2131820916;

	public static final int ok = 2131820925;



	public static final int partlysunny = 2131820929;



	public static final int permission_explanation_access_fine_location = 2131820935;

	public static final int power_save_mode_info = 2131820936;

	public static final int pressure = 2131820939;

	/**
	 * The trend values, falling 2131820940, rising 2131820941 and steady 2131820942, are in name
	 * order. The six pressure_unit_ fields assigned in the static block continue the run from
	 * 2131820943.
	 */
	public static final int pressure_trend_falling = 2131820940;

	public static final int pressure_trend_rising = 2131820941;

	public static final int pressure_trend_steady = 2131820942;



	public static final int privacy_policy_warning = 2131820949;

	public static final int privacy_title = 2131820950;



	public static final int radar_info_legend_frozen = 2131820956;

	public static final int radar_info_legend_heavy = 2131820957;

	public static final int radar_info_legend_light = 2131820958;

	public static final int radar_info_legend_mixed = 2131820959;

	public static final int radar_info_radar_colors = 2131820960;



	public static final int rainfall = 2131820964;

	public static final int readability = 2131820965;

	public static final int remainder_of_day = 2131820966;

	public static final int remainder_of_evening = 2131820967;




	public static final int sad = 2131820978;

	public static final int scared = 2131820980;



	public static final int search_hint = 2131820982;

	public static final int searching_location = 2131820984;

	public static final int sensation = 2131820986;

	public static final int share = 2131820987;

	public static final int share_custom_info_landscape = 2131820988;

	public static final int share_custom_pick_img = 2131820989;

	public static final int share_custom_take_picture = 2131820990;

	public static final int share_emoticon_title = 2131820992;

	public static final int share_gen_error = 2131820994;

	public static final int share_preview = 2131820997;

	public static final int share_weather_custom_background = 2131821000;

	public static final int share_weather_std_background = 2131821001;

	public static final int share_weather_title = 2131821002;

	public static final int short_animations = 2131821003;



	public static final int sleet = 2131821006;



	public static final int solar_radiation = 2131821009;

	public static final int sound_effects = 2131821010;

	public static final int station = 2131821011;

	public static final int status_bar_notification_info_overflow = 2131821012;

	public static final int sunrise = 2131821016;

	public static final int sunset = 2131821017;



	public static final int table_header_forecast = 2131821025;

	public static final int tap_stop_demo = 2131821026;

	public static final int targeted_advertising = 2131821027;

	public static final int teasing = 2131821028;

	/**
	 * temp_max (2131821029) sorts, and so numbers, before temp_min (2131821030). The lower value
	 * is the maximum label.
	 */
	public static final int temp_max = 2131821029;

	public static final int temp_min = 2131821030;

	public static final int temperature_label = 2131821032;

	/**
	 * theme is 2131821051 and theme_dark is 2131821052, but theme_light is 2131821054, not the
	 * next number. The variants cannot be reached by adding an offset to theme.
	 */
	public static final int theme = 2131821051;

	public static final int theme_dark = 2131821052;



	public static final int theme_light = 2131821054;

	public static final int time_hour_short = 2131821055;

	public static final int time_min_short = 2131821056;

	public static final int timezone = 2131821057;

	public static final int tired = 2131821058;

	public static final int title_details_day = 2131821059;


	/**
	 * tstorm (2131821065) and tstorms (2131821066, set in the static block) are separate values,
	 * like chancetstorm and chancetstorms above.
	 */
	public static final int tstorm = 2131821065;

	public static final int txt_punctuation_mark_space_txt = 2131821067;

	public static final int txt_space_punctuation_mark_space_txt = 2131821068;

	public static final int unbelievable = 2131821069;


	public static final int untargeted_advertising = 2131821071;

	public static final int uv_index = 2131821072;

	public static final int verify_your_location_settings = 2131821075;

	public static final int visibility = 2131821076;

	public static final int wallpaper_setting_city_label_visible = 2131821078;

	public static final int weather_into_notif_bar = 2131821079;

	public static final int weather_notif = 2131821080;

	public static final int weather_notif_visibility_always = 2131821081;

	public static final int weather_notif_visibility_expand = 2131821082;



	public static final int widget_background_color = 2131821087;

	public static final int widget_background_transparency = 2131821088;

	public static final int widget_choose_favorite = 2131821089;

	public static final int widget_clock_def_action = 2131821090;

	public static final int widget_clock_def_date_format = 2131821091;

	public static final int widget_conf_action_alarm = 2131821092;

	public static final int widget_conf_action_calendar = 2131821093;

	public static final int widget_conf_font_normal = 2131821094;

	public static final int widget_conf_font_thin = 2131821095;

	public static final int widget_conf_tab_clock = 2131821096;

	public static final int widget_conf_tab_colors = 2131821097;

	public static final int widget_conf_tab_font = 2131821098;

	public static final int widget_conf_tab_settings = 2131821099;

	public static final int widget_config_error = 2131821100;

	public static final int widget_dark_top_bar = 2131821101;

	public static final int widget_default = 2131821102;

	public static final int widget_font_size_large = 2131821103;

	public static final int widget_font_size_title = 2131821104;

	public static final int widget_font_title = 2131821105;

	public static final int widget_gradient = 2131821106;

	public static final int widget_icons_transparency = 2131821107;

	public static final int widget_line_separator = 2131821108;

	public static final int widget_location = 2131821109;

	public static final int widget_round_corner = 2131821110;

	public static final int widget_settings = 2131821111;

	public static final int widget_show_alarm = 2131821112;

	public static final int widget_show_clock = 2131821113;

	public static final int widget_style = 2131821114;

	public static final int widget_text_color = 2131821115;

	public static final int widget_text_transparency = 2131821116;

	public static final int wind = 2131821117;

	/**
	 * As with beaufort_, the thirteen wind_ level values follow name sort. wind_0 is 2131821118,
	 * wind_1 is 2131821119, wind_10 to wind_12 are 2131821120 to 2131821122, and wind_2 to wind_9
	 * are 2131821123 to 2131821130. Adding a level to wind_0 only works for levels 0 and 1.
	 */
	public static final int wind_0 = 2131821118;

	public static final int wind_1 = 2131821119;

	public static final int wind_10 = 2131821120;

	public static final int wind_11 = 2131821121;

	public static final int wind_12 = 2131821122;

	public static final int wind_2 = 2131821123;

	public static final int wind_3 = 2131821124;

	public static final int wind_4 = 2131821125;

	public static final int wind_5 = 2131821126;

	public static final int wind_6 = 2131821127;

	public static final int wind_7 = 2131821128;

	public static final int wind_8 = 2131821129;

	public static final int wind_9 = 2131821130;

	/**
	 * wind_average (2131821148) follows the static block's seventeen wind_ direction values,
	 * 2131821131 to 2131821147, without a gap.
	 */
	public static final int wind_average = 2131821148;

	public static final int wind_chill = 2131821149;

	public static final int wind_force = 2131821150;

	public static final int wind_gusts = 2131821151;

	public static final int wind_speed = 2131821152;

	public static final int windy = 2131821153;
	
	static {
		// The static block runs once, when the class is first initialized, and is the only place
		// the blank finals get their values. Since each is assigned once, the order of the
		// assignments does not matter to Java; they are written in ascending value order from
		// 2131820544 to 2131821157. The DST_ names form four groups of three consecutive numbers,
		// so within a group the field ending in n equals the one ending in 0 plus n. For example,
		// DST_RADAR_SAT_IMG_URL2 is 2131820550 + 2 = 2131820552.
		DST_APP_URL0 = 2131820544;
		DST_APP_URL1 = 2131820545;
		DST_APP_URL2 = 2131820546;
		DST_L2G_URL0 = 2131820547;
		DST_L2G_URL1 = 2131820548;
		DST_L2G_URL2 = 2131820549;
		DST_RADAR_SAT_IMG_URL0 = 2131820550;
		DST_RADAR_SAT_IMG_URL1 = 2131820551;
		DST_RADAR_SAT_IMG_URL2 = 2131820552;
		DST_WMULTI_URL0 = 2131820553;
		DST_WMULTI_URL1 = 2131820554;
		DST_WMULTI_URL2 = 2131820555;
		// The compass names number in name sort order, not around the compass. NORTH (2131820563)
		// comes after NNW (2131820562), and VARIABLE (2131820570) sits between SW and WEST. A
		// bearing index cannot be turned into a field by adding it to EAST.
		EAST = 2131820556;
		ENE = 2131820557;
		ESE = 2131820558;
		NE = 2131820560;
		NNE = 2131820561;
		NNW = 2131820562;
		NORTH = 2131820563;
		NW = 2131820564;
		SE = 2131820565;
		SOUTH = 2131820566;
		SSE = 2131820567;
		SSW = 2131820568;
		SW = 2131820569;
		VARIABLE = 2131820570;
		WEST = 2131820571;
		WNW = 2131820572;
		WSW = 2131820573;
		// This value is one above chancetstorm's literal 2131820674, so the blank finals fill
		// numbers between the directly set constants.
		chancetstorms = 2131820675;
		clear = 2131820680;
		cloudy = 2131820685;
		fog = 2131820749;
		foot_per_second_short = 2131820750;
		hazy = 2131820768;
		inches_short = 2131820787;
		kilometers_per_hour_short = 2131820790;
		lightrain = 2131820793;
		lightsnow = 2131820794;
		lightwetsnow = 2131820795;
		meters_per_second_short = 2131820831;
		miles_per_hour_short = 2131820832;
		millimeters_short = 2131820835;
		// The eight phases run in name order from first_quarter (2131820839) to waxing_gibbous
		// (2131820846), not in lunar cycle order. Stepping through the cycle by adding one to the
		// value does not move to the next phase.
		moon_phase_first_quarter = 2131820839;
		moon_phase_full = 2131820840;
		moon_phase_last_quarter = 2131820841;
		moon_phase_new_moon = 2131820842;
		moon_phase_waning_crescent = 2131820843;
		moon_phase_waning_gibbous = 2131820844;
		moon_phase_waxing_crescent = 2131820845;
		moon_phase_waxing_gibbous = 2131820846;
		mostlysunny = 2131820851;
		naval_speed_knots = 2131820893;
		overcast = 2131820927;
		partlycloudy = 2131820928;
		// Six consecutive pressure unit values, 2131820943 to 2131820948, in name order from
		// hectopascal to torr. A chosen unit must be matched to its field by name.
		pressure_unit_hectopascal = 2131820943;
		pressure_unit_inch_of_mercury = 2131820944;
		pressure_unit_kilopascal = 2131820945;
		pressure_unit_millibar = 2131820946;
		pressure_unit_millimeter_of_mercury = 2131820947;
		pressure_unit_torr = 2131820948;
		rain = 2131820963;
		scattered_rain = 2131820981;
		showers = 2131821004;
		snow = 2131821007;
		snowshowers = 2131821008;
		sunny = 2131821015;
		// today and tomorrow are consecutive (2131821062, 2131821063), but yesterday is
		// 2131821157. Relative-day code cannot step one below today to reach yesterday.
		today = 2131821062;
		tomorrow = 2131821063;
		tstorms = 2131821066;
		unknown = 2131821070;
		wetsnow = 2131821084;
		wetsnowshowers = 2131821085;
		// Seventeen consecutive values, 2131821131 for wind_E up to 2131821147 for wind_WSW,
		// ordered by the ASCII sort of the suffixes. Capital V sorts before W, so wind_Variable
		// (2131821144) falls between wind_SW and wind_W. As with the compass names above,
		// direction order cannot be derived from the numbers.
		wind_E = 2131821131;
		wind_ENE = 2131821132;
		wind_ESE = 2131821133;
		wind_N = 2131821134;
		wind_NE = 2131821135;
		wind_NNE = 2131821136;
		wind_NNW = 2131821137;
		wind_NW = 2131821138;
		wind_S  = 2131821139;
		wind_SE  = 2131821140;
		wind_SSE  = 2131821141;
		wind_SSW  = 2131821142;
		wind_SW  = 2131821143;
		wind_Variable = 2131821144;
		wind_W = 2131821145;
		wind_WNW = 2131821146;
		wind_WSW = 2131821147;
		// This is the largest value in the table, 2131821157, assigned last. It is above every
		// literal-initialized field, the highest of which is windy at 2131821153.
		yesterday = 2131821157;
	}

}
