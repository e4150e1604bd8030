/*
 * Renders plain string filter labels in a Leanback row and highlights the label that equals the
 * currently selected value. Binding sets the text, marks the holder active when its label equals
 * the stored selection, copies the presenter's color strings into the holder and paints it for its
 * current focus state. After that, focus changes repaint through the holder's own listener.
 * Focused styling always wins; an unfocused holder is reset to the default look and then repainted
 * with the selected look if it is active. setSelected only stores values, so it affects items
 * bound after it is called.
 */
package com.vallenex.itvfusion.tv.yourtv.topten;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.vallenex.itvfusion.tv.yourtv.R;

public class TopTenFilterViewPresenter extends Presenter {
    private String selected;

    private String backgroundColor;
    private String textColor;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        final View view = LayoutInflater.from(context)
                .inflate(R.layout.top_ten_filters_item, parent, false);
        return new TopTenFilterViewHolder(view, context);
    }


    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        final TopTenFilterViewHolder holder = (TopTenFilterViewHolder) viewHolder;

        // Bind to the item.
        holder.bind(item);
        // A null selection leaves every label inactive; equals compares the stored string against
        // the bound item object.
        holder.isActive = selected != null && selected.equals(item);

        holder.setColors(backgroundColor, textColor);
        // Paints right after binding rather than waiting for a focus event, so the view shows the
        // look for its new label and active state straight away.
        holder.updateColors(holder.view.isFocused());
    }


    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        final TopTenFilterViewHolder holder = (TopTenFilterViewHolder) viewHolder;
        holder.unbind();
    }

    /**
     * Only stores the values; items already bound keep their colors until they are bound again. A
     * null or empty color string makes the selected styling fall back to the color resources.
     */
    public void setSelected(final String selected, String backgroundColor, String textColor) {
        this.selected = selected;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    public static class TopTenFilterViewHolder extends ViewHolder implements View.OnFocusChangeListener {
        private final Context context;
        private final TextView titleView;
        /**
         * Set directly by the presenter on each bind; read when the holder is unfocused to decide
         * whether to draw the selected look.
         */
        private boolean isActive = false;

        private String backgroundColor;
        private String textColor;

        public TopTenFilterViewHolder(View view, Context context) {
            super(view);
            this.context = context;
            titleView = view.findViewById(R.id.name);
            view.setOnFocusChangeListener(this);
        }


        public void bind(Object item) {
            titleView.setText((String)item);
        }

        public void unbind() {
            titleView.setText("");
        }

        @Override
        public void onFocusChange(View v, boolean visible) {
            updateColors(visible);
        }

        /**
         * Unfocused painting clears first and then marks. Both steps set text color, background
         * and tint, so an active label ends with the selected look and an inactive one with the
         * default look.
         */
        public void updateColors(boolean visible) {
            if(visible) {
                markFocusedSeason();
            } else {
                clearSelectedSeason();

                if(isActive) {
                    markSelectedSeason();
                }
            }
        }

        public void setColors(final String backgroundColor, final String textColor) {
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
        }


        public void markSelectedSeason() {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a
            // non-empty textColor must be a valid color string.
            titleView.setTextColor(TextUtils.isEmpty(textColor) ? context.getResources().getColor(R.color.top_ten_filter_text_color_selected) : Color.parseColor(textColor));
            titleView.setBackground(context.getResources().getDrawable(R.drawable.top_ten_filter_background_selected));
            // The tint is applied only when a background color was given; null removes any tint,
            // so the drawable's own color shows.
            titleView.setBackgroundTintList(TextUtils.isEmpty(backgroundColor) ? null : ColorStateList.valueOf(Color.parseColor(backgroundColor)));
        }

        public void clearSelectedSeason() {
            titleView.setTextColor(context.getResources().getColor(R.color.top_ten_filter_text_color));
            titleView.setBackground(context.getResources().getDrawable(R.drawable.top_ten_filter_background));
            titleView.setBackgroundTintList(null);
        }

        public void markFocusedSeason() {
            titleView.setTextColor(context.getResources().getColor(R.color.top_ten_filter_text_color_selected));
            titleView.setBackground(context.getResources().getDrawable(R.drawable.top_ten_filter_background_focused));
            titleView.setBackgroundTintList(null);
        }
    }
}
