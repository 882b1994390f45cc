/*
 * Turns a string into a monochrome dot matrix of 16-dot-high glyphs read from bitmap font files in
 * the app's assets. loadGlyphs picks a font for each character and returns one byte array per
 * glyph: 16 bytes for a glyph 8 dots wide, or 32 bytes for one 16 dots wide. expandMatrix then
 * lays those arrays left to right into a boolean grid and scales each dot to a square block.
 * buildDotMatrix chains the two at scale 1.
 */
package com.daltavex.bitcore.ui;

import android.content.Context;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.ArrayList;

public class FontDotMatrix {

    /**
     * Characters that are neither Latin nor in the CJK-style blocks, and glyphs whose font read
     * fails, are dropped, so the list can be shorter than the text.
     */
    public static ArrayList<byte[]> loadGlyphs(Context context, String text) {
        ArrayList<byte[]> glyphList = new ArrayList<>();
        char[] chars = text.toCharArray();

        // "0b" followed only by '0'/'1' is drawn with the binary digit font
        boolean binaryOnly = text.startsWith("0b");
        // A bare "0b" leaves the flag true with no digits to check, so the result is an empty
        // list.
        if (binaryOnly) {
            for (int i = 2; i < chars.length; i++) {
                if (chars[i] != '0' && chars[i] != '1') {
                    binaryOnly = false;
                    break;
                }
            }
        }

        if (binaryOnly) {
            // Starts at 2 to skip the prefix, so "0b101" yields three glyphs.
            for (int i = 2; i < chars.length; i++) {
                byte[] glyph = loadBinaryDigitGlyph(context, chars[i]);
                if (glyph != null) {
                    glyphList.add(glyph);
                }
            }
        } else {
            for (char ch : chars) {
                if (isLatinChar(ch)) {
                    byte[] glyph = loadAsciiGlyph(context, ch);
                    if (glyph != null) {
                        glyphList.add(glyph);
                    }
                } else if (isCjkChar(ch)) {
                    try {
                        byte[] bytes = String.valueOf(ch).getBytes("GB2312");
                        // Only a two-byte encoding can be turned into a font position, so shorter
                        // results are skipped.
                        if (bytes.length < 2) {
                            continue;
                        }
                        // Java bytes are signed, so 256 is added to negative values to get 0..255;
                        // for example, -80 becomes 176.
                        int first = bytes[0] < 0 ? bytes[0] + 256 : bytes[0];
                        int second = bytes[1] < 0 ? bytes[1] + 256 : bytes[1];
                        byte[] glyph = loadHzkGlyph(context, first, second);
                        if (glyph != null) {
                            glyphList.add(glyph);
                        }
                    } catch (UnsupportedEncodingException e) {
                        // On failure this character is skipped and the loop goes on to the next
                        // one.
                        e.printStackTrace();
                    }
                }
            }
        }
        return glyphList;
    }

    public static boolean[][] buildDotMatrix(String text, Context context) {
        return expandMatrix(loadGlyphs(context, text), 1);
    }

    /**
     * Width is the sum of glyph.length / 2 (8 dots per 16-byte glyph, 16 per 32-byte glyph) times
     * pixelFactor, and height is 16 times pixelFactor. With pixelFactor 2 and glyphs of 16 and 32
     * bytes, the grid is 32 rows by 48 columns.
     */
    public static boolean[][] expandMatrix(ArrayList<byte[]> glyphList, int pixelFactor) {
        int totalWidth = 0;
        for (byte[] glyph : glyphList) {
            totalWidth += glyph.length / 2;
        }
        // An empty list still yields a blank square of 16 by 16 dots, scaled by pixelFactor,
        // rather than an array with no columns.
        if (totalWidth == 0) {
            return (boolean[][]) Array.newInstance(boolean.class, 16 * pixelFactor, 16 * pixelFactor);
        }

        int height = 16 * pixelFactor;
        int width = totalWidth * pixelFactor;
        boolean[][] matrix = (boolean[][]) Array.newInstance(boolean.class, height, width);

        for (int i = 0; i < glyphList.size(); i++) {
            byte[] glyph = glyphList.get(i);
            for (int y = 0; y < 16; y++) {
                // Each glyph stores its 16 rows one after another: one byte per row for 16-byte
                // glyphs and two bytes per row for 32-byte glyphs.
                int bytesPerRow = glyph.length / 16;
                for (int bx = 0; bx < bytesPerRow; bx++) {
                    int byteIndex = y * bytesPerRow + bx;
                    byte b = glyph[byteIndex];
                    for (int bit = 0; bit < 8; bit++) {
                        int offset = 0;
                        // A glyph's left edge is the total dot width of all earlier glyphs. In the
                        // example above, the second glyph starts at dot 8, which is column 16
                        // after scaling.
                        for (int j = 0; j < i; j++) {
                            offset += glyphList.get(j).length / 16 * 8;
                        }
                        int x = (offset + bx * 8 + bit) * pixelFactor;
                        // Bit 7 is the leftmost dot of each byte.
                        if (((b >> (7 - bit)) & 1) == 1) {
                            for (int dy = 0; dy < pixelFactor; dy++) {
                                for (int dx = 0; dx < pixelFactor; dx++) {
                                    matrix[y * pixelFactor + dy][x + dx] = true;
                                }
                            }
                        } else {
                            for (int dy = 0; dy < pixelFactor; dy++) {
                                for (int dx = 0; dx < pixelFactor; dx++) {
                                    matrix[y * pixelFactor + dy][x + dx] = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return matrix;
    }

    private static boolean isLatinChar(char ch) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
        return block == Character.UnicodeBlock.BASIC_LATIN
                || block == Character.UnicodeBlock.LATIN_1_SUPPLEMENT;
    }

    private static boolean isCjkChar(char ch) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || block == Character.UnicodeBlock.GENERAL_PUNCTUATION;
    }

    private static byte[] loadAsciiGlyph(Context context, char ch) {
        byte[] glyph = null;
        try {
            InputStream inputStream = context.getResources().getAssets().open("fonts/ASC16");
            // Glyphs are 16 bytes each and indexed by character code, so 'A' (65) starts at byte
            // 1040.
            inputStream.skip(ch * 16);
            glyph = new byte[16];
            inputStream.read(glyph);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return glyph;
    }

    private static byte[] loadBinaryDigitGlyph(Context context, char digit) {
        byte[] glyph = null;
        try {
            InputStream inputStream = context.getResources().getAssets().open("fonts/BIN16");
            // '0' reads the first 16 bytes of the file and '1' reads the next 16.
            inputStream.skip((digit - '0') * 16);
            glyph = new byte[16];
            inputStream.read(glyph);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return glyph;
    }

    private static byte[] loadHzkGlyph(Context context, int high, int low) {
        // GB2312 zone/position numbers, 94 glyphs of 32 bytes per zone
        int row = high - 160;
        int col = low - 160;
        byte[] glyph = null;
        try {
            InputStream inputStream = context.getResources().getAssets().open("fonts/HZK16");
            // With lead byte 176 and trail byte 161, row is 16 and col is 1, so the skip is (15 *
            // 94 + 0) * 32 = 45120 bytes. The 94L keeps the product in long arithmetic.
            inputStream.skip((((row - 1) * 94L) + (col - 1)) * 32);
            glyph = new byte[32];
            inputStream.read(glyph, 0, 32);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return glyph;
    }
}
