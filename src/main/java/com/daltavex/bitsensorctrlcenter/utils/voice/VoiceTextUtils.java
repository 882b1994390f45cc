package com.daltavex.bitsensorctrlcenter.utils.voice;

/**
 * Helpers for recognized speech text: Chinese characters and numbers said in Chinese.
 */
public class VoiceTextUtils {

    /**
     * Whether c can be part of a number said in Chinese, as toNumber reads it: a digit (Chinese or
     * Arabic), a unit (十百千万亿) or the decimal point. The voice commands collect their argument
     * from the end of what was said while this holds.
     */
    public static boolean isChineseChar(char c) {
        return (c >= '0' && c <= '9') || c == '.' || c == '点' || digitOf(c) >= 0 || unitOf(c) > 0;
    }

    private static int digitOf(char c) {
        switch (c) {
            case '零': return 0;
            case '一': case '幺': return 1;
            case '二': case '两': return 2;
            case '三': return 3;
            case '四': return 4;
            case '五': return 5;
            case '六': return 6;
            case '七': return 7;
            case '八': return 8;
            case '九': return 9;
            default: return -1;
        }
    }

    private static long unitOf(char c) {
        switch (c) {
            case '十': return 10;
            case '百': return 100;
            case '千': return 1000;
            case '万': return 10000;
            case '亿': return 100000000L;
            default: return -1;
        }
    }

    /**
     * Reads a number said in Chinese, such as "三十五" (35), "负十二" (-12), "一百零八" (108) or
     * "三点五" (3.5); Arabic digits may stand in for the Chinese ones. Returns an Integer, a Long or,
     * with a decimal point, a Double. Throws NumberFormatException for any other character.
     */
    public static Number toNumber(String text) {
        String s = text.trim();
        boolean negative = false;
        if (s.startsWith("负") || s.startsWith("-")) {
            negative = true;
            s = s.substring(1);
        }
        String fraction = null;
        int point = s.indexOf('点');
        if (point < 0) {
            point = s.indexOf('.');
        }
        if (point >= 0) {
            fraction = s.substring(point + 1);
            s = s.substring(0, point);
        }
        if (s.isEmpty() && fraction == null) {
            throw new NumberFormatException(text);
        }
        long yi = 0;         // everything up to the last 亿
        long wan = 0;        // the part counted in 万 since then
        long section = 0;    // the part below 万
        long digit = -1;     // digit waiting for its unit
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int d = c >= '0' && c <= '9' ? c - '0' : digitOf(c);
            if (d >= 0) {
                // Digits in a row without units are read place by place ("一二三" is 123).
                digit = digit < 0 ? d : digit * 10 + d;
                continue;
            }
            long unit = unitOf(c);
            if (unit < 0) {
                throw new NumberFormatException(text);
            }
            if (unit == 100000000L) {
                yi = (yi + wan + section + Math.max(digit, 0)) * unit;
                wan = 0;
                section = 0;
            } else if (unit == 10000) {
                wan = (section + Math.max(digit, 0)) * unit;
                section = 0;
            } else {
                // "十五" means 15: a unit with no digit before it counts once.
                section += (digit < 0 ? 1 : digit) * unit;
            }
            digit = -1;
        }
        long whole = yi + wan + section + Math.max(digit, 0);
        if (fraction != null) {
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < fraction.length(); i++) {
                char c = fraction.charAt(i);
                int d = c >= '0' && c <= '9' ? c - '0' : digitOf(c);
                if (d < 0) {
                    throw new NumberFormatException(text);
                }
                digits.append(d);
            }
            double value = Double.parseDouble(whole + "." + (digits.length() == 0 ? "0" : digits));
            return negative ? -value : value;
        }
        long value = negative ? -whole : whole;
        if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            return (int) value;
        }
        return value;
    }
}
