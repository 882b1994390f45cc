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
}
