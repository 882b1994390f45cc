// Stand-in for the Blockly Android library's BlocklySerializerException: thrown when a workspace
// cannot be written as Blockly XML.
package com.google.blockly.model;

public class BlocklySerializerException extends Exception {
    public BlocklySerializerException(String message, Throwable cause) {
        super(message, cause);
    }
}
