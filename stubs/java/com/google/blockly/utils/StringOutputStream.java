// Stand-in for the Blockly Android library's StringOutputStream: an output stream whose bytes are
// read back as UTF-8 text, used to serialize a workspace into a string.
package com.google.blockly.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class StringOutputStream extends ByteArrayOutputStream {
    @Override
    public synchronized String toString() {
        return new String(toByteArray(), StandardCharsets.UTF_8);
    }
}
