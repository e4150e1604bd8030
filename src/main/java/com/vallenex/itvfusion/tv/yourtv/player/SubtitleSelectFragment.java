/*
 * Shows a one-column list of audio or subtitle tracks as a side panel about half the screen wide.
 * newInstance stores the tracks, the index of the current track, a selection listener and the
 * chooser type directly in fields. onCreateView builds a leanback vertical grid inside a
 * BrowseFrameLayout, fills it from those tracks and tells the row presenter which track is
 * current. Clicking a row that is not yet active marks it and reports the track, with the chooser
 * type, to the listener.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.FocusFinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.IntDef;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.playback.Track;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class SubtitleSelectFragment extends Fragment {

    public static final String TAG = "SubtitleSelectFragment";
    /**
     * Window alignment offset, in percent, used together with WINDOW_ALIGN_HIGH_EDGE when placing
     * the focused row.
     */
    private static final float OFFSET = 55;

    /**
     * These are the allowed values for the type argument of newInstance. AUDIO_CHOOSER also makes
     * loadData rename tracks.
     */
    @IntDef({AUDIO_CHOOSER, SUBTITLE_CHOOSER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ChooserType {}

    public static final int AUDIO_CHOOSER = 1;
    public static final int SUBTITLE_CHOOSER = 2;

    /**
     * Array index of the current track, or -1 for none. It is compared against Track.getArrIndex
     * when rows are selected.
     */
    private int selected;

    private BrowseFrameLayout subtitleOptions;

    private SubtitleSelectionHeaderPresenter mSubtitlesPresenter;
    private VerticalGridPresenter mSubtitlesGridPresenter;

    private VerticalGridPresenter.ViewHolder subtitlesViewHolder;

    private int subtitlesContainerWidth;

    /**
     * One LayoutParams instance is applied to the root, the grid view and the browse_grid view, so
     * all of them share the same width and bottom margin.
     */
    private FrameLayout.LayoutParams params;

    private CustomObjectAdapter mCustomSubtitlesAdapter;
    private ArrayObjectAdapter mRowsAdapter;
    private BaseSelectionFragment.TrackSelectedListener listener;
    private int chooserType;
    private Track[] options;

    public SubtitleSelectFragment() {
    }

    /**
     * The arguments are kept in fields rather than in a Bundle, so they live only as long as this
     * instance.
     */
    public static SubtitleSelectFragment newInstance(Track[] tracks, int arrIndex, BaseSelectionFragment.TrackSelectedListener trackSelectedListener, @SubtitleSelectFragment.ChooserType int type) {
        SubtitleSelectFragment fragment = new SubtitleSelectFragment();
        fragment.options = tracks;
        fragment.selected = arrIndex;
        fragment.listener = trackSelectedListener;
        fragment.chooserType = type;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        float screenWidth = getScreenWidth();
        // For example, a 1920-pixel-wide screen gives (int)(1920 * 0.48) = 921 pixels, used for
        // the panel and for each row.
        int containerWidth = (int) (screenWidth * 0.48);
        subtitlesContainerWidth = containerWidth ;
        params = new FrameLayout.LayoutParams(subtitlesContainerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private float getScreenWidth() {
        // Needs an attached activity, which is the case during onCreate.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            // Focus moves into the panel each time it resumes, so remote navigation starts in the
            // list.
            view.requestFocus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.subtitleOptions = (BrowseFrameLayout) inflater.inflate(R.layout.subtitle_select_layout, container, false);
        this.subtitleOptions.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {
                // When no view lies in that direction inside the panel, the current view keeps
                // focus, so navigation cannot leave the panel at its edges.
                View searchedFocusTemp = FocusFinder.getInstance().findNextFocus(subtitleOptions, focused, direction);
                if (searchedFocusTemp != null) {
                    return searchedFocusTemp;
                }
                return focused;
            }
        });
        int paddingBottom = (int) getResources().getDimension(R.dimen.vod_series_layout_padding_bottom);
        params.setMargins(0, 0, 0, paddingBottom);
        this.subtitleOptions.setLayoutParams(params);

        // No zoom on focus and a single column give a plain vertical list.
        mSubtitlesGridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false);
        mSubtitlesGridPresenter.setNumberOfColumns(1);
        mSubtitlesGridPresenter.setShadowEnabled(false);
        mSubtitlesGridPresenter.enableChildRoundedCorners(false);

        // The grid presenter is driven by hand here: its view holder is created, added to the
        // layout and bound to the adapter directly, with no row adapter in between.
        this.subtitlesViewHolder = (VerticalGridPresenter.ViewHolder) mSubtitlesGridPresenter.onCreateViewHolder(this.subtitleOptions);
        subtitlesViewHolder.getGridView().setLayoutParams(params);
        subtitlesViewHolder.getGridView().setPadding(0, 0, 0, 0);
        subtitlesViewHolder.getGridView().setWindowAlignmentOffsetPercent(OFFSET);
        subtitlesViewHolder.getGridView().setWindowAlignment(VerticalGridView.WINDOW_ALIGN_HIGH_EDGE);
        subtitlesViewHolder.getGridView().setVerticalSpacing(10);

        subtitleOptions.addView(subtitlesViewHolder.view);

        // Rows get the same width as the panel.
        mSubtitlesPresenter = new SubtitleSelectionHeaderPresenter(getActivity(), subtitlesContainerWidth);
        mCustomSubtitlesAdapter = new CustomObjectAdapter(mSubtitlesPresenter);
        mSubtitlesGridPresenter.onBindViewHolder(subtitlesViewHolder, mCustomSubtitlesAdapter);

        mSubtitlesGridPresenter.setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                SubtitleSelectionHeaderPresenter.SubtitlesViewHolder subtitlesViewHolder = (SubtitleSelectionHeaderPresenter.SubtitlesViewHolder) itemViewHolder;
                // Clicking a row that is already active only logs and does not call the listener
                // again.
                if (!subtitlesViewHolder.isActive()) {
                    subtitlesViewHolder.setHeaderFocused();
                    subtitlesViewHolder.setActive(true);
                    // The listener is called without a null check, so newInstance must be given a
                    // listener.
                    listener.onTrackSelected((Track)item, chooserType);
                }
                ItvLog.w(TAG, "Subtitle item clicked.");
            }
        });

        mSubtitlesGridPresenter.setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                if (item == null) return;
                ItvLog.w(TAG, "Subtitle item selected.");
                SubtitleSelectionHeaderPresenter.SubtitlesViewHolder subtitlesViewHolder = (SubtitleSelectionHeaderPresenter.SubtitlesViewHolder) itemViewHolder;

                // The row for the index passed to newInstance becomes active when it is selected,
                // whatever the presenter set at bind time.
                if (((Track)item).getArrIndex() == selected) {
                    subtitlesViewHolder.setActive(true);
                }

                if (subtitlesViewHolder.isActive()) {
                    // An active row whose button holds focus shows the focused icon instead of the
                    // plain active one.
                    if (subtitlesViewHolder.subtitleSelectionButton.hasFocus()) {
                        subtitlesViewHolder.setHeaderFocused();
                    }
                }
            }
        });

        loadData(this.options);
        // The guard means -1, missing options or an index past the end leave no track preselected.
        // The presenter uses this value when rows are bound.
        if (this.selected > -1 && this.options != null && this.options.length > this.selected) {
            mSubtitlesPresenter.setSelected(this.options[this.selected]);
        }
        return subtitleOptions;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // browse_grid is looked up in the created view and given the shared params again.
        final VerticalGridView gridView = view.findViewById(R.id.browse_grid);
        gridView.setLayoutParams(params);
    }

    public int getChooserType() {
        return chooserType;
    }

    private void loadData(final Track[] subtitleOptions) {
        // A fragment re-created by the system has no options, so its list is left empty.
        if (subtitleOptions == null) {
            return;
        }

        if (chooserType == AUDIO_CHOOSER) {
            // Audio track names are adjusted through the application-wide language map before they
            // are shown.
            PlaybackUtils.renameTracksIfRequired(ItvFusionApp.languageStreamsMap, subtitleOptions);
        }

        // Only a non-null array reaches this point, so Arrays.asList does not throw.
        mCustomSubtitlesAdapter.replaceAll(Arrays.asList(subtitleOptions));
    }
}
