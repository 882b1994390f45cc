/*
 * A WebView whose three constructors pass the context through fixConfigurationContext before
 * calling the WebView constructor.
 */
package com.daltavex.bitsensorctrlcenter.website;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LollipopFixedWebView extends WebView {
    public LollipopFixedWebView(Context context) {
        super(fixConfigurationContext(context));
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs) {
        super(fixConfigurationContext(context), attrs);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(fixConfigurationContext(context), attrs, defStyle);
    }

    public static Context fixConfigurationContext(Context context) {
        int sdk_int = Build.VERSION.SDK_INT;
        // Only on API 21 and 22 is the context replaced by one built from a new, empty
        // Configuration; every other version gets the caller's context back unchanged.
        if (sdk_int >= Build.VERSION_CODES.LOLLIPOP && sdk_int <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return context.createConfigurationContext(new Configuration());
        }
        return context;
    }

}
