/*
 * Shows an HTML-formatted hint in a styled TextView inside a popup pinned to the bottom of a
 * parent's window. The constructor fixes the popup width once. It measures the hint unwrapped and,
 * if that is wider than the screen minus a safe zone on each side, measures a wrapped form to get
 * a narrower width. The remaining methods delegate to the PopupWindow built there.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vallenex.android.utils.UIUtils;
import com.vallenex.itvfusion.tv.yourtv.R;

public class UserHintPopupWindow {

    private PopupWindow popupWindow;
    private final float userHintPopupWindowBottomMargin;

    public UserHintPopupWindow(Context context, String hint) {
        TextView contentView = getContentView(context);
        Spanned spanned = Html.fromHtml(hint);
        contentView.setText(spanned);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.safe_zone);
        // Measuring with no size limit gives the width the hint takes on a single line.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
        int width = contentView.getMeasuredWidth();
        // Uses the system display width, not the context's. For a 1920 px screen and a 48 px safe
        // zone, 1824 px is allowed.
        int maxAllowed = Resources.getSystem().getDisplayMetrics().widthPixels - 2 * padding;

        if (width > maxAllowed) {
            float[] maxWidth = new float[1];
            // The width left for text excludes the view's own horizontal padding.
            float textWidth = maxAllowed - contentView.getPaddingLeft() - contentView.getPaddingRight();
            // maxWidth is a one-element array that the helper fills as an out value. maxChars is
            // used as the start of the remaining text.
            int maxChars = UIUtils.getOptimumCharacters(spanned, 0, spanned.length(), contentView.getPaint(), textWidth, maxWidth);
            // Only in this case is the width recalculated. Otherwise the popup keeps the full
            // unwrapped width.
            if (maxWidth[0] < maxAllowed) {
                // The tail from maxChars is measured at two lines, under an AT_MOST limit of
                // maxAllowed. Its width becomes the popup width, and then the full hint is
                // restored, so this step only decides the size.
                contentView.setMaxLines(2);
                contentView.setText(Html.fromHtml(TextUtils.substring(spanned, maxChars, spanned.length())));
                contentView.measure(View.MeasureSpec.makeMeasureSpec(maxAllowed, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
                width = contentView.getMeasuredWidth();
                contentView.setText(spanned);
            }
        }

        // The last argument false makes the popup non-focusable, so key input stays with the
        // underlying window.
        popupWindow = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setAnimationStyle(R.style.UserHintPopupWindowAnimation);
        // Kept as a float and truncated to int pixels in showAtLocation.
        userHintPopupWindowBottomMargin =
            context.getResources().getDimension(R.dimen.user_hint_popup_window_margin_bottom);
    }


    private TextView getContentView(Context context) {
        TextView contentView =
            new TextView(context, null, 0, R.style.UserHintPopupWindowStyle);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        return contentView;
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public void showAtLocation(View parent) {
        popupWindow.showAtLocation(parent,
            Gravity.BOTTOM, 0, (int) userHintPopupWindowBottomMargin);
    }

}
