/*
 * Builds and binds the rows of the track list; each row is a text button with a round icon before
 * it. The icon reflects two things: whether the row's track is the current one (active) and
 * whether its button has focus. Together these give a transparent, white or colored circle.
 * setSelected records the current track, and binding marks the row whose array index matches it as
 * active. SubtitlesViewHolder then updates the icon as focus changes.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.vallenex.android.playback.Track;
import com.vallenex.itvfusion.tv.yourtv.R;

public class SubtitleSelectionHeaderPresenter extends Presenter {

    private static final String TAG = "SubtitleSelectionHeaderPresenter";
    private float mWidth;
    /**
     * Pixel sizes are read once from resources. The three drawables are single instances shared by
     * every row.
     */
    private final int iconWidth, iconHeight, compoundDrawablePadding;
    private Drawable drawableActive, drawableDefault, drawableActiveAndFocused;
    private Track mSelectedTrack;

    SubtitleSelectionHeaderPresenter(Context context, float width) {
        iconWidth = context.getResources().getDimensionPixelSize(R.dimen.subtitle_header_item_icon_width);
        iconHeight = context.getResources().getDimensionPixelSize(R.dimen.subtitle_header_item_icon_height);
        compoundDrawablePadding = context.getResources().getDimensionPixelSize(R.dimen.header_item_compound_drawable_padding);
        drawableDefault = context.getDrawable(R.drawable.circle_shape_transparent);
        drawableActive = context.getDrawable(R.drawable.circle_shape_white);
        drawableActiveAndFocused = context.getDrawable(R.drawable.circle_shape_colored);
        mWidth = width;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subtitle_cc_selection_item, parent, false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The width comes from the constructor, so each row spans the panel.
        layoutParams.width = (int) mWidth;
        view.setLayoutParams(layoutParams);
        view.setFocusable(true);
        return new SubtitlesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        if (item instanceof Track){
            Track track = (Track) item;
            // getName is an int, and setText(int) loads it as a string resource. -1 means there is
            // none, so the language name is shown instead.
            if(track.getName() != -1) {
                ((SubtitlesViewHolder) viewHolder).subtitleSelectionButton.setText(track.getName());
            } else {
                ((SubtitlesViewHolder) viewHolder).subtitleSelectionButton.setText(track.getLanguageName());
            }
        }

        // Tracks are matched by array index, not by object. Rows that do not match are reset,
        // because recycled holders may still carry the active flag from an earlier track.
        if (mSelectedTrack != null &&  ((Track)item).getArrIndex() == mSelectedTrack.getArrIndex()) {
            SubtitlesViewHolder viewHolder1 = ((SubtitlesViewHolder)viewHolder);
            viewHolder1.setActive(true);
            viewHolder1.setHeaderSelected();
        } else {
            ((SubtitlesViewHolder)viewHolder).setActive(false);
            ((SubtitlesViewHolder)viewHolder).setHeaderDefault();
        }
    }


    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

    public void setSelected(Track selected) {
        this.mSelectedTrack = selected;
    }

    public class SubtitlesViewHolder extends Presenter.ViewHolder implements View.OnFocusChangeListener{

        View parentView;
        TextView subtitleSelectionButton;
        private boolean isActive;

        SubtitlesViewHolder(View view) {
            super(view);
            this.parentView = view;
            this.subtitleSelectionButton = view.findViewById(R.id.subtitle_cc_selection_button);
            this.subtitleSelectionButton.setOnFocusChangeListener(this);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // An active row with focus shows the colored icon, and an active row without focus
            // shows the white one. An inactive row shows the transparent icon whether or not it
            // has focus.
            if (hasFocus && isActive) {
                setHeaderFocused();
            } else if (!hasFocus && isActive) {
                setHeaderSelected();
            } else {
                setHeaderDefault();
            }
        }

        public void setHeaderSelected() {
            setDrawable(drawableActive);
        }

        public void setHeaderFocused() {
            setDrawable(drawableActiveAndFocused);
        }

        public void setHeaderDefault() {
            setDrawable(drawableDefault);
        }

        private void setDrawable(Drawable drawable) {
            // setCompoundDrawablesRelative draws with the drawable's existing bounds, so the
            // bounds must be set first or the icon has no size.
            drawable.setBounds(0, 0, iconWidth, iconHeight);
            subtitleSelectionButton.setCompoundDrawablesRelative(drawable, null, null, null);
            subtitleSelectionButton.setCompoundDrawablePadding(compoundDrawablePadding);
        }

        public boolean isActive() {
            return isActive;
        }

        public void setActive(boolean active) {
            isActive = active;
        }
    }
}
