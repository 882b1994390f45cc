/*
 * Describes one displayable field: a type code, sort order, label, unit and display flags, plus a
 * formatValue hook that turns a raw value into text. Each rendering method calls formatValue,
 * substitutes "--" for null and appends the unit. They differ only in output form: Html spans,
 * emotion-parsed spans via EmotionParser, or plain text. Subclasses override formatValue alone to
 * change how values read while reusing this assembly.
 */
package view;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import app.block.pin.ModuleFactory;
import app.device2.BitFrameDecoder;
import app.emotion.EmotionParser;

import java.io.Serializable;

public abstract class Field2 implements Serializable {
    protected String prefix = "";
    protected String suffix = "";
    protected int type;
    protected int order;
    /**
     * May hold HTML markup; the rich-text renderers show it in bold.
     */
    protected String label;// 字段标签
    /**
     * Tag-free label used by toPlainText; the constructor sets both label fields from the same
     * argument, so they differ only after setLabel.
     */
    protected String shortLabel;// 字段短标签
    protected String unit;// 字段单位
    /**
     * -1 means no unit name; getUnitName returns an empty string for it.
     */
    protected int unitIndex = -1;
    private boolean hidden = false;
    protected int uiType;// 所在视图类型

    public Field2(int type, int order, String shortLabel, String unit) {
        this.type = type;
        this.order = order;
        this.unit = unit;
        this.shortLabel = shortLabel;
        this.label = shortLabel;
    }

    /**
     * Removes anything between < and >, e.g. "<b>T</b>" becomes "T". Entities such as &amp; are
     * left as they are.
     */
    public static String stripTags(String html) {
        return html.replaceAll("<[^>]+>", "");
    }

    public Field2 hide() {
        this.hidden = false;
        return this;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getShortLabel() {
        return shortLabel;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * 返回字段类型
     */
    public int getType() {
        return type;
    }

    public String getSuffix() {
        return suffix;
    }

    public int getOrder() {
        return order;
    }

    public int getUnitIndex() {
        return unitIndex;
    }

    /**
     * 返回单位名称
     */
    public String getUnitName() {
        String[] names = ModuleFactory.typeNames;
        String unitName = "";
        // Any index outside ModuleFactory.typeNames, including the default -1, yields an empty
        // string instead of throwing.
        if(unitIndex >=0&& unitIndex<names.length){
            unitName =names[unitIndex];
        }
        return unitName;
    }

    public String getUnit() {
        return unit;
    }


    public Spanned toSpanned(Context context, float fontScale) {
        // Renders only the bold label, without any value or unit.
        return EmotionParser.parseEmotions(context, "<b>" + label + "</b>", fontScale, false);
    }

    public void setPrefix(String symbol) {
        prefix = symbol;
    }


    public Field2 setLabel(String label) {
        this.label = label;
        // Keeps shortLabel in step with the new label, minus any markup, for toPlainText.
        this.shortLabel = stripTags(label);
        return this;
    }

    public Field2 setUiType(int uiType) {
        this.uiType = uiType;
        return this;
    }

    public Field2 show() {
        this.hidden = true;
        return this;
    }

    public void setSuffix(String symbol) {
        suffix = symbol;
    }

    public Field2 setUnitIndex(int unitIndex) {
        this.unitIndex = unitIndex;
        return this;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Spanned toHtml(BitFrameDecoder bitFrameDecoder, Object value) {
        String valueStr = formatValue(bitFrameDecoder, value);
        if (valueStr == null) {
            valueStr = "--";
        }
        // The label is followed by a full-width colon; label "Speed", value 12 and unit "km/h"
        // give "<b>Speed：</b>12km/h".
        return Html.fromHtml("<b>" + label + "：</b>" + valueStr + unit);
    }

    public Spanned toSpannedWithContext(BitFrameDecoder bitFrameDecoder, Object value, Context context, float fontScale) {
        String valueStr = formatValue(bitFrameDecoder, value);
        if (valueStr == null) {
            valueStr = "--";
        }
        return EmotionParser.parseEmotions(context, "<b>" + label + "：</b>" + valueStr + unit, fontScale, false);
    }

    public String toPlainText(BitFrameDecoder bitFrameDecoder, Object value) {
        String valueStr = formatValue(bitFrameDecoder, value);
        if (valueStr == null) {
            valueStr = "--";
        }
        // Uses shortLabel so no HTML tags reach the plain string.
        return shortLabel + "：" + valueStr + unit;
    }


    public Spanned toSpannedValue(BitFrameDecoder bitFrameDecoder, Object value, Context context, float fontScale) {
        String valueStr = formatValue(bitFrameDecoder, value);
        if (valueStr == null) {
            valueStr = "--";
        }
        // Omits the label and returns only the value and unit.
        return EmotionParser.parseEmotions(context, valueStr + unit, fontScale, false);
    }

    public String formatValue(BitFrameDecoder bitFrameDecoder, Object value) {
        if (value != null) {
            // Any non-null value uses its toString; null is passed back for the callers above to
            // show as "--".
            return value.toString();
        }
        return null;
    }

}
