/*
 * WebView that reports whether its page can still scroll up or down, using its own vertical scroll
 * offset, range and extent.
 */
package com.talnemex.widgets.verticalpager;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ExtendedWebView extends WebView {


    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ExtendedWebView(Context context) {
        super(context);
    }


    public boolean canScrollVertical(int direction) {
        int offset = computeVerticalScrollOffset();
        // Range is the largest reachable offset; zero means the content fits, so neither direction
        // can scroll.
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if(range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range -1;
        }
    }
}
