// Stand-in for the Blockly Android library's resource class: each field points at the app's own
// resource of the same name, which the library's views and dialogs use.
package com.google.blockly.android;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int ledTextView = com.daltavex.bitmaker.R.id.ledTextView;
        public static final int textViewClear = com.daltavex.bitmaker.R.id.textViewClear;
        public static final int textViewInvert = com.daltavex.bitmaker.R.id.textViewInvert;
        public static final int textViewLeft = com.daltavex.bitmaker.R.id.textViewLeft;
        public static final int textViewRight = com.daltavex.bitmaker.R.id.textViewRight;
        public static final int textViewUp = com.daltavex.bitmaker.R.id.textViewUp;
        public static final int textViewDown = com.daltavex.bitmaker.R.id.textViewDown;

        private id() {
        }
    }

    public static final class layout {
        public static final int dialog_input_led_matrix = com.daltavex.bitmaker.R.layout.dialog_input_led_matrix;

        private layout() {
        }
    }

    public static final class string {
        public static final int cancel = com.daltavex.bitmaker.R.string.cancel;
        public static final int ok = com.daltavex.bitmaker.R.string.ok;
        public static final int blockly_add_block = com.daltavex.bitmaker.R.string.blockly_add_block;
        public static final int blockly_delete_block = com.daltavex.bitmaker.R.string.blockly_delete_block;
        public static final int blockly_no_block_fits = com.daltavex.bitmaker.R.string.blockly_no_block_fits;
        public static final int blockly_loading_blocks = com.daltavex.bitmaker.R.string.blockly_loading_blocks;

        private string() {
        }
    }
}
