// Stand-in for the Doodle library's resource class: each field points at the app's own resource
// of the same name, used by the doodle dialogs (doodle.dialog.DoodleDialogs).
package cn.hzw.doodle;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int dialog_bg = com.daltavex.bitmaker.R.id.dialog_bg;
        public static final int dialog_title = com.daltavex.bitmaker.R.id.dialog_title;
        public static final int dialog_list_title_divider = com.daltavex.bitmaker.R.id.dialog_list_title_divider;
        public static final int dialog_enter_msg = com.daltavex.bitmaker.R.id.dialog_enter_msg;
        public static final int dialog_enter_btn_01 = com.daltavex.bitmaker.R.id.dialog_enter_btn_01;
        public static final int dialog_enter_btn_02 = com.daltavex.bitmaker.R.id.dialog_enter_btn_02;
        public static final int doodle_selectable_edit = com.daltavex.bitmaker.R.id.doodle_selectable_edit;
        public static final int doodle_text_cancel_btn = com.daltavex.bitmaker.R.id.doodle_text_cancel_btn;
        public static final int doodle_text_enter_btn = com.daltavex.bitmaker.R.id.doodle_text_enter_btn;
        public static final int doodle_image_selector_container = com.daltavex.bitmaker.R.id.doodle_image_selector_container;

        private id() {
        }
    }

    public static final class layout {
        public static final int doodle_dialog = com.daltavex.bitmaker.R.layout.doodle_dialog;
        public static final int doodle_create_text = com.daltavex.bitmaker.R.layout.doodle_create_text;
        public static final int doodle_create_bitmap = com.daltavex.bitmaker.R.layout.doodle_create_bitmap;

        private layout() {
        }
    }

    public static final class string {
        public static final int doodle_cancel = com.daltavex.bitmaker.R.string.doodle_cancel;
        public static final int doodle_enter = com.daltavex.bitmaker.R.string.doodle_enter;

        private string() {
        }
    }
}
