/*
 * Presents the Top Ten filter list. Each item view shows a TopTenSelectorItem's name, a colour
 * swatch from its hex background, and a check icon that is visible only for the selected filter.
 * The selection is a name held by the presenter and compared on each bind, so setSelected only
 * affects items bound afterwards.
 */
package com.vallenex.itvfusion.tv.yourtv.topten;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.R;

public class TopTenFilterSelectorViewPresenter extends Presenter {

    /**
     * Compared with each item's name using equals. Null marks no item as active.
     */
    private String selected;

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.top_ten_filters_selector_item, parent, false);
        return new TopTenFilterSelectorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Object item) {
        final TopTenFilterSelectorViewHolder holder = (TopTenFilterSelectorViewHolder) viewHolder;
        holder.bind(item);
        // isActive is set after bind and applied right away by updateUpdateSelected.
        holder.isActive = selected != null && selected.equals(((TopTenSelectorItem) item).getName());
        holder.updateUpdateSelected();
    }

    @Override
    public void onUnbindViewHolder(final ViewHolder viewHolder) {
        TopTenFilterSelectorViewHolder holder = (TopTenFilterSelectorViewHolder) viewHolder;
        holder.unbind();
    }

    public void setSelected(final String name) {
        this.selected = name;
    }

    private static class TopTenFilterSelectorViewHolder extends ViewHolder {

        private boolean isActive = false;
        private final TextView titleView;
        private final View color;
        private final ImageView selectedImage;
        private final Context context;

        public TopTenFilterSelectorViewHolder(final View view) {
            super(view);
            context = view.getContext();

            titleView = view.findViewById(R.id.name);
            color = view.findViewById(R.id.color);
            selectedImage = view.findViewById(R.id.selected_image);

            // The check icon is a glyph drawn once per holder in the selected text colour. Only
            // its visibility changes later.
            selectedImage.setImageDrawable(new TextDrawable(context, String.valueOf(UIUtils.getCharFromHex("e906")), R.color.top_ten_filter_text_color_selected));
        }

        public void bind(final Object obj) {
            TopTenSelectorItem item = (TopTenSelectorItem) obj;
            titleView.setText(item.getName());
            String colorHex = item.getBackgroundColor();

            // A null or empty hex gives a transparent swatch. Any other string goes to
            // Color.parseColor, which throws IllegalArgumentException if it cannot parse it.
            if (TextUtils.isEmpty(colorHex)) {
                color.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            } else {
                color.setBackgroundColor(Color.parseColor(colorHex));
            }
        }

        public void unbind() {
            titleView.setText("");
            // Resets the name and swatch so a recycled view carries nothing over.
            color.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }

        public void updateUpdateSelected() {
            if (isActive) {
                selectedImage.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space, so names stay aligned whether or not their
                // item is selected.
                selectedImage.setVisibility(View.INVISIBLE);
            }
        }
    }
}
