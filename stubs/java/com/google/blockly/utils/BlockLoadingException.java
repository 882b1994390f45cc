// Stand-in for the Blockly Android library's BlockLoadingException: thrown when a block definition,
// a toolbox or a saved workspace cannot be turned into blocks.
package com.google.blockly.utils;

public class BlockLoadingException extends Exception {
    public BlockLoadingException(String message) {
        super(message);
    }

    public BlockLoadingException(String message, Throwable cause) {
        super(message, cause);
    }

    public BlockLoadingException(Throwable cause) {
        super(cause);
    }
}
