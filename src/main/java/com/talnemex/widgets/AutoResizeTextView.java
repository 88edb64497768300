package com.talnemex.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The Class AutoResizeTextView - text view that automatically resizes
 * text to fit perfectly within its bounds.
 */
public class AutoResizeTextView extends FontableTextView {

    /** {@link #mMaxLines} to disable line limitation. */
    private static final int NO_LINE_LIMIT = -1;

    /// Interface for object that is able to test required size.
    private interface SizeTester {
        /**
         * onTestSize.
         * 
         * @param suggestedSize  Size of text to be tested
         * @param availableSpace available space in which text must fit
         * @return an integer < 0 if after applying {@code suggestedSize} to
         *         text, it takes less space than {@code availableSpace}, > 0
         *         otherwise
         */
        int onTestSize(int suggestedSize, RectF availableSpace);
    }

    /// Paint for automatic resizing
    private TextPaint mPaint;

    /**
     * Upper bound of the size search in px. It starts as the text size at construction and is
     * replaced by either setTextSize overload.
     */
    private float mMaxTextSize;
    /**
     * Mirrors setLineSpacing so the measuring StaticLayout spaces lines like the view does.
     */
    private float mSpacingMult = 1.0f;
    private float mSpacingAdd = 0.0f;
    /// Object that is used for testing of available size.
    private final SizeTester mSizeTester = new SizeTester() {
        @TargetApi(16)
        @Override
        public int onTestSize(int suggestedSize, RectF availableSpace) {
            // mPaint is a copy of the view's paint, so trial sizes never change the displayed
            // text.
            mPaint.setTextSize(suggestedSize);
            CharSequence text = getText();
            // Measures the text as displayed, e.g. after an all-caps or password transformation.
            TransformationMethod transformationMethod = getTransformationMethod();
            if (transformationMethod != null) {
                text = transformationMethod.getTransformation(text, AutoResizeTextView.this);
            }

            // Single line: the height is one line's font spacing and the width is the unwrapped
            // text width.
            boolean singleLine = getMaxLines() == 1;
            if (singleLine) {
                mTextRect.bottom = mPaint.getFontSpacing();
                mTextRect.right = mPaint.measureText(text, 0, text.length());
            } else {
                // Multi-line: wrap at mWidthLimit, then take the layout height and the width of
                // its widest line.
                StaticLayout layout = new StaticLayout(text, mPaint, mWidthLimit, Layout.Alignment.ALIGN_NORMAL,
                        mSpacingMult, mSpacingAdd, true);

                // too many lines never fit
                if (getMaxLines() != NO_LINE_LIMIT && layout.getLineCount() > getMaxLines()) {
                    return 1;
                }
                mTextRect.bottom = layout.getHeight();
                int maxWidth = -1;
                for (int line = 0; line < layout.getLineCount(); line++) {
                    if (maxWidth < layout.getLineWidth(line)) {
                        maxWidth = (int) layout.getLineWidth(line);
                    }
                }
                mTextRect.right = maxWidth;
            }

            // Anchoring at the origin makes contains() compare sizes only. mAvailableSpaceRect
            // also has left and top at 0.
            mTextRect.offsetTo(0, 0);
            if (availableSpace.contains(mTextRect)) {
                // Never returns 0, so binarySearch never exits early on an exact hit.
                return -1;
            }
            return 1;
        }
    };
    private RectF mAvailableSpaceRect;

    /** Caches found text sizes using text length as a key. */
    private SparseIntArray mTextCachedSizes;

    /**
     * The min text size after that {@link AutoResizeTextView} will
     * stop resizeing.
     */
    private float mMinTextSize;

    /** The text rect used for measuring. */
    private RectF mTextRect = new RectF();

    /** The max text lines to be displayed. */
    private int mMaxLines;

    /** The maximum width to be used for layout. */
    private int mWidthLimit;

    /**
     * Flag indicates that we should use size cache or not.
     */
    private boolean mEnableSizeCache = true;

    /**
     * Flag indicates that view was initiallized properly.
     */
    private boolean mInitiallized;

    /**
     * Instantiates a new auto resize text view.
     *
     * @param context the context
     * @param attrs   the attributes that was used to inflate component from
     *                xml
     */
    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    /**
     * Instantiates a new auto resize text view.
     *
     * @param context  the context
     * @param attrs    the attributes that was used to inflate component from
     *                 xml
     * @param defStyle Default style
     */
    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    /**
     * Instantiates a new auto resize text view.
     *
     * @param context the context
     */
    public AutoResizeTextView(Context context) {
        super(context);

        initialize();
    }

    /**
     * Adjust text size to fit available space. Function will be called on each
     * layout change. Thus we could assume that last measurement will be used
     * for calculation.
     */
    private void adjustTextSize() {
        // The super constructor can call the overridden setters (setText and others) before
        // initialize() runs. This guard skips those calls.
        if (!mInitiallized) {
            return;
        }

        int minTextSize = (int) mMinTextSize;

        // Uses the measured size if there is one, else the laid-out size, minus compound padding.
        // E.g. 300 px tall with 10 px top and 10 px bottom padding gives 280.
        int heightLimit = (this.getMeasuredHeight() > 0 ?
                this.getMeasuredHeight() : this.getHeight()) - getCompoundPaddingBottom() - getCompoundPaddingTop();
        int widthLimit = (this.getMeasuredWidth() > 0 ?
                this.getMeasuredWidth() : this.getWidth()) - getCompoundPaddingLeft() - getCompoundPaddingRight();

        // Before the first measure the width is zero, so the current text size is left unchanged.
        if (widthLimit <= 0) {
            return;
        }

        mWidthLimit = widthLimit;
        mAvailableSpaceRect.right = mWidthLimit;
        mAvailableSpaceRect.bottom = heightLimit;
        // Calls super so the result bypasses the overridden setTextSize, which would reset
        // mMaxTextSize and clear the cache.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                efficientTextSizeSearch(minTextSize, (int) mMaxTextSize, mSizeTester, mAvailableSpaceRect));
    }

    /**
     * Used in {@link #efficientTextSizeSearch} when we want to use binary
     * search instead of iterative approach.
     *
     * @param start          Min size of text in range
     * @param end            Max size of text in range
     * @param sizeTester     Helper object for finding maximal text size which will
     *                       fit into the available space
     * @param availableSpace RectF object with available space dimension
     * @return Max size of text which will fit into the available space
     */
    private static int binarySearch(int start, int end, SizeTester sizeTester, RectF availableSpace) {
        // Searches start..end-1; end itself is never tried. E.g. for range 10..19 where sizes up
        // to 16 fit, the trials are 14, 17, 15, 16 and the result is 16.
        int lastBest = start;
        int lo = start;
        int hi = end - 1;
        int mid;
        while (lo <= hi) {
            // The unsigned shift halves the sum correctly even if lo + hi overflows int.
            mid = (lo + hi) >>> 1;
            int midValCmp = sizeTester.onTestSize(mid, availableSpace);
            if (midValCmp < 0) {
                lastBest = lo;
                lo = mid + 1;
            } else if (midValCmp > 0) {
                hi = mid - 1;
                lastBest = hi;
            } else {
                return mid;
            }
        }
        // make sure to return last best
        // this is what should always be returned
        return lastBest;
    }

    /**
     * Check using binarySearch with efficient caching. If size caching is
     * disable, binary search is performed without caching.
     *
     * @param start          Min size of text in range
     * @param end            Max size of text in range
     * @param sizeTester     Helper object for finding maximal text size which will
     *                       fit into the available space
     * @param availableSpace RectF object with available space dimension
     * @return Max size of text which will fit into the available space
     */
    private int efficientTextSizeSearch(int start, int end, SizeTester sizeTester, RectF availableSpace) {
        if (!mEnableSizeCache) {
            return binarySearch(start, end, sizeTester, availableSpace);
        }

        // The key is the text length only. Different texts of the same length share a size, and
        // empty text uses key 0.
        int key = TextUtils.isEmpty(getText()) ? 0 : getText().length();

        int size = mTextCachedSizes.get(key);
        // SparseIntArray returns 0 for a missing key, so a stored size of 0 is never treated as a
        // hit.
        if (size != 0) {
            return size;
        }

        size = binarySearch(start, end, sizeTester, availableSpace);
        mTextCachedSizes.put(key, size);

        return size;
    }

    /**
     * Initialize fields required by {@link AutoResizeTextView}.
     */
    private void initialize() {
        mPaint = new TextPaint(getPaint());
        // The text size at construction, e.g. from XML, becomes the largest size tried.
        mMaxTextSize = getTextSize();
        mAvailableSpaceRect = new RectF();

        mTextCachedSizes = new SparseIntArray();

        // mMaxLines has no initializer, so a value set by overridden setters during the super
        // constructor survives. Only when none was set does it become NO_LINE_LIMIT.
        if (mMaxLines == 0) {
            mMaxLines = NO_LINE_LIMIT;
        }

        // Lower bound of the search: the text_pico dimension, in px.
        mMinTextSize = getResources().getDimension(R.dimen.text_pico);

        mInitiallized = true;
    }

    /**
     * Re adjust text size.
     */
    private void reAdjust() {
        adjustTextSize();
    }

    /**
     * Enable cache using of sizes.
     *
     * @param enabled enable cache
     */
    public void enableSizeCache(boolean enabled) {
        mEnableSizeCache = enabled;

        // Cleared on either toggle, so sizes found earlier are never reused.
        mTextCachedSizes.clear();

        adjustTextSize();
    }

    @Override
    public int getMaxLines() {
        // Returns the value tracked by the setters in this class. -1 means no limit.
        return mMaxLines;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached sizes depend on the box, so every size change clears them.
        mTextCachedSizes.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            reAdjust();
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);

        reAdjust();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        mSpacingMult = mult;
        mSpacingAdd = add;
    }

    @Override
    public void setLines(final int maxLines) {
        super.setLines(maxLines);

        mMaxLines = maxLines;
        reAdjust();
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);

        mMaxLines = maxLines;
        reAdjust();
    }

    /**
     * Sets the min text size after that the auto resize will stop.
     *
     * @param minTextSize the new min text size (in px)
     */
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        mTextCachedSizes.clear();
        reAdjust();
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        mMaxLines = 1;
        reAdjust();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // On API levels 11 to 15 only, an invisible word joiner (U+2060) is appended. Spannable
        // text keeps its spans through SpannableStringBuilder.
        if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 16) {
            if (text instanceof Spannable) {
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(text);
                ssb.append("\u2060");
                text = ssb;
            } else {
                text = text + "\u2060";
            }
        }
        super.setText(text, type);
        adjustTextSize();
    }

    @Override
    public void setTextSize(float size) {
        // The value becomes the search's upper bound. The displayed size is whatever the search
        // finds.
        mMaxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        mTextCachedSizes.clear();
        adjustTextSize();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);

        if (singleLine) {
            mMaxLines = 1;
        } else {
            // Turning single line off lifts the limit entirely rather than restoring an earlier
            // maxLines.
            mMaxLines = NO_LINE_LIMIT;
        }
        reAdjust();
    }

    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;

        // With no Context, system resources convert the unit to px. E.g. 16 sp at a scaled density
        // of 2 gives 32 px.
        if (c == null)
            r = Resources.getSystem();
        else
            r = c.getResources();

        mMaxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        mTextCachedSizes.clear();
        adjustTextSize();
    }
}
