package com.daltavex.reslib;

/**
 * Holds the integer IDs of string resources. Each value follows the Android resource ID layout
 * 0xPPTTEEEE: a package byte, a type byte and a 16-bit entry index. For 0x7f12001c, the package is
 * 0x7f, the type is 0x12 and the entry index is 0x001c. Every ID here shares the 0x7f12 prefix.
 * The numbers must match the compiled resource table, otherwise a lookup returns a different
 * string or throws Resources.NotFoundException.
 */
public final class R$string {
  /**
   * The constructor is private and empty, so the class is never instantiated; it only carries
   * static IDs.
   */
  private R$string() {}

  /**
   * A field initialised with a literal is a compile-time constant, so javac copies the number into
   * every class that reads it. Changing a value here has no effect on callers that are already
   * compiled until they are rebuilt as well.
   */
  public static final int abc_action_bar_home_description = 0x7f120001;

  public static final int abc_action_bar_up_description = 0x7f120002;

  public static final int abc_action_menu_overflow_description = 0x7f120003;

  public static final int abc_action_mode_done = 0x7f120004;

  public static final int abc_activity_chooser_view_see_all = 0x7f120005;

  public static final int abc_activitychooserview_choose_application = 0x7f120006;

  public static final int abc_capital_off = 0x7f120007;

  public static final int abc_capital_on = 0x7f120008;

  public static final int abc_menu_alt_shortcut_label = 0x7f120009;

  public static final int abc_menu_ctrl_shortcut_label = 0x7f12000a;

  public static final int abc_menu_delete_shortcut_label = 0x7f12000b;

  public static final int abc_menu_enter_shortcut_label = 0x7f12000c;

  public static final int abc_menu_function_shortcut_label = 0x7f12000d;

  public static final int abc_menu_meta_shortcut_label = 0x7f12000e;

  public static final int abc_menu_shift_shortcut_label = 0x7f12000f;

  public static final int abc_menu_space_shortcut_label = 0x7f120010;

  public static final int abc_menu_sym_shortcut_label = 0x7f120011;

  public static final int abc_prepend_shortcut_label = 0x7f120012;

  public static final int abc_search_hint = 0x7f120013;

  public static final int abc_searchview_description_clear = 0x7f120014;

  public static final int abc_searchview_description_query = 0x7f120015;

  public static final int abc_searchview_description_search = 0x7f120016;

  public static final int abc_searchview_description_submit = 0x7f120017;

  public static final int abc_searchview_description_voice = 0x7f120018;

  public static final int abc_shareactionprovider_share_with = 0x7f120019;

  public static final int abc_shareactionprovider_share_with_application = 0x7f12001a;

  public static final int abc_toolbar_collapse_description = 0x7f12001b;

  /**
   * Entry indexes rise in field order but are not contiguous. For example, about is 0x001c and
   * about_bitmaker is 0x001d, but the next field jumps to 0x0022. Code should refer to fields by
   * name and never derive an ID by adding an offset to another one.
   */
  public static final int about = 0x7f12001c;

  public static final int about_bitmaker = 0x7f12001d;

  public static final int acessibility_recurrence_choose_end_date_description = 0x7f120022;

  public static final int action_settings = 0x7f12002b;

  public static final int add = 0x7f120030;

  public static final int all_image = 0x7f120048;

  public static final int app_name = 0x7f12004c;

  public static final int appbar_scrolling_view_behavior = 0x7f12004f;

  public static final int article_name = 0x7f120053;

  public static final int author = 0x7f120057;

  public static final int bitdoctor = 0x7f120061;

  public static final int dornevia_news = 0x7f120065;

  public static final int dornevia_user = 0x7f120066;

  public static final int bitmaker_program = 0x7f120071;

  public static final int bitmapcore_app_name = 0x7f120073;

  public static final int bottom_dialog_lib_cancel = 0x7f12007f;

  public static final int bottom_sheet_behavior = 0x7f120080;

  public static final int bottomsheet_action_expand_halfway = 0x7f120081;

  public static final int cancel = 0x7f1200ab;

  public static final int cd_negative_component = 0x7f1200ad;

  public static final int cd_positive_component = 0x7f1200ae;

  public static final int character_counter_content_description = 0x7f1200b2;

  public static final int character_counter_overflowed_content_description = 0x7f1200b3;

  public static final int character_counter_pattern = 0x7f1200b4;

  public static final int chip_text = 0x7f1200b7;

  public static final int choose_color = 0x7f1200b9;

  public static final int clear = 0x7f1200bd;

  public static final int clear_text_end_icon_content_description = 0x7f1200bf;

  public static final int close = 0x7f1200c7;

  public static final int collecting_exit_query = 0x7f1200cc;

  public static final int confirm_to_delete = 0x7f1200d3;

  /**
   * This is a blank final that gets its value in the static block at the end of the class, not
   * here. It is read at run time rather than inlined, so it is not a constant expression and
   * cannot be used as a case label in a switch statement. The first read of it initialises the
   * class, which runs that block first, so callers always see the assigned value.
   */
  public static final int connecting;

  public static final int copyright = 0x7f1200e8;

  public static final int could_not_open_url = 0x7f1200e9;

  public static final int crop_image_activity_no_permissions = 0x7f1200f1;

  public static final int crop_image_activity_title = 0x7f1200f2;

  public static final int crop_image_menu_crop = 0x7f1200f3;

  public static final int crop_image_menu_flip = 0x7f1200f4;

  public static final int crop_image_menu_flip_horizontally = 0x7f1200f5;

  public static final int crop_image_menu_flip_vertically = 0x7f1200f6;

  public static final int crop_image_menu_rotate_left = 0x7f1200f7;

  public static final int crop_image_menu_rotate_right = 0x7f1200f8;

  public static final int customize = 0x7f120101;

  public static final int data_collecting = 0x7f120105;

  public static final int data_collection_not_started = 0x7f120106;

  public static final int day_of_week_label_typeface = 0x7f120107;

  public static final int day_picker_description = 0x7f120108;

  public static final int delete = 0x7f12010d;

  public static final int deleted_a_photo = 0x7f120118;

  public static final int deleted_key = 0x7f120119;

  public static final int device_default_name = 0x7f120121;

  public static final int device_name_hint = 0x7f120129;

  /**
   * This works the same way as connecting. It is a blank final that the static block must assign
   * exactly once; javac rejects the class if the block leaves it unset or assigns it twice.
   */
  public static final int device_not_connected;

  public static final int disconnected = 0x7f12012e;

  public static final int done = 0x7f120133;

  public static final int done_with_count = 0x7f120134;

  public static final int edit = 0x7f12014c;

  public static final int endByDate = 0x7f120150;

  public static final int error_icon_content_description = 0x7f120154;

  public static final int every_weekday = 0x7f120159;

  public static final int exc_no_entries_to_list_provided = 0x7f12015a;

  public static final int exc_not_frag_activity_subclass = 0x7f12015b;

  public static final int exc_not_int_default = 0x7f12015c;

  public static final int exit = 0x7f12015e;

  public static final int exit_query = 0x7f120160;

  public static final int exposed_dropdown_menu_content_description = 0x7f120164;

  public static final int fab_transformation_scrim_behavior = 0x7f120167;

  public static final int fab_transformation_sheet_behavior = 0x7f120168;

  public static final int find_device_ip_failed = 0x7f120173;

  public static final int flash_light = 0x7f120176;

  public static final int font_family_body_1 = 0x7f120178;

  public static final int font_family_button_material = 0x7f120179;

  public static final int forget_password = 0x7f12017c;

  public static final int help = 0x7f120182;

  public static final int hide_bottom_view_on_scroll_behavior = 0x7f120185;

  public static final int home = 0x7f120187;

  public static final int homepage = 0x7f120188;

  public static final int icon_content_description = 0x7f120190;

  public static final int image = 0x7f120193;

  public static final int image_index = 0x7f120195;

  public static final int interger_range_info = 0x7f1201a4;

  public static final int invalid_name_info = 0x7f1201a6;

  public static final int item_is_selected = 0x7f1201af;

  public static final int item_view_role_description = 0x7f1201b0;

  public static final int lan_device_gateway = 0x7f1201b9;

  public static final int login = 0x7f1201c7;

  public static final int logingin = 0x7f1201c8;

  public static final int material_clock_display_divider = 0x7f1201ce;

  public static final int material_clock_toggle_content_description = 0x7f1201cf;

  public static final int material_hour_selection = 0x7f1201d0;

  public static final int material_hour_suffix = 0x7f1201d1;

  public static final int material_minute_selection = 0x7f1201d2;

  public static final int material_minute_suffix = 0x7f1201d3;

  public static final int material_slider_range_end = 0x7f1201d4;

  public static final int material_slider_range_start = 0x7f1201d5;

  public static final int material_timepicker_am = 0x7f1201d6;

  public static final int material_timepicker_clock_mode_description = 0x7f1201d7;

  public static final int material_timepicker_hour = 0x7f1201d8;

  public static final int material_timepicker_minute = 0x7f1201d9;

  public static final int material_timepicker_pm = 0x7f1201da;

  public static final int material_timepicker_select_time = 0x7f1201db;

  public static final int material_timepicker_text_input_mode_description = 0x7f1201dc;

  public static final int message = 0x7f1201f3;

  public static final int monthly = 0x7f1201fc;

  public static final int msg_amount_limit = 0x7f120204;

  public static final int msg_no_camera = 0x7f120209;

  public static final int mtrl_badge_numberless_content_description = 0x7f12020a;

  public static final int mtrl_chip_close_icon_content_description = 0x7f12020b;

  public static final int mtrl_exceed_max_badge_number_content_description = 0x7f12020c;

  public static final int mtrl_exceed_max_badge_number_suffix = 0x7f12020d;

  public static final int mtrl_picker_a11y_next_month = 0x7f12020e;

  public static final int mtrl_picker_a11y_prev_month = 0x7f12020f;

  public static final int mtrl_picker_announce_current_selection = 0x7f120210;

  public static final int mtrl_picker_cancel = 0x7f120211;

  public static final int mtrl_picker_confirm = 0x7f120212;

  public static final int mtrl_picker_date_header_selected = 0x7f120213;

  public static final int mtrl_picker_date_header_title = 0x7f120214;

  public static final int mtrl_picker_date_header_unselected = 0x7f120215;

  public static final int mtrl_picker_day_of_week_column_header = 0x7f120216;

  public static final int mtrl_picker_invalid_format = 0x7f120217;

  public static final int mtrl_picker_invalid_format_example = 0x7f120218;

  public static final int mtrl_picker_invalid_format_use = 0x7f120219;

  public static final int mtrl_picker_invalid_range = 0x7f12021a;

  public static final int mtrl_picker_navigate_to_year_description = 0x7f12021b;

  public static final int mtrl_picker_out_of_range = 0x7f12021c;

  public static final int mtrl_picker_range_header_only_end_selected = 0x7f12021d;

  public static final int mtrl_picker_range_header_only_start_selected = 0x7f12021e;

  public static final int mtrl_picker_range_header_selected = 0x7f12021f;

  public static final int mtrl_picker_range_header_title = 0x7f120220;

  public static final int mtrl_picker_range_header_unselected = 0x7f120221;

  public static final int mtrl_picker_save = 0x7f120222;

  public static final int mtrl_picker_text_input_date_hint = 0x7f120223;

  public static final int mtrl_picker_text_input_date_range_end_hint = 0x7f120224;

  public static final int mtrl_picker_text_input_date_range_start_hint = 0x7f120225;

  public static final int mtrl_picker_text_input_day_abbr = 0x7f120226;

  public static final int mtrl_picker_text_input_month_abbr = 0x7f120227;

  public static final int mtrl_picker_text_input_year_abbr = 0x7f120228;

  public static final int mtrl_picker_toggle_to_calendar_input_mode = 0x7f120229;

  public static final int mtrl_picker_toggle_to_day_selection = 0x7f12022a;

  public static final int mtrl_picker_toggle_to_text_input_mode = 0x7f12022b;

  public static final int mtrl_picker_toggle_to_year_selection = 0x7f12022c;

  public static final int name = 0x7f120232;

  public static final int new_file = 0x7f12023b;

  public static final int news = 0x7f120245;

  public static final int no = 0x7f120246;

  public static final int not_connected_to_server = 0x7f120250;

  public static final int ok = 0x7f12025b;

  public static final int online_device_gateway = 0x7f12025e;

  public static final int open_dornevia_website = 0x7f120262;

  public static final int password = 0x7f120268;

  public static final int password_toggle_content_description = 0x7f12026a;

  public static final int path_password_eye = 0x7f12026d;

  public static final int path_password_eye_mask_strike_through = 0x7f12026e;

  public static final int path_password_eye_mask_visible = 0x7f12026f;

  public static final int path_password_strike_through = 0x7f120270;

  public static final int pick_image_intent_chooser_title = 0x7f120274;

  public static final int please_input_introduction = 0x7f120297;

  public static final int preview = 0x7f1202ad;

  public static final int put_qrcode_in_the_box = 0x7f1202be;

  public static final int query = 0x7f1202bf;

  public static final int query_close = 0x7f1202c1;

  public static final int query_save_program = 0x7f1202ca;

  public static final int recurrence_custom = 0x7f1202d5;

  public static final int recurrence_daily = 0x7f1202d6;

  public static final int recurrence_does_not_repeat = 0x7f1202d7;

  public static final int recurrence_end_continously = 0x7f1202d8;

  public static final int recurrence_end_count_label = 0x7f1202d9;

  public static final int recurrence_end_date = 0x7f1202da;

  public static final int recurrence_end_date_label = 0x7f1202db;

  public static final int recurrence_end_date_picker_tag = 0x7f1202dc;

  public static final int recurrence_heading = 0x7f1202dd;

  public static final int recurrence_month_pattern_by_day = 0x7f1202de;

  public static final int recurrence_monthly = 0x7f1202df;

  public static final int recurrence_weekly = 0x7f1202e0;

  public static final int recurrence_yearly = 0x7f1202e1;

  public static final int redo = 0x7f1202e2;

  public static final int refresh = 0x7f1202e4;

  public static final int register = 0x7f1202e6;

  public static final int remote_ctrl_account = 0x7f1202ed;

  public static final int reset = 0x7f1202f6;

  public static final int rxvolley_app_name = 0x7f120308;

  public static final int sans_serif = 0x7f120309;

  public static final int save = 0x7f12030a;

  public static final int save_directory_not_exist = 0x7f12030d;

  public static final int save_failed = 0x7f12030e;

  public static final int saved_to_dir = 0x7f120310;

  public static final int scan_image_file = 0x7f120312;

  public static final int search_menu_title = 0x7f120317;

  public static final int select = 0x7f12031b;

  public static final int select_day = 0x7f120320;

  public static final int select_dir_paste = 0x7f120321;

  public static final int select_hours = 0x7f120324;

  public static final int select_minutes = 0x7f120326;

  public static final int select_year = 0x7f12032d;

  public static final int skip = 0x7f12034e;

  public static final int sp_date_picker_day_of_week_typeface = 0x7f120351;

  public static final int sp_date_picker_day_typeface = 0x7f120352;

  public static final int sp_date_picker_month_typeface = 0x7f120353;

  public static final int sp_date_picker_next_month_button = 0x7f120354;

  public static final int sp_date_picker_prev_month_button = 0x7f120355;

  public static final int status_bar_notification_info_overflow = 0x7f12035f;

  public static final int sublime_date_picker_tag = 0x7f12037e;

  public static final int switch_camera = 0x7f120380;

  public static final int take_photo = 0x7f120389;

  public static final int taobao_app_goods = 0x7f12038a;

  public static final int taobao_app_shop = 0x7f12038b;

  public static final int taobao_package_name = 0x7f12038c;

  public static final int taobao_web_goods = 0x7f12038d;

  public static final int taobao_web_shop = 0x7f12038e;

  public static final int time_interval = 0x7f12039c;

  public static final int time_placeholder = 0x7f12039d;

  public static final int timepicker_circle_radius_multiplier = 0x7f12039e;

  public static final int timepicker_circle_radius_multiplier_24HourMode = 0x7f12039f;

  public static final int timepicker_numbers_radius_multiplier_inner = 0x7f1203a0;

  public static final int timepicker_numbers_radius_multiplier_normal = 0x7f1203a1;

  public static final int timepicker_numbers_radius_multiplier_outer = 0x7f1203a2;

  public static final int timepicker_selection_radius_multiplier = 0x7f1203a3;

  public static final int timepicker_text_size_multiplier_inner = 0x7f1203a4;

  public static final int timepicker_text_size_multiplier_normal = 0x7f1203a5;

  public static final int timepicker_text_size_multiplier_outer = 0x7f1203a6;

  public static final int timepicker_transition_end_radius_multiplier = 0x7f1203a7;

  public static final int timepicker_transition_mid_radius_multiplier = 0x7f1203a8;

  public static final int undo = 0x7f1203d0;

  public static final int update_app = 0x7f1203d4;

  public static final int upgrade = 0x7f1203d6;

  public static final int url_empty_not_open = 0x7f1203d7;

  public static final int user_name = 0x7f1203d9;

  public static final int verify_code = 0x7f1203e0;

  public static final int version = 0x7f1203e2;

  public static final int works = 0x7f1203f4;

  public static final int year_picker_description = 0x7f1203f5;

  public static final int yearly_plain = 0x7f1203f6;

  public static final int yes = 0x7f1203f7;

  public static final int zoomall = 0x7f1203f8;

  public static final int zoomfit = 0x7f1203f9;

  public static final int zoomin = 0x7f1203fa;

  /**
   * This is the highest entry index in the class, 0x03fb. It fits well within the 16-bit entry
   * field, whose upper limit is 0xffff.
   */
  public static final int zoomout = 0x7f1203fb;

  // Assigned at class init, so these are not compile-time constants.
  static {
    connecting = 0x7f1200da;
    // The value 0x012a lies between device_name_hint at 0x0129 and disconnected at 0x012e, so
    // sorting by name still matches sorting by entry index.
    device_not_connected = 0x7f12012a;
  }
}
