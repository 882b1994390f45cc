/*
 * Maps a numeric font type to a Typeface: type 1 loads a bundled font resource and every other
 * type gives Typeface.DEFAULT. Loaded fonts are kept in a static map keyed by the resource id as a
 * string, so each resource is normally loaded once per process and shared across callers.
 */
package app.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.daltavex.bitmaker.R;

import java.util.HashMap;

import androidx.core.content.res.ResourcesCompat;

public class FontCache {
    private static final HashMap<String, Typeface> typefaceCache = new HashMap<>();

    public static void applyTypeface(Context context, Paint paint, int type) {
        paint.setTypeface(getTypeface(type, context));
    }

    /**
     * Returns null when loading throws, without caching anything, so a later call tries again.
     */
    public static Typeface loadTypeface(int resourceId, Context context)  {
        String resIdStr = "" + resourceId;
        Typeface typeface = typefaceCache.get(resIdStr);
        if (typeface == null) {
            try {
                typeface = ResourcesCompat.getFont(context, resourceId);
            }catch (Exception e){
                return  null;
            }
            typefaceCache.put(resIdStr, typeface);
        }
        return typeface;
    }

    public static Typeface getTypeface(int type, Context context) {
        // Any type other than 1, including the -1 that parseBitfont uses for a missing type, gets
        // the default; type 1 can yield null if loading failed.
        Typeface typeface = Typeface.DEFAULT;
        if (type == 1) {
            typeface = loadTypeface(R.font.blackopsone, context);
        }
        return typeface;
    }
}
