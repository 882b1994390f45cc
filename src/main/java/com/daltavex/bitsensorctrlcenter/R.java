package com.daltavex.bitsensorctrlcenter;

public final class R {
    private R() {
    }

    public static final class id {
      /**
       * Index 0 of the type, first because 'A' is the lowest leading character among all names.
       * Decoding 0x7f0a0000 gives package 0x7f, type 0x0a, entry 0.
       */
      public static final int ALT = 0x7f0a0000;

      public static final int BEZIER = 0x7f0a0001;

      public static final int BOTTOM_END = 0x7f0a0002;

      public static final int BOTTOM_START = 0x7f0a0003;

      public static final int BY_DISTANCE = 0x7f0a0004;

      public static final int BY_LAYOUT = 0x7f0a0005;

      public static final int BY_RADIUS = 0x7f0a0006;

      /**
       * CIRCLE (0x7f0a0007) and circle (0x7f0a0189) are two separate ids. Lookups match the exact
       * name, so a view declared with one is not found through the other.
       */
      public static final int CIRCLE = 0x7f0a0007;

      public static final int CIRCLE_LINE = 0x7f0a0008;

      public static final int CTRL = 0x7f0a0009;

      public static final int CropOverlayView = 0x7f0a000a;

      public static final int CropProgressBar = 0x7f0a000b;

      /**
       * Down has no all-lowercase partner here. Ids such as dragDown, imageViewDown and textViewDown
       * are each a separate entry, not aliases of this one.
       */
      public static final int Down = 0x7f0a000c;

      public static final int FLOWER = 0x7f0a000d;

      public static final int FUNCTION = 0x7f0a000e;

      /**
       * Horizontal (0x7f0a000f) and horizontal (0x7f0a02a0) differ only by case and are distinct ids.
       * Passing one where a layout declared the other finds no view.
       */
      public static final int Horizontal = 0x7f0a000f;

      public static final int IPAddress = 0x7f0a0010;

      public static final int IPAddress_TextView = 0x7f0a0011;

      public static final int ImageView_image = 0x7f0a0012;

      /**
       * LINE (0x7f0a0013) and line (0x7f0a03b2) are distinct ids, 0x3b2 - 0x13 = 927 entries apart,
       * because every uppercase-initial name sorts ahead of every lowercase one.
       */
      public static final int LINE = 0x7f0a0013;

      /**
       * Left (0x7f0a0014) and left (0x7f0a03b0) are distinct ids; only the exact spelling used in a
       * layout will match.
       */
      public static final int Left = 0x7f0a0014;

      public static final int LinkSpeed_TextView = 0x7f0a0015;

      public static final int META = 0x7f0a0016;

      public static final int NO_DEBUG = 0x7f0a0017;

      /**
       * None (0x7f0a0018) and none (0x7f0a0443) are distinct ids, so comparing a view's id against one
       * never matches the other.
       */
      public static final int None = 0x7f0a0018;

      public static final int PROGRESS = 0x7f0a0019;

      public static final int Password = 0x7f0a001a;

      public static final int Password_EditText = 0x7f0a001b;

      public static final int Password_TextView = 0x7f0a001c;

      /**
       * Right (0x7f0a001d) and right (0x7f0a04a3) are distinct ids; the case of the first letter
       * decides which view a lookup returns.
       */
      public static final int Right = 0x7f0a001d;

      public static final int SHIFT = 0x7f0a001e;

      public static final int SHOW_ALL = 0x7f0a001f;

      public static final int SHOW_PATH = 0x7f0a0020;

      public static final int SHOW_PROGRESS = 0x7f0a0021;

      public static final int SPRING = 0x7f0a0022;

      public static final int SYM = 0x7f0a0023;

      public static final int Security_TextView = 0x7f0a0024;

      public static final int SelfBegin = 0x7f0a0025;

      public static final int SelfCenter = 0x7f0a0026;

      public static final int SelfEnd = 0x7f0a0027;

      public static final int ShowPassword_CheckBox = 0x7f0a0028;

      public static final int SignalStrength_TextView = 0x7f0a0029;

      public static final int Speed = 0x7f0a002a;

      public static final int Status = 0x7f0a002b;

      public static final int Status_TextView = 0x7f0a002c;

      public static final int TOP_END = 0x7f0a002d;

      public static final int TOP_START = 0x7f0a002e;

      public static final int TargetCenter = 0x7f0a002f;

      /**
       * Up (0x7f0a0030) and up (0x7f0a06c3) are distinct ids, even though both names read the same.
       */
      public static final int Up = 0x7f0a0030;

      /**
       * Vertical (0x7f0a0031) is the last uppercase-initial name; its lowercase twin vertical is
       * 0x7f0a06c5. The uppercase block spans entries 0 to 0x31, so 50 names start with a capital
       * letter.
       */
      public static final int Vertical = 0x7f0a0031;

      /**
       * First lowercase-initial name, at index 0x32 = 50, straight after Vertical. Every uppercase
       * letter (0x41 to 0x5A) sorts below every lowercase one (0x61 to 0x7A).
       */
      public static final int aac = 0x7f0a0032;

      public static final int aacEld = 0x7f0a0033;

      public static final int accelerate = 0x7f0a0034;

      public static final int accessibility_action_clickable_span = 0x7f0a0035;

      /**
       * The 32 ids accessibility_custom_action_0 to _31 follow string order, not numeric order: _0,
       * _1, _10 to _19, _2, _20 to _29, _3, _30, _31, then _4 to _9. The id for number n therefore
       * cannot be found by adding n to _0. For example, _0 + 2 is 0x7f0a0038, which is _10, while _2
       * is 0x7f0a0042. Mapping a number to one of these ids needs an explicit table.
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

      /**
       * Placed after _19 because the character after "action_" is '2', which sorts above '1' whatever
       * follows it. Index 0x42 = 66.
       */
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

      /**
       * Highest of the 32 action ids (0x55). The block is contiguous from _0 at 0x36 to _9 at 0x55, so
       * a range test from _0 to _9 covers every action id and nothing else.
       */
      public static final int accessibility_custom_action_9 = 0x7f0a0055;

      /**
       * action0 sorts before action_add because '0' (0x30) is below '_' (0x5F).
       */
      public static final int action0 = 0x7f0a0056;

      public static final int action_add = 0x7f0a0057;

      public static final int action_bar = 0x7f0a0058;

      public static final int action_bar_activity_content = 0x7f0a0059;

      public static final int action_bar_container = 0x7f0a005a;

      public static final int action_bar_root = 0x7f0a005b;

      public static final int action_bar_spinner = 0x7f0a005c;

      public static final int action_bar_subtitle = 0x7f0a005d;

      public static final int action_bar_title = 0x7f0a005e;

      public static final int action_clear = 0x7f0a005f;

      public static final int action_container = 0x7f0a0060;

      public static final int action_context_bar = 0x7f0a0061;

      public static final int action_discard = 0x7f0a0062;

      public static final int action_divider = 0x7f0a0063;

      public static final int action_image = 0x7f0a0064;

      public static final int action_limit = 0x7f0a0065;

      public static final int action_load = 0x7f0a0066;

      public static final int action_menu = 0x7f0a0067;

      public static final int action_menu_divider = 0x7f0a0068;

      public static final int action_menu_presenter = 0x7f0a0069;

      public static final int action_mode_bar = 0x7f0a006a;

      public static final int action_mode_bar_stub = 0x7f0a006b;

      public static final int action_mode_close_button = 0x7f0a006c;

      public static final int action_picker_done = 0x7f0a006d;

      public static final int action_publish = 0x7f0a006e;

      public static final int action_redo = 0x7f0a006f;

      public static final int action_reload = 0x7f0a0070;

      public static final int action_run = 0x7f0a0071;

      public static final int action_save = 0x7f0a0072;

      public static final int action_save_as = 0x7f0a0073;

      public static final int action_settings = 0x7f0a0074;

      public static final int action_text = 0x7f0a0075;

      public static final int action_undo = 0x7f0a0076;

      public static final int actions = 0x7f0a0077;

      public static final int activity_chooser_view_content = 0x7f0a0078;

      public static final int add = 0x7f0a0079;

      public static final int alarmTimerText = 0x7f0a007a;

      public static final int alertTitle = 0x7f0a007b;

      public static final int alignBounds = 0x7f0a007c;

      public static final int alignMargins = 0x7f0a007d;

      public static final int aligned = 0x7f0a007e;

      public static final int all = 0x7f0a007f;

      public static final int all_prj_fragment_container = 0x7f0a0080;

      public static final int always = 0x7f0a0081;

      public static final int alwaysHide = 0x7f0a0082;

      public static final int alwaysShow = 0x7f0a0083;

      public static final int alwaysShowAfterTouch = 0x7f0a0084;

      public static final int am_label = 0x7f0a0085;

      public static final int ampm_layout = 0x7f0a0086;

      public static final int animateToEnd = 0x7f0a0087;

      public static final int animateToStart = 0x7f0a0088;

      public static final int animator = 0x7f0a0089;

      public static final int any = 0x7f0a008a;

      public static final int app_bar = 0x7f0a008b;

      public static final int appbar = 0x7f0a008c;

      public static final int asConfigured = 0x7f0a008d;

      public static final int async = 0x7f0a008e;

      public static final int auto = 0x7f0a008f;

      public static final int autoComplete = 0x7f0a0090;

      public static final int autoCompleteToEnd = 0x7f0a0091;

      public static final int autoCompleteToStart = 0x7f0a0092;

      public static final int autoFocus = 0x7f0a0093;

      public static final int avatar = 0x7f0a0094;

      public static final int back = 0x7f0a0095;

      public static final int back_btn = 0x7f0a0096;

      public static final int background = 0x7f0a0097;

      public static final int barrier = 0x7f0a0098;

      public static final int baseline = 0x7f0a0099;

      public static final int bbLocalCodeName = 0x7f0a009a;

      public static final int beginOnFirstDraw = 0x7f0a009b;

      public static final int beginning = 0x7f0a009c;

      public static final int bitPaintView = 0x7f0a009d;

      public static final int block_list_view = 0x7f0a009e;

      public static final int blocking = 0x7f0a009f;

      public static final int blockly_categories = 0x7f0a00a0;

      public static final int blockly_center_view_button = 0x7f0a00a1;

      public static final int blockly_overlay_buttons = 0x7f0a00a2;

      public static final int blockly_toolbox_ui = 0x7f0a00a3;

      public static final int blockly_trash_icon = 0x7f0a00a4;

      public static final int blockly_trash_ui = 0x7f0a00a5;

      public static final int blockly_workspace = 0x7f0a00a6;

      public static final int blockly_zoom_buttons = 0x7f0a00a7;

      public static final int blockly_zoom_in_button = 0x7f0a00a8;

      public static final int blockly_zoom_out_button = 0x7f0a00a9;

      public static final int bottom = 0x7f0a00aa;

      public static final int bottom_lib_listView = 0x7f0a00ab;

      public static final int bounce = 0x7f0a00ac;

      public static final int btnAlbum = 0x7f0a00ad;

      public static final int btnPreview = 0x7f0a00ae;

      public static final int btn_arrow = 0x7f0a00af;

      public static final int btn_back = 0x7f0a00b0;

      public static final int btn_enter = 0x7f0a00b1;

      public static final int btn_fill_circle = 0x7f0a00b2;

      public static final int btn_fill_rect = 0x7f0a00b3;

      public static final int btn_hand_write = 0x7f0a00b4;

      public static final int btn_holl_circle = 0x7f0a00b5;

      public static final int btn_holl_rect = 0x7f0a00b6;

      public static final int btn_line = 0x7f0a00b7;

      public static final int btn_mosaic_level1 = 0x7f0a00b8;

      public static final int btn_mosaic_level2 = 0x7f0a00b9;

      public static final int btn_mosaic_level3 = 0x7f0a00ba;

      public static final int btn_pen_bitmap = 0x7f0a00bb;

      public static final int btn_pen_copy = 0x7f0a00bc;

      public static final int btn_pen_eraser = 0x7f0a00bd;

      public static final int btn_pen_hand = 0x7f0a00be;

      public static final int btn_pen_mosaic = 0x7f0a00bf;

      public static final int btn_pen_text = 0x7f0a00c0;

      public static final int btn_redo = 0x7f0a00c1;

      public static final int btn_set_color = 0x7f0a00c2;

      public static final int btn_set_color_container = 0x7f0a00c3;

      public static final int btn_undo = 0x7f0a00c4;

      public static final int btn_zoomer = 0x7f0a00c5;

      /**
       * button (0xc6) is followed directly by button0 to button16 and only then by buttonAdd, because
       * digits sort below uppercase letters. Within that run, button1 is 0xc8, button10 to button16
       * are 0xc9 to 0xcf, and button2 is 0xd0. So button1 + 1 is button10, not button2, and a numbered
       * button cannot be reached by an offset from button0.
       */
      public static final int button = 0x7f0a00c6;

      /**
       * The 17 numbered buttons form one contiguous run from button0 (0x7f0a00c7) to button9
       * (0x7f0a00d7), lowest and highest respectively. A range test between those two values matches
       * exactly these 17 ids.
       */
      public static final int button0 = 0x7f0a00c7;

      public static final int button1 = 0x7f0a00c8;

      public static final int button10 = 0x7f0a00c9;

      public static final int button11 = 0x7f0a00ca;

      public static final int button12 = 0x7f0a00cb;

      public static final int button13 = 0x7f0a00cc;

      public static final int button14 = 0x7f0a00cd;

      public static final int button15 = 0x7f0a00ce;

      public static final int button16 = 0x7f0a00cf;

      public static final int button2 = 0x7f0a00d0;

      public static final int button3 = 0x7f0a00d1;

      public static final int button4 = 0x7f0a00d2;

      public static final int button5 = 0x7f0a00d3;

      public static final int button6 = 0x7f0a00d4;

      public static final int button7 = 0x7f0a00d5;

      public static final int button8 = 0x7f0a00d6;

      /**
       * Last of the numbered run at 0xd7. buttonAdd follows at 0xd8 because 'A' (0x41) sorts after
       * every digit.
       */
      public static final int button9 = 0x7f0a00d7;

      public static final int buttonAdd = 0x7f0a00d8;

      public static final int buttonAddPreset = 0x7f0a00d9;

      public static final int buttonAddr = 0x7f0a00da;

      public static final int buttonAlarmOff = 0x7f0a00db;

      public static final int buttonAlarmOn = 0x7f0a00dc;

      public static final int buttonAlarmSetting = 0x7f0a00dd;

      public static final int buttonAnalog = 0x7f0a00de;

      public static final int buttonAndOr = 0x7f0a00df;

      public static final int buttonAutoCtrlOff = 0x7f0a00e0;

      public static final int buttonAutoCtrlOn = 0x7f0a00e1;

      public static final int buttonAutoRHClose = 0x7f0a00e2;

      public static final int buttonAutoRHOpen = 0x7f0a00e3;

      public static final int buttonBasic = 0x7f0a00e4;

      public static final int buttonBitWiFiDefaultPasswd = 0x7f0a00e5;

      public static final int buttonBluetooth = 0x7f0a00e6;

      public static final int buttonCancel = 0x7f0a00e7;

      public static final int buttonCancelProgress = 0x7f0a00e8;

      public static final int buttonCancelSendTimesToDevice = 0x7f0a00e9;

      public static final int buttonClear = 0x7f0a00ea;

      public static final int buttonClose = 0x7f0a00eb;

      public static final int buttonCmdList = 0x7f0a00ec;

      public static final int buttonCmp = 0x7f0a00ed;

      public static final int buttonCollectData = 0x7f0a00ee;

      public static final int buttonConvertDisplayValue = 0x7f0a00ef;

      public static final int buttonConvertRawValue = 0x7f0a00f0;

      public static final int buttonCurtainOff = 0x7f0a00f1;

      public static final int buttonCurtainOn = 0x7f0a00f2;

      public static final int buttonDefaultAddr = 0x7f0a00f3;

      public static final int buttonDefaultType = 0x7f0a00f4;

      public static final int buttonDelayVal = 0x7f0a00f5;

      public static final int buttonDelete = 0x7f0a00f6;

      public static final int buttonDot = 0x7f0a00f7;

      public static final int buttonDownloadApp = 0x7f0a00f8;

      public static final int buttonEdit = 0x7f0a00f9;

      public static final int buttonEditArticle = 0x7f0a00fa;

      public static final int buttonEditOnlineCode = 0x7f0a00fb;

      public static final int buttonEndValue = 0x7f0a00fc;

      public static final int buttonExpr1 = 0x7f0a00fd;

      public static final int buttonExpr2 = 0x7f0a00fe;

      public static final int buttonFanOff = 0x7f0a00ff;

      public static final int buttonFanOn = 0x7f0a0100;

      public static final int buttonForgetPassword = 0x7f0a0101;

      public static final int buttonGoDown = 0x7f0a0102;

      public static final int buttonGoUp = 0x7f0a0103;

      public static final int buttonGotoHomepage = 0x7f0a0104;

      public static final int buttonI2C = 0x7f0a0105;

      public static final int buttonInfo = 0x7f0a0106;

      public static final int buttonInitVal = 0x7f0a0107;

      public static final int buttonInput = 0x7f0a0108;

      public static final int buttonInsert = 0x7f0a0109;

      public static final int buttonInsertSpecial = 0x7f0a010a;

      public static final int buttonLeft = 0x7f0a010b;

      public static final int buttonLoadKeyboard = 0x7f0a010c;

      public static final int buttonLoadPreset = 0x7f0a010d;

      public static final int buttonLocal = 0x7f0a010e;

      public static final int buttonLock = 0x7f0a010f;

      public static final int buttonLogin = 0x7f0a0110;

      public static final int buttonLoginHelp = 0x7f0a0111;

      public static final int buttonMine = 0x7f0a0112;

      public static final int buttonModifyCount = 0x7f0a0113;

      public static final int buttonModifyLightWidth = 0x7f0a0114;

      public static final int buttonModifySettings = 0x7f0a0115;

      public static final int buttonModifyStartThreshold = 0x7f0a0116;

      public static final int buttonModifySunLightHours = 0x7f0a0117;

      public static final int buttonN = 0x7f0a0118;

      public static final int buttonNegative = 0x7f0a0119;

      public static final int buttonNegativeDP = 0x7f0a011a;

      public static final int buttonNegativeTP = 0x7f0a011b;

      public static final int buttonNetwork = 0x7f0a011c;

      public static final int buttonNo = 0x7f0a011d;

      public static final int buttonNoFrom = 0x7f0a011e;

      public static final int buttonNoTo = 0x7f0a011f;

      public static final int buttonOK = 0x7f0a0120;

      public static final int buttonOK1 = 0x7f0a0121;

      public static final int buttonOff = 0x7f0a0122;

      public static final int buttonOn = 0x7f0a0123;

      public static final int buttonOutput = 0x7f0a0124;

      public static final int buttonPN = 0x7f0a0125;

      public static final int buttonPanel = 0x7f0a0126;

      public static final int buttonPositive = 0x7f0a0127;

      public static final int buttonPositiveDP = 0x7f0a0128;

      public static final int buttonPositiveTP = 0x7f0a0129;

      public static final int buttonPreview = 0x7f0a012a;

      public static final int buttonPulse = 0x7f0a012b;

      public static final int buttonRainAlarmOff = 0x7f0a012c;

      public static final int buttonRainAlarmOn = 0x7f0a012d;

      public static final int buttonRainReset = 0x7f0a012e;

      public static final int buttonRedo = 0x7f0a012f;

      public static final int buttonRefresh = 0x7f0a0130;

      public static final int buttonRegister = 0x7f0a0131;

      public static final int buttonRelogin = 0x7f0a0132;

      public static final int buttonReset_uSv_H = 0x7f0a0133;

      public static final int buttonReset_uSv_Total = 0x7f0a0134;

      public static final int buttonRight = 0x7f0a0135;

      public static final int buttonSavePreset = 0x7f0a0136;

      public static final int buttonSaveToServer = 0x7f0a0137;

      public static final int buttonSearchSensor = 0x7f0a0138;

      public static final int buttonSelectGroup = 0x7f0a0139;

      public static final int buttonSendTimesToDevice = 0x7f0a013a;

      public static final int buttonSetAsStartThreshold = 0x7f0a013b;

      public static final int buttonSetPlanTime = 0x7f0a013c;

      public static final int buttonSetPressureCurrent = 0x7f0a013d;

      public static final int buttonSetPressureSea = 0x7f0a013e;

      public static final int buttonSetSoilHumidityThreshold = 0x7f0a013f;

      public static final int buttonSetWindSpeedAlarmThreshold = 0x7f0a0140;

      public static final int buttonSet_uSv_H_Threshold = 0x7f0a0141;

      public static final int buttonSet_uSv_Total_Threshold = 0x7f0a0142;

      public static final int buttonShowInputMethod = 0x7f0a0143;

      public static final int buttonShowPositionInMap = 0x7f0a0144;

      public static final int buttonShowProgramEditor = 0x7f0a0145;

      public static final int buttonShowSensorEditor = 0x7f0a0146;

      public static final int buttonSpace = 0x7f0a0147;

      public static final int buttonStartOfflineBitBlockly = 0x7f0a0148;

      public static final int buttonStop = 0x7f0a0149;

      public static final int buttonSwitchOff = 0x7f0a014a;

      public static final int buttonSwitchOn = 0x7f0a014b;

      public static final int buttonSwitcher = 0x7f0a014c;

      public static final int buttonSwitcherDP = 0x7f0a014d;

      public static final int buttonSwitcherTP = 0x7f0a014e;

      public static final int buttonTest = 0x7f0a014f;

      public static final int buttonTimerSeconds = 0x7f0a0150;

      public static final int buttonUndo = 0x7f0a0151;

      public static final int buttonVal = 0x7f0a0152;

      public static final int buttonValue = 0x7f0a0153;

      public static final int buttonVar = 0x7f0a0154;

      public static final int buttonVarName = 0x7f0a0155;

      public static final int buttonWifi = 0x7f0a0156;

      public static final int buttonWindSpeedAlarmOff = 0x7f0a0157;

      public static final int buttonWindSpeedAlarmOn = 0x7f0a0158;

      public static final int buttonXMPP = 0x7f0a0159;

      public static final int buttonZoomAll = 0x7f0a015a;

      public static final int buttonZoomFit = 0x7f0a015b;

      public static final int buttonZoomIn = 0x7f0a015c;

      public static final int buttonZoomOut = 0x7f0a015d;

      /**
       * Follows buttonZoomOut (0x015d) because '_' (0x5F) is above 'Z' (0x5A). It comes before
       * buttons_view (0x0160) because '_' is below 's'.
       */
      public static final int button_calibration = 0x7f0a015e;

      public static final int button_layout = 0x7f0a015f;

      public static final int buttons_view = 0x7f0a0160;

      public static final int cache_measures = 0x7f0a0161;

      public static final int camera1 = 0x7f0a0162;

      public static final int camera2 = 0x7f0a0163;

      public static final int cancel = 0x7f0a0164;

      public static final int cancel_action = 0x7f0a0165;

      public static final int cancel_button = 0x7f0a0166;

      public static final int cardViewLan = 0x7f0a0167;

      public static final int cardViewOpenAccess = 0x7f0a0168;

      public static final int cardViewScreenShot = 0x7f0a0169;

      public static final int cardViewWan = 0x7f0a016a;

      public static final int category_tabs = 0x7f0a016b;

      public static final int ccw = 0x7f0a016c;

      public static final int center = 0x7f0a016d;

      public static final int centerCrop = 0x7f0a016e;

      public static final int centerInside = 0x7f0a016f;

      public static final int center_horizontal = 0x7f0a0170;

      public static final int center_play_btn = 0x7f0a0171;

      public static final int center_vertical = 0x7f0a0172;

      public static final int chain = 0x7f0a0173;

      public static final int chains = 0x7f0a0174;

      public static final int checkBoxAlarmLooping = 0x7f0a0175;

      public static final int checkBoxAlarmSwitch = 0x7f0a0176;

      public static final int checkBoxCollectOnChange = 0x7f0a0177;

      public static final int checkBoxInvertLevel = 0x7f0a0178;

      public static final int checkBoxNeedCollect = 0x7f0a0179;

      public static final int checkBoxRemoveMode = 0x7f0a017a;

      public static final int checkBoxShow = 0x7f0a017b;

      public static final int checkBoxSimulation = 0x7f0a017c;

      public static final int checkbox = 0x7f0a017d;

      public static final int checkboxItem = 0x7f0a017e;

      public static final int checkboxOption = 0x7f0a017f;

      public static final int checkboxShowBitWifiOnly = 0x7f0a0180;

      public static final int checked = 0x7f0a0181;

      public static final int checkmark = 0x7f0a0182;

      public static final int chip = 0x7f0a0183;

      /**
       * chip1 to chip3 (0x0184 to 0x0186) sit between chip (0x0183) and chip_group (0x0187), because
       * digits sort below '_'. Their values are consecutive only while no other name sorts between
       * them.
       */
      public static final int chip1 = 0x7f0a0184;

      public static final int chip2 = 0x7f0a0185;

      public static final int chip3 = 0x7f0a0186;

      public static final int chip_group = 0x7f0a0187;

      public static final int chronometer = 0x7f0a0188;

      public static final int circle = 0x7f0a0189;

      public static final int circleProgressUploadInfo = 0x7f0a018a;

      public static final int circle_center = 0x7f0a018b;

      public static final int circularSeekBar = 0x7f0a018c;

      public static final int circularSeekBar100 = 0x7f0a018d;

      public static final int clear_text = 0x7f0a018e;

      public static final int clip_horizontal = 0x7f0a018f;

      public static final int clip_vertical = 0x7f0a0190;

      public static final int clockwise = 0x7f0a0191;

      public static final int cloudy = 0x7f0a0192;

      public static final int collapseActionView = 0x7f0a0193;

      public static final int color_indicator = 0x7f0a0194;

      public static final int compatible = 0x7f0a0195;

      public static final int config_conn = 0x7f0a0196;

      public static final int confirm_button = 0x7f0a0197;

      public static final int container = 0x7f0a0198;

      public static final int content = 0x7f0a0199;

      public static final int contentPanel = 0x7f0a019a;

      public static final int content_container = 0x7f0a019b;

      public static final int contiguous = 0x7f0a019c;

      public static final int control_layout = 0x7f0a019d;

      public static final int coordinator = 0x7f0a019e;

      public static final int cos = 0x7f0a019f;

      public static final int counterclockwise = 0x7f0a01a0;

      public static final int cover = 0x7f0a01a1;

      public static final int cpb_record_video_record = 0x7f0a01a2;

      public static final int cropImageView = 0x7f0a01a3;

      public static final int crop_image_menu_crop = 0x7f0a01a4;

      public static final int crop_image_menu_flip = 0x7f0a01a5;

      public static final int crop_image_menu_flip_horizontally = 0x7f0a01a6;

      public static final int crop_image_menu_flip_vertically = 0x7f0a01a7;

      public static final int crop_image_menu_rotate_left = 0x7f0a01a8;

      public static final int crop_image_menu_rotate_right = 0x7f0a01a9;

      public static final int current_value = 0x7f0a01aa;

      public static final int custom = 0x7f0a01ab;

      public static final int customPanel = 0x7f0a01ac;

      public static final int cut = 0x7f0a01ad;

      public static final int cw = 0x7f0a01ae;

      public static final int cwv_view = 0x7f0a01af;

      public static final int dashboardView = 0x7f0a01b0;

      public static final int dashboardViewParent = 0x7f0a01b1;

      public static final int dashboardViewPressure = 0x7f0a01b2;

      public static final int datePicker = 0x7f0a01b3;

      public static final int date_only_picker = 0x7f0a01b4;

      public static final int date_picker_actions = 0x7f0a01b5;

      public static final int date_picker_day_picker = 0x7f0a01b6;

      public static final int date_picker_header = 0x7f0a01b7;

      public static final int date_picker_header_date = 0x7f0a01b8;

      public static final int date_picker_header_year = 0x7f0a01b9;

      public static final int date_picker_year_picker = 0x7f0a01ba;

      public static final int daylight = 0x7f0a01bb;

      public static final int decelerate = 0x7f0a01bc;

      public static final int decelerateAndComplete = 0x7f0a01bd;

      public static final int decode = 0x7f0a01be;

      public static final int decode_failed = 0x7f0a01bf;

      public static final int decode_succeeded = 0x7f0a01c0;

      public static final int decor_content_parent = 0x7f0a01c1;

      public static final int default_activity_button = 0x7f0a01c2;

      public static final int delete = 0x7f0a01c3;

      public static final int deltaRelative = 0x7f0a01c4;

      public static final int dependency_ordering = 0x7f0a01c5;

      public static final int description = 0x7f0a01c6;

      public static final int design_bottom_sheet = 0x7f0a01c7;

      public static final int design_menu_item_action_area = 0x7f0a01c8;

      public static final int design_menu_item_action_area_stub = 0x7f0a01c9;

      public static final int design_menu_item_text = 0x7f0a01ca;

      public static final int design_navigation_view = 0x7f0a01cb;

      public static final int deviceDefault = 0x7f0a01cc;

      public static final int deviceToolbar = 0x7f0a01cd;

      public static final int device_config = 0x7f0a01ce;

      public static final int devices = 0x7f0a01cf;

      public static final int dialog_bg = 0x7f0a01d0;

      public static final int dialog_button = 0x7f0a01d1;

      public static final int dialog_enter_btn_01 = 0x7f0a01d2;

      public static final int dialog_enter_btn_02 = 0x7f0a01d3;

      public static final int dialog_enter_msg = 0x7f0a01d4;

      public static final int dialog_list_title_divider = 0x7f0a01d5;

      public static final int dialog_title = 0x7f0a01d6;

      public static final int dialog_viewpager = 0x7f0a01d7;

      public static final int dimensions = 0x7f0a01d8;

      public static final int direct = 0x7f0a01d9;

      public static final int disableHome = 0x7f0a01da;

      public static final int disablePostScroll = 0x7f0a01db;

      public static final int disableScroll = 0x7f0a01dc;

      public static final int disjoint = 0x7f0a01dd;

      public static final int dng = 0x7f0a01de;

      public static final int doodle_btn_back = 0x7f0a01df;

      public static final int doodle_btn_brush_edit = 0x7f0a01e0;

      public static final int doodle_btn_finish = 0x7f0a01e1;

      public static final int doodle_btn_hide_panel = 0x7f0a01e2;

      public static final int doodle_btn_rotate = 0x7f0a01e3;

      public static final int doodle_color_selector_container = 0x7f0a01e4;

      public static final int doodle_container = 0x7f0a01e5;

      public static final int doodle_image = 0x7f0a01e6;

      public static final int doodle_image_selected = 0x7f0a01e7;

      public static final int doodle_image_selector_container = 0x7f0a01e8;

      public static final int doodle_list_image = 0x7f0a01e9;

      public static final int doodle_panel = 0x7f0a01ea;

      public static final int doodle_seekbar_size = 0x7f0a01eb;

      public static final int doodle_selectable_bottom = 0x7f0a01ec;

      public static final int doodle_selectable_edit = 0x7f0a01ed;

      public static final int doodle_selectable_edit_container = 0x7f0a01ee;

      public static final int doodle_selectable_remove = 0x7f0a01ef;

      public static final int doodle_selectable_top = 0x7f0a01f0;

      public static final int doodle_shader_container = 0x7f0a01f1;

      public static final int doodle_text_cancel_btn = 0x7f0a01f2;

      public static final int doodle_text_enter_btn = 0x7f0a01f3;

      public static final int doodle_title_bar = 0x7f0a01f4;

      public static final int doodle_txt_title = 0x7f0a01f5;

      public static final int doodle_txtview_add = 0x7f0a01f6;

      public static final int doodle_txtview_reduce = 0x7f0a01f7;

      public static final int doodle_txtview_size = 0x7f0a01f8;

      public static final int downloadProgressBar = 0x7f0a01f9;

      public static final int dragDown = 0x7f0a01fa;

      public static final int dragEnd = 0x7f0a01fb;

      public static final int dragLeft = 0x7f0a01fc;

      public static final int dragRight = 0x7f0a01fd;

      public static final int dragStart = 0x7f0a01fe;

      public static final int dragUp = 0x7f0a01ff;

      /**
       * draw3x3 and draw4x4 come before drawPhi because the digits '3' and '4' sort below 'P'.
       */
      public static final int draw3x3 = 0x7f0a0200;

      public static final int draw4x4 = 0x7f0a0201;

      public static final int drawPhi = 0x7f0a0202;

      public static final int drawer_layout = 0x7f0a0203;

      public static final int dropdown_menu = 0x7f0a0204;

      public static final int duration = 0x7f0a0205;

      public static final int easeIn = 0x7f0a0206;

      public static final int easeInOut = 0x7f0a0207;

      public static final int easeOut = 0x7f0a0208;

      public static final int editHow = 0x7f0a0209;

      public static final int editText = 0x7f0a020a;

      public static final int editTextAlarmVideoDuration = 0x7f0a020b;

      public static final int editTextAuthor = 0x7f0a020c;

      public static final int editTextAuthor1 = 0x7f0a020d;

      public static final int editTextAuthor2 = 0x7f0a020e;

      public static final int editTextCH2O = 0x7f0a020f;

      public static final int editTextCode = 0x7f0a0210;

      public static final int editTextComment = 0x7f0a0211;

      public static final int editTextDataPort = 0x7f0a0212;

      public static final int editTextDeviceAddr = 0x7f0a0213;

      public static final int editTextDeviceArticle = 0x7f0a0214;

      public static final int editTextDeviceId = 0x7f0a0215;

      public static final int editTextDeviceName = 0x7f0a0216;

      public static final int editTextDisplayValue = 0x7f0a0217;

      public static final int editTextHow = 0x7f0a0218;

      public static final int editTextI2cAddr = 0x7f0a0219;

      public static final int editTextIP = 0x7f0a021a;

      public static final int editTextInitValue = 0x7f0a021b;

      public static final int editTextLayout = 0x7f0a021c;

      public static final int editTextMailPassword = 0x7f0a021d;

      public static final int editTextMailUserName = 0x7f0a021e;

      public static final int editTextName = 0x7f0a021f;

      public static final int editTextNewPassword = 0x7f0a0220;

      public static final int editTextNewPassword2 = 0x7f0a0221;

      public static final int editTextO2 = 0x7f0a0222;

      public static final int editTextPassword = 0x7f0a0223;

      public static final int editTextProgramName = 0x7f0a0224;

      public static final int editTextRawValue = 0x7f0a0225;

      public static final int editTextSearch = 0x7f0a0226;

      public static final int editTextSensorName = 0x7f0a0227;

      public static final int editTextSoilHumidityThreshold = 0x7f0a0228;

      public static final int editTextSupport = 0x7f0a0229;

      public static final int editTextTemp = 0x7f0a022a;

      public static final int editTextTitle = 0x7f0a022b;

      public static final int editTextUrl = 0x7f0a022c;

      public static final int editTextUserName = 0x7f0a022d;

      public static final int editTextVal1 = 0x7f0a022e;

      public static final int editTextVal2 = 0x7f0a022f;

      public static final int editTextVal3 = 0x7f0a0230;

      public static final int editTextValue = 0x7f0a0231;

      public static final int editTextValue0Alias = 0x7f0a0232;

      public static final int editTextValue1Alias = 0x7f0a0233;

      public static final int editTextVar1 = 0x7f0a0234;

      public static final int editTextVar2 = 0x7f0a0235;

      public static final int editTextVar3 = 0x7f0a0236;

      public static final int editTextVerifyCode = 0x7f0a0237;

      public static final int editTextVideoPort = 0x7f0a0238;

      public static final int editTextWaterDelay = 0x7f0a0239;

      public static final int editTextWhat = 0x7f0a023a;

      public static final int editTextWhen = 0x7f0a023b;

      public static final int editTextWhere = 0x7f0a023c;

      public static final int editTextWho = 0x7f0a023d;

      public static final int editTextWhy = 0x7f0a023e;

      public static final int editWhat = 0x7f0a023f;

      public static final int editWhen = 0x7f0a0240;

      public static final int editWhere = 0x7f0a0241;

      public static final int editWho = 0x7f0a0242;

      public static final int editWhy = 0x7f0a0243;

      public static final int edit_query = 0x7f0a0244;

      public static final int elastic = 0x7f0a0245;

      public static final int end = 0x7f0a0246;

      public static final int endCount = 0x7f0a0247;

      public static final int endDate = 0x7f0a0248;

      public static final int endGroup = 0x7f0a0249;

      public static final int endSpinner = 0x7f0a024a;

      public static final int endToStart = 0x7f0a024b;

      public static final int end_padder = 0x7f0a024c;

      public static final int enterAlways = 0x7f0a024d;

      public static final int enterAlwaysCollapsed = 0x7f0a024e;

      public static final int error_layout = 0x7f0a024f;

      public static final int error_text = 0x7f0a0250;

      public static final int exitUntilCollapsed = 0x7f0a0251;

      public static final int expand_activities_button = 0x7f0a0252;

      public static final int expanded_menu = 0x7f0a0253;

      public static final int exposureCorrection = 0x7f0a0254;

      public static final int fabAction = 0x7f0a0255;

      public static final int fabAdd = 0x7f0a0256;

      public static final int fabVoice = 0x7f0a0257;

      public static final int fade = 0x7f0a0258;

      public static final int farm_humidity_text = 0x7f0a0259;

      public static final int farm_illuminance_text = 0x7f0a025a;

      public static final int farm_soilHumidity_text = 0x7f0a025b;

      public static final int farm_waterPump_switch_close = 0x7f0a025c;

      public static final int farm_waterPump_switch_open = 0x7f0a025d;

      public static final int farm_waterPump_text = 0x7f0a025e;

      public static final int filelist = 0x7f0a025f;

      public static final int fill = 0x7f0a0260;

      public static final int fillCenter = 0x7f0a0261;

      public static final int fillEnd = 0x7f0a0262;

      public static final int fillStart = 0x7f0a0263;

      public static final int fill_horizontal = 0x7f0a0264;

      public static final int fill_vertical = 0x7f0a0265;

      public static final int filled = 0x7f0a0266;

      public static final int filterControl1 = 0x7f0a0267;

      public static final int filterControl2 = 0x7f0a0268;

      public static final int fitCenter = 0x7f0a0269;

      public static final int fitEnd = 0x7f0a026a;

      public static final int fitStart = 0x7f0a026b;

      public static final int fitToContents = 0x7f0a026c;

      public static final int fixed = 0x7f0a026d;

      public static final int fl_record_video_container = 0x7f0a026e;

      public static final int flip = 0x7f0a026f;

      public static final int floating = 0x7f0a0270;

      public static final int fluorescent = 0x7f0a0271;

      public static final int focusMarkerContainer = 0x7f0a0272;

      public static final int focusMarkerFill = 0x7f0a0273;

      public static final int foreground = 0x7f0a0274;

      public static final int forever = 0x7f0a0275;

      public static final int fragment_container = 0x7f0a0276;

      public static final int fragment_container_view_tag = 0x7f0a0277;

      public static final int freqSpinner = 0x7f0a0278;

      public static final int freqSpinnerHolder = 0x7f0a0279;

      public static final int front = 0x7f0a027a;

      public static final int fullscreen = 0x7f0a027b;

      public static final int ghost_view = 0x7f0a027c;

      public static final int ghost_view_holder = 0x7f0a027d;

      /**
       * glSurface (0x027e) and gl_surface_view (0x027f) are different ids, and so are surface,
       * surfaceView and surface_view further on. Each layout reference must use the exact name it
       * declares.
       */
      public static final int glSurface = 0x7f0a027e;

      public static final int gl_surface_view = 0x7f0a027f;

      public static final int glide_custom_view_target_tag = 0x7f0a0280;

      public static final int gone = 0x7f0a0281;

      public static final int graph = 0x7f0a0282;

      public static final int graph_wrap = 0x7f0a0283;

      public static final int grid = 0x7f0a0284;

      public static final int gridViewEmotions = 0x7f0a0285;

      public static final int gridViewProjects = 0x7f0a0286;

      public static final int group_divider = 0x7f0a0287;

      public static final int grouping = 0x7f0a0288;

      public static final int groups = 0x7f0a0289;

      public static final int guideline = 0x7f0a028a;

      public static final int h263 = 0x7f0a028b;

      public static final int h264 = 0x7f0a028c;

      public static final int has_played = 0x7f0a028d;

      public static final int heAac = 0x7f0a028e;

      public static final int header_title = 0x7f0a028f;

      public static final int help = 0x7f0a0290;

      public static final int hideable = 0x7f0a0291;

      public static final int highlight = 0x7f0a0292;

      public static final int home = 0x7f0a0293;

      public static final int homeAsUp = 0x7f0a0294;

      public static final int home_alarm_switch_close = 0x7f0a0295;

      public static final int home_alarm_switch_open = 0x7f0a0296;

      public static final int home_alarm_text = 0x7f0a0297;

      public static final int home_body_text = 0x7f0a0298;

      public static final int home_humidity_text = 0x7f0a0299;

      public static final int home_illuminance_text = 0x7f0a029a;

      public static final int home_light_switch_close = 0x7f0a029b;

      public static final int home_light_switch_open = 0x7f0a029c;

      public static final int home_light_text = 0x7f0a029d;

      public static final int home_smoke_text = 0x7f0a029e;

      public static final int honorRequest = 0x7f0a029f;

      /**
       * Lowercase twin of Horizontal (0x7f0a000f); the two are never interchangeable.
       */
      public static final int horizontal = 0x7f0a02a0;

      public static final int hours = 0x7f0a02a1;

      public static final int icon = 0x7f0a02a2;

      public static final int icon_frame = 0x7f0a02a3;

      public static final int icon_group = 0x7f0a02a4;

      public static final int ifRoom = 0x7f0a02a5;

      public static final int ignore = 0x7f0a02a6;

      public static final int ignoreRequest = 0x7f0a02a7;

      public static final int image = 0x7f0a02a8;

      public static final int imageButtonCameraDn = 0x7f0a02a9;

      public static final int imageButtonCameraUp = 0x7f0a02aa;

      public static final int imageButtonDown = 0x7f0a02ab;

      public static final int imageButtonGenerateDeviceId = 0x7f0a02ac;

      public static final int imageButtonLeft = 0x7f0a02ad;

      public static final int imageButtonMenu = 0x7f0a02ae;

      public static final int imageButtonRight = 0x7f0a02af;

      public static final int imageButtonSpeaker = 0x7f0a02b0;

      public static final int imageButtonTakePhoto = 0x7f0a02b1;

      public static final int imageButtonUp = 0x7f0a02b2;

      public static final int imageView = 0x7f0a02b3;

      public static final int imageViewAdd = 0x7f0a02b4;

      public static final int imageViewAddCode = 0x7f0a02b5;

      public static final int imageViewAddFolder = 0x7f0a02b6;

      public static final int imageViewAppMode = 0x7f0a02b7;

      public static final int imageViewAppModeHelp = 0x7f0a02b8;

      public static final int imageViewApplicationMode = 0x7f0a02b9;

      public static final int imageViewAtmosPressureInfo = 0x7f0a02ba;

      public static final int imageViewAvatar = 0x7f0a02bb;

      public static final int imageViewBack = 0x7f0a02bc;

      public static final int imageViewBatteryLow = 0x7f0a02bd;

      public static final int imageViewDorneviaLogo = 0x7f0a02be;

      public static final int imageViewBoard = 0x7f0a02bf;

      public static final int imageViewBoardHelp = 0x7f0a02c0;

      public static final int imageViewBoardSmall = 0x7f0a02c1;

      public static final int imageViewBrand = 0x7f0a02c2;

      public static final int imageViewChangeConnectType = 0x7f0a02c3;

      public static final int imageViewClearComment = 0x7f0a02c4;

      public static final int imageViewClearPasswd = 0x7f0a02c5;

      public static final int imageViewClose = 0x7f0a02c6;

      public static final int imageViewCloseHelp = 0x7f0a02c7;

      public static final int imageViewCloseInfo = 0x7f0a02c8;

      public static final int imageViewCloseSearch = 0x7f0a02c9;

      public static final int imageViewCode = 0x7f0a02ca;

      public static final int imageViewConfig = 0x7f0a02cb;

      public static final int imageViewConnect = 0x7f0a02cc;

      public static final int imageViewConnectBg = 0x7f0a02cd;

      public static final int imageViewContent = 0x7f0a02ce;

      public static final int imageViewContent1 = 0x7f0a02cf;

      public static final int imageViewCoordinate = 0x7f0a02d0;

      public static final int imageViewCover = 0x7f0a02d1;

      public static final int imageViewCtrl = 0x7f0a02d2;

      public static final int imageViewDel = 0x7f0a02d3;

      public static final int imageViewDelElse = 0x7f0a02d4;

      public static final int imageViewDeviceCtrl = 0x7f0a02d5;

      public static final int imageViewDeviceLogo = 0x7f0a02d6;

      public static final int imageViewDiscover = 0x7f0a02d7;

      public static final int imageViewDn = 0x7f0a02d8;

      public static final int imageViewDown = 0x7f0a02d9;

      public static final int imageViewEdit = 0x7f0a02da;

      public static final int imageViewEditMode = 0x7f0a02db;

      public static final int imageViewError = 0x7f0a02dc;

      public static final int imageViewExpand = 0x7f0a02dd;

      public static final int imageViewExpertMode = 0x7f0a02de;

      public static final int imageViewGpsStatus = 0x7f0a02df;

      public static final int imageViewHelp = 0x7f0a02e0;

      public static final int imageViewHideKeyboard = 0x7f0a02e1;

      public static final int imageViewHome = 0x7f0a02e2;

      public static final int imageViewIcon = 0x7f0a02e3;

      public static final int imageViewImage = 0x7f0a02e4;

      public static final int imageViewInsetEmotionAlias0 = 0x7f0a02e5;

      public static final int imageViewInsetEmotionAlias1 = 0x7f0a02e6;

      public static final int imageViewInsetEmotionName = 0x7f0a02e7;

      public static final int imageViewLeft = 0x7f0a02e8;

      public static final int imageViewLoading = 0x7f0a02e9;

      public static final int imageViewLogo = 0x7f0a02ea;

      public static final int imageViewMenu = 0x7f0a02eb;

      public static final int imageViewMessageAlert = 0x7f0a02ec;

      public static final int imageViewModHelp = 0x7f0a02ed;

      public static final int imageViewModulePicture = 0x7f0a02ee;

      public static final int imageViewMoreNews = 0x7f0a02ef;

      public static final int imageViewMoreTools = 0x7f0a02f0;

      public static final int imageViewNegative = 0x7f0a02f1;

      public static final int imageViewNegativeDP = 0x7f0a02f2;

      public static final int imageViewNegativeTP = 0x7f0a02f3;

      public static final int imageViewNo = 0x7f0a02f4;

      public static final int imageViewPaste = 0x7f0a02f5;

      public static final int imageViewPause = 0x7f0a02f6;

      public static final int imageViewPhoto = 0x7f0a02f7;

      public static final int imageViewPhotoLogo = 0x7f0a02f8;

      public static final int imageViewPianoBoard = 0x7f0a02f9;

      public static final int imageViewPianoCtrl = 0x7f0a02fa;

      public static final int imageViewPianoProgram = 0x7f0a02fb;

      public static final int imageViewPlant = 0x7f0a02fc;

      public static final int imageViewPositive = 0x7f0a02fd;

      public static final int imageViewPositiveDP = 0x7f0a02fe;

      public static final int imageViewPositiveTP = 0x7f0a02ff;

      public static final int imageViewProduct = 0x7f0a0300;

      public static final int imageViewQRCode = 0x7f0a0301;

      public static final int imageViewRecordVideo = 0x7f0a0302;

      public static final int imageViewRefresh = 0x7f0a0303;

      public static final int imageViewRemoteRx = 0x7f0a0304;

      public static final int imageViewRemoteTx = 0x7f0a0305;

      public static final int imageViewRestart = 0x7f0a0306;

      public static final int imageViewRight = 0x7f0a0307;

      public static final int imageViewSave = 0x7f0a0308;

      public static final int imageViewScanQRCode = 0x7f0a0309;

      public static final int imageViewSelect = 0x7f0a030a;

      public static final int imageViewSensor = 0x7f0a030b;

      public static final int imageViewSensorPanelClose = 0x7f0a030c;

      public static final int imageViewSetMaxLight = 0x7f0a030d;

      public static final int imageViewSetTargetLight = 0x7f0a030e;

      public static final int imageViewSetValue = 0x7f0a030f;

      public static final int imageViewSetting = 0x7f0a0310;

      public static final int imageViewShare = 0x7f0a0311;

      public static final int imageViewShareInternet = 0x7f0a0312;

      public static final int imageViewShareLan = 0x7f0a0313;

      public static final int imageViewShareWeb = 0x7f0a0314;

      public static final int imageViewShowChart = 0x7f0a0315;

      public static final int imageViewShowDownload = 0x7f0a0316;

      public static final int imageViewShowHelp = 0x7f0a0317;

      public static final int imageViewStart = 0x7f0a0318;

      public static final int imageViewStartNext = 0x7f0a0319;

      public static final int imageViewSubtract = 0x7f0a031a;

      public static final int imageViewSun = 0x7f0a031b;

      public static final int imageViewTaskInfo = 0x7f0a031c;

      public static final int imageViewTeach = 0x7f0a031d;

      public static final int imageViewThumb = 0x7f0a031e;

      public static final int imageViewToggleSensorPanel = 0x7f0a031f;

      public static final int imageViewTrashExplode = 0x7f0a0320;

      public static final int imageViewUp = 0x7f0a0321;

      public static final int imageViewVerifyCode = 0x7f0a0322;

      public static final int imageViewVoice = 0x7f0a0323;

      public static final int imageViewWindInfo = 0x7f0a0324;

      public static final int image_preview = 0x7f0a0325;

      public static final int incandescent = 0x7f0a0326;

      public static final int indicator = 0x7f0a0327;

      public static final int indicator_line = 0x7f0a0328;

      public static final int info = 0x7f0a0329;

      public static final int interval = 0x7f0a032a;

      public static final int intervalGroup = 0x7f0a032b;

      public static final int intervalPostText = 0x7f0a032c;

      public static final int intervalPreText = 0x7f0a032d;

      public static final int invisible = 0x7f0a032e;

      public static final int inward = 0x7f0a032f;

      public static final int italic = 0x7f0a0330;

      public static final int item = 0x7f0a0331;

      public static final int item_scale = 0x7f0a0332;

      public static final int item_touch_helper_previous_elevation = 0x7f0a0333;

      public static final int ivBack = 0x7f0a0334;

      public static final int ivRecurrenceOptionsDP = 0x7f0a0335;

      public static final int ivRecurrenceOptionsTP = 0x7f0a0336;

      public static final int ivTorch = 0x7f0a0337;

      public static final int iv_header_date_reset = 0x7f0a0338;

      public static final int iv_pager = 0x7f0a0339;

      public static final int iv_record_video_back = 0x7f0a033a;

      public static final int iv_record_video_cancel = 0x7f0a033b;

      public static final int iv_record_video_confirm = 0x7f0a033c;

      public static final int iv_record_video_flashlight = 0x7f0a033d;

      public static final int iv_record_video_flip_camera = 0x7f0a033e;

      public static final int iv_record_video_play = 0x7f0a033f;

      public static final int joystickViewCtrl = 0x7f0a0340;

      public static final int jpeg = 0x7f0a0341;

      public static final int jumpToEnd = 0x7f0a0342;

      public static final int jumpToStart = 0x7f0a0343;

      public static final int labelGroup = 0x7f0a0344;

      public static final int labeled = 0x7f0a0345;

      public static final int largeLabel = 0x7f0a0346;

      public static final int launch_product_query = 0x7f0a0347;

      public static final int layout = 0x7f0a0348;

      /**
       * layout1 to layout4 are consecutive (0x0349 to 0x034c) because single digits sort in numeric
       * order. The step of one holds only while no name sorts between them, which a layout10 would.
       */
      public static final int layout1 = 0x7f0a0349;

      public static final int layout2 = 0x7f0a034a;

      public static final int layout3 = 0x7f0a034b;

      public static final int layout4 = 0x7f0a034c;

      public static final int layoutAlarmInfoItem = 0x7f0a034d;

      public static final int layoutAlert = 0x7f0a034e;

      public static final int layoutAlertAddSensor = 0x7f0a034f;

      public static final int layoutAlertUpdateSensor = 0x7f0a0350;

      public static final int layoutBackground = 0x7f0a0351;

      public static final int layoutBalanceParams = 0x7f0a0352;

      public static final int layoutBoard = 0x7f0a0353;

      public static final int layoutBottom = 0x7f0a0354;

      public static final int layoutBrightness = 0x7f0a0355;

      public static final int layoutButtons = 0x7f0a0356;

      public static final int layoutCH2O = 0x7f0a0357;

      public static final int layoutCarCtrl = 0x7f0a0358;

      public static final int layoutChangeRoot = 0x7f0a0359;

      public static final int layoutChooseAppMode = 0x7f0a035a;

      public static final int layoutCode = 0x7f0a035b;

      public static final int layoutCodeEditContainer = 0x7f0a035c;

      public static final int layoutCodeEditContainerElse = 0x7f0a035d;

      public static final int layoutCodeEditContainerThen = 0x7f0a035e;

      public static final int layoutConditions = 0x7f0a035f;

      public static final int layoutConfig = 0x7f0a0360;

      public static final int layoutContent = 0x7f0a0361;

      public static final int layoutContentRoot = 0x7f0a0362;

      public static final int layoutCtrl = 0x7f0a0363;

      public static final int layoutCtrlIgnoreSlide = 0x7f0a0364;

      public static final int layoutCtrls = 0x7f0a0365;

      public static final int layoutCurtain = 0x7f0a0366;

      public static final int layoutCustomUI = 0x7f0a0367;

      public static final int layoutDevice = 0x7f0a0368;

      public static final int layoutDeviceGateways = 0x7f0a0369;

      public static final int layoutDiscoverWorks = 0x7f0a036a;

      public static final int layoutDownloadProgressView = 0x7f0a036b;

      public static final int layoutEdit = 0x7f0a036c;

      public static final int layoutEditCode = 0x7f0a036d;

      public static final int layoutFan = 0x7f0a036e;

      public static final int layoutFolderBar = 0x7f0a036f;

      public static final int layoutFolderButtons = 0x7f0a0370;

      public static final int layoutFolderPath = 0x7f0a0371;

      public static final int layoutFullScreen = 0x7f0a0372;

      public static final int layoutFullScreenVideo = 0x7f0a0373;

      public static final int layoutHelp = 0x7f0a0374;

      public static final int layoutInfo = 0x7f0a0375;

      public static final int layoutKeyboard = 0x7f0a0376;

      public static final int layoutLanDeviceInfo = 0x7f0a0377;

      public static final int layoutLeft = 0x7f0a0378;

      public static final int layoutLevelAlias = 0x7f0a0379;

      public static final int layoutListParent = 0x7f0a037a;

      public static final int layoutLogo = 0x7f0a037b;

      public static final int layoutMain = 0x7f0a037c;

      public static final int layoutMoreInfo = 0x7f0a037d;

      public static final int layoutMyContests = 0x7f0a037e;

      public static final int layoutName = 0x7f0a037f;

      public static final int layoutNameBar = 0x7f0a0380;

      public static final int layoutNoFile = 0x7f0a0381;

      public static final int layoutO2 = 0x7f0a0382;

      public static final int layoutOpenAccessOnce = 0x7f0a0383;

      public static final int layoutOperation = 0x7f0a0384;

      public static final int layoutOptions = 0x7f0a0385;

      public static final int layoutParams = 0x7f0a0386;

      public static final int layoutPaste = 0x7f0a0387;

      public static final int layoutPermission = 0x7f0a0388;

      public static final int layoutPersonalWorks = 0x7f0a0389;

      public static final int layoutPianoKeyboard = 0x7f0a038a;

      public static final int layoutProgress = 0x7f0a038b;

      public static final int layoutQuickStart = 0x7f0a038c;

      public static final int layoutReadOnly = 0x7f0a038d;

      public static final int layoutRemainTime = 0x7f0a038e;

      public static final int layoutRemoveButtons = 0x7f0a038f;

      public static final int layoutRight = 0x7f0a0390;

      public static final int layoutRoot = 0x7f0a0391;

      public static final int layoutSearch = 0x7f0a0392;

      public static final int layoutSelCtrlDevice = 0x7f0a0393;

      public static final int layoutSelectInstruction = 0x7f0a0394;

      public static final int layoutSelectInstructionElse = 0x7f0a0395;

      public static final int layoutSelectInstructionThen = 0x7f0a0396;

      public static final int layoutSensorBase = 0x7f0a0397;

      public static final int layoutSensorConfig = 0x7f0a0398;

      public static final int layoutSensorItem = 0x7f0a0399;

      public static final int layoutSensorName = 0x7f0a039a;

      public static final int layoutSensorPanel = 0x7f0a039b;

      public static final int layoutSensorTitle = 0x7f0a039c;

      public static final int layoutSensors = 0x7f0a039d;

      public static final int layoutStatus = 0x7f0a039e;

      public static final int layoutSwapMotor = 0x7f0a039f;

      public static final int layoutSwipeRefresh = 0x7f0a03a0;

      public static final int layoutSwitch = 0x7f0a03a1;

      public static final int layoutTabBar = 0x7f0a03a2;

      public static final int layoutTitle = 0x7f0a03a3;

      public static final int layoutTitleBar = 0x7f0a03a4;

      public static final int layoutTop = 0x7f0a03a5;

      public static final int layoutTopOverlay = 0x7f0a03a6;

      public static final int layoutUpdateUI = 0x7f0a03a7;

      public static final int layoutUpload = 0x7f0a03a8;

      public static final int layoutUploadWorks = 0x7f0a03a9;

      public static final int layoutUtils = 0x7f0a03aa;

      public static final int layoutValue = 0x7f0a03ab;

      public static final int layoutWanOpen = 0x7f0a03ac;

      public static final int layoutWanStatus = 0x7f0a03ad;

      public static final int layoutXMPPUserInfo = 0x7f0a03ae;

      public static final int ledTextView = 0x7f0a03af;

      public static final int left = 0x7f0a03b0;

      public static final int leftToRight = 0x7f0a03b1;

      public static final int line = 0x7f0a03b2;

      public static final int line1 = 0x7f0a03b3;

      public static final int line3 = 0x7f0a03b4;

      public static final int linear = 0x7f0a03b5;

      public static final int linearLayout = 0x7f0a03b6;

      public static final int linearLayoutAdditional = 0x7f0a03b7;

      public static final int linearLayoutConfig = 0x7f0a03b8;

      public static final int linearLayoutContent = 0x7f0a03b9;

      public static final int linearLayoutDevice = 0x7f0a03ba;

      public static final int linearLayoutI2C = 0x7f0a03bb;

      public static final int linearLayoutPin1 = 0x7f0a03bc;

      public static final int linearLayoutPin2 = 0x7f0a03bd;

      public static final int linearLayoutSoilHumidity = 0x7f0a03be;

      public static final int linearLayoutVideoContent = 0x7f0a03bf;

      public static final int listMode = 0x7f0a03c0;

      public static final int listViewAlarmInfo = 0x7f0a03c1;

      public static final int listViewBrands = 0x7f0a03c2;

      public static final int listViewContent = 0x7f0a03c3;

      public static final int listViewCustomGateways = 0x7f0a03c4;

      public static final int listViewDeviceGateways = 0x7f0a03c5;

      public static final int listViewDevices = 0x7f0a03c6;

      public static final int listViewInstruments = 0x7f0a03c7;

      public static final int listViewMain = 0x7f0a03c8;

      public static final int listViewOnlineSensor = 0x7f0a03c9;

      public static final int listViewPianoKeys = 0x7f0a03ca;

      public static final int listViewProgram = 0x7f0a03cb;

      public static final int listViewSensor = 0x7f0a03cc;

      public static final int listViewSensorPanel = 0x7f0a03cd;

      public static final int listViewSensorSearch = 0x7f0a03ce;

      public static final int list_item = 0x7f0a03cf;

      public static final int listviewPlants = 0x7f0a03d0;

      public static final int llMainContentHolder = 0x7f0a03d1;

      public static final int llRecurrenceOptionsMenu = 0x7f0a03d2;

      public static final int ll_header_date_range_cont = 0x7f0a03d3;

      public static final int ll_header_date_single_cont = 0x7f0a03d4;

      public static final int loading_layout = 0x7f0a03d5;

      public static final int loading_text = 0x7f0a03d6;

      public static final int ltr = 0x7f0a03d7;

      public static final int main = 0x7f0a03d8;

      public static final int margin = 0x7f0a03d9;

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

      public static final int max_value = 0x7f0a03ef;

      public static final int media_actions = 0x7f0a03f0;

      public static final int media_controller = 0x7f0a03f1;

      public static final int menu_item_back = 0x7f0a03f2;

      public static final int menu_item_balance_car_config = 0x7f0a03f3;

      public static final int menu_item_browse_photo = 0x7f0a03f4;

      public static final int menu_item_button_ctrl = 0x7f0a03f5;

      public static final int menu_item_ctrl_bitmake = 0x7f0a03f6;

      public static final int menu_item_ctrl_old_car = 0x7f0a03f7;

      public static final int menu_item_custom_ctrl = 0x7f0a03f8;

      public static final int menu_item_draw_ctrl = 0x7f0a03f9;

      public static final int menu_item_enable_acc = 0x7f0a03fa;

      public static final int menu_item_help = 0x7f0a03fb;

      public static final int menu_item_home = 0x7f0a03fc;

      public static final int menu_item_load_from_qrcode_img = 0x7f0a03fd;

      public static final int menu_item_load_template_file = 0x7f0a03fe;

      public static final int menu_item_more = 0x7f0a03ff;

      public static final int menu_item_move_ctrl = 0x7f0a0400;

      public static final int menu_item_refresh = 0x7f0a0401;

      public static final int menu_item_save_photo = 0x7f0a0402;

      public static final int menu_item_scan_qrcode = 0x7f0a0403;

      public static final int menu_item_share_dornevia_page = 0x7f0a0404;

      public static final int menu_item_share_file = 0x7f0a0405;

      public static final int menu_item_share_qrcode = 0x7f0a0406;

      public static final int menu_item_video_mode = 0x7f0a0407;

      public static final int message = 0x7f0a0408;

      public static final int middle = 0x7f0a0409;

      public static final int min_value = 0x7f0a040a;

      public static final int mini = 0x7f0a040b;

      public static final int minutes = 0x7f0a040c;

      public static final int mixed = 0x7f0a040d;

      public static final int mono = 0x7f0a040e;

      public static final int monthGroup = 0x7f0a040f;

      public static final int month_grid = 0x7f0a0410;

      public static final int month_navigation_bar = 0x7f0a0411;

      public static final int month_navigation_fragment_toggle = 0x7f0a0412;

      public static final int month_navigation_next = 0x7f0a0413;

      public static final int month_navigation_previous = 0x7f0a0414;

      public static final int month_text_view = 0x7f0a0415;

      public static final int month_title = 0x7f0a0416;

      public static final int month_view = 0x7f0a0417;

      public static final int mosaic_menu = 0x7f0a0418;

      public static final int motion_base = 0x7f0a0419;

      public static final int mp_btn_confirm = 0x7f0a041a;

      public static final int mp_checkable = 0x7f0a041b;

      public static final int mp_color = 0x7f0a041c;

      public static final int mp_icon = 0x7f0a041d;

      public static final int mp_right_value = 0x7f0a041e;

      public static final int mp_seekbar = 0x7f0a041f;

      public static final int mp_summary = 0x7f0a0420;

      public static final int mp_text_input = 0x7f0a0421;

      public static final int mp_title = 0x7f0a0422;

      public static final int mp_value = 0x7f0a0423;

      public static final int mpc_container = 0x7f0a0424;

      public static final int mpc_title = 0x7f0a0425;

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

      /**
       * range_end sorts before range_start ('e' is below 's'), so the end field has the lower id.
       * Value order here says nothing about which field comes first on screen.
       */
      public static final int mtrl_picker_text_input_range_end = 0x7f0a0439;

      public static final int mtrl_picker_text_input_range_start = 0x7f0a043a;

      public static final int mtrl_picker_title_text = 0x7f0a043b;

      public static final int mtrl_view_tag_bottom_padding = 0x7f0a043c;

      public static final int multiply = 0x7f0a043d;

      public static final int name = 0x7f0a043e;

      public static final int navigation_header_container = 0x7f0a043f;

      public static final int never = 0x7f0a0440;

      public static final int next = 0x7f0a0441;

      public static final int noScroll = 0x7f0a0442;

      /**
       * Lowercase twin of None (0x7f0a0018); a check against one does not match the other.
       */
      public static final int none = 0x7f0a0443;

      public static final int normal = 0x7f0a0444;

      public static final int notShow = 0x7f0a0445;

      public static final int notification_background = 0x7f0a0446;

      public static final int notification_main_column = 0x7f0a0447;

      public static final int notification_main_column_container = 0x7f0a0448;

      public static final int number = 0x7f0a0449;

      public static final int off = 0x7f0a044a;

      public static final int on = 0x7f0a044b;

      public static final int onBottom = 0x7f0a044c;

      public static final int onRight = 0x7f0a044d;

      public static final int onTouch = 0x7f0a044e;

      public static final int options = 0x7f0a044f;

      public static final int other = 0x7f0a0450;

      public static final int outline = 0x7f0a0451;

      public static final int outward = 0x7f0a0452;

      public static final int oval = 0x7f0a0453;

      public static final int packed = 0x7f0a0454;

      public static final int pagerRoot = 0x7f0a0455;

      public static final int pagertab = 0x7f0a0456;

      public static final int paint_size_text = 0x7f0a0457;

      public static final int parallax = 0x7f0a0458;

      public static final int parent = 0x7f0a0459;

      public static final int parentPanel = 0x7f0a045a;

      public static final int parentRelative = 0x7f0a045b;

      public static final int parent_matrix = 0x7f0a045c;

      public static final int password_toggle = 0x7f0a045d;

      public static final int path = 0x7f0a045e;

      public static final int pathRelative = 0x7f0a045f;

      public static final int peekHeight = 0x7f0a0460;

      public static final int pen_container = 0x7f0a0461;

      public static final int percent = 0x7f0a0462;

      public static final int performance = 0x7f0a0463;

      public static final int photoView = 0x7f0a0464;

      public static final int photo_picker_footer = 0x7f0a0465;

      public static final int pickerToolbar = 0x7f0a0466;

      public static final int picture = 0x7f0a0467;

      public static final int pin = 0x7f0a0468;

      public static final int pm_label = 0x7f0a0469;

      public static final int position = 0x7f0a046a;

      public static final int postEndCount = 0x7f0a046b;

      public static final int postLayout = 0x7f0a046c;

      public static final int prefCarCtrlMotor = 0x7f0a046d;

      public static final int prefCarCtrlServo = 0x7f0a046e;

      public static final int prefCarDrawOneCircleTime = 0x7f0a046f;

      public static final int prefCarDrawOneCircleTimeServo = 0x7f0a0470;

      public static final int preference_screen = 0x7f0a0471;

      public static final int prev = 0x7f0a0472;

      public static final int progressBar = 0x7f0a0473;

      public static final int progressBar2 = 0x7f0a0474;

      public static final int progressBarConnecting = 0x7f0a0475;

      public static final int progressBarConnecting1 = 0x7f0a0476;

      public static final int progressBarCurLight = 0x7f0a0477;

      public static final int progressBarGetBattery = 0x7f0a0478;

      public static final int progressBarLoad = 0x7f0a0479;

      public static final int progressBarLoadProgress = 0x7f0a047a;

      public static final int progressBarSoilHumidity = 0x7f0a047b;

      public static final int progressBarSoilHumidityThreshold = 0x7f0a047c;

      public static final int progressView = 0x7f0a047d;

      public static final int progress_circular = 0x7f0a047e;

      public static final int progress_horizontal = 0x7f0a047f;

      public static final int pure_cyan = 0x7f0a0480;

      public static final int pure_teal = 0x7f0a0481;

      public static final int quit = 0x7f0a0482;

      public static final int radial_picker = 0x7f0a0483;

      public static final int radio = 0x7f0a0484;

      public static final int radioButtonCH2O = 0x7f0a0485;

      public static final int radioButtonGIF = 0x7f0a0486;

      public static final int radioButtonMP4 = 0x7f0a0487;

      public static final int radioButtonO2 = 0x7f0a0488;

      public static final int radioButtonPlay = 0x7f0a0489;

      public static final int radioGroupType = 0x7f0a048a;

      public static final int random = 0x7f0a048b;

      public static final int range = 0x7f0a048c;

      public static final int ratio = 0x7f0a048d;

      public static final int rect = 0x7f0a048e;

      public static final int rectangle = 0x7f0a048f;

      public static final int rectangles = 0x7f0a0490;

      public static final int recurrenceOptionCreator = 0x7f0a0491;

      public static final int recurrence_picker = 0x7f0a0492;

      public static final int recyclerViewContent = 0x7f0a0493;

      public static final int recycler_view = 0x7f0a0494;

      public static final int redp_day_picker = 0x7f0a0495;

      public static final int redp_decision_button_layout = 0x7f0a0496;

      public static final int redp_view_pager = 0x7f0a0497;

      public static final int refresh = 0x7f0a0498;

      public static final int relativeLayout = 0x7f0a0499;

      public static final int remove_all_sensor_files = 0x7f0a049a;

      public static final int remove_current_sensor_files = 0x7f0a049b;

      public static final int repeatMonthlyByNthDayOfMonth = 0x7f0a049c;

      public static final int repeatMonthlyByNthDayOfTheWeek = 0x7f0a049d;

      public static final int repeat_option_picker = 0x7f0a049e;

      public static final int rescan = 0x7f0a049f;

      public static final int restart_preview = 0x7f0a04a0;

      public static final int return_scan_result = 0x7f0a04a1;

      public static final int reverseSawtooth = 0x7f0a04a2;

      public static final int right = 0x7f0a04a3;

      public static final int rightToLeft = 0x7f0a04a4;

      public static final int right_icon = 0x7f0a04a5;

      public static final int right_side = 0x7f0a04a6;

      public static final int ring = 0x7f0a04a7;

      public static final int rippleViewScan = 0x7f0a04a8;

      public static final int roc_decision_button_layout = 0x7f0a04a9;

      public static final int rounded = 0x7f0a04aa;

      public static final int row_index_key = 0x7f0a04ab;

      public static final int rtl = 0x7f0a04ac;

      public static final int save_non_transition_alpha = 0x7f0a04ad;

      public static final int save_overlay_view = 0x7f0a04ae;

      public static final int sawtooth = 0x7f0a04af;

      public static final int scale = 0x7f0a04b0;

      public static final int scale_button = 0x7f0a04b1;

      public static final int screen = 0x7f0a04b2;

      public static final int scroll = 0x7f0a04b3;

      public static final int scrollIndicatorDown = 0x7f0a04b4;

      public static final int scrollIndicatorUp = 0x7f0a04b5;

      public static final int scrollOnly = 0x7f0a04b6;

      public static final int scrollView = 0x7f0a04b7;

      public static final int scrollView3 = 0x7f0a04b8;

      public static final int scrollViewAsrCmdList = 0x7f0a04b9;

      public static final int scrollViewContent = 0x7f0a04ba;

      public static final int scrollViewDevices = 0x7f0a04bb;

      public static final int scrollViewHelp = 0x7f0a04bc;

      public static final int scrollable = 0x7f0a04bd;

      public static final int sdp_view_pager = 0x7f0a04be;

      public static final int searchViewSensorSearch = 0x7f0a04bf;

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

      /**
       * seekBar… names sort ahead of seekbar… names because 'B' (0x42) is below 'b' (0x62). So
       * seekBarValue (0x04cc) is far from seekbarValue (0x04d4).
       */
      public static final int seekBarInterval = 0x7f0a04ca;

      public static final int seekBarTargetLight = 0x7f0a04cb;

      public static final int seekBarValue = 0x7f0a04cc;

      /**
       * seek_bar, seekbar, seekbarValue, seekBarValue and seekbar_value are five spellings with five
       * ids. findViewById with the wrong spelling returns null rather than a near match.
       */
      public static final int seek_bar = 0x7f0a04cd;

      public static final int seekbar = 0x7f0a04ce;

      public static final int seekbarBalanceKd = 0x7f0a04cf;

      public static final int seekbarBalanceKp = 0x7f0a04d0;

      public static final int seekbarBrightness = 0x7f0a04d1;

      public static final int seekbarSpeedKp = 0x7f0a04d2;

      public static final int seekbarSpeedMove = 0x7f0a04d3;

      public static final int seekbarValue = 0x7f0a04d4;

      public static final int seekbarValueMajor = 0x7f0a04d5;

      public static final int seekbarValueMinor = 0x7f0a04d6;

      public static final int seekbar_value = 0x7f0a04d7;

      public static final int select_dialog_listview = 0x7f0a04d8;

      public static final int selected = 0x7f0a04d9;

      public static final int selected_view = 0x7f0a04da;

      public static final int selection_type = 0x7f0a04db;

      public static final int separator = 0x7f0a04dc;

      public static final int shape_container = 0x7f0a04dd;

      public static final int share = 0x7f0a04de;

      public static final int shortcut = 0x7f0a04df;

      public static final int showCustom = 0x7f0a04e0;

      public static final int showHome = 0x7f0a04e1;

      public static final int showTitle = 0x7f0a04e2;

      public static final int showWhenTouch = 0x7f0a04e3;

      public static final int sin = 0x7f0a04e4;

      public static final int single = 0x7f0a04e5;

      public static final int size = 0x7f0a04e6;

      public static final int size_container = 0x7f0a04e7;

      public static final int skipCollapsed = 0x7f0a04e8;

      public static final int slide = 0x7f0a04e9;

      public static final int slidingmenumain = 0x7f0a04ea;

      public static final int slow = 0x7f0a04eb;

      public static final int smallLabel = 0x7f0a04ec;

      public static final int snackbar_action = 0x7f0a04ed;

      public static final int snackbar_text = 0x7f0a04ee;

      public static final int snap = 0x7f0a04ef;

      public static final int snapMargins = 0x7f0a04f0;

      public static final int spButton = 0x7f0a04f1;

      public static final int spIcon = 0x7f0a04f2;

      public static final int spMediumFormat = 0x7f0a04f3;

      public static final int spShortFormat = 0x7f0a04f4;

      public static final int spacer = 0x7f0a04f5;

      public static final int special_effects_controller_view_tag = 0x7f0a04f6;

      public static final int speechWave = 0x7f0a04f7;

      public static final int spinner = 0x7f0a04f8;

      public static final int spinnerCodeBlocks = 0x7f0a04f9;

      public static final int spinnerMailServerType = 0x7f0a04fa;

      public static final int spinnerOps = 0x7f0a04fb;

      public static final int spinnerPinNo = 0x7f0a04fc;

      public static final int spinnerPinNos1 = 0x7f0a04fd;

      public static final int spinnerPinNos2 = 0x7f0a04fe;

      public static final int spinnerScreenShotQuality = 0x7f0a04ff;

      public static final int spinnerSensorNames = 0x7f0a0500;

      public static final int spinnerSensorUIs = 0x7f0a0501;

      public static final int spinnerSensors = 0x7f0a0502;

      public static final int spinnerSpecialSensors = 0x7f0a0503;

      public static final int spinnerType = 0x7f0a0504;

      public static final int spinnerVars = 0x7f0a0505;

      public static final int spinner_item = 0x7f0a0506;

      public static final int spline = 0x7f0a0507;

      public static final int split_action_bar = 0x7f0a0508;

      public static final int spread = 0x7f0a0509;

      public static final int spread_inside = 0x7f0a050a;

      public static final int spring_humidity_text = 0x7f0a050b;

      public static final int spring_illuminance_text = 0x7f0a050c;

      public static final int spring_waterPump_switch_close = 0x7f0a050d;

      public static final int spring_waterPump_switch_open = 0x7f0a050e;

      public static final int spring_waterPump_text = 0x7f0a050f;

      public static final int spring_waterTemperature_text = 0x7f0a0510;

      public static final int spring_waterlevel_text = 0x7f0a0511;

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

      public static final int stereo = 0x7f0a051e;

      public static final int stop = 0x7f0a051f;

      public static final int stretch = 0x7f0a0520;

      public static final int sublime_picker = 0x7f0a0521;

      public static final int submenuarrow = 0x7f0a0522;

      public static final int submit_area = 0x7f0a0523;

      public static final int surface = 0x7f0a0524;

      /**
       * surfaceView (0x0525) and surface_view (0x0526) are neighbours but separate ids; a lookup
       * returns only the view declared with the exact name.
       */
      public static final int surfaceView = 0x7f0a0525;

      public static final int surface_view = 0x7f0a0526;

      public static final int surface_view_root = 0x7f0a0527;

      public static final int svRecurrenceOptionsMenu = 0x7f0a0528;

      public static final int sv_record_video_screen = 0x7f0a0529;

      public static final int switchEnableAccessApp = 0x7f0a052a;

      public static final int switchEnableScreenShot = 0x7f0a052b;

      public static final int switchExportToServer = 0x7f0a052c;

      public static final int switchGravity = 0x7f0a052d;

      public static final int switchLayout = 0x7f0a052e;

      public static final int switchOpenAccessOnce = 0x7f0a052f;

      public static final int switchOrder = 0x7f0a0530;

      public static final int switchPrefAutoRunProject = 0x7f0a0531;

      public static final int switchPrefEnableLocalServer = 0x7f0a0532;

      public static final int switchTest = 0x7f0a0533;

      public static final int switchTransBlack = 0x7f0a0534;

      public static final int switchWidget = 0x7f0a0535;

      public static final int tabMode = 0x7f0a0536;

      public static final int tabhost = 0x7f0a0537;

      public static final int tableKeyboard = 0x7f0a0538;

      public static final int tagContainerLayout = 0x7f0a0539;

      public static final int tagViewFolders = 0x7f0a053a;

      /**
       * Ids with the 0x7f package byte are accepted as keys by View.setTag(int, Object). That method
       * rejects keys that are not application resource ids, so a literal such as 1 or 42 would throw
       * IllegalArgumentException.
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

      public static final int takePicture = 0x7f0a0548;

      public static final int takePictureSnapshot = 0x7f0a0549;

      public static final int test_checkbox_android_button_tint = 0x7f0a054a;

      public static final int test_checkbox_app_button_tint = 0x7f0a054b;

      public static final int test_radiobutton_android_button_tint = 0x7f0a054c;

      public static final int test_radiobutton_app_button_tint = 0x7f0a054d;

      public static final int text = 0x7f0a054e;

      public static final int text2 = 0x7f0a054f;

      public static final int textEnd = 0x7f0a0550;

      public static final int textName = 0x7f0a0551;

      public static final int textSpacerNoButtons = 0x7f0a0552;

      public static final int textSpacerNoTitle = 0x7f0a0553;

      public static final int textStart = 0x7f0a0554;

      public static final int textTest = 0x7f0a0555;

      public static final int textTop = 0x7f0a0556;

      public static final int textValue = 0x7f0a0557;

      /**
       * textView (0x0558) is followed by textView1, textView10, textView11, textView13 and so on, with
       * textView2 only at 0x0561. Some numbers in the series are absent, yet the indexes stay dense,
       * because only names that exist receive an index. A numbered name therefore cannot be located by
       * counting from textView.
       */
      public static final int textView = 0x7f0a0558;

      public static final int textView1 = 0x7f0a0559;

      public static final int textView10 = 0x7f0a055a;

      public static final int textView11 = 0x7f0a055b;

      public static final int textView13 = 0x7f0a055c;

      public static final int textView14 = 0x7f0a055d;

      public static final int textView16 = 0x7f0a055e;

      public static final int textView18 = 0x7f0a055f;

      public static final int textView19 = 0x7f0a0560;

      public static final int textView2 = 0x7f0a0561;

      public static final int textView20 = 0x7f0a0562;

      public static final int textView24 = 0x7f0a0563;

      public static final int textView26 = 0x7f0a0564;

      public static final int textView3 = 0x7f0a0565;

      public static final int textView4 = 0x7f0a0566;

      public static final int textView5 = 0x7f0a0567;

      public static final int textView6 = 0x7f0a0568;

      public static final int textView7 = 0x7f0a0569;

      public static final int textView8 = 0x7f0a056a;

      public static final int textView9 = 0x7f0a056b;

      public static final int textViewAIManage = 0x7f0a056c;

      public static final int textViewAccOnText = 0x7f0a056d;

      public static final int textViewAction = 0x7f0a056e;

      public static final int textViewAdd = 0x7f0a056f;

      public static final int textViewAddFolder = 0x7f0a0570;

      public static final int textViewAddGateway = 0x7f0a0571;

      public static final int textViewAddr = 0x7f0a0572;

      public static final int textViewAlarmInfo = 0x7f0a0573;

      public static final int textViewAlarmReceivedTime = 0x7f0a0574;

      public static final int textViewAlarmServerInfo = 0x7f0a0575;

      public static final int textViewAlarmSwitch = 0x7f0a0576;

      public static final int textViewAltitude = 0x7f0a0577;

      public static final int textViewAsrCmdList = 0x7f0a0578;

      public static final int textViewAsrDeviceName = 0x7f0a0579;

      public static final int textViewAtmosPressure = 0x7f0a057a;

      public static final int textViewAuthor = 0x7f0a057b;

      public static final int textViewAutoCtrl = 0x7f0a057c;

      public static final int textViewAutoRH = 0x7f0a057d;

      public static final int textViewBTAudioConfig = 0x7f0a057e;

      public static final int textViewBalanceKd = 0x7f0a057f;

      public static final int textViewBalanceKp = 0x7f0a0580;

      public static final int textViewBatteryLow = 0x7f0a0581;

      public static final int textViewBatteryVoltage = 0x7f0a0582;

      public static final int textViewBestChannel = 0x7f0a0583;

      public static final int textViewBestSignal = 0x7f0a0584;

      public static final int textViewBrandName = 0x7f0a0585;

      public static final int textViewCH2O = 0x7f0a0586;

      public static final int textViewCO2 = 0x7f0a0587;

      public static final int textViewCalibrate = 0x7f0a0588;

      public static final int textViewCancel = 0x7f0a0589;

      public static final int textViewCancelPaste = 0x7f0a058a;

      public static final int textViewCancelReadOnly = 0x7f0a058b;

      public static final int textViewChangeMainBoard = 0x7f0a058c;

      public static final int textViewChoose = 0x7f0a058d;

      public static final int textViewClear = 0x7f0a058e;

      public static final int textViewClearUI = 0x7f0a058f;

      public static final int textViewClone = 0x7f0a0590;

      public static final int textViewCmdStatus = 0x7f0a0591;

      public static final int textViewCode = 0x7f0a0592;

      public static final int textViewCodeHelp = 0x7f0a0593;

      public static final int textViewCodePreview = 0x7f0a0594;

      public static final int textViewConnectStatus = 0x7f0a0595;

      public static final int textViewConnectionConfig = 0x7f0a0596;

      public static final int textViewContent = 0x7f0a0597;

      public static final int textViewCoordinate = 0x7f0a0598;

      public static final int textViewCopyFileName = 0x7f0a0599;

      public static final int textViewCover = 0x7f0a059a;

      public static final int textViewCtrl = 0x7f0a059b;

      public static final int textViewCtrlPinNo = 0x7f0a059c;

      public static final int textViewCuTiao = 0x7f0a059d;

      public static final int textViewCurGatewayConfig = 0x7f0a059e;

      public static final int textViewCurLight = 0x7f0a059f;

      public static final int textViewCurUserName = 0x7f0a05a0;

      public static final int textViewCurrentAccount = 0x7f0a05a1;

      public static final int textViewCurtain = 0x7f0a05a2;

      public static final int textViewCustomDeviceGatewayTitle = 0x7f0a05a3;

      public static final int textViewDelete = 0x7f0a05a4;

      public static final int textViewDesign = 0x7f0a05a5;

      public static final int textViewDevice = 0x7f0a05a6;

      public static final int textViewDeviceAddr = 0x7f0a05a7;

      public static final int textViewDeviceCodeInside = 0x7f0a05a8;

      public static final int textViewDeviceGatewayTitle = 0x7f0a05a9;

      public static final int textViewDeviceId = 0x7f0a05aa;

      public static final int textViewDeviceLevel = 0x7f0a05ab;

      public static final int textViewDeviceName = 0x7f0a05ac;

      public static final int textViewDeviceType = 0x7f0a05ad;

      public static final int textViewDisconnectGateway = 0x7f0a05ae;

      public static final int textViewDiscover = 0x7f0a05af;

      public static final int textViewDisplayRange = 0x7f0a05b0;

      public static final int textViewDown = 0x7f0a05b1;

      public static final int textViewDownloadDemo1 = 0x7f0a05b2;

      public static final int textViewDownloadFileName = 0x7f0a05b3;

      public static final int textViewEdit = 0x7f0a05b4;

      public static final int textViewEditCode = 0x7f0a05b5;

      public static final int textViewEnglishMode = 0x7f0a05b6;

      public static final int textViewExample = 0x7f0a05b7;

      public static final int textViewExitApp = 0x7f0a05b8;

      public static final int textViewExpectHumidity = 0x7f0a05b9;

      public static final int textViewExposureMinutes = 0x7f0a05ba;

      public static final int textViewExt = 0x7f0a05bb;

      public static final int textViewExtruder1 = 0x7f0a05bc;

      public static final int textViewExtruder2 = 0x7f0a05bd;

      public static final int textViewFabActionHint = 0x7f0a05be;

      public static final int textViewFan = 0x7f0a05bf;

      public static final int textViewFinish = 0x7f0a05c0;

      public static final int textViewFolder = 0x7f0a05c1;

      public static final int textViewFooterInfo = 0x7f0a05c2;

      public static final int textViewHeatedBed = 0x7f0a05c3;

      public static final int textViewHelp = 0x7f0a05c4;

      public static final int textViewHumidity = 0x7f0a05c5;

      public static final int textViewIdle = 0x7f0a05c6;

      public static final int textViewIlluminance = 0x7f0a05c7;

      public static final int textViewImageManage = 0x7f0a05c8;

      public static final int textViewIndoorLihgt = 0x7f0a05c9;

      public static final int textViewInfo = 0x7f0a05ca;

      public static final int textViewInsert = 0x7f0a05cb;

      public static final int textViewInterval = 0x7f0a05cc;

      public static final int textViewInvert = 0x7f0a05cd;

      public static final int textViewJump = 0x7f0a05ce;

      /**
       * textViewKey1 to textViewKey8 are consecutive (0x05cf to 0x05d6). Key n equals Key1 + (n - 1)
       * only while no name sorts inside the run; a Key10 would land between Key1 and Key2.
       */
      public static final int textViewKey1 = 0x7f0a05cf;

      public static final int textViewKey2 = 0x7f0a05d0;

      public static final int textViewKey3 = 0x7f0a05d1;

      public static final int textViewKey4 = 0x7f0a05d2;

      public static final int textViewKey5 = 0x7f0a05d3;

      public static final int textViewKey6 = 0x7f0a05d4;

      public static final int textViewKey7 = 0x7f0a05d5;

      public static final int textViewKey8 = 0x7f0a05d6;

      public static final int textViewLabel = 0x7f0a05d7;

      public static final int textViewLanMessage = 0x7f0a05d8;

      public static final int textViewLanUrl = 0x7f0a05d9;

      public static final int textViewLangLevel = 0x7f0a05da;

      public static final int textViewLatitude = 0x7f0a05db;

      public static final int textViewLatitudeType = 0x7f0a05dc;

      public static final int textViewLeft = 0x7f0a05dd;

      public static final int textViewLightLevel = 0x7f0a05de;

      public static final int textViewLightWidth = 0x7f0a05df;

      public static final int textViewLineCount = 0x7f0a05e0;

      public static final int textViewLineNo = 0x7f0a05e1;

      public static final int textViewLocked = 0x7f0a05e2;

      public static final int textViewLogout = 0x7f0a05e3;

      public static final int textViewLongitude = 0x7f0a05e4;

      public static final int textViewLongitudeType = 0x7f0a05e5;

      public static final int textViewMainBoardHelp = 0x7f0a05e6;

      public static final int textViewManageDownload = 0x7f0a05e7;

      public static final int textViewMaxAdjustTime = 0x7f0a05e8;

      public static final int textViewMessage = 0x7f0a05e9;

      public static final int textViewMessage1 = 0x7f0a05ea;

      public static final int textViewMinute = 0x7f0a05eb;

      public static final int textViewMirrorLight = 0x7f0a05ec;

      public static final int textViewMirrorStartThreshold = 0x7f0a05ed;

      public static final int textViewModeInfo = 0x7f0a05ee;

      public static final int textViewModifyHeight = 0x7f0a05ef;

      public static final int textViewModifyName = 0x7f0a05f0;

      public static final int textViewModifyWidth = 0x7f0a05f1;

      public static final int textViewModifyX = 0x7f0a05f2;

      public static final int textViewModifyY = 0x7f0a05f3;

      public static final int textViewModuleID = 0x7f0a05f4;

      public static final int textViewMotorLName = 0x7f0a05f5;

      public static final int textViewMotorRName = 0x7f0a05f6;

      public static final int textViewMotorTitle = 0x7f0a05f7;

      public static final int textViewMoveDn = 0x7f0a05f8;

      public static final int textViewMoveUp = 0x7f0a05f9;

      public static final int textViewMsg = 0x7f0a05fa;

      public static final int textViewMyID = 0x7f0a05fb;

      public static final int textViewName = 0x7f0a05fc;

      public static final int textViewNewVersion = 0x7f0a05fd;

      public static final int textViewNext = 0x7f0a05fe;

      public static final int textViewNo = 0x7f0a05ff;

      public static final int textViewNoDeviceGateways = 0x7f0a0600;

      public static final int textViewNoSensor = 0x7f0a0601;

      public static final int textViewO2 = 0x7f0a0602;

      public static final int textViewOK = 0x7f0a0603;

      public static final int textViewOnline = 0x7f0a0604;

      public static final int textViewPartialResult = 0x7f0a0605;

      public static final int textViewPaste = 0x7f0a0606;

      public static final int textViewPasteTitle = 0x7f0a0607;

      public static final int textViewPath = 0x7f0a0608;

      public static final int textViewPhoneNo = 0x7f0a0609;

      public static final int textViewPhoneVoltage = 0x7f0a060a;

      public static final int textViewPin1Title = 0x7f0a060b;

      public static final int textViewPin2Title = 0x7f0a060c;

      public static final int textViewPinNo = 0x7f0a060d;

      public static final int textViewPinNoName = 0x7f0a060e;

      public static final int textViewPlanExposeureHours = 0x7f0a060f;

      public static final int textViewPlantCount = 0x7f0a0610;

      public static final int textViewPlantLight = 0x7f0a0611;

      public static final int textViewPortId = 0x7f0a0612;

      public static final int textViewPressureZero = 0x7f0a0613;

      public static final int textViewPrev = 0x7f0a0614;

      public static final int textViewPrivacy = 0x7f0a0615;

      public static final int textViewProductName = 0x7f0a0616;

      public static final int textViewProgram = 0x7f0a0617;

      public static final int textViewProgramName = 0x7f0a0618;

      public static final int textViewProgress = 0x7f0a0619;

      public static final int textViewProgressText = 0x7f0a061a;

      public static final int textViewProjectName = 0x7f0a061b;

      public static final int textViewQuality = 0x7f0a061c;

      public static final int textViewRH = 0x7f0a061d;

      public static final int textViewRMOnline = 0x7f0a061e;

      public static final int textViewRain = 0x7f0a061f;

      public static final int textViewRainAlarmSwitch = 0x7f0a0620;

      public static final int textViewRange = 0x7f0a0621;

      public static final int textViewRawRange = 0x7f0a0622;

      public static final int textViewReadOnly = 0x7f0a0623;

      public static final int textViewRealExposureHours = 0x7f0a0624;

      public static final int textViewRealValue = 0x7f0a0625;

      public static final int textViewReceivedTime = 0x7f0a0626;

      public static final int textViewReceivedTime2 = 0x7f0a0627;

      public static final int textViewRecordManage = 0x7f0a0628;

      public static final int textViewRefreshGateway = 0x7f0a0629;

      public static final int textViewRegisterDevice = 0x7f0a062a;

      public static final int textViewRelAltitude = 0x7f0a062b;

      public static final int textViewRemainExposureMinutes = 0x7f0a062c;

      public static final int textViewRemainTime = 0x7f0a062d;

      public static final int textViewRemoteAlert = 0x7f0a062e;

      public static final int textViewRight = 0x7f0a062f;

      public static final int textViewRmID = 0x7f0a0630;

      public static final int textViewSatelliteCount = 0x7f0a0631;

      public static final int textViewSaveAs = 0x7f0a0632;

      public static final int textViewScanImageFile = 0x7f0a0633;

      public static final int textViewSchool = 0x7f0a0634;

      public static final int textViewSeekStatus = 0x7f0a0635;

      public static final int textViewSelectBrand = 0x7f0a0636;

      public static final int textViewSelectMode = 0x7f0a0637;

      public static final int textViewSendCode = 0x7f0a0638;

      public static final int textViewSendOne = 0x7f0a0639;

      public static final int textViewSendZero = 0x7f0a063a;

      public static final int textViewSensorHelp = 0x7f0a063b;

      public static final int textViewSensorInfoTitle = 0x7f0a063c;

      public static final int textViewSensorName = 0x7f0a063d;

      public static final int textViewSensorPanelTitle = 0x7f0a063e;

      public static final int textViewSensorType = 0x7f0a063f;

      public static final int textViewServerConnState = 0x7f0a0640;

      public static final int textViewServoName = 0x7f0a0641;

      public static final int textViewSetPermission = 0x7f0a0642;

      public static final int textViewShareQRCode = 0x7f0a0643;

      public static final int textViewShow = 0x7f0a0644;

      public static final int textViewSize = 0x7f0a0645;

      public static final int textViewSmartConnect = 0x7f0a0646;

      public static final int textViewSoilHumidity = 0x7f0a0647;

      public static final int textViewSoilHumidityThreshold = 0x7f0a0648;

      public static final int textViewSpeakerName = 0x7f0a0649;

      public static final int textViewSpeed = 0x7f0a064a;

      public static final int textViewSpeedKp = 0x7f0a064b;

      public static final int textViewSpeedMove = 0x7f0a064c;

      public static final int textViewStart = 0x7f0a064d;

      public static final int textViewStartPumpThreshold = 0x7f0a064e;

      public static final int textViewStartScan = 0x7f0a064f;

      public static final int textViewStartWanAccess = 0x7f0a0650;

      public static final int textViewStatus = 0x7f0a0651;

      public static final int textViewStop = 0x7f0a0652;

      public static final int textViewStopWanAccess = 0x7f0a0653;

      public static final int textViewSubAddr = 0x7f0a0654;

      public static final int textViewSubTitle = 0x7f0a0655;

      public static final int textViewSunLightHours = 0x7f0a0656;

      public static final int textViewSupport = 0x7f0a0657;

      public static final int textViewSwapPinNo = 0x7f0a0658;

      public static final int textViewSyncSensors = 0x7f0a0659;

      public static final int textViewSysInfo = 0x7f0a065a;

      public static final int textViewTabArticle = 0x7f0a065b;

      public static final int textViewTabCtrl = 0x7f0a065c;

      public static final int textViewTabInfo = 0x7f0a065d;

      public static final int textViewTabProgram = 0x7f0a065e;

      public static final int textViewTabUI = 0x7f0a065f;

      public static final int textViewTargetLight = 0x7f0a0660;

      public static final int textViewTemperature = 0x7f0a0661;

      public static final int textViewText = 0x7f0a0662;

      public static final int textViewTime = 0x7f0a0663;

      public static final int textViewTip = 0x7f0a0664;

      public static final int textViewTipMessage = 0x7f0a0665;

      public static final int textViewTitle = 0x7f0a0666;

      public static final int textViewToggleCtrlPanel = 0x7f0a0667;

      public static final int textViewToolboxReadOnly = 0x7f0a0668;

      public static final int textViewTopInfo = 0x7f0a0669;

      public static final int textViewTotalDays = 0x7f0a066a;

      public static final int textViewTotalFrames = 0x7f0a066b;

      public static final int textViewTotalHour = 0x7f0a066c;

      public static final int textViewTrashTip = 0x7f0a066d;

      public static final int textViewType = 0x7f0a066e;

      public static final int textViewUIOperation = 0x7f0a066f;

      public static final int textViewUIType = 0x7f0a0670;

      public static final int textViewUIUpdateTime = 0x7f0a0671;

      public static final int textViewUp = 0x7f0a0672;

      public static final int textViewUploadToDevice = 0x7f0a0673;

      public static final int textViewUploadToLocal = 0x7f0a0674;

      public static final int textViewUploadUI = 0x7f0a0675;

      public static final int textViewUrl = 0x7f0a0676;

      public static final int textViewUserName = 0x7f0a0677;

      public static final int textViewValidate = 0x7f0a0678;

      public static final int textViewValue = 0x7f0a0679;

      public static final int textViewVarName = 0x7f0a067a;

      public static final int textViewVersion = 0x7f0a067b;

      public static final int textViewWakeupWords = 0x7f0a067c;

      public static final int textViewWanUrl = 0x7f0a067d;

      public static final int textViewWaterDelay = 0x7f0a067e;

      public static final int textViewWaterLevel = 0x7f0a067f;

      public static final int textViewWaterSwitch = 0x7f0a0680;

      public static final int textViewWindOrient = 0x7f0a0681;

      public static final int textViewWindSpeed = 0x7f0a0682;

      public static final int textViewWindSpeedAlarmSwitch = 0x7f0a0683;

      public static final int textViewWindSpeedAlarmThreshold = 0x7f0a0684;

      public static final int textViewX = 0x7f0a0685;

      public static final int textViewY = 0x7f0a0686;

      public static final int textViewZ = 0x7f0a0687;

      public static final int textViewZDown = 0x7f0a0688;

      public static final int textViewZUp = 0x7f0a0689;

      /**
       * The textView_uSv names follow textViewZUp because '_' (0x5F) is above 'Z' (0x5A). They precede
       * text_input_end_icon because "textV" sorts below "text_".
       */
      public static final int textView_uSv_H = 0x7f0a068a;

      public static final int textView_uSv_H_Threshold = 0x7f0a068b;

      public static final int textView_uSv_Total = 0x7f0a068c;

      public static final int textView_uSv_Total_Threshold = 0x7f0a068d;

      public static final int text_input_end_icon = 0x7f0a068e;

      public static final int text_input_error_icon = 0x7f0a068f;

      public static final int text_input_start_icon = 0x7f0a0690;

      public static final int textinput_counter = 0x7f0a0691;

      public static final int textinput_error = 0x7f0a0692;

      public static final int textinput_helper_text = 0x7f0a0693;

      public static final int textinput_placeholder = 0x7f0a0694;

      public static final int textinput_prefix_text = 0x7f0a0695;

      public static final int textinput_suffix_text = 0x7f0a0696;

      public static final int texture = 0x7f0a0697;

      public static final int texture_view = 0x7f0a0698;

      public static final int time = 0x7f0a0699;

      public static final int timePicker = 0x7f0a069a;

      public static final int time_header = 0x7f0a069b;

      public static final int time_layout = 0x7f0a069c;

      public static final int title = 0x7f0a069d;

      public static final int titleDivider = 0x7f0a069e;

      public static final int titleDividerNoCustom = 0x7f0a069f;

      public static final int titleLayout = 0x7f0a06a0;

      public static final int title_part = 0x7f0a06a1;

      public static final int title_template = 0x7f0a06a2;

      public static final int toggle = 0x7f0a06a3;

      public static final int toggleButtonTimeMode = 0x7f0a06a4;

      public static final int toolbar = 0x7f0a06a5;

      public static final int toolbarBottom = 0x7f0a06a6;

      public static final int toolbox_view = 0x7f0a06a7;

      public static final int top = 0x7f0a06a8;

      public static final int topPanel = 0x7f0a06a9;

      public static final int torch = 0x7f0a06aa;

      public static final int touch_outside = 0x7f0a06ab;

      public static final int transitionToEnd = 0x7f0a06ac;

      public static final int transitionToStart = 0x7f0a06ad;

      public static final int transition_current_scene = 0x7f0a06ae;

      public static final int transition_layout_save = 0x7f0a06af;

      public static final int transition_position = 0x7f0a06b0;

      public static final int transition_scene_layoutid_cache = 0x7f0a06b1;

      public static final int transition_transform = 0x7f0a06b2;

      public static final int triangle = 0x7f0a06b3;

      public static final int turn_button = 0x7f0a06b4;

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

      public static final int tv_record_video_timing = 0x7f0a06bf;

      public static final int unchecked = 0x7f0a06c0;

      public static final int uniform = 0x7f0a06c1;

      public static final int unlabeled = 0x7f0a06c2;

      /**
       * Lowercase twin of Up (0x7f0a0030); a view declared with either name is found only by that
       * name.
       */
      public static final int up = 0x7f0a06c3;

      public static final int useLogo = 0x7f0a06c4;

      /**
       * Lowercase twin of Vertical (0x7f0a0031); the two are separate entries.
       */
      public static final int vertical = 0x7f0a06c5;

      public static final int video = 0x7f0a06c6;

      public static final int videoBackground = 0x7f0a06c7;

      public static final int videoContentView = 0x7f0a06c8;

      public static final int videoView = 0x7f0a06c9;

      public static final int video_layout = 0x7f0a06ca;

      /**
       * view1 and view2 come before viewActionBar because digits sort below uppercase letters.
       */
      public static final int view1 = 0x7f0a06cb;

      public static final int view2 = 0x7f0a06cc;

      public static final int viewActionBar = 0x7f0a06cd;

      public static final int viewAdjustLayoutCtrl = 0x7f0a06ce;

      public static final int viewBoard = 0x7f0a06cf;

      public static final int viewCloseBalanceParams = 0x7f0a06d0;

      public static final int viewContainer = 0x7f0a06d1;

      public static final int viewCtrl = 0x7f0a06d2;

      public static final int viewCurGatewayIndicator = 0x7f0a06d3;

      public static final int viewDivide = 0x7f0a06d4;

      public static final int viewDivide1 = 0x7f0a06d5;

      public static final int viewDivide2 = 0x7f0a06d6;

      public static final int viewDrag = 0x7f0a06d7;

      public static final int viewDragSensorPanel = 0x7f0a06d8;

      public static final int viewIndicator = 0x7f0a06d9;

      public static final int viewInfoIndicator = 0x7f0a06da;

      public static final int viewLine = 0x7f0a06db;

      public static final int viewLineLeft = 0x7f0a06dc;

      public static final int viewLineRight = 0x7f0a06dd;

      public static final int viewNeedCollect = 0x7f0a06de;

      public static final int viewPIDAdjustAngle = 0x7f0a06df;

      public static final int viewPIDHelp = 0x7f0a06e0;

      public static final int viewPagerContent = 0x7f0a06e1;

      public static final int viewPagerCtrl = 0x7f0a06e2;

      public static final int viewPagerProducts = 0x7f0a06e3;

      public static final int viewPagerProjects = 0x7f0a06e4;

      public static final int viewRightAction = 0x7f0a06e5;

      public static final int viewSearchSensor = 0x7f0a06e6;

      public static final int viewSearchTags = 0x7f0a06e7;

      public static final int viewSensorType = 0x7f0a06e8;

      public static final int viewShowCollection = 0x7f0a06e9;

      public static final int viewStart = 0x7f0a06ea;

      public static final int viewVideoPlayerBg = 0x7f0a06eb;

      public static final int view_offset_helper = 0x7f0a06ec;

      public static final int view_tree_lifecycle_owner = 0x7f0a06ed;

      public static final int view_tree_saved_state_registry_owner = 0x7f0a06ee;

      public static final int view_tree_view_model_store_owner = 0x7f0a06ef;

      public static final int viewfinderView = 0x7f0a06f0;

      public static final int viewpager = 0x7f0a06f1;

      public static final int virtual_workspace = 0x7f0a06f2;

      public static final int visible = 0x7f0a06f3;

      public static final int visible_removing_fragment_view_tag = 0x7f0a06f4;

      public static final int voiceCtrlButton = 0x7f0a06f5;

      public static final int vp_photos = 0x7f0a06f6;

      public static final int webViewContent = 0x7f0a06f7;

      public static final int webViewHelp = 0x7f0a06f8;

      public static final int webViewMine = 0x7f0a06f9;

      public static final int webViewPreview = 0x7f0a06fa;

      /**
       * webview (0x06fb), webViewContent, webViewHelp, webViewMine, webViewPreview and webviewParent
       * are each distinct. A lookup with "webview" matches only the first, not any of the camel-case
       * ones.
       */
      public static final int webview = 0x7f0a06fb;

      public static final int webviewParent = 0x7f0a06fc;

      public static final int weekGroup = 0x7f0a06fd;

      public static final int weekGroup2 = 0x7f0a06fe;

      /**
       * week_day_1 to week_day_8 are consecutive (0x06ff to 0x0706), so for these eight names
       * week_day_n equals week_day_1 + (n - 1).
       */
      public static final int week_day_1 = 0x7f0a06ff;

      public static final int week_day_2 = 0x7f0a0700;

      public static final int week_day_3 = 0x7f0a0701;

      public static final int week_day_4 = 0x7f0a0702;

      public static final int week_day_5 = 0x7f0a0703;

      public static final int week_day_6 = 0x7f0a0704;

      public static final int week_day_7 = 0x7f0a0705;

      public static final int week_day_8 = 0x7f0a0706;

      public static final int wheelViewHow = 0x7f0a0707;

      /**
       * wheelview1 to wheelview5 are consecutive (0x0708 to 0x070c) and follow wheelViewHow (0x0707),
       * because 'V' sorts below 'v'.
       */
      public static final int wheelview1 = 0x7f0a0708;

      public static final int wheelview2 = 0x7f0a0709;

      public static final int wheelview3 = 0x7f0a070a;

      public static final int wheelview4 = 0x7f0a070b;

      public static final int wheelview5 = 0x7f0a070c;

      public static final int withText = 0x7f0a070d;

      public static final int withinBounds = 0x7f0a070e;

      public static final int workspace = 0x7f0a070f;

      public static final int wrap = 0x7f0a0710;

      public static final int wrap_content = 0x7f0a0711;

      public static final int zero_corner_chip = 0x7f0a0712;

      public static final int zoom = 0x7f0a0713;

      public static final int zoomButtonsOnly = 0x7f0a0714;

      public static final int zoomPinchAndButtons = 0x7f0a0715;

      /**
       * Highest index, 0x0716 = 1814; with ALT at 0 the class holds 1815 ids. Indexes follow name
       * order, so a new name that sorts before an existing one pushes every later index up. Raw values
       * kept outside one build, such as in files, preferences or saved state carried across app
       * updates, can then name a different view.
       */
      public static final int zoomPinchOnly = 0x7f0a0716;

      /**
       * The class holds only constants, so nothing ever needs an instance, and reading a field never
       * creates one. The private constructor blocks construction from outside, and the final class
       * blocks subclassing.
       */
      private id() {}
    }
}
