/*
 * Binds Leanback header rows to a TextView with a sized leading icon, and sets its color, click
 * handling and label according to the row type. onBindViewHolder first lets the base presenter
 * bind, then attaches the IconHeaderItem drawable. Parental rows replace the icon and label with
 * the session's lock state. Clickable rows are enabled or greyed out depending on whether they
 * supply a click listener. Dimensions are read once in the constructor, and every icon placement
 * goes through setDrawable, which fixes the bounds and padding.
 */
package com.vallenex.itvfusion.tv.yourtv.home;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.itvfusion.tv.yourtv.ClickableRow;
import com.vallenex.itvfusion.tv.yourtv.GoFullscreenRow;
import com.vallenex.itvfusion.tv.yourtv.ParentalRow;
import com.vallenex.itvfusion.tv.yourtv.R;

public class IconHeaderItemPresenter extends RowHeaderPresenter {
    private static final String TAG = IconHeaderItemPresenter.class.getSimpleName();

    private final int iconWidth;
    private final int iconHeight;
    private final int iconWideHeight;
    private final int compoundDrawablePadding;

    public IconHeaderItemPresenter(Context context) {
        // onBindViewHolder casts the bound view to TextView, so the root of this layout has to be
        // one.
        super(R.layout.lb_header, false);
        iconWidth = context.getResources().getDimensionPixelSize(R.dimen.header_item_icon_width);
        iconHeight = context.getResources().getDimensionPixelSize(R.dimen.header_item_icon_height);
        iconWideHeight = context.getResources().getDimensionPixelSize(R.dimen.header_item_wide_icon_height);
        compoundDrawablePadding = context.getResources().getDimensionPixelSize(R.dimen.header_item_compound_drawable_padding);

    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {

        // The base presenter binds the header name first; everything after this overrides its
        // text, colors and icon.
        super.onBindViewHolder(viewHolder, item);

        Row row = (Row) item;
        TextView textView = (TextView) viewHolder.view;

        Drawable drawable = null;
        // Headers that are not IconHeaderItem get no drawable here, apart from the parental icon
        // set further down.
        if (row.getHeaderItem() instanceof IconHeaderItem) {
            drawable = ((IconHeaderItem) row.getHeaderItem()).getDrawable(textView.getContext());
            // Sized with the standard height first; clickable rows set it again below, possibly
            // with the wide height.
            setDrawable(textView, drawable, iconWidth, iconHeight);
        }

        if (row instanceof ParentalRow) {
            textView.setOnClickListener(((ParentalRow) row).getOnClickListener());
            ParentalControlManager parental = ItvSession.getInstance().getParental();
            // Without a parental manager in the session, the row keeps the icon and name bound
            // above.
            if (parental != null) {
                setParentalItem(textView, parental.isLocked());
            }

        } else if (row instanceof ClickableRow) {
            View.OnClickListener onClickListener = ((ClickableRow) row).getOnClickListener();
            // A null listener is the only thing that marks a clickable row as disabled.
            boolean isEnabled = onClickListener != null;

            int disabledTextColor = ContextCompat.getColor(textView.getContext(), R.color.header_item_disabled_color);
            ColorStateList textColorStateList = ContextCompat.getColorStateList(textView.getContext(), R.color.header_item_text_selector);
            if (isEnabled) {
                textView.setTextColor(textColorStateList);
                textView.setOnClickListener(onClickListener);
            } else {
                //if disabled we should change both the text and the drawable color
                textView.setTextColor(disabledTextColor);
                if (drawable != null) {
                    // mutate stops the grey filter from reaching other drawables that share this
                    // one's state; MULTIPLY darkens the icon by the disabled color.
                    drawable.mutate().setColorFilter(disabledTextColor, PorterDuff.Mode.MULTIPLY);
                }
                // Cleared explicitly so a reused view does not keep the listener from a previously
                // bound row.
                textView.setOnClickListener(null);
            }
            // GoFullscreenRow is the only row type that gets the taller wide-icon height; all
            // other clickable rows keep the standard height.
            int iconHeightToApply = row instanceof GoFullscreenRow ? iconWideHeight : iconHeight;
            setDrawable(textView, drawable, iconWidth, iconHeightToApply);
        }

        //adjust text view padding
        textView.setPadding(compoundDrawablePadding, 0, compoundDrawablePadding, 0);
        // Names too long for the header are cut with a trailing ellipsis.
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * The icon shows the current state and the title shows the available action: a locked session
     * gets the locked icon with the unlock title, and an unlocked one gets the unlocked icon with
     * the lock title.
     */
    private void setParentalItem(TextView textView, boolean isLocked) {
        final int iconId;
        final int titleId;
        if (isLocked) {
            iconId = R.drawable.ic_locked_parental_selector;
            titleId = R.string.parental_unlock_title_short;
        } else {
            iconId = R.drawable.ic_unlocked_parental_selector;
            titleId = R.string.parental_lock_title_short;
        }
        setDrawable(textView, textView.getContext().getDrawable(iconId), iconWidth, iconHeight);
        textView.setTextColor(ContextCompat.getColorStateList(textView.getContext(), R.color.header_item_text_selector));
        textView.setText(titleId);
    }

    /**
     * Bounds are set before setCompoundDrawablesRelative because that call draws the drawable at
     * whatever bounds it already has. A null drawable clears the start icon. Using the start slot
     * places the icon on the left in left-to-right layouts.
     */
    private void setDrawable(TextView textView, Drawable drawable, int width, int height) {
        if (drawable != null) {
            drawable.setBounds(0, 0, width, height);
        }
        textView.setCompoundDrawablesRelative(drawable, null, null, null);
        textView.setCompoundDrawablePadding(compoundDrawablePadding);
    }
}
