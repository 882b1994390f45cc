/*
 * Html.ImageGetter that turns an emotion code found in an img source into a square icon drawable
 * sized from scale, or returns null when the code has no icon.
 */
package app.emotion;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import app.util.AppUtils2;

public class EmotionImageGetter implements Html.ImageGetter {

	private Context context;
	private float scale;

	public EmotionImageGetter(Context context, float scale) {
		this.context = context;
		this.scale = scale;
	}

	@Override
	public Drawable getDrawable(String source) {
		source = source != null ? source.trim() : source;

		Drawable drawable = null;

		// The source is trimmed first, so " i3 " resolves like "i3"; only i and q codes are looked
		// up, and any other source gives null.
		if (source != null && (source.startsWith("i") || source.startsWith("q"))) {
			Integer res = EmotionParser.getIconRes(source);

			if (res != null) {
				drawable = AppUtils2.getDrawableSafe(context, res);

				// The side is 1.2 times scale truncated to int; for example, scale 20 gives 24 by
				// 24 bounds.
				if (drawable != null)
					drawable.setBounds(0, 0, (int) (1.2 * scale),
							(int) (1.2 * scale));
			}
		}
		return drawable;
	}
}
