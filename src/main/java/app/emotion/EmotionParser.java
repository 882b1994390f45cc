/*
 * Converts between plain text carrying bracketed markers such as [i3] and HTML or Spanned text.
 * parseEmotions turns markers into img tags and renders them through EmotionImageGetter, which
 * resolves icons from the static code-to-drawable table. toHtml does the same for editing and also
 * expands link and video markers. toEmotionText walks the spans of rendered text and writes the
 * markers back, so content can round-trip. The encoding paths escape ordinary text with
 * TextUtils.htmlEncode, unless escape is false, and turn newlines into <br>.
 */
package app.emotion;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.utils.ui.emotion.TextViewImageGetter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmotionParser {
	/**
	 * Table keyed by codes such as "i6"; every key here starts with i, so q and n codes look up
	 * null. LinkedHashMap keeps insertion order.
	 */
	private static Map<String, Integer> emotionIcons = new LinkedHashMap<String, Integer>();

	static {

		emotionIcons.put("i6", R.drawable.emotion_acc);//加速度
		emotionIcons.put("i7", R.drawable.emotion_atmos);
		emotionIcons.put("i8", R.drawable.emotion_button);
		emotionIcons.put("i9", R.drawable.emotion_ch2o);
		emotionIcons.put("i10", R.drawable.emotion_co2);
		emotionIcons.put("i11", R.drawable.emotion_dirty);
		emotionIcons.put("i12", R.drawable.emotion_dl);
		emotionIcons.put("i13", R.drawable.emotion_dt);
		emotionIcons.put("i2", R.drawable.emotion_fan);
		emotionIcons.put("i14", R.drawable.emotion_finger);
		emotionIcons.put("i3", R.drawable.emotion_fire);
		emotionIcons.put("i15", R.drawable.emotion_gr);
		emotionIcons.put("i4", R.drawable.emotion_heart);
		emotionIcons.put("i16", R.drawable.emotion_ir);
		emotionIcons.put("i17", R.drawable.emotion_irt);
		emotionIcons.put("i18", R.drawable.emotion_led2d);
		emotionIcons.put("i19", R.drawable.emotion_mag);
		emotionIcons.put("i20", R.drawable.emotion_man);
		emotionIcons.put("i1", R.drawable.emotion_motor);
		emotionIcons.put("i21", R.drawable.emotion_o2);
		emotionIcons.put("i22", R.drawable.emotion_ori);
		emotionIcons.put("i23", R.drawable.emotion_pm25);
		emotionIcons.put("i5", R.drawable.emotion_rfid);
		emotionIcons.put("i24", R.drawable.emotion_smoke);
		emotionIcons.put("i25", R.drawable.emotion_sound);
		emotionIcons.put("i26", R.drawable.emotion_switch);
		emotionIcons.put("i27", R.drawable.emotion_trace);
		emotionIcons.put("i28", R.drawable.emotion_trh);
		emotionIcons.put("i29", R.drawable.emotion_ultra);  //超音波
		emotionIcons.put("i30", R.drawable.emotion_uv);
		emotionIcons.put("i31", R.drawable.emotion_weight);
		emotionIcons.put("i32", R.drawable.emotion_ws);
		emotionIcons.put("i33", R.drawable.emotion_res);
		emotionIcons.put("i34", R.drawable.emotion_t2);
		emotionIcons.put("i35", R.drawable.emotion_geiger);  //盖革管


	}

	/**
	 * Same as the four-argument form with escape true, so the input is treated as plain text and
	 * its HTML characters are encoded.
	 */
	public static Spanned parseEmotions(Context context, CharSequence input,
			float scale) {
		return parseEmotions(context, input, scale, true);
	}

	/**
	 * With escape false the input is markup already (a sensor field's bold label and value), so
	 * only the codes are replaced and the tags stay tags.
	 */
	public static Spanned parseEmotions(Context context, CharSequence input,
			float scale, boolean escape) {
		SpannableString spannableString = new SpannableString(input);

		// Matches i, q or n followed by digits inside brackets, with spaces allowed on both sides;
		// for example, "[ i12 ]" yields the code "i12" after the brackets are stripped and the
		// result is trimmed.
		Pattern pattern = Pattern.compile("\\[\\s*[iqn]([0-9])+\\s*\\]");
		Matcher matcher = pattern.matcher(spannableString);

		StringBuffer sb = new StringBuffer(100);
		// last marks the end of the previous replaced marker; the text from last up to each match
		// start is copied before that marker's img tag.
		int last = 0;
		while (matcher.find()) {
			String text = matcher.group();// 返回由以前匹配操作所匹配的输入子序列，去掉方括号
			text = text.substring(1, text.length() - 1).trim();

			if (isEmotionCode(text)) {
				sb.append(escape ? encodeRange(spannableString, last, matcher.start()) : spannableString.subSequence(last, matcher.start()));
				last = matcher.end();
				sb.append("<img src='" + TextUtils.htmlEncode(text) + "' />");
			}
		}
		// The tail after the final marker is appended; with no markers this is the whole input.
		sb.append(escape ? encodeRange(spannableString, last, spannableString.length()) : spannableString.subSequence(last, spannableString.length()));

		String s = sb.toString();
		// Runs after escaping, so the inserted <br> tags are not encoded and line breaks survive
		// HTML parsing.
		s = s.replace("\n", "<br>");

		return Html.fromHtml(s, new EmotionImageGetter(context, scale), null);
	}

	/**
	 * Expands the markers with toHtml, so link and video markers are handled too, and resolves
	 * images with TextViewImageGetter for targetView.
	 */
	public static Spanned toSpannedForView(CharSequence s, TextView targetView) {
		return Html.fromHtml(EmotionParser.toHtml(s),
				new TextViewImageGetter(targetView, targetView.getContext()),
				null);
	}

	/**
	 * Returns null for any code not in the table.
	 */
	public static Integer getIconRes(String key) {
		return emotionIcons.get(key);
	}

	private static String encodeRange(CharSequence input, int start, int end) {
		return TextUtils.htmlEncode(input.subSequence(start, end).toString());
	}

	/**
	 * Accepts codes of two or more characters that start with i, q, h or n; because the final ||
	 * sits outside the length check, a vu: prefix passes at any length. For example, "i" fails and
	 * "h1" passes.
	 */
	public static boolean isEmotionCode(String code) {
		return (code.length() > 1)&&(code.startsWith("i") || code.startsWith("q") || code.startsWith("h")||code.startsWith("n")) || code.startsWith("vu:");
	}

	/**
	 * Spanned转换成带表情符号标记的内容
	 */
	public static String toEmotionText(Spanned spanned) {
		int length = spanned.length();
		int i = 0;
		int nextSpanTransition;

		StringBuilder sb = new StringBuilder("");
		// Walks the text run by run: nextSpanTransition gives the end of the stretch where the set
		// of CharacterStyle spans is unchanged, and i jumps there.
		while (i < length) {
			nextSpanTransition = spanned
					.nextSpanTransition(i, length, CharacterStyle.class);
			CharacterStyle[] characterStyles = spanned.getSpans(i,
					nextSpanTransition, CharacterStyle.class);
			// In a styled run, ImageSpan and URLSpan write a bracketed marker in place of the run's
			// characters; under other styles the characters are copied.
			if (characterStyles.length > 0) {
				boolean marked = false;
				for (CharacterStyle characterStyle : characterStyles) {
					if (characterStyle instanceof ImageSpan) {
						// For example, an icon rendered from "[i3]" carries the source "i3" and is
						// written back as "[i3]"; a run carrying both span kinds writes both
						// markers.
						sb.append("[").append(((ImageSpan) characterStyle).getSource()).append("]");
						marked = true;
					}else if (characterStyle instanceof URLSpan) {
						// A link produced by toHtml becomes "[address]" here, which toHtml's h
						// branch matches again.
						sb.append("[").append(((URLSpan) characterStyle).getURL()).append("]");
						marked = true;
					}
				}
				if (!marked) {
					sb.append(spanned.subSequence(i, nextSpanTransition));
				}
			} else {
				sb.append(spanned.subSequence(i, nextSpanTransition));
			}
			i = nextSpanTransition;
		}

		String s = sb.toString();
		// Any literal <br> left in the text becomes a newline, the reverse of the encoding paths.
		s = s.replace("<br>", "\n");

		return s;
	}

	/**
	 * 带表情符号标记的内容转换成HTML
	 */
	public static String toHtml(CharSequence input) {

		// There are three alternatives. The first is i, q or n plus digits, with no space allowed
		// before the closing bracket. The second is h followed by non-blank characters, such as a
		// web address. The third is vu: followed by non-blank text.
		Pattern pattern = Pattern
				.compile("\\[\\s*[iqn]([0-9])+\\]|\\[\\s*[h]([^\\s^\\]])+\\s*\\]|\\[vu:[^\\s]*\\]");
		SpannableString spannableString = new SpannableString(input);
		Matcher matcher = pattern.matcher(spannableString);

		StringBuffer sb = new StringBuffer(100);
		int last = 0;
		while (matcher.find()) {
			String text = matcher.group();// 返回由以前匹配操作所匹配的输入子序列，去掉方括号
			text = text.substring(1, text.length() - 1).trim();

			if (isEmotionCode(text)) {
				sb.append(encodeRange(spannableString, last, matcher.start()));
				last = matcher.end();

				// For h markers, image files become inline img tags; any other address becomes a
				// link whose visible text is a fixed label, padded with spaces.
				if (text.startsWith("h")) { // 链接

					if(AppConfig.isImageFile(text)){ // 图片
						sb.append("<img src='" + TextUtils.htmlEncode(text) + "' />");
						continue;
					}

					sb.append(" <a href='" + TextUtils.htmlEncode(text) + "'>"
									+ "[点击打开链接]" + "</a> ");
					continue;
				}

				// A vu: marker becomes grey placeholder text showing the ID after the prefix; for
				// example, "vu:42" shows ID 42.
				if (text.startsWith("vu:")) { // 比特视频
					sb.append("<font color=#AAAAAA>"
									+ "["
									+ "比特视频(ID:"
									+ TextUtils.htmlEncode(text.substring(3))+")"
									+ "发布后可见"
									+ "]</font>");

					continue;
				}

				// The remaining i, q and n codes become img tags, resolved later by whatever
				// ImageGetter the caller passes to Html.fromHtml.
				sb.append("<img src='" + TextUtils.htmlEncode(text) + "' />");
			}
		}

		sb.append(encodeRange(spannableString, last, spannableString.length()));

		return sb.toString().replace("\n", "<br>");// 换行转为<br>标记
	}

}
