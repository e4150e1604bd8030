/*
 * Shows one VOD series as a season row and an episode row, and plays or opens an episode when it
 * is clicked. loadData waits for the session's managers, adopts the app-wide selected movie if it
 * belongs to the same series, and requests its details. When the details arrive, the fragment
 * stores the series and season, and update fills the title and seasons and subscribes to the
 * season's paging promise. Each page of episodes then passes through mSeasonCallback, which picks
 * the episode to focus and copies the selected episode's progress into the list before the episode
 * row is refreshed. onDestroyView drops the season subscription and every promise held through
 * hope().
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.EpisodicFragment;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.VideoDetailsFragment;

import java.util.List;

public class VodSeriesFragment extends EpisodicFragment implements Promise.Hopeful {

    public static final String TAG = "VodSeriesFragment";

    /**
     * Promises passed through hope() are kept here and are all released together by drop() in
     * onDestroyView.
     */
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));

    private ItvVodSeriesObject mSeries;
    private ItvVodSeasonObject mSeason;

    /**
     * The app-wide selected movie that loadData saw last. It is compared by reference, so
     * reloading with the same object does not change the selection again.
     */
    private CommonInfo mInitialPlayback;

    /**
     * Set when a season is subscribed and cleared after its first page arrives, so only that first
     * page picks a focus index; later pages pass -1.
     */
    private boolean mNewSeason;
    /**
     * Subscribed as recurring, so it runs once for each page of episodes the season delivers,
     * always for the season now held in mSeason.
     */
    private Promise.UICallback<List<CommonInfo>> mSeasonCallback = new Promise.UICallback<List<CommonInfo>>(this) {
        @Override
        protected void onArrival(List<CommonInfo> episodeList) {
            int suggestedIndex = -1;
            if (mNewSeason) {
                // This is new season, resolve what episode to focus.
                suggestedIndex = ListUtils.indexOfUri(episodeList, mSelectedMovie.getUri());
                if (suggestedIndex == -1) {
                    mSeason.getPagingPromise();
                    suggestedIndex = mSeason.getSuggestedEpisodeCurrentOffset();
                }
            }
            // Finds the episode whose number matches the selected movie and copies its playback
            // position and watched flag into the season list. forceUpdate makes the row redraw
            // even when the list itself is unchanged. The cast requires the selected movie to be a
            // VOD asset.
            boolean forceUpdate = false;
            List<ItvVodAssetObject> castedEpisodes = mSeason.getEpisodeList();
            ItvVodAssetObject localAsset = (ItvVodAssetObject) mSelectedMovie;
            for (ItvVodAssetObject episode: castedEpisodes) {
                if (episode.getEpisodeNumber() == localAsset.getEpisodeNumber()) {
                    if (localAsset.getPosition() != episode.getPosition()) {
                        episode.setPosition(localAsset.getPosition());
                        forceUpdate = true;
                    }
                    if (localAsset.isWatched() != episode.isWatched()) {
                        episode.setIsWatched(localAsset.isWatched());
                        forceUpdate = true;
                    }
                    break;
                }
            }

            ItvLog.d(TAG, "onArrival (size: %d)  (mNewSeason: %s) (suggestIdx: %d) (forceUpdate: %s) (mSeason: %s)",
                    episodeList.size(),mNewSeason,suggestedIndex,forceUpdate,mSeason);
            syncEpisodeAdapter(mNewSeason, suggestedIndex, episodeList, mSeason, forceUpdate);
            // Cleared after the sync so that later pages of the same season keep the current
            // focus.
            mNewSeason = false;
        }

        @Override
        protected void onError(Exception exception) {
            ItvLog.d(TAG, "Can't display season episodes", exception);
        }
    };

    public VodSeriesFragment() {}

    @Override
    public void onDestroyView() {
        if (mSeason != null) {
            mSeason.getPagingPromise().unsubscribe(mSeasonCallback);
        }

        hopes.drop();
        super.onDestroyView();
    }

    @Override
    public <T, P extends Promise<T>> P hope(P hope) {
        return hopes.hold(hope);
    }

    /**
     * The previous season is unsubscribed first, so only one season at a time feeds the shared
     * callback.
     */
    private void subscribeToSeason(ItvVodSeasonObject season) {
        if (mSeason != null) {
            mSeason.getPagingPromise().unsubscribe(mSeasonCallback);
        }

        mSeason = season;
        mNewSeason = true;
        mSeason.getPagingPromise().subscribeRecurring(mSeasonCallback);
    }

    @Override
    public void loadData() {
        // The details request is chained after the managers arrive and is held through hope(), so
        // it is released with the view.
        hope(
            ItvSession.getInstance().home().also(managers -> {
                ItvLog.d(TAG, "onArrival() (ManagerHolder: " + managers);
                VodSeriesFragment.this.managers = managers;

                CommonInfo selectedMovie = ItvFusionApp.getInstance().getSelectedMovie();
                if (selectedMovie != mInitialPlayback) {
                    mInitialPlayback = selectedMovie;
                    if (mSelectedMovie instanceof ItvVodAssetObject && selectedMovie instanceof ItvVodAssetObject) {
                        String currentUri = ((ItvVodAssetObject) mSelectedMovie).getSeriesUri();
                        String receivedUri = ((ItvVodAssetObject) selectedMovie).getSeriesUri();
                        // The new selection is taken only when it belongs to the series already
                        // shown; an episode from another series leaves the current selection as it
                        // is.
                        if (currentUri.equals(receivedUri)) {
                            setSelectedMovie(selectedMovie);
                        }
                    }
                }

                return VodSeriesFragment.this.managers.edge.createPresentDetailsPromise(mSelectedMovie);
            })
        ).subscribe(new Promise.UICallback<VideoDetails>(getActivity()) {
            @Override
            protected void onArrival(VideoDetails movie) {
                // A restricted result is treated as an error, but only while the fragment is still
                // attached.
                if (movie.isRestricted() && VodSeriesFragment.this.isAdded()) {
                    onError(new ParentallyRestrictedException("Parental is changed!"));
                    return;
                }
                if (movie instanceof ItvVodAssetObject) {
                    ItvVodAssetObject asset = (ItvVodAssetObject) movie;
                    mSeries = asset.getSeries();
                    // The old season is unsubscribed here, before mSeason is replaced, because
                    // subscribeToSeason in update() can only unsubscribe whatever season mSeason
                    // holds at that point.
                    if (mSeason != null) {
                        mSeason.getPagingPromise().unsubscribe(mSeasonCallback);
                    }
                    mSeason = asset.getSeason();
                    setSelectedMovie(asset);
                }

                update();
                // After the first successful load, later errors are only logged. On the first
                // load, an error pops the back stack up to and including this fragment's entry and
                // shows the no-connection overlay.
                isInitialLoadData = false;
            }

            @Override
            protected void onError(Exception exception) {
                ItvLog.d(TAG, "Won't initialize because of error", exception);
                if (isInitialLoadData) {
                    VodSeriesFragment.this.getActivity().getSupportFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ((SingleActivity) VodSeriesFragment.this.getActivity()).getOverlayInfoView().bootstrapNoConnectionOverlay();
                }
            }
        });
    }

    private void update() {
        updateTitle(mSeries.getTitle(), PlaybackUtils.getYear(mSeries));
        // The index is -1 when the season is not in the series list.
        int index = mSeries.getSeasonsList().indexOf(mSeason);
        syncSeasonAdapter(mSeries.getSeasonsList(), index);
        subscribeToSeason(mSeason);
    }

    @Override
    public void onSeasonSelected(Presenter.ViewHolder rowViewHolder, Object item) {

    }

    @Override
    public void onSeasonClicked(Presenter.ViewHolder itemViewHolder, Object item) {
        subscribeToSeason((ItvVodSeasonObject) item);
    }

    @Override
    public void onEpisodeClicked(Presenter.ViewHolder rowViewHolder, CommonInfo movie) {
        setSelectedMovie(movie);
        // with playback available start playing right away, otherwise display the asset details screen
        if (managers.sessionData.hasPlayback()) {
            CommonInfo movie1 = mSelectedMovie;
            final ItvVodAssetObject asset = (ItvVodAssetObject) movie1;
            // Playback resumes from the saved position only if that position falls before the end
            // credits. For example, with duration 3000, end credits 120 and position 1000, 2880 >
            // 1000 resumes at 1000; at position 2900 it restarts at 0.
            int returnPoint = asset.getDuration() - asset.getEndCreditsDuration() > asset.getPosition()
                    ? asset.getPosition()
                    : 0;

            VideoDetailsFragment.startPlayback(
                    getActivity(),
                    movie1,
                    returnPoint,
                    PlayMode.getDefault(movie1),
                    false,
                    null
            );
        } else {
            // The episode's image view is passed to presentDetails together with the movie.
            presentDetails(mSelectedMovie, ((EpisodePresenter.EpisodeVH)rowViewHolder).getImageView());
        }
    }

    @Override //onFocus
    public void onEpisodeSelected(Presenter.ViewHolder episodeItemVH, CommonInfo episodeObj) {
        // Focus attaches the current season and series to the episode, so later details or
        // playback have them, and tells a hosting SingleActivity which asset is focused.
        if (episodeObj instanceof ItvVodAssetObject) {
            ItvVodAssetObject episodeAsset = (ItvVodAssetObject) episodeObj;
            episodeAsset.setSeason(mSeason);
            episodeAsset.setSeries(mSeries);
            if (getActivity() instanceof SingleActivity) {
                ((SingleActivity) getActivity()).setFocusedAsset(episodeObj);
            }
        }
    }

    @Override
    public void syncEpisodeAdapter (boolean newSeason, int suggestedIndex, List episodes, CommonInfo season, boolean isForceUpdate) {
        mEpisodePresenter.setSeries(mSeries);
        super.syncEpisodeAdapter(newSeason, suggestedIndex, episodes, season, isForceUpdate);
        // The auto-play check runs only for a valid index: with 5 episodes, index 5 or -1 skips
        // it.
        if (episodes.size() > suggestedIndex && suggestedIndex > -1) {
            checkAutoPlay(episodes.get(suggestedIndex));
        }
    }
}
