/*
 * Keeps the untruncated text in fullText and shows a shortened copy ending in an ellipsis when the
 * text needs more lines than allowed. The allowed count is android:maxLines when set, and
 * otherwise the number of whole lines that fit the view's height. Changes to the text, size,
 * padding or maxLines mark the view stale, and the next onDraw rebuilds the shown text through
 * resetText. The setText call in resetText is flagged so that onTextChanged does not overwrite
 * fullText. When the view's height wraps its content and no maxLines is set, nothing is truncated.
 */
package com.talnemex.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ScrollView;

import com.talnemex.libbugsnag.AppBugsnag;

import java.util.regex.Pattern;

/**
 * TextView that supports text ellipsis at the end of the last fully visible line, according to the
 * height of that TextView. Intended to be used in scenarios where {@link android.widget.TextView#setMaxLines(int)}
 * cannot be known in advance, e.g. where the size of the parent container is determined by the content
 * of that container.
 */
public class EllipsizingTextView extends FontableTextView {

    private static final String ELLIPSIS = "\u2026";
    private static final Pattern DEFAULT_END_PUNCTUATION = Pattern.compile("[\\.,\u2026;\\:\\s]*$", Pattern.DOTALL);

    private Pattern endPunctuationPattern;
    private boolean programmaticChange;
    private String fullText;
    private int maxLines;
    private float lineSpacingMultiplier = 1.0f;
    private float lineAdditionalVerticalPadding = 0.0f;
    private boolean isStale;
    private boolean isResettingText;
    private boolean isContentWrapped;

    public EllipsizingTextView(Context context) {
        this(context, null);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        // Uses the superclass setter because this class's setEllipsize ignores calls; the platform
        // ellipsis would otherwise compete with this truncation.
        super.setEllipsize(null);
        // The super constructor can set the spacing before this class's fields are initialized.
        lineSpacingMultiplier = getLineSpacingMultiplier();
        lineAdditionalVerticalPadding = getLineSpacingExtra();
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxLines});
        // maxLines starts at 0, so this call always differs from it and marks the view stale.
        // Without the attribute the value becomes Integer.MAX_VALUE, which selects height-based
        // truncation.
        setMaxLines(a.getInt(0, Integer.MAX_VALUE));
        a.recycle();

        setEndPunctuationPattern(DEFAULT_END_PUNCTUATION);
    }

    private Layout createWorkingLayout(String workingText) {
        // The width matches the text area inside the horizontal padding, and the spacing matches
        // the view's, so line breaks agree with what the TextView draws.
        return new StaticLayout(workingText, getPaint(),
                getWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                lineAdditionalVerticalPadding, false);
    }

    private int getFullyVisibleLinesCount() {
        if (isContentWrapped && maxLines == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        final Layout workingLayout = createWorkingLayout("");
        // One line's height is taken from a layout of empty text. Example: height 100 with top and
        // bottom padding of 10 and a 20-pixel line gives 80 / 20 = 4 lines.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / workingLayout.getLineBottom(0);
    }

    private int getLinesCount() {
        if (ellipsizingLastFullyVisibleLine()) {
            int fullyVisibleLinesCount = getFullyVisibleLinesCount();
            if (fullyVisibleLinesCount == -1) {
                fullyVisibleLinesCount = 1;
            }

            return fullyVisibleLinesCount;
        } else {
            return maxLines;
        }
    }

    /**
     * Walks up from this view. A view whose height is not WRAP_CONTENT ends the walk with false,
     * unless its parent is an AbsListView or ScrollView, which yields true. Reaching the root
     * through WRAP_CONTENT heights also yields true.
     */
    private boolean isContentWrapped() {
        View v = this;
        boolean isContentWrapped;
        do {
            final ViewParent parent = v.getParent();
            final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            isContentWrapped = layoutParams != null && layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT;
            if (parent != null) {
                if (parent instanceof AbsListView
                        || (parent instanceof ScrollView)) {
                    isContentWrapped = true;
                    break;
                }
                if (parent instanceof View) {
                    v = (View) parent;
                } else {
                    v = null;
                }
            } else {
                v = null;
            }
        }
        while (v != null && isContentWrapped);
        return isContentWrapped;
    }

    private void resetText() {
        // Skips re-entry while a reset is already running and there is text to work with.
        if (isResettingText && !TextUtils.isEmpty(fullText)) {
            return;
        }
        isResettingText = true;
        String workingText = fullText;
        Layout workingLayout;
        int linesCount;
        // If the layout or line count fails, the error is reported along with the text, and the
        // shown text is left as it is.
        try {
            workingLayout = createWorkingLayout(workingText);
            linesCount = getLinesCount();
        } catch (Throwable t) {
            AppBugsnag.bugsnagNotify(t, workingText);
            isResettingText = false;
            return;
        }
        if (workingLayout.getLineCount() > linesCount) {
            // Cuts at the end of the last allowed line, then drops trailing words until the text
            // plus the ellipsis fits. A single remaining word with no space is kept even if it
            // still overflows.
            workingText = fullText.substring(
                    0, workingLayout.getLineEnd(linesCount - 1)).trim();
            while (createWorkingLayout(workingText + ELLIPSIS).getLineCount() > linesCount) {
                int lastSpace = workingText.lastIndexOf(' ');
                if (lastSpace == -1) {
                    break;
                }
                workingText = workingText.substring(0, lastSpace);
            }

            // With the default pattern, trailing periods, commas, ellipses, semicolons, colons and
            // whitespace are removed so the ellipsis does not follow punctuation.
            workingText = endPunctuationPattern.matcher(workingText).replaceFirst("");
            workingText = workingText + ELLIPSIS;
        }
        // Text is set only when it differs from what is already shown, so an unchanged result
        // causes no text change.
        if (!workingText.equals(getText())) {
            programmaticChange = true;
            try {
                setText(workingText);
            } finally {
                programmaticChange = false;
            }
        }
        isResettingText = false;
        isStale = false;
    }

    private void setStale(boolean stale) {
        // An unbounded, content-wrapped view is never truncated, so it never goes stale.
        if (maxLines == Integer.MAX_VALUE && isContentWrapped) {
            isStale = false;
        } else {
            isStale = stale;
        }
    }

    public boolean ellipsizingLastFullyVisibleLine() {
        return maxLines == Integer.MAX_VALUE;
    }

    @Override
    @SuppressLint("Override") // Supports pre-API-16
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    protected void onAttachedToWindow() {
        // Computed on attach, when layout params and parents exist; before that the walk would
        // find no parent.
        isContentWrapped = isContentWrapped();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Truncation runs just before drawing, so it uses the view's final size.
        if (isStale) {
            resetText();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (ellipsizingLastFullyVisibleLine()) {
            setStale(true);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!programmaticChange) {
            // Only text set from outside updates fullText; the shortened copy that resetText sets
            // is ignored here.
            fullText = text.toString();
            setStale(true);
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        if (ellipsizingLastFullyVisibleLine()) {
            setStale(true);
        }
    }

    public void setEndPunctuationPattern(Pattern endPunctuationPattern) {
        this.endPunctuationPattern = endPunctuationPattern;
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // Ellipsize settings are not respected
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        this.lineAdditionalVerticalPadding = add;
        this.lineSpacingMultiplier = mult;

        super.setLineSpacing(add, mult);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        if (this.maxLines != maxLines) {
            this.maxLines = maxLines;
            setStale(true);
            // Reapplies the truncation at once when there is text; otherwise the stale flag waits
            // for text to arrive.
            if (!TextUtils.isEmpty(fullText)) {
                resetText();
            }
        }
    }
}
