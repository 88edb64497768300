/*
 * WebView that, when its background is a colour drawable, passes that colour back through
 * setBackgroundColor at construction, with black given to ApiUtils.getColor as the fallback.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.talnemex.utils.ApiUtils;

public class TvWebView extends WebView {
    private static final int DEFAULT_BACK_COLOR = Color.BLACK;

    public TvWebView(final Context context) {
        this(context, null);
    }

    public TvWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initAttr();
    }

    public TvWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttr();
    }

    private void initAttr() {
        Drawable back = getBackground();

        // WebView's setBackgroundColor also colours the area behind page content, so the XML
        // background shows there too.
        if (back != null && back instanceof ColorDrawable) {
            setBackgroundColor(ApiUtils.getColor((ColorDrawable) back, DEFAULT_BACK_COLOR));
        }
    }

}
