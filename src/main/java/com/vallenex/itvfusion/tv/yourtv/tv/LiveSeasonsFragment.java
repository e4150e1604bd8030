/*
 * Shows one season with its episodes and turns an episode click into either playback or a details
 * page. loadData waits for the session's ManagerHolder, resolves mSeason from mSelectedMovie,
 * fetches its present details and, for live seasons, its bookmarks; update then fills the season
 * and episode adapters. Clicking an episode loads its details, then the present details of its
 * source, and picks a play mode from the source's state. Every promise started here goes through
 * hope, so hopes holds it until onDestroyView drops them all.
 */
package com.vallenex.itvfusion.tv.yourtv.tv;

import androidx.leanback.widget.Presenter;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.DetailsPromised;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.remotescheduler.SingleRecordingDetails;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.EpisodicFragment;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.VideoDetailsFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.EpisodePresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LiveSeasonsFragment extends EpisodicFragment implements Promise.Hopeful {
    public static final String TAG = "LiveSeasonsFragment";

    /**
     * Holds the promises passed to hope, tied to this fragment as a fragile owner. Dropping it in
     * onDestroyView stops held work from outliving the view.
     */
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));

    /*
     * The season currently shown, resolved in loadData() from the selected item. It may be a season,
     * a season recording or another object with multiple sources.
     */
    private CommonInfo mSeason;

    @Override
    public void onResume() {
        super.onResume();

        // Before loadData has resolved a season there is nothing to rebind, so the first resume
        // after creation skips this step.
        if (mSeason != null) {
            // Rebind all episode rows
            mCustomEpisodeAdapter.notifyItemRangeChanged(0, mCustomEpisodeAdapter.size());
        }
    }

    @Override
    public void onDestroyView() {
        hopes.drop();
        super.onDestroyView();
    }

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }

    @Override
    public void onSeasonClicked(Presenter.ViewHolder itemViewHolder, Object item) {

    }

    @Override
    public void onSeasonSelected(Presenter.ViewHolder itemViewHolder, Object obj) {

    }


    @Override
    public void onEpisodeClicked(Presenter.ViewHolder itemViewHolder, CommonInfo item) {
        // A null item is ignored. Any other item is cast to DetailsPromised, so every clicked item
        // must implement that interface.
        if (item == null) {
            return;
        }

        ((DetailsPromised) item).getDetailsPromise(managers)
                .subscribe(new Promise.UICallback<VideoDetails>(this) {
                    @Override
                    protected void onArrival(final VideoDetails vd) {
                        final TvProgram source = EpisodePresenter.getSource(vd);
                        // With no source, or a source without a channel, there is nothing to play,
                        // so the episode's own details page opens with its image view for the
                        // transition.
                        if (source == null || source.getChannel() == null) {
                            presentDetails(vd, ((EpisodePresenter.EpisodeVH) itemViewHolder).getImageView());
                            return;
                        }

                        // Fetches the source's present details. For a SingleRecording, when the
                        // recordings_v3 manager exists, the chain also loads the recording asset
                        // before passing the same details on.
                        Promise<VideoDetails> resultPromise = hope(managers.edge.createPresentDetailsPromise(source)
                                .also(details -> {
                                    if (details instanceof SingleRecording && managers.recordings_v3 != null) {
                                        return managers.recordings_v3.getRecordingAsset(details)
                                                .also(chunk -> {
                                                    // A null chunk leaves the recording untouched.
                                                    // Otherwise the first playable resource whose URL
                                                    // equals the recording's default playback URL
                                                    // supplies the analytics sub-object id; with no
                                                    // match the id stays as it was.
                                                    if (chunk != null) {
                                                        final ArrayList<PlayableResource> playableResources = chunk.playableUnit.getMultiplePlayableResources();
                                                        SingleRecording singleRecording = (SingleRecording) details;
                                                        String playbackUrl = singleRecording.getDefaultPlayableResource().getPlaybackUrl();
                                                        for (PlayableResource pr : playableResources) {
                                                            if (pr.getPlaybackUrl().equals(playbackUrl)) {
                                                                singleRecording.setAnalyticsSubobjectId(pr.getAnalyticsSubObjectId());
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    return Promise.forValue(details);
                                                });
                                    }
                                    return Promise.forValue(details);
                                }));

                        resultPromise.subscribe(new Promise.UICallback<VideoDetails>(LiveSeasonsFragment.this) {
                            @Override
                            protected void onArrival(VideoDetails details) {
                                setSelectedMovie(details);
                                // The mode is chosen in order: RECORDING when the source is a
                                // SingleRecording, LIVE when it is running now, CUTV when
                                // EpisodePresenter finds the details playable, and otherwise none.
                                // For example, a finished broadcast that is not playable yields
                                // null.
                                PlayMode playMode = source instanceof SingleRecording
                                        ? PlayMode.RECORDING
                                        : source.isCurrentlyRunning()
                                        ? PlayMode.LIVE
                                        : EpisodePresenter.isPlayable(details, managers)
                                        ? PlayMode.CUTV
                                        : null
                                        ;
                                // Without a play mode, or when the session has no playback, the
                                // click falls back to the episode's details page instead of
                                // starting a player.
                                if (playMode == null || !managers.sessionData.hasPlayback()) {
                                    presentDetails(vd, ((EpisodePresenter.EpisodeVH) itemViewHolder).getImageView());
                                } else {
                                    ((DetailsPromised) item).getDetailsPromise(managers)
                                            .forgetResult(Promise.Amnesia.FULL);
                                    // Playback starts from the position PlaybackUtils reads from
                                    // the details, in the chosen mode.
                                    VideoDetailsFragment.startPlayback(
                                            getActivity(),
                                            details,
                                            PlaybackUtils.getPosition(details),
                                            playMode,
                                            false,
                                            null);
                                }
                            }

                            @Override
                            protected void onError(Exception e) {
                                // If the source's details fail to load, the click still opens the
                                // episode's own details page.
                                presentDetails(vd, ((EpisodePresenter.EpisodeVH) itemViewHolder).getImageView());
                            }
                        });
                    }

                    @Override
                    protected void onError(Exception e) {

                    }
                });
    }

    @Override
    public void onEpisodeSelected(Presenter.ViewHolder holder, CommonInfo item) {
        if (item == null) {
            return;
        }
        ((DetailsPromised) item).getDetailsPromise(managers)
                .subscribe(new Promise.UICallback<VideoDetails>(this) {
                    @Override
                    protected void onArrival(VideoDetails vd) {
                        // The activity may already be detached when the details arrive, hence the
                        // check.
                        if (getActivity() instanceof SingleActivity) {
                            ((SingleActivity) getActivity()).setFocusedAsset(item);
                        }
                    }

                    @Override
                    protected void onError(Exception e) {

                    }
                });
    }


    @Override
    public void loadData() {
        // Runs in three stages. The first resolves mSeason once the ManagerHolder arrives, the
        // second adds live-season bookmarks, and the last updates the UI or handles the error.
        hope(ItvSession.getInstance().home()
                .also(new Functions.F1<Promise<VideoDetails>, ManagerHolder>() {
                    @Override
                    public Promise<VideoDetails> apply(ManagerHolder holder) {
                        ItvLog.d(TAG, "onArrival() (ManagerHolder: " + holder);
                        managers = holder;

                        // Season items and season recordings are already the season. Recording
                        // details resolve through the selected item as it was originally given. An
                        // episode needs its source looked up, and any other asset uses its season
                        // object, or its metadata object when it has none.
                        if (mSelectedMovie instanceof ItvTvSeasonItemObject
                                || mSelectedMovie instanceof SeasonRecording) {
                            mSeason = mSelectedMovie;
                            // Mark the activity as started from search
                            getActivity().getIntent().putExtra(LiveSeasonsActivity.EXTRA_STARTED_FROM_SEARCH, true);
                        } else if (mSelectedMovie instanceof SingleRecordingDetails) {
                            mSeason = getOriginalSelectedMovie();
                        } else if (mSelectedMovie instanceof TvEpisode) {
                            // Season not known yet: resolve it through the episode's source
                            if (mSeason == null) {
                                // Two network steps are chained here: the episode source's present
                                // details give the season object, and that season's own present
                                // details become the result of the stage.
                                return managers.edge
                                        .createPresentDetailsPromise(EpisodePresenter.getSource((VideoDetails) mSelectedMovie))
                                        .also(new Functions.F1<Promise<VideoDetails>, VideoDetails>() {
                                            @Override
                                            public Promise<VideoDetails> apply(VideoDetails details) {
                                                mSeason = ((TvAsset) details).getSeasonObject();
                                                // Now fetch the details of the season itself
                                                return managers.edge.createPresentDetailsPromise(mSeason);
                                            }
                                        });
                            }
                        } else {
                            TvAsset asset = (TvAsset) mSelectedMovie;
                            mSeason = asset.getSeasonObject() != null ? asset.getSeasonObject() : asset.getMetadataObject();
                        }

                        return managers.edge.createPresentDetailsPromise(mSeason);
                    }
                })).also(new Functions.F1<Promise<VideoDetails>, VideoDetails>() {
            @Override
            public Promise<VideoDetails> apply(VideoDetails details) {
                // Only ItvTvSeasonObject details get their live season bookmarks fetched.
                // Recording details and anything else pass through unchanged.
                if (details instanceof SingleRecordingDetails) {
                    return Promise.forValue(details);
                } else if (details instanceof ItvTvSeasonObject) {
                    return managers.edge.createGetLiveSeasonBookmarksPromise((ItvTvSeasonObject) details);
                }
                return Promise.forValue(details);
            }
        })
                .subscribe(new Promise.UICallback<VideoDetails>(this) {
                    @Override
                    protected void onArrival(VideoDetails details) {
                        // Content that has become restricted is treated as an error, but only
                        // while the fragment is attached. A detached fragment continues to the
                        // update.
                        if (details.isRestricted() && isAdded()) {
                            onError(new ParentallyRestrictedException("Parental is changed!"));
                            return;
                        }
                        if (details instanceof SingleRecordingDetails) {
                            // Recording details are replaced by their parent season, so the screen
                            // always lists a whole season. The cast assumes such details are also
                            // SingleRecording.
                            details = ((SingleRecording) details).getParentSeason();
                        }
                        mSeason = details;
                        // Only season recordings ask for a refresh on resume.
                        refreshOnResume = mSeason instanceof SeasonRecording;
                        update();
                        // Once the first load succeeds, later failures leave the screen in place
                        // instead of closing it.
                        isInitialLoadData = false;
                    }

                    @Override
                    protected void onError(Exception error) {
                        ItvLog.d(TAG, "Won't initialize because of error", error);
                        // Only a failure on the first load closes the fragment and shows the
                        // no-connection overlay on the host activity.
                        if (isInitialLoadData) {
                            closeFragment();
                            ((SingleActivity) getActivity()).getOverlayInfoView().bootstrapNoConnectionOverlay();
                        }
                    }
                });
    }

    /**
     * Sets the title and year, shows mSeason as the only entry of the season row, then lists
     * episodes according to the season's type and selects one position.
     */
    private void update() {
        updateTitle(mSeason.getTitle(), PlaybackUtils.getYear(mSeason));
        List list = new ArrayList<>();
        list.add(mSeason);
        syncSeasonAdapter(list, 0);

        List mEpisodes = null;
        int position = 0;

        switch (mSeason.getType()) {
            case SEASON:
                mEpisodes = Arrays.asList(((TvSeason) mSeason).getEpisodes());
                // Live seasons match the selected item against the episode array, while recordings
                // below match it by URI. Any other type keeps position 0.
                position = UIUtils.getSelectedEpisodePositionLive(mSelectedMovie, mEpisodes);
                break;
            case SEASON_RECORDING:
                // Episodes are the recordings of the season recording
                mEpisodes = ((SeasonRecording) mSeason).getRecordings();
                // A season recording with no recordings left has nothing to show, so the fragment
                // closes before the episode adapter is touched.
                if (mEpisodes.size() == 0) {
                    closeFragment();
                    return;
                }
                position = UIUtils.getSelectedEpisodePosition(mSelectedMovie.getUri(), mEpisodes);
                break;
            default:
                // Any other type is treated as MultipleSources and lists its sources as the
                // episodes.
                mEpisodes = Arrays.asList(((MultipleSources)mSeason).getSources());
                break;


        }
        syncEpisodeAdapter(true, position, mEpisodes, mSeason, false);
    }
}
