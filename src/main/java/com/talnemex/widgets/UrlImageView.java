/*
 * ImageView that loads pictures from a URL with Picasso and hands measuring and layout to a
 * ViewSizeController. When the controller returns null, ImageView's own measuring and layout
 * apply. Layout requests are filtered so that a fixed-size view is not laid out again when its
 * content changes.
 */
package com.talnemex.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class UrlImageView extends ImageView {

    private final ViewSizeController mSizeController;
    private boolean mCacheEnabled = true;

    public UrlImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UrlImageView(final Context context) {
        super(context);
        mSizeController = new ViewSizeController(this);
    }

    public UrlImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mSizeController = new ViewSizeController(this, attrs);
    }

    @SuppressLint("WrongCall")
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // A null result keeps the bounds given by the parent; otherwise the controller's bounds
        // replace them.
        final ViewSizeController.Layout layout = mSizeController.onLayout(changed, l, t, r, b);

        if (layout == null) {
            super.onLayout(changed, l, t, r, b);
        } else {
            super.onLayout(changed, layout.getLeft(), layout.getTop(), layout.getRight(),
                    layout.getBottom());
        }
    }

    @SuppressLint("WrongCall")
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // A null result measures with the parent's specs; otherwise the controller's specs are
        // used.
        final ViewSizeController.Size size = mSizeController.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (size == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(size.getWidthMeasuredSpec(), size.getHeightMeasuredSpec());
        }
    }

    @Override
    public void requestLayout() {
        final ViewGroup.LayoutParams params = getLayoutParams();

        // Only a WRAP_CONTENT side can change size with the image, so requests are dropped for any
        // other sizes and also while there are no layout params yet.
        if (params != null
                && (params.width == ViewGroup.LayoutParams.WRAP_CONTENT || params.height == ViewGroup.LayoutParams.WRAP_CONTENT)) {
            super.requestLayout();
        }
    }

    /**
     * New layout params can change the size whatever they hold, so their relayout is never skipped.
     */
    @Override
    public void setLayoutParams(final ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Calls the superclass directly so the filter in requestLayout cannot drop this request.
        super.requestLayout();
    }

    public void setCacheEnabled(final boolean cacheEnabled) {
        mCacheEnabled = cacheEnabled;
    }

    public void setImageUrl(final String imageUrl) {
        // A null or empty URL leaves the current image in place; otherwise Picasso loads it into
        // this view without a fade-in.
        if (!TextUtils.isEmpty(imageUrl)) {
            BaseImageView.getPicasso(getContext())
                    .load(imageUrl)
                    .noFade()
                    .into(this);
        }
    }
}
