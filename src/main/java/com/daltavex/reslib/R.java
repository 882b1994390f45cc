package com.daltavex.reslib;

public final class R {
    private R() {
    }

    /**
     * Holds the resource IDs for views and enum-style attribute values, as one int constant per name.
     * Every field is a static final int, so it is a compile-time constant. Java copies its value into
     * each class that reads it, rather than reading it from here at run time. If a value here changes,
     * any class built against the old value keeps using the old number until it is recompiled.
     */
    public static final class id {
        /**
         * The value packs three fields into one int. For example, 2131361793 is 0x7F0A0001: the top
         * byte 0x7F is the package, the next byte 0x0A is the resource type, and the low 16 bits
         * 0x0001 are the entry index. Every value in this table lies between 0x7F0A0001 and
         * 0x7F0A0712, so all of them share the 0x7F0A prefix. All of them are also positive ints.
         */
        public static final int BEZIER = 2131361793;
        public static final int BOTTOM_END = 2131361794;
        public static final int BOTTOM_START = 2131361795;
        public static final int BY_DISTANCE = 2131361796;
        public static final int BY_LAYOUT = 2131361797;
        public static final int BY_RADIUS = 2131361798;
        /**
         * Names that differ only in case are separate IDs. CIRCLE is 2131361799 and circle is
         * 2131362185. A lookup by string must match case exactly, or it can return the other entry.
         */
        public static final int CIRCLE = 2131361799;
        public static final int CIRCLE_LINE = 2131361800;
        public static final int CropOverlayView = 2131361802;
        public static final int CropProgressBar = 2131361803;
        public static final int FLOWER = 2131361805;
        /**
         * Horizontal (2131361807) and horizontal (2131362464) are two different IDs. The same holds
         * for Vertical and vertical, and for LINE and line.
         */
        public static final int Horizontal = 2131361807;
        public static final int ImageView_image = 2131361810;
        public static final int LINE = 2131361811;
        public static final int NO_DEBUG = 2131361815;
        /**
         * None (2131361816) and none (2131362883) differ only in case. They are not interchangeable.
         */
        public static final int None = 2131361816;
        public static final int PROGRESS = 2131361817;
        public static final int SHOW_ALL = 2131361823;
        public static final int SHOW_PATH = 2131361824;
        public static final int SHOW_PROGRESS = 2131361825;
        public static final int SPRING = 2131361826;
        public static final int TOP_END = 2131361837;
        public static final int TOP_START = 2131361838;
        public static final int Vertical = 2131361841;
        public static final int accelerate = 2131361844;
        public static final int accessibility_action_clickable_span = 2131361845;
        /**
         * These entries are sorted as text, not as numbers, so _1 is followed by _10 through _19 and
         * only then by _2. Values therefore do not follow the numeric suffix. For example, _2 is
         * 2131361858 while _10 is 2131361848, and _31 is 2131361871 while _9 is 2131361877. An ID for
         * action N cannot be computed as accessibility_custom_action_0 + N. Each one has to be read
         * from its own field.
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
        /**
         * accessibility_custom_action_2 sits after _19 because of the text ordering. Its value,
         * 2131361858, is larger than that of _10 through _19.
         */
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
        /**
         * action0 (2131361878) is a separate entry from the accessibility_custom_action_N series. It
         * does not take part in that series' numbering.
         */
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
        public static final int bottom_lib_listView = 2131361963;
        public static final int bounce = 2131361964;
        public static final int btnAlbum = 2131361965;
        public static final int btnPreview = 2131361966;
        /**
         * The numbered buttons are not a contiguous run. button0 is 2131361991 and button1 is
         * 2131361992, but button2 jumps to 2131362000 and button3 to button9 then run on from
         * 2131362001. Adding the digit to button0 gives the wrong ID from 2 onward, so each field must
         * be used by name.
         */
        public static final int button0 = 2131361991;
        public static final int button1 = 2131361992;
        public static final int button2 = 2131362000;
        public static final int button3 = 2131362001;
        public static final int button4 = 2131362002;
        public static final int button5 = 2131362003;
        public static final int button6 = 2131362004;
        public static final int button7 = 2131362005;
        public static final int button8 = 2131362006;
        public static final int button9 = 2131362007;
        public static final int buttonClear = 2131362026;
        public static final int buttonDelete = 2131362038;
        /**
         * The plain, DP and TP variants of each button are adjacent: buttonNegative, buttonNegativeDP
         * and buttonNegativeTP are 2131362073, 2131362074 and 2131362075. This adjacency follows only
         * from the name ordering, and inserting a name between them would break it.
         */
        public static final int buttonNegative = 2131362073;
        public static final int buttonNegativeDP = 2131362074;
        public static final int buttonNegativeTP = 2131362075;
        public static final int buttonOK = 2131362080;
        public static final int buttonOff = 2131362082;
        public static final int buttonOn = 2131362083;
        public static final int buttonPN = 2131362085;
        public static final int buttonPanel = 2131362086;
        public static final int buttonPositive = 2131362087;
        public static final int buttonPositiveDP = 2131362088;
        public static final int buttonPositiveTP = 2131362089;
        public static final int buttonSwitcher = 2131362124;
        public static final int buttonSwitcherDP = 2131362125;
        public static final int buttonSwitcherTP = 2131362126;
        public static final int button_layout = 2131362143;
        public static final int cancel = 2131362148;
        public static final int cancel_action = 2131362149;
        public static final int cancel_button = 2131362150;
        public static final int center = 2131362157;
        public static final int centerCrop = 2131362158;
        public static final int centerInside = 2131362159;
        public static final int chain = 2131362163;
        public static final int checkbox = 2131362173;
        public static final int checkboxOption = 2131362175;
        public static final int checked = 2131362177;
        public static final int checkmark = 2131362178;
        public static final int chip = 2131362179;
        /**
         * chip1 to chip3 follow chip directly, from 2131362180 to 2131362182. This again comes only
         * from the name sort.
         */
        public static final int chip1 = 2131362180;
        public static final int chip2 = 2131362181;
        public static final int chip3 = 2131362182;
        public static final int chip_group = 2131362183;
        public static final int chronometer = 2131362184;
        public static final int circle = 2131362185;
        public static final int circle_center = 2131362187;
        public static final int clear_text = 2131362190;
        public static final int clockwise = 2131362193;
        public static final int color_indicator = 2131362196;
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
        public static final int dialog_viewpager = 2131362263;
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
        public static final int editTextName = 2131362335;
        public static final int editTextValue = 2131362353;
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
        public static final int gridViewEmotions = 2131362437;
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
        public static final int imageView = 2131362483;
        public static final int imageViewAdd = 2131362484;
        public static final int imageViewClose = 2131362502;
        public static final int imageViewIcon = 2131362531;
        public static final int imageViewImage = 2131362532;
        public static final int imageViewLeft = 2131362536;
        public static final int imageViewNegative = 2131362545;
        public static final int imageViewNegativeDP = 2131362546;
        public static final int imageViewNegativeTP = 2131362547;
        public static final int imageViewPositive = 2131362557;
        public static final int imageViewPositiveDP = 2131362558;
        public static final int imageViewPositiveTP = 2131362559;
        public static final int imageViewRight = 2131362567;
        public static final int imageViewSubtract = 2131362586;
        public static final int image_preview = 2131362597;
        public static final int indicator = 2131362599;
        public static final int indicator_line = 2131362600;
        public static final int info = 2131362601;
        public static final int interval = 2131362602;
        public static final int intervalGroup = 2131362603;
        public static final int intervalPostText = 2131362604;
        public static final int intervalPreText = 2131362605;
        public static final int invisible = 2131362606;
        public static final int inward = 2131362607;
        public static final int italic = 2131362608;
        public static final int item = 2131362609;
        public static final int item_touch_helper_previous_elevation = 2131362611;
        public static final int ivBack = 2131362612;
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
        public static final int layoutKeyboard = 2131362678;
        public static final int layoutOptions = 2131362693;
        public static final int layoutSwitch = 2131362721;
        public static final int layoutTitle = 2131362723;
        public static final int left = 2131362736;
        public static final int leftToRight = 2131362737;
        /**
         * line1 (2131362739) is followed directly by line3 (2131362740). The digit in these names
         * therefore does not match an offset from line.
         */
        public static final int line = 2131362738;
        public static final int line1 = 2131362739;
        public static final int line3 = 2131362740;
        public static final int linear = 2131362741;
        public static final int listMode = 2131362752;
        public static final int listViewContent = 2131362755;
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
        public static final int mp_btn_confirm = 2131362842;
        public static final int mp_checkable = 2131362843;
        public static final int mp_color = 2131362844;
        public static final int mp_icon = 2131362845;
        public static final int mp_right_value = 2131362846;
        public static final int mp_seekbar = 2131362847;
        public static final int mp_summary = 2131362848;
        public static final int mp_text_input = 2131362849;
        public static final int mp_title = 2131362850;
        public static final int mp_value = 2131362851;
        public static final int mpc_container = 2131362852;
        public static final int mpc_title = 2131362853;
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
        public static final int notShow = 2131362885;
        public static final int notification_background = 2131362886;
        public static final int notification_main_column = 2131362887;
        public static final int notification_main_column_container = 2131362888;
        public static final int number = 2131362889;
        public static final int off = 2131362890;
        public static final int on = 2131362891;
        public static final int onBottom = 2131362892;
        public static final int onRight = 2131362893;
        public static final int onTouch = 2131362894;
        public static final int options = 2131362895;
        public static final int other = 2131362896;
        public static final int outline = 2131362897;
        public static final int outward = 2131362898;
        public static final int oval = 2131362899;
        public static final int packed = 2131362900;
        public static final int pagerRoot = 2131362901;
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
        public static final int seekBarValue = 2131363020;
        public static final int seekbarValueMajor = 2131363029;
        public static final int seekbarValueMinor = 2131363030;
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
        public static final int slow = 2131363051;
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
        public static final int tagContainerLayout = 2131363129;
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
        /**
         * text (2131363150) is followed directly by text2 (2131363151). There is no entry named text1
         * between them.
         */
        public static final int text2 = 2131363151;
        public static final int textSpacerNoButtons = 2131363154;
        public static final int textSpacerNoTitle = 2131363155;
        public static final int textViewContent = 2131363223;
        public static final int textViewInfo = 2131363274;
        public static final int textViewNo = 2131363327;
        public static final int textViewOK = 2131363331;
        public static final int textViewRange = 2131363361;
        public static final int textViewScanImageFile = 2131363379;
        public static final int textViewText = 2131363426;
        public static final int textViewTitle = 2131363430;
        public static final int textViewValue = 2131363449;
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
        public static final int titleLayout = 2131363488;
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
         * week_day_1 to week_day_8 are eight consecutive values, from 2131363583 to 2131363590.
         * Because single digits sort in numeric order, week_day_1 + (n - 1) matches week_day_n for n
         * from 1 to 8. That holds only while no name sorts between them.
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
        /**
         * This is the highest value in the table: 2131363602 is 0x7F0A0712, which is entry index
         * 0x0712 (1810) under the shared 0x7F0A prefix.
         */
        public static final int zero_corner_chip = 2131363602;

        /**
         * The private constructor means the class is never instantiated. It only serves as a namespace
         * for the constants above.
         */
        private id() {
        }
    }

    /**
     * Holds the integer IDs of string resources. Each value follows the Android resource ID layout
     * 0xPPTTEEEE: a package byte, a type byte and a 16-bit entry index. For 0x7f12001c, the package is
     * 0x7f, the type is 0x12 and the entry index is 0x001c. Every ID here shares the 0x7f12 prefix.
     * The numbers must match the compiled resource table, otherwise a lookup returns a different
     * string or throws Resources.NotFoundException.
     */
    public static final class string {
      /**
       * The constructor is private and empty, so the class is never instantiated; it only carries
       * static IDs.
       */
      private string() {}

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

    public static final class xml {
      private xml() {}

      /**
       * All IDs here use type byte 0x15, which keeps them distinct from the 0x12 string IDs.
       */
      public static final int standalone_badge = 0x7f150003;

      public static final int standalone_badge_gravity_bottom_end = 0x7f150004;

      public static final int standalone_badge_gravity_bottom_start = 0x7f150005;

      public static final int standalone_badge_gravity_top_start = 0x7f150006;

      public static final int standalone_badge_offset = 0x7f150007;
    }
}
