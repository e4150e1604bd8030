/*
 * Binds Seasoned items to single-line season labels styled by focus and by selection.
 * setSelectedSeason marks the season that is highlighted, and it takes effect at the next bind.
 * Each holder restyles itself on its own focus changes. Focused labels get the focus color and the
 * larger size. Unfocused labels get the normal size, plus the selected color if active or the
 * normal color if not.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.vallenex.android.interfaces.Seasoned;
import com.vallenex.itvfusion.tv.yourtv.R;

public class SeasonPresenter extends Presenter {
    private Seasoned selectedSeason;
    private Context mContext;

    public SeasonPresenter(Context context) {
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.season_list_layout, parent, false);
        itemView.setFocusable(true);
        return new SeasonVH(itemView, mContext);

    }

    @Override
    public void onBindViewHolder(ViewHolder itemViewHolder, Object item) {
        SeasonVH holder = (SeasonVH) itemViewHolder;
        // Items that are not Seasoned are shown with an empty label.
        String title = "";

        if (item instanceof Seasoned) {
            Seasoned season = (Seasoned) item;
            final int number = season.getSeasonNumber();
            // Example: season number 3 formats generic_lbl_season_long_name with 3; a number of 0
            // or less uses generic_lbl_season_long with no number.
            title = number > 0 ? mContext.getString(R.string.generic_lbl_season_long_name, number) :
                    mContext.getString(R.string.generic_lbl_season_long);
            holder.isActive = false;

            // Matching is by season number only, not by object; with no selected season, no item
            // is active.
            if (selectedSeason != null && selectedSeason.getSeasonNumber() == season.getSeasonNumber()) {
                holder.isActive = true;
            }
        }

        holder.name.setText(title);
        holder.name.setSingleLine(true);
        // Styles are applied for the view's current focus at bind time, because a rebound view may
        // already be focused and no focus-change event will follow.
        holder.updateColors(holder.view.isFocused());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
        final SeasonVH emailViewHolder = (SeasonVH) holder;
        emailViewHolder.name.setText("");
    }

    public void setSelectedSeason(Seasoned selectedSeason) {
        this.selectedSeason = selectedSeason;
    }

    /**
     * Keeps isActive from the last bind so focus changes can restore the selected color without
     * rebinding.
     */
    public static class SeasonVH extends ViewHolder implements View.OnFocusChangeListener {
        private final TextView name;
        private Context context;
        private boolean isActive;

        SeasonVH(View itemView, Context context) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            this.context = context;
            itemView.setOnFocusChangeListener(this);
        }

        public void onFocusChange(View v, boolean hasFocus) {
            updateColors(hasFocus);
        }

        /**
         * When focus leaves, the normal color is set first and then overridden with the selected
         * color if the item is active.
         */
        public void updateColors(boolean hasFocus) {
            if (hasFocus) {
                markFocusedSeason();
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.vod_series_season_text_size_selected));
            } else {
                clearSelectedSeason();
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.vod_series_season_text_size_normal));
                if (isActive) {
                    markSelectedSeason();
                }
            }
        }

        public void markSelectedSeason() {
            name.setTextColor(context.getResources().getColor(R.color.vod_series_season_text_color_selected));
        }

        public void clearSelectedSeason() {
            name.setTextColor(context.getResources().getColor(R.color.vod_series_season_text_color_normal));
        }

        public void markFocusedSeason() {
            name.setTextColor(context.getResources().getColor(R.color.vod_series_selected_color));
        }
    }
}
