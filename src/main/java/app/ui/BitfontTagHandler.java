/*
 * Turns a custom markup tag into text spans while Html.fromHtml parses text, and also applies the
 * same size, type and color attributes straight to a TextView or into a small style holder.
 * handleTag sends opening tags of the configured name to openTag, which records the current output
 * length on a stack and copies the tag's attributes into a shared map; closeTag pops that start
 * index and spans from it to the current end. The attribute map is overwritten at every opening
 * tag, so an inner tag's attributes replace the outer one's before the outer tag closes. Size
 * strings go through parseSize, which reads sp, dp or px suffixes and treats a bare number as sp.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Stack;

import app.util.DisplayUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.xml.sax.XMLReader;

public class BitfontTagHandler implements Html.TagHandler {

    /**
     * Compared case-insensitively in handleTag; tags with any other name pass through untouched.
     */
    private final String tagName;
    /**
     * Held weakly so the handler does not keep the context alive; once it is cleared, closeTag
     * applies no spans.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Output length at each open tag, so nested opens and closes pair up last-in first-out;
     * created on the first matching open tag.
     */
    private Stack<Integer> tagStack = null;

    /**
     * Attributes of the most recently opened tag, refilled by readAttributes and read by closeTag.
     */
    final HashMap<String, String> attributes = new HashMap<>();

    public BitfontTagHandler(Context context, String tag) {
        contextRef = new WeakReference<>(context);
        tagName = tag;
    }

    // Reads the attributes of the tag being opened from the parser's internal fields via reflection.
    private void readAttributes(XMLReader reader) {
        // Clearing first means any failed lookup below leaves the map empty rather than holding
        // the previous tag's values.
        attributes.clear();

        try {
            // Walks the parser's private fields theNewElement, then theAtts, then its data and
            // length; a missing field throws and is swallowed, and a null stops the read.
            java.lang.reflect.Field elementField = reader.getClass().getDeclaredField("theNewElement");
            elementField.setAccessible(true);
            Object element = elementField.get(reader);
            if (element == null) {
                return;
            }

            java.lang.reflect.Field attsField = element.getClass().getDeclaredField("theAtts");
            attsField.setAccessible(true);
            Object atts = attsField.get(element);
            if (atts == null) {
                return;
            }

            java.lang.reflect.Field dataField = atts.getClass().getDeclaredField("data");
            dataField.setAccessible(true);
            String[] data = (String[])dataField.get(atts);
            if (data == null) {
                return;
            }


            java.lang.reflect.Field lengthField = atts.getClass().getDeclaredField("length");
            lengthField.setAccessible(true);
            Object length = lengthField.get(atts);
            if (length == null) {
                return;
            }

            int len = (Integer)length;

            // The data array holds five strings per attribute, with slot 1 used as the key and
            // slot 4 as the value; two attributes read indexes 1 and 4, then 6 and 9.
            for (int i = 0; i < len; i++) {
                attributes.put(data[i*5+1], data[i*5+4]);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Returns null unless the string starts with "<bitfont" exactly, with no trimming. type stays
     * -1 when absent or not an integer, and hasColor is set as soon as a non-empty color attribute
     * is seen, before it is parsed.
     */
    public static BitfontStyle parseBitfont(Context context, String style) {
        BitfontStyle ret = null;
        if (style.startsWith("<bitfont")) {
            ret = new BitfontStyle();
            Document doc = Jsoup.parse(style);
            Element elem = doc.getElementsByTag("bitfont").get(0);
            parseSize(context, elem.attr("size"));
            ret.hasColor = false;
            ret.type = -1;
            try {
                String strType = elem.attr("type");
                if (strType.length() > 0) {
                    ret.type = Integer.parseInt(strType);
                }
            } catch (Exception e) {
            }

            try {
                String strColor = elem.attr("color");
                if (strColor.length() > 0) {
                    ret.hasColor = true;
                    ret.color = Color.parseColor(strColor);
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }


    /**
     * Returns a pixel size, or 0 for null, empty or unparsable input: "12sp" and "12" both go
     * through spToPx, "20dp" through dpToPx, "10.7px" is truncated to 10, and "abc" gives 0.
     */
    public static int parseSize(Context context, String strSize) {
        int size = 0;
        try {
            if (!TextUtils.isEmpty(strSize)) {
                if (strSize.endsWith("sp")) {
                    size = DisplayUtils.spToPx(context, Float.parseFloat(strSize.substring(0, strSize.length() - 2)));
                } else if (strSize.endsWith("dp")) {
                    size = DisplayUtils.dpToPx(context, Float.parseFloat(strSize.substring(0, strSize.length() - 2)));
                } else if (strSize.endsWith("px")) {
                    size = (int) Float.parseFloat(strSize.substring(0, strSize.length() - 2));
                } else {
                    size = DisplayUtils.spToPx(context, Float.parseFloat(strSize));
                }
            }
        } catch (Exception e) {
        }
        return size;
    }


    /**
     * Trims before checking the prefix, unlike parseBitfont. Type and color share one try block,
     * so a non-numeric type also skips the color.
     */
    public static void applyBitfont(TextView textView, String style) {
        if (style.trim().startsWith("<bitfont")) {
            Document doc = Jsoup.parse(style);
            Element elem = doc.getElementsByTag("bitfont").get(0);
            String strSize = elem.attr("size");
            int size = parseSize(textView.getContext(), strSize);
            // A size of 0 means missing or invalid, so the view keeps its current text size.
            if (size > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
            try {
                String strType = elem.attr("type");
                if (strType.length() > 0) {
                    int type = Integer.parseInt(strType);
                    textView.setTypeface(FontCache.getTypeface(type, textView.getContext()));
                }

                String strColor = elem.attr("color");
                if (strColor.length() > 0) {
                    int color = Color.parseColor(strColor);
                    textView.setTextColor(color);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Pops the start index pushed by the matching openTag; if no text was added inside the tag the
     * range is empty and no span is set.
     */
    public void closeTag(String tag, Editable output) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        int startIdx = tagStack.pop();
        int len = output.length();
        if (len == startIdx) {
            return;
        }

        String strColor = attributes.get("color");
        String strSize = attributes.get("size");

        String strType = attributes.get("type");

        // A non-numeric type is skipped, while color and size still apply.
        if (strType != null) {
            try {
                int type = Integer.parseInt(strType);
                Typeface typeface = FontCache.getTypeface(type, context);
                output.setSpan(new android.text.style.TypefaceSpan(typeface), startIdx, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (NumberFormatException e) {
            }
        }

        // Each span is EXCLUSIVE_EXCLUSIVE, so text later inserted at either edge of the range
        // does not take on the style.
        if (!TextUtils.isEmpty(strColor)) {
            try {
                int color = Color.parseColor(strColor);
                output.setSpan(new ForegroundColorSpan(color), startIdx, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IllegalArgumentException e) {
            }
        }
        // parseSize returns 0 for a missing size, so no size span is added then.
        int size = parseSize(context, strSize);
        if (size > 0) {
            output.setSpan(new AbsoluteSizeSpan(size), startIdx, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }


    /**
     * The current length becomes the span start, so everything appended until the matching close
     * is covered.
     */
    public void openTag(String tag, Editable output, XMLReader xmlReader) {
        tagStack.push(output.length());

        readAttributes(xmlReader);
    }

    @Override
    public void handleTag(boolean b, String tag, Editable editable, XMLReader xmlReader) {
        // b is true for an opening tag and false for a closing one.
        if (tag.equalsIgnoreCase(tagName)) {
            if (b) {
                if (tagStack == null) {
                    tagStack = new Stack<>();
                }
                openTag(tag, editable, xmlReader);
            } else {
                closeTag(tag, editable);
            }
        }
    }

    /**
     * type is -1 when none was given, and color is meaningful only when hasColor is true.
     */
    public static class BitfontStyle {
        public int type;
        public int color;

        public boolean hasColor;
    }
}
