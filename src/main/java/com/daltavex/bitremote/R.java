package com.daltavex.bitremote;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int asv = 2131689472;
        public static final int asy = 2131689473;
        public static final int btn_selected = 2131689474;
        public static final int btn_unselected = 2131689475;
        public static final int default_check = 2131689476;
        public static final int default_error = 2131689477;
        public static final int ic_action_discard = 2131689478;
        public static final int text_indicator_normal = 2131689482;
        public static final int text_indicator_pressed = 2131689483;
    }

    public static final class plurals {
        private plurals() {
        }

        public static final int daily = 2131755008;
        public static final int endByCount = 2131755009;
        public static final int mtrl_badge_content_description = 2131755010;
        public static final int recurrence_end_count = 2131755011;
        public static final int recurrence_interval_daily = 2131755012;
        public static final int recurrence_interval_monthly = 2131755013;
        public static final int recurrence_interval_weekly = 2131755014;
        public static final int recurrence_interval_yearly = 2131755015;
        public static final int weekly = 2131755016;
    }

    public static final class raw {
        private raw() {
        }

        public static final int beep = 2131820550;
        public static final int shoot = 2131820565;
        public static final int time_regex = 2131820568;
        public static final int zxl_beep = 2131820570;
    }

    public static final class string {
        private string() {
        }

        public static final int abc_action_bar_home_description = 2131886081;
        public static final int abc_action_bar_up_description = 2131886082;
        public static final int abc_action_menu_overflow_description = 2131886083;
        public static final int abc_action_mode_done = 2131886084;
        public static final int abc_activity_chooser_view_see_all = 2131886085;
        public static final int abc_activitychooserview_choose_application = 2131886086;
        public static final int abc_capital_off = 2131886087;
        public static final int abc_capital_on = 2131886088;
        public static final int abc_menu_alt_shortcut_label = 2131886089;
        public static final int abc_menu_ctrl_shortcut_label = 2131886090;
        public static final int abc_menu_delete_shortcut_label = 2131886091;
        public static final int abc_menu_enter_shortcut_label = 2131886092;
        public static final int abc_menu_function_shortcut_label = 2131886093;
        public static final int abc_menu_meta_shortcut_label = 2131886094;
        public static final int abc_menu_shift_shortcut_label = 2131886095;
        public static final int abc_menu_space_shortcut_label = 2131886096;
        public static final int abc_menu_sym_shortcut_label = 2131886097;
        public static final int abc_prepend_shortcut_label = 2131886098;
        public static final int abc_search_hint = 2131886099;
        public static final int abc_searchview_description_clear = 2131886100;
        public static final int abc_searchview_description_query = 2131886101;
        public static final int abc_searchview_description_search = 2131886102;
        public static final int abc_searchview_description_submit = 2131886103;
        public static final int abc_searchview_description_voice = 2131886104;
        public static final int abc_shareactionprovider_share_with = 2131886105;
        public static final int abc_shareactionprovider_share_with_application = 2131886106;
        public static final int abc_toolbar_collapse_description = 2131886107;
        public static final int about = 2131886108;
        public static final int acessibility_recurrence_choose_end_date_description = 2131886114;
        public static final int all_image = 2131886152;
        public static final int app_name = 2131886156;
        public static final int appbar_scrolling_view_behavior = 2131886159;
        public static final int bottom_sheet_behavior = 2131886208;
        public static final int bottomsheet_action_expand_halfway = 2131886209;
        public static final int cancel = 2131886251;
        public static final int cd_negative_component = 2131886253;
        public static final int cd_positive_component = 2131886254;
        public static final int character_counter_content_description = 2131886258;
        public static final int character_counter_overflowed_content_description = 2131886259;
        public static final int character_counter_pattern = 2131886260;
        public static final int chip_text = 2131886263;
        public static final int clear_text_end_icon_content_description = 2131886271;
        public static final int confirm_to_delete = 2131886291;
        public static final int copyright = 2131886312;
        public static final int could_not_open_url = 2131886313;
        public static final int crop_image_activity_no_permissions = 2131886321;
        public static final int crop_image_activity_title = 2131886322;
        public static final int crop_image_menu_crop = 2131886323;
        public static final int crop_image_menu_flip = 2131886324;
        public static final int crop_image_menu_flip_horizontally = 2131886325;
        public static final int crop_image_menu_flip_vertically = 2131886326;
        public static final int crop_image_menu_rotate_left = 2131886327;
        public static final int crop_image_menu_rotate_right = 2131886328;
        public static final int day_of_week_label_typeface = 2131886343;
        public static final int day_picker_description = 2131886344;
        public static final int delete = 2131886349;
        public static final int deleted_a_photo = 2131886360;
        public static final int deleted_key = 2131886361;
        public static final int done = 2131886387;
        public static final int done_with_count = 2131886388;
        public static final int endByDate = 2131886416;
        public static final int error_icon_content_description = 2131886420;
        public static final int every_weekday = 2131886425;
        public static final int exposed_dropdown_menu_content_description = 2131886436;
        public static final int fab_transformation_scrim_behavior = 2131886439;
        public static final int fab_transformation_sheet_behavior = 2131886440;
        public static final int find_device_ip_failed = 2131886451;
        public static final int flash_light = 2131886454;
        public static final int font_family_body_1 = 2131886456;
        public static final int font_family_button_material = 2131886457;
        public static final int hide_bottom_view_on_scroll_behavior = 2131886469;
        public static final int homepage = 2131886472;
        public static final int icon_content_description = 2131886480;
        public static final int image = 2131886483;
        public static final int image_index = 2131886485;
        public static final int interger_range_info = 2131886500;
        public static final int invalid_name_info = 2131886502;
        public static final int item_is_selected = 2131886511;
        public static final int item_view_role_description = 2131886512;
        public static final int material_clock_display_divider = 2131886542;
        public static final int material_clock_toggle_content_description = 2131886543;
        public static final int material_hour_selection = 2131886544;
        public static final int material_hour_suffix = 2131886545;
        public static final int material_minute_selection = 2131886546;
        public static final int material_minute_suffix = 2131886547;
        public static final int material_slider_range_end = 2131886548;
        public static final int material_slider_range_start = 2131886549;
        public static final int material_timepicker_am = 2131886550;
        public static final int material_timepicker_clock_mode_description = 2131886551;
        public static final int material_timepicker_hour = 2131886552;
        public static final int material_timepicker_minute = 2131886553;
        public static final int material_timepicker_pm = 2131886554;
        public static final int material_timepicker_select_time = 2131886555;
        public static final int material_timepicker_text_input_mode_description = 2131886556;
        public static final int message = 2131886579;
        public static final int monthly = 2131886588;
        public static final int msg_amount_limit = 2131886596;
        public static final int msg_no_camera = 2131886601;
        public static final int mtrl_badge_numberless_content_description = 2131886602;
        public static final int mtrl_chip_close_icon_content_description = 2131886603;
        public static final int mtrl_exceed_max_badge_number_content_description = 2131886604;
        public static final int mtrl_exceed_max_badge_number_suffix = 2131886605;
        public static final int mtrl_picker_a11y_next_month = 2131886606;
        public static final int mtrl_picker_a11y_prev_month = 2131886607;
        public static final int mtrl_picker_announce_current_selection = 2131886608;
        public static final int mtrl_picker_cancel = 2131886609;
        public static final int mtrl_picker_confirm = 2131886610;
        public static final int mtrl_picker_date_header_selected = 2131886611;
        public static final int mtrl_picker_date_header_title = 2131886612;
        public static final int mtrl_picker_date_header_unselected = 2131886613;
        public static final int mtrl_picker_day_of_week_column_header = 2131886614;
        public static final int mtrl_picker_invalid_format = 2131886615;
        public static final int mtrl_picker_invalid_format_example = 2131886616;
        public static final int mtrl_picker_invalid_format_use = 2131886617;
        public static final int mtrl_picker_invalid_range = 2131886618;
        public static final int mtrl_picker_navigate_to_year_description = 2131886619;
        public static final int mtrl_picker_out_of_range = 2131886620;
        public static final int mtrl_picker_range_header_only_end_selected = 2131886621;
        public static final int mtrl_picker_range_header_only_start_selected = 2131886622;
        public static final int mtrl_picker_range_header_selected = 2131886623;
        public static final int mtrl_picker_range_header_title = 2131886624;
        public static final int mtrl_picker_range_header_unselected = 2131886625;
        public static final int mtrl_picker_save = 2131886626;
        public static final int mtrl_picker_text_input_date_hint = 2131886627;
        public static final int mtrl_picker_text_input_date_range_end_hint = 2131886628;
        public static final int mtrl_picker_text_input_date_range_start_hint = 2131886629;
        public static final int mtrl_picker_text_input_day_abbr = 2131886630;
        public static final int mtrl_picker_text_input_month_abbr = 2131886631;
        public static final int mtrl_picker_text_input_year_abbr = 2131886632;
        public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131886633;
        public static final int mtrl_picker_toggle_to_day_selection = 2131886634;
        public static final int mtrl_picker_toggle_to_text_input_mode = 2131886635;
        public static final int mtrl_picker_toggle_to_year_selection = 2131886636;
        public static final int name = 2131886642;
        public static final int ok = 2131886683;
        public static final int open_dornevia_website = 2131886690;
        public static final int password_toggle_content_description = 2131886698;
        public static final int path_password_eye = 2131886701;
        public static final int path_password_eye_mask_strike_through = 2131886702;
        public static final int path_password_eye_mask_visible = 2131886703;
        public static final int path_password_strike_through = 2131886704;
        public static final int pick_image_intent_chooser_title = 2131886708;
        public static final int preview = 2131886765;
        public static final int put_qrcode_in_the_box = 2131886782;
        public static final int query = 2131886783;
        public static final int recurrence_custom = 2131886805;
        public static final int recurrence_daily = 2131886806;
        public static final int recurrence_does_not_repeat = 2131886807;
        public static final int recurrence_end_continously = 2131886808;
        public static final int recurrence_end_count_label = 2131886809;
        public static final int recurrence_end_date = 2131886810;
        public static final int recurrence_end_date_label = 2131886811;
        public static final int recurrence_end_date_picker_tag = 2131886812;
        public static final int recurrence_heading = 2131886813;
        public static final int recurrence_month_pattern_by_day = 2131886814;
        public static final int recurrence_monthly = 2131886815;
        public static final int recurrence_weekly = 2131886816;
        public static final int recurrence_yearly = 2131886817;
        public static final int sans_serif = 2131886857;
        public static final int save = 2131886858;
        public static final int save_directory_not_exist = 2131886861;
        public static final int save_failed = 2131886862;
        public static final int saved_to_dir = 2131886864;
        public static final int scan_image_file = 2131886866;
        public static final int search_menu_title = 2131886871;
        public static final int select = 2131886875;
        public static final int select_day = 2131886880;
        public static final int select_hours = 2131886884;
        public static final int select_minutes = 2131886886;
        public static final int select_year = 2131886893;
        public static final int sp_date_picker_day_of_week_typeface = 2131886929;
        public static final int sp_date_picker_day_typeface = 2131886930;
        public static final int sp_date_picker_month_typeface = 2131886931;
        public static final int sp_date_picker_next_month_button = 2131886932;
        public static final int sp_date_picker_prev_month_button = 2131886933;
        public static final int status_bar_notification_info_overflow = 2131886943;
        public static final int sublime_date_picker_tag = 2131886974;
        public static final int switch_camera = 2131886976;
        public static final int take_photo = 2131886985;
        public static final int taobao_app_goods = 2131886986;
        public static final int taobao_app_shop = 2131886987;
        public static final int taobao_package_name = 2131886988;
        public static final int taobao_web_goods = 2131886989;
        public static final int taobao_web_shop = 2131886990;
        public static final int time_placeholder = 2131887005;
        public static final int timepicker_circle_radius_multiplier = 2131887006;
        public static final int timepicker_circle_radius_multiplier_24HourMode = 2131887007;
        public static final int timepicker_numbers_radius_multiplier_inner = 2131887008;
        public static final int timepicker_numbers_radius_multiplier_normal = 2131887009;
        public static final int timepicker_numbers_radius_multiplier_outer = 2131887010;
        public static final int timepicker_selection_radius_multiplier = 2131887011;
        public static final int timepicker_text_size_multiplier_inner = 2131887012;
        public static final int timepicker_text_size_multiplier_normal = 2131887013;
        public static final int timepicker_text_size_multiplier_outer = 2131887014;
        public static final int timepicker_transition_end_radius_multiplier = 2131887015;
        public static final int timepicker_transition_mid_radius_multiplier = 2131887016;
        public static final int undo = 2131887056;
        public static final int update_app = 2131887060;
        public static final int url_empty_not_open = 2131887063;
        public static final int version = 2131887074;
        public static final int year_picker_description = 2131887093;
        public static final int yearly_plain = 2131887094;
        public static final int yes = 2131887095;
    }

    public static final class xml {
        private xml() {
        }

        public static final int standalone_badge = 2132082691;
        public static final int standalone_badge_gravity_bottom_end = 2132082692;
        public static final int standalone_badge_gravity_bottom_start = 2132082693;
        public static final int standalone_badge_gravity_top_start = 2132082694;
        public static final int standalone_badge_offset = 2132082695;
    }

    /**
     * Holds the integer ids for views, menu items and view tags that the app's layouts and code look
     * up. Each value has to match the id with the same name in the resource table packaged with the
     * app. If a number is changed here by hand, findViewById and menu lookups will resolve to the
     * wrong entry or to nothing at all. Names are case-sensitive and must match the resource names
     * exactly, including odd casing such as CropOverlayView or NO_DEBUG.
     */
    public static final class id {
      /**
       * Every value uses Android's resource id layout 0xPPTTEEEE. For 0x7f0a0002 the package byte is
       * 0x7f, the type byte is 0x0a and the entry index is 0x0002. All constants in this class share
       * the 0x7f0a prefix, so only the low 16 bits differ between them. The fields are static final
       * int compile-time constants, so javac copies their values into every class that reads them. A
       * changed value here does not reach callers that were built earlier and not rebuilt.
       */
      public static final int BOTTOM_END = 0x7f0a0002;
      public static final int BOTTOM_START = 0x7f0a0003;
      public static final int CropOverlayView = 0x7f0a000a;
      public static final int CropProgressBar = 0x7f0a000b;
      public static final int ImageView_image = 0x7f0a0012;
      public static final int NO_DEBUG = 0x7f0a0017;
      public static final int SHOW_ALL = 0x7f0a001f;
      public static final int SHOW_PATH = 0x7f0a0020;
      public static final int SHOW_PROGRESS = 0x7f0a0021;
      public static final int TOP_END = 0x7f0a002d;
      public static final int TOP_START = 0x7f0a002e;
      public static final int accelerate = 0x7f0a0034;
      public static final int accessibility_action_clickable_span = 0x7f0a0035;
      /**
       * The entry numbers follow name order, not numeric suffix order. accessibility_custom_action_1
       * is 0x7f0a0037, then _10 through _19 take 0x7f0a0038 to 0x7f0a0041, and _2 comes after them at
       * 0x7f0a0042. The id for action N therefore cannot be computed as the id for action 0 plus N.
       * Code that needs the id for a given index has to map the suffix to the named constant
       * explicitly.
       */
      public static final int accessibility_custom_action_0 = 0x7f0a0036;
      public static final int accessibility_custom_action_1 = 0x7f0a0037;
      public static final int accessibility_custom_action_10 = 0x7f0a0038;
      public static final int accessibility_custom_action_11 = 0x7f0a0039;
      public static final int accessibility_custom_action_12 = 0x7f0a003a;
      public static final int accessibility_custom_action_13 = 0x7f0a003b;
      public static final int accessibility_custom_action_14 = 0x7f0a003c;
      public static final int accessibility_custom_action_15 = 0x7f0a003d;
      public static final int accessibility_custom_action_16 = 0x7f0a003e;
      public static final int accessibility_custom_action_17 = 0x7f0a003f;
      public static final int accessibility_custom_action_18 = 0x7f0a0040;
      public static final int accessibility_custom_action_19 = 0x7f0a0041;
      public static final int accessibility_custom_action_2 = 0x7f0a0042;
      public static final int accessibility_custom_action_20 = 0x7f0a0043;
      public static final int accessibility_custom_action_21 = 0x7f0a0044;
      public static final int accessibility_custom_action_22 = 0x7f0a0045;
      public static final int accessibility_custom_action_23 = 0x7f0a0046;
      public static final int accessibility_custom_action_24 = 0x7f0a0047;
      public static final int accessibility_custom_action_25 = 0x7f0a0048;
      public static final int accessibility_custom_action_26 = 0x7f0a0049;
      public static final int accessibility_custom_action_27 = 0x7f0a004a;
      public static final int accessibility_custom_action_28 = 0x7f0a004b;
      public static final int accessibility_custom_action_29 = 0x7f0a004c;
      public static final int accessibility_custom_action_3 = 0x7f0a004d;
      public static final int accessibility_custom_action_30 = 0x7f0a004e;
      public static final int accessibility_custom_action_31 = 0x7f0a004f;
      public static final int accessibility_custom_action_4 = 0x7f0a0050;
      public static final int accessibility_custom_action_5 = 0x7f0a0051;
      public static final int accessibility_custom_action_6 = 0x7f0a0052;
      public static final int accessibility_custom_action_7 = 0x7f0a0053;
      public static final int accessibility_custom_action_8 = 0x7f0a0054;
      public static final int accessibility_custom_action_9 = 0x7f0a0055;
      /**
       * The numbering has gaps, for example 0x7f0a0056 followed by 0x7f0a0058. The constants do not
       * form a dense range, so a loop over an id range would hit values with no field here.
       */
      public static final int action0 = 0x7f0a0056;
      public static final int action_bar = 0x7f0a0058;
      public static final int action_bar_activity_content = 0x7f0a0059;
      public static final int action_bar_container = 0x7f0a005a;
      public static final int action_bar_root = 0x7f0a005b;
      public static final int action_bar_spinner = 0x7f0a005c;
      public static final int action_bar_subtitle = 0x7f0a005d;
      public static final int action_bar_title = 0x7f0a005e;
      public static final int action_container = 0x7f0a0060;
      public static final int action_context_bar = 0x7f0a0061;
      public static final int action_discard = 0x7f0a0062;
      public static final int action_divider = 0x7f0a0063;
      public static final int action_image = 0x7f0a0064;
      public static final int action_menu_divider = 0x7f0a0068;
      public static final int action_menu_presenter = 0x7f0a0069;
      public static final int action_mode_bar = 0x7f0a006a;
      public static final int action_mode_bar_stub = 0x7f0a006b;
      public static final int action_mode_close_button = 0x7f0a006c;
      public static final int action_picker_done = 0x7f0a006d;
      public static final int action_text = 0x7f0a0075;
      public static final int actions = 0x7f0a0077;
      public static final int activity_chooser_view_content = 0x7f0a0078;
      public static final int add = 0x7f0a0079;
      public static final int alertTitle = 0x7f0a007b;
      public static final int alignBounds = 0x7f0a007c;
      public static final int alignMargins = 0x7f0a007d;
      public static final int aligned = 0x7f0a007e;
      public static final int alwaysHide = 0x7f0a0082;
      public static final int alwaysShow = 0x7f0a0083;
      public static final int alwaysShowAfterTouch = 0x7f0a0084;
      public static final int am_label = 0x7f0a0085;
      public static final int ampm_layout = 0x7f0a0086;
      public static final int animateToEnd = 0x7f0a0087;
      public static final int animateToStart = 0x7f0a0088;
      public static final int animator = 0x7f0a0089;
      public static final int asConfigured = 0x7f0a008d;
      public static final int async = 0x7f0a008e;
      public static final int auto = 0x7f0a008f;
      public static final int autoComplete = 0x7f0a0090;
      public static final int autoCompleteToEnd = 0x7f0a0091;
      public static final int autoCompleteToStart = 0x7f0a0092;
      public static final int barrier = 0x7f0a0098;
      public static final int baseline = 0x7f0a0099;
      public static final int blocking = 0x7f0a009f;
      public static final int bottom = 0x7f0a00aa;
      public static final int bounce = 0x7f0a00ac;
      public static final int btnAlbum = 0x7f0a00ad;
      public static final int btnPreview = 0x7f0a00ae;
      /**
       * These ten buttons are not numbered consecutively. button0 and button1 are 0x7f0a00c7 and
       * 0x7f0a00c8, but button2 jumps to 0x7f0a00d0, and the rest run up to 0x7f0a00d7 for button9. A
       * digit-to-id lookup written as button0 + digit would return a wrong id from digit 2 onward. An
       * explicit table of the ten constants keeps working whatever the numbers are.
       */
      public static final int button0 = 0x7f0a00c7;
      public static final int button1 = 0x7f0a00c8;
      public static final int button2 = 0x7f0a00d0;
      public static final int button3 = 0x7f0a00d1;
      public static final int button4 = 0x7f0a00d2;
      public static final int button5 = 0x7f0a00d3;
      public static final int button6 = 0x7f0a00d4;
      public static final int button7 = 0x7f0a00d5;
      public static final int button8 = 0x7f0a00d6;
      public static final int button9 = 0x7f0a00d7;
      public static final int buttonClear = 0x7f0a00ea;
      public static final int buttonDelete = 0x7f0a00f6;
      /**
       * Each of the Negative, Positive and Switcher ids comes in three forms: no suffix, DP and TP.
       * The three forms are distinct constants with adjacent values, for example 0x7f0a0119,
       * 0x7f0a011a and 0x7f0a011b. Code must pick the one that matches the layout it inflated. A view
       * with one of these ids is not found through another form's constant.
       */
      public static final int buttonNegative = 0x7f0a0119;
      public static final int buttonNegativeDP = 0x7f0a011a;
      public static final int buttonNegativeTP = 0x7f0a011b;
      public static final int buttonOff = 0x7f0a0122;
      public static final int buttonOn = 0x7f0a0123;
      public static final int buttonPN = 0x7f0a0125;
      public static final int buttonPanel = 0x7f0a0126;
      public static final int buttonPositive = 0x7f0a0127;
      public static final int buttonPositiveDP = 0x7f0a0128;
      public static final int buttonPositiveTP = 0x7f0a0129;
      public static final int buttonSwitcher = 0x7f0a014c;
      public static final int buttonSwitcherDP = 0x7f0a014d;
      public static final int buttonSwitcherTP = 0x7f0a014e;
      public static final int button_layout = 0x7f0a015f;
      public static final int cancel_action = 0x7f0a0165;
      public static final int cancel_button = 0x7f0a0166;
      public static final int center = 0x7f0a016d;
      public static final int centerCrop = 0x7f0a016e;
      public static final int centerInside = 0x7f0a016f;
      public static final int chain = 0x7f0a0173;
      public static final int checkbox = 0x7f0a017d;
      public static final int checked = 0x7f0a0181;
      public static final int checkmark = 0x7f0a0182;
      public static final int chip = 0x7f0a0183;
      /**
       * chip1 to chip3 happen to be consecutive, 0x7f0a0184 to 0x7f0a0186. Nothing here guarantees
       * that stays true if ids are added nearby, so arithmetic on them is fragile.
       */
      public static final int chip1 = 0x7f0a0184;
      public static final int chip2 = 0x7f0a0185;
      public static final int chip3 = 0x7f0a0186;
      public static final int chip_group = 0x7f0a0187;
      public static final int chronometer = 0x7f0a0188;
      public static final int circle_center = 0x7f0a018b;
      public static final int clear_text = 0x7f0a018e;
      public static final int clockwise = 0x7f0a0191;
      public static final int confirm_button = 0x7f0a0197;
      public static final int container = 0x7f0a0198;
      public static final int content = 0x7f0a0199;
      public static final int contentPanel = 0x7f0a019a;
      public static final int contiguous = 0x7f0a019c;
      public static final int coordinator = 0x7f0a019e;
      public static final int cos = 0x7f0a019f;
      public static final int counterclockwise = 0x7f0a01a0;
      public static final int cover = 0x7f0a01a1;
      public static final int cropImageView = 0x7f0a01a3;
      public static final int crop_image_menu_crop = 0x7f0a01a4;
      public static final int crop_image_menu_flip = 0x7f0a01a5;
      public static final int crop_image_menu_flip_horizontally = 0x7f0a01a6;
      public static final int crop_image_menu_flip_vertically = 0x7f0a01a7;
      public static final int crop_image_menu_rotate_left = 0x7f0a01a8;
      public static final int crop_image_menu_rotate_right = 0x7f0a01a9;
      public static final int custom = 0x7f0a01ab;
      public static final int customPanel = 0x7f0a01ac;
      public static final int cut = 0x7f0a01ad;
      public static final int datePicker = 0x7f0a01b3;
      public static final int date_only_picker = 0x7f0a01b4;
      public static final int date_picker_actions = 0x7f0a01b5;
      public static final int date_picker_day_picker = 0x7f0a01b6;
      public static final int date_picker_header = 0x7f0a01b7;
      public static final int date_picker_header_date = 0x7f0a01b8;
      public static final int date_picker_header_year = 0x7f0a01b9;
      public static final int date_picker_year_picker = 0x7f0a01ba;
      public static final int decelerate = 0x7f0a01bc;
      public static final int decelerateAndComplete = 0x7f0a01bd;
      public static final int decode = 0x7f0a01be;
      public static final int decode_failed = 0x7f0a01bf;
      public static final int decode_succeeded = 0x7f0a01c0;
      public static final int decor_content_parent = 0x7f0a01c1;
      public static final int default_activity_button = 0x7f0a01c2;
      public static final int deltaRelative = 0x7f0a01c4;
      public static final int design_bottom_sheet = 0x7f0a01c7;
      public static final int design_menu_item_action_area = 0x7f0a01c8;
      public static final int design_menu_item_action_area_stub = 0x7f0a01c9;
      public static final int design_menu_item_text = 0x7f0a01ca;
      public static final int design_navigation_view = 0x7f0a01cb;
      public static final int dialog_button = 0x7f0a01d1;
      public static final int disjoint = 0x7f0a01dd;
      public static final int dragDown = 0x7f0a01fa;
      public static final int dragEnd = 0x7f0a01fb;
      public static final int dragLeft = 0x7f0a01fc;
      public static final int dragRight = 0x7f0a01fd;
      public static final int dragStart = 0x7f0a01fe;
      public static final int dragUp = 0x7f0a01ff;
      public static final int dropdown_menu = 0x7f0a0204;
      public static final int easeIn = 0x7f0a0206;
      public static final int easeInOut = 0x7f0a0207;
      public static final int easeOut = 0x7f0a0208;
      public static final int editTextValue = 0x7f0a0231;
      public static final int edit_query = 0x7f0a0244;
      public static final int elastic = 0x7f0a0245;
      public static final int end = 0x7f0a0246;
      public static final int endCount = 0x7f0a0247;
      public static final int endDate = 0x7f0a0248;
      public static final int endGroup = 0x7f0a0249;
      public static final int endSpinner = 0x7f0a024a;
      public static final int endToStart = 0x7f0a024b;
      public static final int end_padder = 0x7f0a024c;
      public static final int expand_activities_button = 0x7f0a0252;
      public static final int expanded_menu = 0x7f0a0253;
      public static final int fade = 0x7f0a0258;
      public static final int fill = 0x7f0a0260;
      public static final int filled = 0x7f0a0266;
      public static final int fitCenter = 0x7f0a0269;
      public static final int fixed = 0x7f0a026d;
      public static final int flip = 0x7f0a026f;
      public static final int floating = 0x7f0a0270;
      public static final int forever = 0x7f0a0275;
      public static final int fragment_container_view_tag = 0x7f0a0277;
      public static final int freqSpinner = 0x7f0a0278;
      public static final int freqSpinnerHolder = 0x7f0a0279;
      public static final int ghost_view = 0x7f0a027c;
      public static final int ghost_view_holder = 0x7f0a027d;
      public static final int glide_custom_view_target_tag = 0x7f0a0280;
      public static final int gone = 0x7f0a0281;
      public static final int grid = 0x7f0a0284;
      public static final int gridViewEmotions = 0x7f0a0285;
      public static final int group_divider = 0x7f0a0287;
      public static final int guideline = 0x7f0a028a;
      public static final int header_title = 0x7f0a028f;
      public static final int home = 0x7f0a0293;
      public static final int honorRequest = 0x7f0a029f;
      public static final int horizontal = 0x7f0a02a0;
      public static final int hours = 0x7f0a02a1;
      public static final int icon = 0x7f0a02a2;
      public static final int icon_group = 0x7f0a02a4;
      public static final int ignore = 0x7f0a02a6;
      public static final int ignoreRequest = 0x7f0a02a7;
      public static final int image = 0x7f0a02a8;
      /**
       * The imageView ids below are spread far apart, for example imageViewAdd at 0x7f0a02b4 and
       * imageViewIcon at 0x7f0a02e3. Ordering by value only reflects ordering by name. It says nothing
       * about where the views sit on screen.
       */
      public static final int imageViewAdd = 0x7f0a02b4;
      public static final int imageViewIcon = 0x7f0a02e3;
      public static final int imageViewImage = 0x7f0a02e4;
      public static final int imageViewNegative = 0x7f0a02f1;
      public static final int imageViewNegativeDP = 0x7f0a02f2;
      public static final int imageViewNegativeTP = 0x7f0a02f3;
      public static final int imageViewPositive = 0x7f0a02fd;
      public static final int imageViewPositiveDP = 0x7f0a02fe;
      public static final int imageViewPositiveTP = 0x7f0a02ff;
      public static final int imageViewSubtract = 0x7f0a031a;
      public static final int indicator = 0x7f0a0327;
      public static final int info = 0x7f0a0329;
      public static final int interval = 0x7f0a032a;
      public static final int intervalGroup = 0x7f0a032b;
      public static final int intervalPostText = 0x7f0a032c;
      public static final int intervalPreText = 0x7f0a032d;
      public static final int invisible = 0x7f0a032e;
      public static final int inward = 0x7f0a032f;
      public static final int italic = 0x7f0a0330;
      public static final int item_touch_helper_previous_elevation = 0x7f0a0333;
      public static final int ivBack = 0x7f0a0334;
      public static final int ivRecurrenceOptionsDP = 0x7f0a0335;
      public static final int ivRecurrenceOptionsTP = 0x7f0a0336;
      public static final int ivTorch = 0x7f0a0337;
      public static final int iv_header_date_reset = 0x7f0a0338;
      public static final int iv_pager = 0x7f0a0339;
      public static final int jumpToEnd = 0x7f0a0342;
      public static final int jumpToStart = 0x7f0a0343;
      public static final int labelGroup = 0x7f0a0344;
      public static final int labeled = 0x7f0a0345;
      public static final int largeLabel = 0x7f0a0346;
      public static final int launch_product_query = 0x7f0a0347;
      public static final int layout = 0x7f0a0348;
      public static final int layoutKeyboard = 0x7f0a0376;
      public static final int layoutSwitch = 0x7f0a03a1;
      public static final int left = 0x7f0a03b0;
      public static final int leftToRight = 0x7f0a03b1;
      public static final int line = 0x7f0a03b2;
      public static final int line1 = 0x7f0a03b3;
      public static final int line3 = 0x7f0a03b4;
      public static final int linear = 0x7f0a03b5;
      public static final int listMode = 0x7f0a03c0;
      public static final int listViewContent = 0x7f0a03c3;
      public static final int listViewMain = 0x7f0a03c8;
      public static final int list_item = 0x7f0a03cf;
      public static final int llMainContentHolder = 0x7f0a03d1;
      public static final int llRecurrenceOptionsMenu = 0x7f0a03d2;
      public static final int ll_header_date_range_cont = 0x7f0a03d3;
      public static final int ll_header_date_single_cont = 0x7f0a03d4;
      public static final int ltr = 0x7f0a03d7;
      public static final int main = 0x7f0a03d8;
      public static final int mask = 0x7f0a03da;
      public static final int masked = 0x7f0a03db;
      public static final int material_clock_display = 0x7f0a03dc;
      public static final int material_clock_face = 0x7f0a03dd;
      public static final int material_clock_hand = 0x7f0a03de;
      public static final int material_clock_period_am_button = 0x7f0a03df;
      public static final int material_clock_period_pm_button = 0x7f0a03e0;
      public static final int material_clock_period_toggle = 0x7f0a03e1;
      public static final int material_hour_text_input = 0x7f0a03e2;
      public static final int material_hour_tv = 0x7f0a03e3;
      public static final int material_label = 0x7f0a03e4;
      public static final int material_minute_text_input = 0x7f0a03e5;
      public static final int material_minute_tv = 0x7f0a03e6;
      public static final int material_textinput_timepicker = 0x7f0a03e7;
      public static final int material_timepicker_cancel_button = 0x7f0a03e8;
      public static final int material_timepicker_container = 0x7f0a03e9;
      public static final int material_timepicker_edit_text = 0x7f0a03ea;
      public static final int material_timepicker_mode_button = 0x7f0a03eb;
      public static final int material_timepicker_ok_button = 0x7f0a03ec;
      public static final int material_timepicker_view = 0x7f0a03ed;
      public static final int material_value_index = 0x7f0a03ee;
      public static final int media_actions = 0x7f0a03f0;
      public static final int message = 0x7f0a0408;
      public static final int middle = 0x7f0a0409;
      public static final int mini = 0x7f0a040b;
      public static final int minutes = 0x7f0a040c;
      public static final int monthGroup = 0x7f0a040f;
      public static final int month_grid = 0x7f0a0410;
      public static final int month_navigation_bar = 0x7f0a0411;
      public static final int month_navigation_fragment_toggle = 0x7f0a0412;
      public static final int month_navigation_next = 0x7f0a0413;
      public static final int month_navigation_previous = 0x7f0a0414;
      public static final int month_text_view = 0x7f0a0415;
      public static final int month_title = 0x7f0a0416;
      public static final int month_view = 0x7f0a0417;
      public static final int motion_base = 0x7f0a0419;
      public static final int mtrl_anchor_parent = 0x7f0a0426;
      public static final int mtrl_calendar_day_selector_frame = 0x7f0a0427;
      public static final int mtrl_calendar_days_of_week = 0x7f0a0428;
      public static final int mtrl_calendar_frame = 0x7f0a0429;
      public static final int mtrl_calendar_main_pane = 0x7f0a042a;
      public static final int mtrl_calendar_months = 0x7f0a042b;
      public static final int mtrl_calendar_selection_frame = 0x7f0a042c;
      public static final int mtrl_calendar_text_input_frame = 0x7f0a042d;
      public static final int mtrl_calendar_year_selector_frame = 0x7f0a042e;
      public static final int mtrl_card_checked_layer_id = 0x7f0a042f;
      public static final int mtrl_child_content_container = 0x7f0a0430;
      public static final int mtrl_internal_children_alpha_tag = 0x7f0a0431;
      public static final int mtrl_motion_snapshot_view = 0x7f0a0432;
      public static final int mtrl_picker_fullscreen = 0x7f0a0433;
      public static final int mtrl_picker_header = 0x7f0a0434;
      public static final int mtrl_picker_header_selection_text = 0x7f0a0435;
      public static final int mtrl_picker_header_title_and_selection = 0x7f0a0436;
      public static final int mtrl_picker_header_toggle = 0x7f0a0437;
      public static final int mtrl_picker_text_input_date = 0x7f0a0438;
      public static final int mtrl_picker_text_input_range_end = 0x7f0a0439;
      public static final int mtrl_picker_text_input_range_start = 0x7f0a043a;
      public static final int mtrl_picker_title_text = 0x7f0a043b;
      public static final int mtrl_view_tag_bottom_padding = 0x7f0a043c;
      public static final int multiply = 0x7f0a043d;
      public static final int name = 0x7f0a043e;
      public static final int navigation_header_container = 0x7f0a043f;
      public static final int next = 0x7f0a0441;
      public static final int none = 0x7f0a0443;
      public static final int normal = 0x7f0a0444;
      public static final int notification_background = 0x7f0a0446;
      public static final int notification_main_column = 0x7f0a0447;
      public static final int notification_main_column_container = 0x7f0a0448;
      public static final int number = 0x7f0a0449;
      public static final int off = 0x7f0a044a;
      public static final int on = 0x7f0a044b;
      public static final int onTouch = 0x7f0a044e;
      public static final int options = 0x7f0a044f;
      public static final int other = 0x7f0a0450;
      public static final int outline = 0x7f0a0451;
      public static final int outward = 0x7f0a0452;
      public static final int oval = 0x7f0a0453;
      public static final int packed = 0x7f0a0454;
      public static final int parallax = 0x7f0a0458;
      public static final int parent = 0x7f0a0459;
      public static final int parentPanel = 0x7f0a045a;
      public static final int parentRelative = 0x7f0a045b;
      public static final int parent_matrix = 0x7f0a045c;
      public static final int password_toggle = 0x7f0a045d;
      public static final int path = 0x7f0a045e;
      public static final int pathRelative = 0x7f0a045f;
      public static final int percent = 0x7f0a0462;
      public static final int photo_picker_footer = 0x7f0a0465;
      public static final int pickerToolbar = 0x7f0a0466;
      public static final int pin = 0x7f0a0468;
      public static final int pm_label = 0x7f0a0469;
      public static final int position = 0x7f0a046a;
      public static final int postEndCount = 0x7f0a046b;
      public static final int postLayout = 0x7f0a046c;
      public static final int prev = 0x7f0a0472;
      public static final int progress_circular = 0x7f0a047e;
      public static final int progress_horizontal = 0x7f0a047f;
      public static final int pure_cyan = 0x7f0a0480;
      public static final int pure_teal = 0x7f0a0481;
      public static final int quit = 0x7f0a0482;
      public static final int radial_picker = 0x7f0a0483;
      public static final int radio = 0x7f0a0484;
      public static final int random = 0x7f0a048b;
      public static final int range = 0x7f0a048c;
      public static final int rectangle = 0x7f0a048f;
      public static final int rectangles = 0x7f0a0490;
      public static final int recurrenceOptionCreator = 0x7f0a0491;
      public static final int recurrence_picker = 0x7f0a0492;
      public static final int recyclerViewContent = 0x7f0a0493;
      public static final int redp_day_picker = 0x7f0a0495;
      public static final int redp_decision_button_layout = 0x7f0a0496;
      public static final int redp_view_pager = 0x7f0a0497;
      public static final int repeatMonthlyByNthDayOfMonth = 0x7f0a049c;
      public static final int repeatMonthlyByNthDayOfTheWeek = 0x7f0a049d;
      public static final int repeat_option_picker = 0x7f0a049e;
      public static final int restart_preview = 0x7f0a04a0;
      public static final int return_scan_result = 0x7f0a04a1;
      public static final int reverseSawtooth = 0x7f0a04a2;
      public static final int right = 0x7f0a04a3;
      public static final int rightToLeft = 0x7f0a04a4;
      public static final int right_icon = 0x7f0a04a5;
      public static final int right_side = 0x7f0a04a6;
      public static final int roc_decision_button_layout = 0x7f0a04a9;
      public static final int rounded = 0x7f0a04aa;
      public static final int row_index_key = 0x7f0a04ab;
      public static final int rtl = 0x7f0a04ac;
      public static final int save_non_transition_alpha = 0x7f0a04ad;
      public static final int save_overlay_view = 0x7f0a04ae;
      public static final int sawtooth = 0x7f0a04af;
      public static final int scale = 0x7f0a04b0;
      public static final int screen = 0x7f0a04b2;
      public static final int scrollIndicatorDown = 0x7f0a04b4;
      public static final int scrollIndicatorUp = 0x7f0a04b5;
      public static final int scrollView = 0x7f0a04b7;
      public static final int scrollable = 0x7f0a04bd;
      public static final int sdp_view_pager = 0x7f0a04be;
      public static final int search_badge = 0x7f0a04c0;
      public static final int search_bar = 0x7f0a04c1;
      public static final int search_button = 0x7f0a04c2;
      public static final int search_close_btn = 0x7f0a04c3;
      public static final int search_edit_frame = 0x7f0a04c4;
      public static final int search_go_btn = 0x7f0a04c5;
      public static final int search_mag_icon = 0x7f0a04c6;
      public static final int search_plate = 0x7f0a04c7;
      public static final int search_src_text = 0x7f0a04c8;
      public static final int search_voice_btn = 0x7f0a04c9;
      public static final int seekBarValue = 0x7f0a04cc;
      public static final int seekbarValueMajor = 0x7f0a04d5;
      public static final int seekbarValueMinor = 0x7f0a04d6;
      public static final int select_dialog_listview = 0x7f0a04d8;
      public static final int selected = 0x7f0a04d9;
      public static final int selection_type = 0x7f0a04db;
      public static final int separator = 0x7f0a04dc;
      public static final int shortcut = 0x7f0a04df;
      public static final int showWhenTouch = 0x7f0a04e3;
      public static final int sin = 0x7f0a04e4;
      public static final int single = 0x7f0a04e5;
      public static final int size = 0x7f0a04e6;
      public static final int slide = 0x7f0a04e9;
      public static final int smallLabel = 0x7f0a04ec;
      public static final int snackbar_action = 0x7f0a04ed;
      public static final int snackbar_text = 0x7f0a04ee;
      public static final int spButton = 0x7f0a04f1;
      public static final int spIcon = 0x7f0a04f2;
      public static final int spMediumFormat = 0x7f0a04f3;
      public static final int spShortFormat = 0x7f0a04f4;
      public static final int spacer = 0x7f0a04f5;
      public static final int special_effects_controller_view_tag = 0x7f0a04f6;
      public static final int spinner_item = 0x7f0a0506;
      public static final int spline = 0x7f0a0507;
      public static final int split_action_bar = 0x7f0a0508;
      public static final int spread = 0x7f0a0509;
      public static final int spread_inside = 0x7f0a050a;
      public static final int square = 0x7f0a0512;
      public static final int src_atop = 0x7f0a0513;
      public static final int src_in = 0x7f0a0514;
      public static final int src_over = 0x7f0a0515;
      public static final int standard = 0x7f0a0516;
      public static final int start = 0x7f0a0517;
      public static final int startHorizontal = 0x7f0a0518;
      public static final int startToEnd = 0x7f0a0519;
      public static final int startVertical = 0x7f0a051a;
      public static final int staticLayout = 0x7f0a051b;
      public static final int staticPostLayout = 0x7f0a051c;
      public static final int status_bar_latest_event_content = 0x7f0a051d;
      public static final int stop = 0x7f0a051f;
      public static final int stretch = 0x7f0a0520;
      public static final int sublime_picker = 0x7f0a0521;
      public static final int submenuarrow = 0x7f0a0522;
      public static final int submit_area = 0x7f0a0523;
      public static final int surfaceView = 0x7f0a0525;
      public static final int svRecurrenceOptionsMenu = 0x7f0a0528;
      public static final int tabMode = 0x7f0a0536;
      public static final int tagContainerLayout = 0x7f0a0539;
      /**
       * Several tag_ ids are usable as keys for View.setTag(int, Object). That method only accepts
       * keys that are application resource ids and throws IllegalArgumentException for other ints. Any
       * value with the 0x7f package byte, like every constant in this class, meets that rule.
       */
      public static final int tag_accessibility_actions = 0x7f0a053b;
      public static final int tag_accessibility_clickable_spans = 0x7f0a053c;
      public static final int tag_accessibility_heading = 0x7f0a053d;
      public static final int tag_accessibility_pane_title = 0x7f0a053e;
      public static final int tag_on_apply_window_listener = 0x7f0a053f;
      public static final int tag_on_receive_content_listener = 0x7f0a0540;
      public static final int tag_on_receive_content_mime_types = 0x7f0a0541;
      public static final int tag_screen_reader_focusable = 0x7f0a0542;
      public static final int tag_state_description = 0x7f0a0543;
      public static final int tag_transition_group = 0x7f0a0544;
      public static final int tag_unhandled_key_event_manager = 0x7f0a0545;
      public static final int tag_unhandled_key_listeners = 0x7f0a0546;
      public static final int tag_window_insets_animation_callback = 0x7f0a0547;
      public static final int test_checkbox_android_button_tint = 0x7f0a054a;
      public static final int test_checkbox_app_button_tint = 0x7f0a054b;
      public static final int test_radiobutton_android_button_tint = 0x7f0a054c;
      public static final int test_radiobutton_app_button_tint = 0x7f0a054d;
      public static final int text = 0x7f0a054e;
      public static final int text2 = 0x7f0a054f;
      public static final int textSpacerNoButtons = 0x7f0a0552;
      public static final int textSpacerNoTitle = 0x7f0a0553;
      /**
       * The textView ids are widely spaced, for example textViewContent at 0x7f0a0597 and textViewInfo
       * at 0x7f0a05ca. The same name can appear in several layouts. findViewById searches only the
       * hierarchy it is called on, so the id alone does not tell which layout's view is returned.
       */
      public static final int textViewContent = 0x7f0a0597;
      public static final int textViewInfo = 0x7f0a05ca;
      public static final int textViewOK = 0x7f0a0603;
      public static final int textViewRange = 0x7f0a0621;
      public static final int textViewScanImageFile = 0x7f0a0633;
      public static final int textViewText = 0x7f0a0662;
      public static final int textViewTitle = 0x7f0a0666;
      public static final int textViewValue = 0x7f0a0679;
      public static final int text_input_end_icon = 0x7f0a068e;
      public static final int text_input_error_icon = 0x7f0a068f;
      public static final int text_input_start_icon = 0x7f0a0690;
      public static final int textinput_counter = 0x7f0a0691;
      public static final int textinput_error = 0x7f0a0692;
      public static final int textinput_helper_text = 0x7f0a0693;
      public static final int textinput_placeholder = 0x7f0a0694;
      public static final int textinput_prefix_text = 0x7f0a0695;
      public static final int textinput_suffix_text = 0x7f0a0696;
      public static final int time = 0x7f0a0699;
      public static final int timePicker = 0x7f0a069a;
      public static final int time_header = 0x7f0a069b;
      public static final int time_layout = 0x7f0a069c;
      public static final int title = 0x7f0a069d;
      public static final int titleDivider = 0x7f0a069e;
      public static final int titleDividerNoCustom = 0x7f0a069f;
      public static final int title_template = 0x7f0a06a2;
      public static final int top = 0x7f0a06a8;
      public static final int topPanel = 0x7f0a06a9;
      public static final int touch_outside = 0x7f0a06ab;
      public static final int transition_current_scene = 0x7f0a06ae;
      public static final int transition_layout_save = 0x7f0a06af;
      public static final int transition_position = 0x7f0a06b0;
      public static final int transition_scene_layoutid_cache = 0x7f0a06b1;
      public static final int transition_transform = 0x7f0a06b2;
      public static final int triangle = 0x7f0a06b3;
      public static final int tvChosenCustomOption = 0x7f0a06b5;
      public static final int tvCustom = 0x7f0a06b6;
      public static final int tvDaily = 0x7f0a06b7;
      public static final int tvDoesNotRepeat = 0x7f0a06b8;
      public static final int tvHeading = 0x7f0a06b9;
      public static final int tvMonthly = 0x7f0a06ba;
      public static final int tvWeekly = 0x7f0a06bb;
      public static final int tvYearly = 0x7f0a06bc;
      public static final int tv_header_date_end = 0x7f0a06bd;
      public static final int tv_header_date_start = 0x7f0a06be;
      public static final int unchecked = 0x7f0a06c0;
      public static final int uniform = 0x7f0a06c1;
      public static final int unlabeled = 0x7f0a06c2;
      public static final int up = 0x7f0a06c3;
      public static final int vertical = 0x7f0a06c5;
      public static final int view_offset_helper = 0x7f0a06ec;
      public static final int view_tree_lifecycle_owner = 0x7f0a06ed;
      public static final int view_tree_saved_state_registry_owner = 0x7f0a06ee;
      public static final int view_tree_view_model_store_owner = 0x7f0a06ef;
      public static final int viewfinderView = 0x7f0a06f0;
      public static final int visible = 0x7f0a06f3;
      public static final int visible_removing_fragment_view_tag = 0x7f0a06f4;
      public static final int vp_photos = 0x7f0a06f6;
      public static final int weekGroup = 0x7f0a06fd;
      public static final int weekGroup2 = 0x7f0a06fe;
      /**
       * week_day_1 to week_day_8 are currently consecutive, from 0x7f0a06ff to 0x7f0a0706, so
       * week_day_1 + 7 equals week_day_8 today. That holds only while no id whose name sorts between
       * them is added. Indexing by the named constants does not depend on it.
       */
      public static final int week_day_1 = 0x7f0a06ff;
      public static final int week_day_2 = 0x7f0a0700;
      public static final int week_day_3 = 0x7f0a0701;
      public static final int week_day_4 = 0x7f0a0702;
      public static final int week_day_5 = 0x7f0a0703;
      public static final int week_day_6 = 0x7f0a0704;
      public static final int week_day_7 = 0x7f0a0705;
      public static final int week_day_8 = 0x7f0a0706;
      public static final int withinBounds = 0x7f0a070e;
      public static final int wrap = 0x7f0a0710;
      public static final int wrap_content = 0x7f0a0711;
      public static final int zero_corner_chip = 0x7f0a0712;

      /**
       * The constructor is private, so nothing outside this class can create an instance. All members
       * are static and are read as R$id.name.
       */
      private id() {}
    }
}
