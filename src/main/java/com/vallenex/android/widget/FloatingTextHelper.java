/*
 * Sets a TextView's text so that its first lines leave room for a view at the start and the rest
 * use the full width, through a single leading-margin span. The indent and line count come from
 * the floated view's current size, and the text is only set again when characters, indent or line
 * count change, since each set triggers a new layout.
 */
package com.vallenex.android.widget;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Lets a text flow beside a view at its start (an icon) and then under it, like text floating
 * around a picture.
 */
public class FloatingTextHelper {

    private FloatingTextHelper() {
    }

    /**
     * Sets the text: its lines beside the view are indented by the view's width, the lines below
     * it take the full width. Call again once the view is measured.
     */
    public static void floatText(CharSequence text, View floated, TextView textView) {
        // Null text clears the view, but only if it shows something, to avoid a needless layout.
        if (text == null) {
            if (textView.length() > 0) {
                textView.setText(null);
            }
            return;
        }
        // A missing or GONE view gives no indent; otherwise its width plus end padding.
        int indent = floated != null && floated.getVisibility() != View.GONE ? floated.getWidth() + floated.getPaddingEnd() : 0;
        int lineHeight = textView.getLineHeight();
        // Lines covered by the view, rounded up: height 50 with line height 20 gives 3.
        int lines = indent > 0 && lineHeight > 0 ? (int) Math.ceil(floated.getHeight() / (double) lineHeight) : 0;
        if (lines == 0) {
            // TextUtils.equals compares characters only, so the margin count check also drops a
            // span left by an earlier call.
            if (!TextUtils.equals(textView.getText(), text) || marginCount(textView.getText()) != marginCount(text)) {
                textView.setText(text);
            }
            return;
        }
        // Callers apply it again on each layout pass: the same text and margin is left as it is, or
        // setting it would ask for another layout, endlessly.
        CharSequence shown = textView.getText();
        if (shown instanceof Spanned && TextUtils.equals(shown.toString(), text.toString())) {
            LeadingMarginSpan.LeadingMarginSpan2[] margins = ((Spanned) shown).getSpans(0, shown.length(), LeadingMarginSpan.LeadingMarginSpan2.class);
            // Only one matching span with the same line count and indent counts as unchanged;
            // anything else is rebuilt.
            if (margins.length == 1 && margins[0].getLeadingMarginLineCount() == lines && margins[0].getLeadingMargin(true) == indent) {
                return;
            }
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new LeadingMarginSpan.LeadingMarginSpan2() {
            @Override
            public int getLeadingMarginLineCount() {
                return lines;
            }

            @Override
            public int getLeadingMargin(boolean first) {
                // The indent holds for the first lines counted above, then 0 for the lines under
                // the view.
                return first ? indent : 0;
            }

            // Draws nothing: the margin only reserves space beside the floated view.
            @Override
            public void drawLeadingMargin(android.graphics.Canvas c, android.graphics.Paint p, int x, int dir, int top,
                                          int baseline, int bottom, CharSequence t, int start, int end, boolean first,
                                          android.text.Layout layout) {
            }
        }, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
    }

    /**
     * Number of leading-margin spans on the text, 0 for plain text.
     */
    private static int marginCount(CharSequence s) {
        return s instanceof Spanned ? ((Spanned) s).getSpans(0, s.length(), LeadingMarginSpan.LeadingMarginSpan2.class).length : 0;
    }
}
