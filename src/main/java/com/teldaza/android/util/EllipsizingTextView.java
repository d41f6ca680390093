/*
 * Shows text cut to the max line count at a word boundary with "..." appended, in place of
 * TextView's built-in ellipsizing. Changing the text or max lines stores the full text and sets
 * pendingEllipsize. The next onDraw, when the view has a width, measures the full text with a
 * StaticLayout, shortens it and sets the result under the settingText guard so the stored full
 * text survives. Listeners hear only when the ellipsized state flips.
 */
package com.teldaza.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends TextView {
    private boolean           ellipsized;
    private String               fullText;
    private boolean               pendingEllipsize;
    /**
     * True only while ellipsize() sets its own shortened text, so onTextChanged keeps fullText
     * instead of replacing it with the truncated copy.
     */
    private boolean               settingText;
    /**
     * Mirror the values passed to setLineSpacing so the measuring layout wraps lines the same way
     * the drawn text does.
     */
    private float                 spacingAdd = 0.0f;
    private float                 spacingMultiplier = 1.0f;
    /**
     * TextView's constructor sets the layout's android:maxLines through setMaxLines, so the field
     * has no initializer, which would run after it and undo it. Null (never set) or -1 means no
     * limit, and ellipsize() then leaves the text whole.
     */
    private Integer               maxLines;
    private final List<EllipsizeListener> listeners = new ArrayList<EllipsizeListener>();

    public EllipsizingTextView(final Context context) {
        super(context);
    }

    public EllipsizingTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface EllipsizeListener {
        void onEllipsizeChanged(boolean ellipsized);
    }

    private Layout buildLayout(final String text) {
        // Width excludes left and right padding to match the area TextView draws its text in.
        return new StaticLayout(text, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(), Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAdd, false);
    }

    private void ellipsize() {
        final int maxLines = getMaxLines();
        String workingText = fullText;
        boolean ellipsized = false;

        if (maxLines != -1) {
            final Layout layout = buildLayout(workingText);
            if (layout.getLineCount() > maxLines) {
                // Example: with maxLines 2, the text up to the end of the second line is kept,
                // then whole words are dropped from the end until the text plus "..." fits in two
                // lines; a last word with no space before it is kept even if it still does not
                // fit.
                workingText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
                while (buildLayout(workingText + "...").getLineCount() > maxLines) {
                    final int lastSpace = workingText.lastIndexOf(' ');
                    if (lastSpace == -1) break;
                    workingText = workingText.substring(0, lastSpace);
                }
                workingText = workingText + "...";
                ellipsized = true;
            }
        }

        // Skips setText when the shown text already matches, avoiding a needless relayout on every
        // draw.
        if (!workingText.equals(getText())) {
            settingText = true;
            try {
                setText(workingText);
            } finally {
                settingText = false;
            }
        }

        pendingEllipsize = false;

        if (ellipsized != this.ellipsized) {
            this.ellipsized = ellipsized;
            for (final EllipsizeListener listener : listeners) {
                listener.onEllipsizeChanged(ellipsized);
            }
        }
    }

    @Override
    public int getMaxLines() {
        // Reads the stored limit rather than TextView's, returning -1 when none was set.
        return maxLines == null ? -1 : maxLines;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (pendingEllipsize) {
            // Ellipsize text to fit available space
            // do not allow ellipsize to be set while we do this
            super.setEllipsize(null);
            ellipsize();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        if (!settingText) {
            fullText = text.toString();
            pendingEllipsize = true;
        }
    }

    /**
     * Ignores every outside request, so the only truncation is the one ellipsize() produces.
     */
    @Override
    public void setEllipsize(final TextUtils.TruncateAt where) {
    }

    @Override
    public void setLineSpacing(final float add, final float mult) {
        this.spacingAdd = add;
        this.spacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    public void setMaxLines(final int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        pendingEllipsize = true;
    }
}
