/*
 * Image view whose blur step, called by its base class, is done by BlurUtil.fastblur with the
 * given context, bitmap and radius.
 */
package com.talnemex.tv5.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.talnemex.tv5.utils.BlurUtil;
import com.talnemex.widgets.BaseImageView;

public class ImageViewTv5 extends BaseImageView {
    public ImageViewTv5(Context context) {
        super(context);
    }

    public ImageViewTv5(final Context context, AttributeSet attr) {
        super(context, attr);
    }

    public ImageViewTv5(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    /**
     * Returns the fastblur result as is.
     */
    @Override
    protected Bitmap blur(final Context context, final Bitmap bitmap, final int radius) {
        return BlurUtil.fastblur(context, bitmap, radius);
    }
}
