package com.daltavex.arxlib;

public final class R {
    private R() {
    }

    /**
     * Holds named integer ids, one public static final int per name. The class is final and its only
     * constructor is private, so nothing extends or instantiates it, and every field is reached
     * through the class name. No two fields share a value. The literal-initialized values rise
     * strictly in the order the fields are declared, and that order puts uppercase names before
     * lowercase ones.
     */
    public static final class id {
    	/**
    	 * Every field down to zero_corner_chip is initialized with a literal, which makes it a
    	 * compile-time constant. javac copies such values into each class that reads them, so a
    	 * changed number here reaches other code only after that code is recompiled. In return, these
    	 * fields can serve as switch case labels and annotation values.
    	 */
    	public static final int BOTTOM_END = 2131361794;
    	public static final int BOTTOM_START = 2131361795;
    	public static final int CropOverlayView = 2131361802;
    	public static final int CropProgressBar = 2131361803;
    	/**
    	 * This id (2131361810) is not the same as imageViewImage (2131362532) further down. The two
    	 * names differ only in case and an underscore, so check which one a layout actually uses
    	 * before swapping them.
    	 */
    	public static final int ImageView_image = 2131361810;
    	public static final int NO_DEBUG = 2131361815;
    	public static final int SHOW_ALL = 2131361823;
    	public static final int SHOW_PATH = 2131361824;
    	public static final int SHOW_PROGRESS = 2131361825;
    	public static final int TOP_END = 2131361837;
    	public static final int TOP_START = 2131361838;
    	public static final int accelerate = 2131361844;
    	public static final int accessibility_action_clickable_span = 2131361845;
    	/**
    	 * Values follow the textual order of the names, not the numeric suffix. For example, _1 is
    	 * 2131361847, _10 is 2131361848 and _2 is 2131361858. Computing accessibility_custom_action_0
    	 * + n gives the wrong field for every n above 1, so these must be looked up by name or through
    	 * an explicit table.
    	 */
    	public static final int accessibility_custom_action_0 = 2131361846;
    	public static final int accessibility_custom_action_1 = 2131361847;
    	public static final int accessibility_custom_action_10 = 2131361848;
    	public static final int accessibility_custom_action_11 = 2131361849;
    	public static final int accessibility_custom_action_12 = 2131361850;
    	public static final int accessibility_custom_action_13 = 2131361851;
    	public static final int accessibility_custom_action_14 = 2131361852;
    	public static final int accessibility_custom_action_15 = 2131361853;
    	public static final int accessibility_custom_action_16 = 2131361854;
    	public static final int accessibility_custom_action_17 = 2131361855;
    	public static final int accessibility_custom_action_18 = 2131361856;
    	public static final int accessibility_custom_action_19 = 2131361857;
    	public static final int accessibility_custom_action_2 = 2131361858;
    	public static final int accessibility_custom_action_20 = 2131361859;
    	public static final int accessibility_custom_action_21 = 2131361860;
    	public static final int accessibility_custom_action_22 = 2131361861;
    	public static final int accessibility_custom_action_23 = 2131361862;
    	public static final int accessibility_custom_action_24 = 2131361863;
    	public static final int accessibility_custom_action_25 = 2131361864;
    	public static final int accessibility_custom_action_26 = 2131361865;
    	public static final int accessibility_custom_action_27 = 2131361866;
    	public static final int accessibility_custom_action_28 = 2131361867;
    	public static final int accessibility_custom_action_29 = 2131361868;
    	public static final int accessibility_custom_action_3 = 2131361869;
    	public static final int accessibility_custom_action_30 = 2131361870;
    	public static final int accessibility_custom_action_31 = 2131361871;
    	public static final int accessibility_custom_action_4 = 2131361872;
    	public static final int accessibility_custom_action_5 = 2131361873;
    	public static final int accessibility_custom_action_6 = 2131361874;
    	public static final int accessibility_custom_action_7 = 2131361875;
    	public static final int accessibility_custom_action_8 = 2131361876;
    	public static final int accessibility_custom_action_9 = 2131361877;
    	public static final int action0 = 2131361878;
    	public static final int action_bar = 2131361880;
    	public static final int action_bar_activity_content = 2131361881;
    	public static final int action_bar_container = 2131361882;
    	public static final int action_bar_root = 2131361883;
    	public static final int action_bar_spinner = 2131361884;
    	public static final int action_bar_subtitle = 2131361885;
    	public static final int action_bar_title = 2131361886;
    	public static final int action_container = 2131361888;
    	public static final int action_context_bar = 2131361889;
    	public static final int action_discard = 2131361890;
    	public static final int action_divider = 2131361891;
    	public static final int action_image = 2131361892;
    	public static final int action_menu_divider = 2131361896;
    	public static final int action_menu_presenter = 2131361897;
    	public static final int action_mode_bar = 2131361898;
    	public static final int action_mode_bar_stub = 2131361899;
    	public static final int action_mode_close_button = 2131361900;
    	public static final int action_picker_done = 2131361901;
    	public static final int action_text = 2131361909;
    	public static final int actions = 2131361911;
    	public static final int activity_chooser_view_content = 2131361912;
    	public static final int add = 2131361913;
    	public static final int alertTitle = 2131361915;
    	public static final int alignBounds = 2131361916;
    	public static final int alignMargins = 2131361917;
    	public static final int aligned = 2131361918;
    	public static final int alwaysHide = 2131361922;
    	public static final int alwaysShow = 2131361923;
    	public static final int alwaysShowAfterTouch = 2131361924;
    	public static final int am_label = 2131361925;
    	public static final int ampm_layout = 2131361926;
    	public static final int animateToEnd = 2131361927;
    	public static final int animateToStart = 2131361928;
    	public static final int animator = 2131361929;
    	public static final int asConfigured = 2131361933;
    	public static final int async = 2131361934;
    	public static final int auto = 2131361935;
    	public static final int autoComplete = 2131361936;
    	public static final int autoCompleteToEnd = 2131361937;
    	public static final int autoCompleteToStart = 2131361938;
    	public static final int barrier = 2131361944;
    	public static final int baseline = 2131361945;
    	public static final int blocking = 2131361951;
    	public static final int bottom = 2131361962;
    	public static final int bounce = 2131361964;
    	public static final int btnAlbum = 2131361965;
    	public static final int btnPreview = 2131361966;
    	public static final int buttonNegative = 2131362073;
    	public static final int buttonNegativeDP = 2131362074;
    	public static final int buttonNegativeTP = 2131362075;
    	public static final int buttonPanel = 2131362086;
    	public static final int buttonPositive = 2131362087;
    	public static final int buttonPositiveDP = 2131362088;
    	public static final int buttonPositiveTP = 2131362089;
    	public static final int buttonSwitcher = 2131362124;
    	public static final int buttonSwitcherDP = 2131362125;
    	public static final int buttonSwitcherTP = 2131362126;
    	public static final int button_layout = 2131362143;
    	public static final int cancel_action = 2131362149;
    	public static final int cancel_button = 2131362150;
    	public static final int center = 2131362157;
    	public static final int centerCrop = 2131362158;
    	public static final int centerInside = 2131362159;
    	public static final int chain = 2131362163;
    	public static final int checkbox = 2131362173;
    	public static final int checked = 2131362177;
    	public static final int checkmark = 2131362178;
    	public static final int chip = 2131362179;
    	public static final int chip1 = 2131362180;
    	public static final int chip2 = 2131362181;
    	public static final int chip3 = 2131362182;
    	public static final int chip_group = 2131362183;
    	public static final int chronometer = 2131362184;
    	public static final int circle_center = 2131362187;
    	public static final int clear_text = 2131362190;
    	public static final int clockwise = 2131362193;
    	public static final int confirm_button = 2131362199;
    	public static final int container = 2131362200;
    	public static final int content = 2131362201;
    	public static final int contentPanel = 2131362202;
    	public static final int contiguous = 2131362204;
    	public static final int coordinator = 2131362206;
    	public static final int cos = 2131362207;
    	public static final int counterclockwise = 2131362208;
    	public static final int cover = 2131362209;
    	public static final int cropImageView = 2131362211;
    	public static final int crop_image_menu_crop = 2131362212;
    	public static final int crop_image_menu_flip = 2131362213;
    	public static final int crop_image_menu_flip_horizontally = 2131362214;
    	public static final int crop_image_menu_flip_vertically = 2131362215;
    	public static final int crop_image_menu_rotate_left = 2131362216;
    	public static final int crop_image_menu_rotate_right = 2131362217;
    	public static final int custom = 2131362219;
    	public static final int customPanel = 2131362220;
    	public static final int cut = 2131362221;
    	public static final int datePicker = 2131362227;
    	public static final int date_only_picker = 2131362228;
    	public static final int date_picker_actions = 2131362229;
    	public static final int date_picker_day_picker = 2131362230;
    	public static final int date_picker_header = 2131362231;
    	public static final int date_picker_header_date = 2131362232;
    	public static final int date_picker_header_year = 2131362233;
    	public static final int date_picker_year_picker = 2131362234;
    	public static final int decelerate = 2131362236;
    	public static final int decelerateAndComplete = 2131362237;
    	public static final int decode = 2131362238;
    	public static final int decode_failed = 2131362239;
    	public static final int decode_succeeded = 2131362240;
    	public static final int decor_content_parent = 2131362241;
    	public static final int default_activity_button = 2131362242;
    	public static final int deltaRelative = 2131362244;
    	public static final int design_bottom_sheet = 2131362247;
    	public static final int design_menu_item_action_area = 2131362248;
    	public static final int design_menu_item_action_area_stub = 2131362249;
    	public static final int design_menu_item_text = 2131362250;
    	public static final int design_navigation_view = 2131362251;
    	public static final int dialog_button = 2131362257;
    	public static final int disjoint = 2131362269;
    	public static final int dragDown = 2131362298;
    	public static final int dragEnd = 2131362299;
    	public static final int dragLeft = 2131362300;
    	public static final int dragRight = 2131362301;
    	public static final int dragStart = 2131362302;
    	public static final int dragUp = 2131362303;
    	public static final int dropdown_menu = 2131362308;
    	public static final int easeIn = 2131362310;
    	public static final int easeInOut = 2131362311;
    	public static final int easeOut = 2131362312;
    	public static final int edit_query = 2131362372;
    	public static final int elastic = 2131362373;
    	public static final int end = 2131362374;
    	public static final int endCount = 2131362375;
    	public static final int endDate = 2131362376;
    	public static final int endGroup = 2131362377;
    	public static final int endSpinner = 2131362378;
    	public static final int endToStart = 2131362379;
    	public static final int end_padder = 2131362380;
    	public static final int expand_activities_button = 2131362386;
    	public static final int expanded_menu = 2131362387;
    	public static final int fade = 2131362392;
    	public static final int fill = 2131362400;
    	public static final int filled = 2131362406;
    	public static final int fitCenter = 2131362409;
    	public static final int fixed = 2131362413;
    	public static final int flip = 2131362415;
    	public static final int floating = 2131362416;
    	public static final int forever = 2131362421;
    	public static final int fragment_container_view_tag = 2131362423;
    	public static final int freqSpinner = 2131362424;
    	public static final int freqSpinnerHolder = 2131362425;
    	public static final int ghost_view = 2131362428;
    	public static final int ghost_view_holder = 2131362429;
    	public static final int glide_custom_view_target_tag = 2131362432;
    	public static final int gone = 2131362433;
    	public static final int grid = 2131362436;
    	public static final int group_divider = 2131362439;
    	public static final int guideline = 2131362442;
    	public static final int header_title = 2131362447;
    	public static final int home = 2131362451;
    	public static final int honorRequest = 2131362463;
    	public static final int horizontal = 2131362464;
    	public static final int hours = 2131362465;
    	public static final int icon = 2131362466;
    	public static final int icon_group = 2131362468;
    	public static final int ignore = 2131362470;
    	public static final int ignoreRequest = 2131362471;
    	public static final int image = 2131362472;
    	public static final int imageViewImage = 2131362532;
    	public static final int imageViewNegative = 2131362545;
    	public static final int imageViewNegativeDP = 2131362546;
    	public static final int imageViewNegativeTP = 2131362547;
    	public static final int imageViewPositive = 2131362557;
    	public static final int imageViewPositiveDP = 2131362558;
    	public static final int imageViewPositiveTP = 2131362559;
    	public static final int indicator = 2131362599;
    	public static final int info = 2131362601;
    	public static final int interval = 2131362602;
    	public static final int intervalGroup = 2131362603;
    	public static final int intervalPostText = 2131362604;
    	public static final int intervalPreText = 2131362605;
    	public static final int invisible = 2131362606;
    	public static final int inward = 2131362607;
    	public static final int italic = 2131362608;
    	public static final int item_touch_helper_previous_elevation = 2131362611;
    	public static final int ivRecurrenceOptionsDP = 2131362613;
    	public static final int ivRecurrenceOptionsTP = 2131362614;
    	public static final int ivTorch = 2131362615;
    	public static final int iv_header_date_reset = 2131362616;
    	public static final int iv_pager = 2131362617;
    	public static final int jumpToEnd = 2131362626;
    	public static final int jumpToStart = 2131362627;
    	public static final int labelGroup = 2131362628;
    	public static final int labeled = 2131362629;
    	public static final int largeLabel = 2131362630;
    	public static final int launch_product_query = 2131362631;
    	public static final int layout = 2131362632;
    	public static final int left = 2131362736;
    	public static final int leftToRight = 2131362737;
    	public static final int line = 2131362738;
    	public static final int line1 = 2131362739;
    	public static final int line3 = 2131362740;
    	public static final int linear = 2131362741;
    	public static final int listMode = 2131362752;
    	public static final int listViewMain = 2131362760;
    	public static final int list_item = 2131362767;
    	public static final int llMainContentHolder = 2131362769;
    	public static final int llRecurrenceOptionsMenu = 2131362770;
    	public static final int ll_header_date_range_cont = 2131362771;
    	public static final int ll_header_date_single_cont = 2131362772;
    	public static final int ltr = 2131362775;
    	public static final int main = 2131362776;
    	public static final int mask = 2131362778;
    	public static final int masked = 2131362779;
    	public static final int material_clock_display = 2131362780;
    	public static final int material_clock_face = 2131362781;
    	public static final int material_clock_hand = 2131362782;
    	public static final int material_clock_period_am_button = 2131362783;
    	public static final int material_clock_period_pm_button = 2131362784;
    	public static final int material_clock_period_toggle = 2131362785;
    	public static final int material_hour_text_input = 2131362786;
    	public static final int material_hour_tv = 2131362787;
    	public static final int material_label = 2131362788;
    	public static final int material_minute_text_input = 2131362789;
    	public static final int material_minute_tv = 2131362790;
    	public static final int material_textinput_timepicker = 2131362791;
    	public static final int material_timepicker_cancel_button = 2131362792;
    	public static final int material_timepicker_container = 2131362793;
    	public static final int material_timepicker_edit_text = 2131362794;
    	public static final int material_timepicker_mode_button = 2131362795;
    	public static final int material_timepicker_ok_button = 2131362796;
    	public static final int material_timepicker_view = 2131362797;
    	public static final int material_value_index = 2131362798;
    	public static final int media_actions = 2131362800;
    	public static final int message = 2131362824;
    	public static final int middle = 2131362825;
    	public static final int mini = 2131362827;
    	public static final int minutes = 2131362828;
    	public static final int monthGroup = 2131362831;
    	public static final int month_grid = 2131362832;
    	public static final int month_navigation_bar = 2131362833;
    	public static final int month_navigation_fragment_toggle = 2131362834;
    	public static final int month_navigation_next = 2131362835;
    	public static final int month_navigation_previous = 2131362836;
    	public static final int month_text_view = 2131362837;
    	public static final int month_title = 2131362838;
    	public static final int month_view = 2131362839;
    	public static final int motion_base = 2131362841;
    	public static final int mtrl_anchor_parent = 2131362854;
    	public static final int mtrl_calendar_day_selector_frame = 2131362855;
    	public static final int mtrl_calendar_days_of_week = 2131362856;
    	public static final int mtrl_calendar_frame = 2131362857;
    	public static final int mtrl_calendar_main_pane = 2131362858;
    	public static final int mtrl_calendar_months = 2131362859;
    	public static final int mtrl_calendar_selection_frame = 2131362860;
    	public static final int mtrl_calendar_text_input_frame = 2131362861;
    	public static final int mtrl_calendar_year_selector_frame = 2131362862;
    	public static final int mtrl_card_checked_layer_id = 2131362863;
    	public static final int mtrl_child_content_container = 2131362864;
    	public static final int mtrl_internal_children_alpha_tag = 2131362865;
    	public static final int mtrl_motion_snapshot_view = 2131362866;
    	public static final int mtrl_picker_fullscreen = 2131362867;
    	public static final int mtrl_picker_header = 2131362868;
    	public static final int mtrl_picker_header_selection_text = 2131362869;
    	public static final int mtrl_picker_header_title_and_selection = 2131362870;
    	public static final int mtrl_picker_header_toggle = 2131362871;
    	public static final int mtrl_picker_text_input_date = 2131362872;
    	public static final int mtrl_picker_text_input_range_end = 2131362873;
    	public static final int mtrl_picker_text_input_range_start = 2131362874;
    	public static final int mtrl_picker_title_text = 2131362875;
    	public static final int mtrl_view_tag_bottom_padding = 2131362876;
    	public static final int multiply = 2131362877;
    	public static final int name = 2131362878;
    	public static final int navigation_header_container = 2131362879;
    	public static final int next = 2131362881;
    	public static final int none = 2131362883;
    	public static final int normal = 2131362884;
    	public static final int notification_background = 2131362886;
    	public static final int notification_main_column = 2131362887;
    	public static final int notification_main_column_container = 2131362888;
    	public static final int number = 2131362889;
    	public static final int off = 2131362890;
    	public static final int on = 2131362891;
    	public static final int onTouch = 2131362894;
    	public static final int options = 2131362895;
    	public static final int other = 2131362896;
    	public static final int outline = 2131362897;
    	public static final int outward = 2131362898;
    	public static final int oval = 2131362899;
    	public static final int packed = 2131362900;
    	public static final int parallax = 2131362904;
    	public static final int parent = 2131362905;
    	public static final int parentPanel = 2131362906;
    	public static final int parentRelative = 2131362907;
    	public static final int parent_matrix = 2131362908;
    	public static final int password_toggle = 2131362909;
    	public static final int path = 2131362910;
    	public static final int pathRelative = 2131362911;
    	public static final int percent = 2131362914;
    	public static final int photo_picker_footer = 2131362917;
    	public static final int pickerToolbar = 2131362918;
    	public static final int pin = 2131362920;
    	public static final int pm_label = 2131362921;
    	public static final int position = 2131362922;
    	public static final int postEndCount = 2131362923;
    	public static final int postLayout = 2131362924;
    	public static final int prev = 2131362930;
    	public static final int progress_circular = 2131362942;
    	public static final int progress_horizontal = 2131362943;
    	public static final int pure_cyan = 2131362944;
    	public static final int pure_teal = 2131362945;
    	public static final int quit = 2131362946;
    	public static final int radial_picker = 2131362947;
    	public static final int radio = 2131362948;
    	public static final int random = 2131362955;
    	public static final int range = 2131362956;
    	public static final int rectangle = 2131362959;
    	public static final int rectangles = 2131362960;
    	public static final int recurrenceOptionCreator = 2131362961;
    	public static final int recurrence_picker = 2131362962;
    	public static final int recyclerViewContent = 2131362963;
    	public static final int redp_day_picker = 2131362965;
    	public static final int redp_decision_button_layout = 2131362966;
    	public static final int redp_view_pager = 2131362967;
    	public static final int repeatMonthlyByNthDayOfMonth = 2131362972;
    	public static final int repeatMonthlyByNthDayOfTheWeek = 2131362973;
    	public static final int repeat_option_picker = 2131362974;
    	public static final int restart_preview = 2131362976;
    	public static final int return_scan_result = 2131362977;
    	public static final int reverseSawtooth = 2131362978;
    	public static final int right = 2131362979;
    	public static final int rightToLeft = 2131362980;
    	public static final int right_icon = 2131362981;
    	public static final int right_side = 2131362982;
    	public static final int roc_decision_button_layout = 2131362985;
    	public static final int rounded = 2131362986;
    	public static final int row_index_key = 2131362987;
    	public static final int rtl = 2131362988;
    	public static final int save_non_transition_alpha = 2131362989;
    	public static final int save_overlay_view = 2131362990;
    	public static final int sawtooth = 2131362991;
    	public static final int scale = 2131362992;
    	public static final int screen = 2131362994;
    	public static final int scrollIndicatorDown = 2131362996;
    	public static final int scrollIndicatorUp = 2131362997;
    	public static final int scrollView = 2131362999;
    	public static final int scrollable = 2131363005;
    	public static final int sdp_view_pager = 2131363006;
    	public static final int search_badge = 2131363008;
    	public static final int search_bar = 2131363009;
    	public static final int search_button = 2131363010;
    	public static final int search_close_btn = 2131363011;
    	public static final int search_edit_frame = 2131363012;
    	public static final int search_go_btn = 2131363013;
    	public static final int search_mag_icon = 2131363014;
    	public static final int search_plate = 2131363015;
    	public static final int search_src_text = 2131363016;
    	public static final int search_voice_btn = 2131363017;
    	public static final int select_dialog_listview = 2131363032;
    	public static final int selected = 2131363033;
    	public static final int selection_type = 2131363035;
    	public static final int separator = 2131363036;
    	public static final int shortcut = 2131363039;
    	public static final int showWhenTouch = 2131363043;
    	public static final int sin = 2131363044;
    	public static final int single = 2131363045;
    	public static final int size = 2131363046;
    	public static final int slide = 2131363049;
    	public static final int smallLabel = 2131363052;
    	public static final int snackbar_action = 2131363053;
    	public static final int snackbar_text = 2131363054;
    	public static final int spButton = 2131363057;
    	public static final int spIcon = 2131363058;
    	public static final int spMediumFormat = 2131363059;
    	public static final int spShortFormat = 2131363060;
    	public static final int spacer = 2131363061;
    	public static final int special_effects_controller_view_tag = 2131363062;
    	public static final int spinner_item = 2131363078;
    	public static final int spline = 2131363079;
    	public static final int split_action_bar = 2131363080;
    	public static final int spread = 2131363081;
    	public static final int spread_inside = 2131363082;
    	public static final int square = 2131363090;
    	public static final int src_atop = 2131363091;
    	public static final int src_in = 2131363092;
    	public static final int src_over = 2131363093;
    	public static final int standard = 2131363094;
    	public static final int start = 2131363095;
    	public static final int startHorizontal = 2131363096;
    	public static final int startToEnd = 2131363097;
    	public static final int startVertical = 2131363098;
    	public static final int staticLayout = 2131363099;
    	public static final int staticPostLayout = 2131363100;
    	public static final int status_bar_latest_event_content = 2131363101;
    	public static final int stop = 2131363103;
    	public static final int stretch = 2131363104;
    	public static final int sublime_picker = 2131363105;
    	public static final int submenuarrow = 2131363106;
    	public static final int submit_area = 2131363107;
    	public static final int surfaceView = 2131363109;
    	public static final int svRecurrenceOptionsMenu = 2131363112;
    	public static final int tabMode = 2131363126;
    	public static final int tag_accessibility_actions = 2131363131;
    	public static final int tag_accessibility_clickable_spans = 2131363132;
    	public static final int tag_accessibility_heading = 2131363133;
    	public static final int tag_accessibility_pane_title = 2131363134;
    	public static final int tag_on_apply_window_listener = 2131363135;
    	public static final int tag_on_receive_content_listener = 2131363136;
    	public static final int tag_on_receive_content_mime_types = 2131363137;
    	public static final int tag_screen_reader_focusable = 2131363138;
    	public static final int tag_state_description = 2131363139;
    	public static final int tag_transition_group = 2131363140;
    	public static final int tag_unhandled_key_event_manager = 2131363141;
    	public static final int tag_unhandled_key_listeners = 2131363142;
    	public static final int tag_window_insets_animation_callback = 2131363143;
    	public static final int test_checkbox_android_button_tint = 2131363146;
    	public static final int test_checkbox_app_button_tint = 2131363147;
    	public static final int test_radiobutton_android_button_tint = 2131363148;
    	public static final int test_radiobutton_app_button_tint = 2131363149;
    	public static final int text = 2131363150;
    	public static final int text2 = 2131363151;
    	public static final int textSpacerNoButtons = 2131363154;
    	public static final int textSpacerNoTitle = 2131363155;
    	public static final int textViewContent = 2131363223;
    	public static final int textViewInfo = 2131363274;
    	public static final int textViewOK = 2131363331;
    	public static final int text_input_end_icon = 2131363470;
    	public static final int text_input_error_icon = 2131363471;
    	public static final int text_input_start_icon = 2131363472;
    	public static final int textinput_counter = 2131363473;
    	public static final int textinput_error = 2131363474;
    	public static final int textinput_helper_text = 2131363475;
    	public static final int textinput_placeholder = 2131363476;
    	public static final int textinput_prefix_text = 2131363477;
    	public static final int textinput_suffix_text = 2131363478;
    	public static final int time = 2131363481;
    	public static final int timePicker = 2131363482;
    	public static final int time_header = 2131363483;
    	public static final int time_layout = 2131363484;
    	public static final int title = 2131363485;
    	public static final int titleDivider = 2131363486;
    	public static final int titleDividerNoCustom = 2131363487;
    	public static final int title_template = 2131363490;
    	public static final int top = 2131363496;
    	public static final int topPanel = 2131363497;
    	public static final int touch_outside = 2131363499;
    	public static final int transition_current_scene = 2131363502;
    	public static final int transition_layout_save = 2131363503;
    	public static final int transition_position = 2131363504;
    	public static final int transition_scene_layoutid_cache = 2131363505;
    	public static final int transition_transform = 2131363506;
    	public static final int triangle = 2131363507;
    	public static final int tvChosenCustomOption = 2131363509;
    	public static final int tvCustom = 2131363510;
    	public static final int tvDaily = 2131363511;
    	public static final int tvDoesNotRepeat = 2131363512;
    	public static final int tvHeading = 2131363513;
    	public static final int tvMonthly = 2131363514;
    	public static final int tvWeekly = 2131363515;
    	public static final int tvYearly = 2131363516;
    	public static final int tv_header_date_end = 2131363517;
    	public static final int tv_header_date_start = 2131363518;
    	public static final int unchecked = 2131363520;
    	public static final int uniform = 2131363521;
    	public static final int unlabeled = 2131363522;
    	public static final int up = 2131363523;
    	public static final int vertical = 2131363525;
    	public static final int view_offset_helper = 2131363564;
    	public static final int view_tree_lifecycle_owner = 2131363565;
    	public static final int view_tree_saved_state_registry_owner = 2131363566;
    	public static final int view_tree_view_model_store_owner = 2131363567;
    	public static final int viewfinderView = 2131363568;
    	public static final int visible = 2131363571;
    	public static final int visible_removing_fragment_view_tag = 2131363572;
    	public static final int vp_photos = 2131363574;
    	public static final int weekGroup = 2131363581;
    	public static final int weekGroup2 = 2131363582;
    	/**
    	 * week_day_1 through week_day_8 are consecutive here, running from 2131363583 to 2131363590.
    	 * This class gives no guarantee of that, though. The accessibility and button ids show that
    	 * names sharing a prefix can interleave or skip values, so do not index from week_day_1 by
    	 * arithmetic.
    	 */
    	public static final int week_day_1 = 2131363583;
    	public static final int week_day_2 = 2131363584;
    	public static final int week_day_3 = 2131363585;
    	public static final int week_day_4 = 2131363586;
    	public static final int week_day_5 = 2131363587;
    	public static final int week_day_6 = 2131363588;
    	public static final int week_day_7 = 2131363589;
    	public static final int week_day_8 = 2131363590;
    	public static final int withinBounds = 2131363598;
    	public static final int wrap = 2131363600;
    	public static final int wrap_content = 2131363601;
    	public static final int zero_corner_chip = 2131363602;

    	// Assigned in the static block, so these are not compile-time constants
    	public static final int button0;
    	public static final int button1;
    	public static final int button2;
    	public static final int button3;
    	public static final int button4;
    	public static final int button5;
    	public static final int button6;
    	public static final int button7;
    	public static final int button8;
    	public static final int button9;
    	public static final int buttonClear;
    	public static final int buttonOn;
    	public static final int buttonOff;
    	public static final int buttonDelete;
    	public static final int imageViewAdd;
    	public static final int imageViewSubtract;
    	public static final int listViewContent;
    	public static final int seekbarValueMinor;
    	public static final int seekbarValueMajor;
    	public static final int tagContainerLayout;
    	public static final int seekBarValue;
    	public static final int layoutSwitch;
    	public static final int editTextValue;
    	public static final int textViewValue;
    	public static final int ivBack;
    	public static final int imageViewIcon;
    	public static final int textViewScanImageFile;
    	public static final int textViewTitle;
    	public static final int layoutKeyboard;
    	public static final int textViewRange;
    	public static final int buttonPN;
    	public static final int gridViewEmotions;
    	public static final int textViewText;

    	static {
    		// Each blank final declared above must be assigned exactly once in this block; leaving one
    		// out or assigning it twice is a compile error. Assignment order need not match
    		// declaration order (buttonOn is declared before buttonOff but assigned after it), because
    		// no assignment here reads another field. Since these are not constant expressions,
    		// callers read them at run time, and the first such read runs this block as part of class
    		// initialization. A changed value therefore reaches callers without recompiling them. The
    		// cost is that these fields cannot be used as switch case labels or annotation values, so
    		// code that needs them there must use if/else comparisons instead.
    		button0 = 2131361991;
    		button1 = 2131361992;
    		// button1 is 2131361992 but button2 is 2131362000, so button0 + n equals buttonN only for
    		// n of 0 or 1. Mapping a digit to its button needs an explicit table of these fields
    		// rather than arithmetic on button0.
    		button2 = 2131362000;
    		button3 = 2131362001;
    		button4 = 2131362002;
    		button5 = 2131362003;
    		button6 = 2131362004;
    		button7 = 2131362005;
    		button8 = 2131362006;
    		button9 = 2131362007;
    		buttonClear = 2131362026;
    		buttonDelete = 2131362038;
    		// buttonOff (2131362082) is numerically below buttonOn (2131362083), the reverse of their
    		// declaration order above. Code must not infer which one is on or off from the relative
    		// size of the values.
    		buttonOff = 2131362082;
    		buttonOn = 2131362083;
    		buttonPN = 2131362085;
    		editTextValue = 2131362353;
    		gridViewEmotions = 2131362437;
    		imageViewAdd = 2131362484;
    		imageViewIcon = 2131362531;
    		imageViewSubtract = 2131362586;
    		ivBack = 2131362612;
    		layoutKeyboard = 2131362678;
    		layoutSwitch = 2131362721;
    		listViewContent = 2131362755;
    		seekBarValue = 2131363020;
    		seekbarValueMajor = 2131363029;
    		seekbarValueMinor = 2131363030;
    		tagContainerLayout = 2131363129;
    		textViewRange = 2131363361;
    		textViewScanImageFile = 2131363379;
    		textViewText = 2131363426;
    		textViewTitle = 2131363430;
    		textViewValue = 2131363449;
    	}

    	/**
    	 * Blocks instantiation of a class that only groups constants. Without this line javac would
    	 * add an implicit public no-argument constructor, because the class itself is public.
    	 */
    	private id() {}
    }

    /**
     * asv is 0x7F0F0000, meaning type 0x0F and entry 0. The values skip entries, so never compute one
     * ID from another.
     */
    public static final class mipmap {
        public static final int asv = 2131689472;
        public static final int asy = 2131689473;
        public static final int btn_selected = 2131689474;
        public static final int btn_unselected = 2131689475;
        public static final int default_check = 2131689476;
        public static final int default_error = 2131689477;
        public static final int ic_action_discard = 2131689478;
        public static final int text_indicator_normal = 2131689482;
        public static final int text_indicator_pressed = 2131689483;

        private mipmap() {
            super();
        }
    }

    /**
     * These are quantity-string IDs for getQuantityString. daily is 0x7F100000, which is entry 0 of
     * type 0x10, so it is not interchangeable with the string IDs of type 0x12.
     */
    public static final class plurals {
        public static final int daily = 2131755008;
        public static final int endByCount = 2131755009;
        public static final int mtrl_badge_content_description = 2131755010;
        public static final int recurrence_end_count = 2131755011;
        public static final int recurrence_interval_daily = 2131755012;
        public static final int recurrence_interval_monthly = 2131755013;
        public static final int recurrence_interval_weekly = 2131755014;
        public static final int recurrence_interval_yearly = 2131755015;
        public static final int weekly = 2131755016;

        private plurals() {
            super();
        }
    }

    /**
     * These are raw-file IDs for openRawResource. beep is 0x7F110006, which is entry 6.
     */
    public static final class raw {
        public static final int beep = 2131820550;
        public static final int shoot = 2131820565;
        public static final int time_regex = 2131820568;
        public static final int zxl_beep = 2131820570;

        private raw() {
            super();
        }
    }

    /**
     * These are string resource IDs, and all of them have type byte 0x12. Subtracting 2131886080
     * (0x7F120000) from a value gives its entry index. Each value is a compile-time constant, so Java
     * copies it into every class that reads it. If a value here changes and those classes are not
     * recompiled, they keep the old number.
     */
    public static final class string {
        /**
         * The values ascend in the same order as the names. Inserting a resource therefore shifts the
         * IDs that follow it. Anything that must outlive a build should store the resource name, not
         * these numbers.
         */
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
        /**
         * about is entry 28 (2131886108 − 2131886080). The next line jumps to 34, which shows the
         * indices need not be consecutive. Never derive one ID by adding to a neighbour.
         */
        public static final int about = 2131886108;
        public static final int acessibility_recurrence_choose_end_date_description = 2131886114;
        public static final int all_image = 2131886152;
        public static final int app_name = 2131886156;
        public static final int appbar_scrolling_view_behavior = 2131886159;
        public static final int bottom_sheet_behavior = 2131886208;
        public static final int bottomsheet_action_expand_halfway = 2131886209;
        /**
         * cancel is entry 171 (2131886251 − 2131886080), which is 0x7F1200AB.
         */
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
        /**
         * The crop_image_* entries run without gaps from 241 to 248 (2131886321 to 2131886328).
         * Nothing here keeps them adjacent after resources are added.
         */
        public static final int crop_image_activity_no_permissions = 2131886321;
        public static final int crop_image_activity_title = 2131886322;
        public static final int crop_image_menu_crop = 2131886323;
        public static final int crop_image_menu_flip = 2131886324;
        public static final int crop_image_menu_flip_horizontally = 2131886325;
        public static final int crop_image_menu_flip_vertically = 2131886326;
        public static final int crop_image_menu_rotate_left = 2131886327;
        public static final int crop_image_menu_rotate_right = 2131886328;
        /**
         * Typeface, multiplier and tag names below are still ordinary string resources. They are read
         * with getString like every other constant in this class.
         */
        public static final int day_of_week_label_typeface = 2131886343;
        public static final int day_picker_description = 2131886344;
        public static final int delete = 2131886349;
        public static final int deleted_a_photo = 2131886360;
        public static final int deleted_key = 2131886361;
        public static final int done = 2131886387;
        /**
         * A string ID is not a valid argument where a plurals ID is expected, or the reverse. The type
         * byte is 0x12 here and 0x10 in the plurals class.
         */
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
        /**
         * The constant names match the resource names exactly, spelling included. Renaming the
         * resource renames the constant, which breaks every reference at compile time rather than at
         * run time.
         */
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
        /**
         * The material_timepicker_* entries are contiguous from 470 to 476 (2131886550 to 2131886556).
         */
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
        /**
         * The mtrl_picker_* entries span 526 to 556 (2131886606 − 2131886080 up to 2131886636 −
         * 2131886080).
         */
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
        /**
         * The recurrence_* strings occupy entries 725 to 737. Their counted forms live under separate
         * plurals IDs, which must be looked up with getQuantityString.
         */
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
        /**
         * yes is the highest entry shown: 1015 (2131887095 − 2131886080), or 0x7F1203F7. The 16-bit
         * entry field allows indices up to 65535.
         */
        public static final int yes = 2131887095;

        /**
         * The constructor is private so the class is never instantiated; it only groups the constants.
         */
        private string() {
            super();
        }
    }

    /**
     * These are IDs for getXml. standalone_badge is 0x7F150003, which is type 0x15, entry 3.
     */
    public static final class xml {
        public static final int standalone_badge = 2132082691;
        public static final int standalone_badge_gravity_bottom_end = 2132082692;
        public static final int standalone_badge_gravity_bottom_start = 2132082693;
        public static final int standalone_badge_gravity_top_start = 2132082694;
        public static final int standalone_badge_offset = 2132082695;

        private xml() {
            super();
        }
    }
}
