/*
 * Presents episode cards for a season row in a Leanback grid, filling each card either at once
 * from a VOD asset or later from details fetched through a promise. setSeason, setSeries and
 * setManagerHolder supply the season list, paging promise, series context and session that binding
 * reads, so they must be set before cards are bound. Each EpisodeVH holds its current item and its
 * pending image and details subscriptions, and bind always starts with unbind, which drops those
 * subscriptions before a recycled card is reused. D-pad right on a card asks the listener to
 * present the card's item, and focus toggles its play button. The static helpers pick a program's
 * source and decide whether an item can be played now.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.DetailsPromised;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.ActionListener;
import com.vallenex.itvfusion.tv.yourtv.ImageUtils;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.Collections;
import java.util.List;

public class EpisodePresenter extends Presenter {
    private static final String TAG = "EpisodePresenter";

    private Context mContext;
    private CommonInfo mSeason;
    private CommonInfo mSeries;
    /**
     * The season's episode list, used only to find a bound item's index for the paging promise; it
     * is null until setSeason runs and empty for seasons that are not VOD seasons.
     */
    private List mAllItems;
    private final int mEpisodeWidth;
    private PagerPromise<List<CommonInfo>> mPagerPromise;

    private ManagerHolder managerHolder;
    private final ActionListener listener;

    public EpisodePresenter(Context context, int mEpisodeWidth, ActionListener listener) {
        this.mContext = context;
        this.mEpisodeWidth = mEpisodeWidth;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.vod_episode, parent, false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Every card gets the same width, mEpisodeWidth, whatever width the layout file gives.
        layoutParams.width = mEpisodeWidth;
        view.setLayoutParams(layoutParams);

        // The card must be focusable so that D-pad focus reaches it and its key and focus
        // listeners fire.
        view.setFocusable(true);

        return new EpisodePresenter.EpisodeVH(view, listener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((EpisodePresenter.EpisodeVH) viewHolder).bind((CommonInfo) item);
        if (mPagerPromise != null) {
            // Reports the bound item's position to the paging promise; indexOf returns -1 for an
            // item not in mAllItems, and that -1 is passed on as it is.
            mPagerPromise.itemHit(mAllItems.indexOf(item));
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((EpisodePresenter.EpisodeVH) viewHolder).unbind();
    }

    /**
     * Only an ItvVodSeasonObject supplies both an episode list and a paging promise; any other
     * season, including null, leaves mAllItems empty.
     */
    public void setSeason(CommonInfo seasonInfo) {
        mSeason = seasonInfo;
        if (mSeason instanceof ItvVodSeasonObject) {
            ItvVodSeasonObject season = (ItvVodSeasonObject) mSeason;
            mAllItems = season.getEpisodeList();
            mPagerPromise = season.getPagingPromise();
        } else {
            mAllItems = Collections.emptyList();
        }
    }

    public void setSeries(CommonInfo series) {
        mSeries = series;
    }

    public void setManagerHolder(ManagerHolder managerHolder) {
        this.managerHolder = managerHolder;
    }

    public class EpisodeVH extends ViewHolder implements View.OnKeyListener, View.OnFocusChangeListener {
        final ImageView image;
        final TextView title;
        final TextView episodeTitleDuration;
        final TextView episodeProtectedIcon;
        final TextView episodeDuration;
        final TextView description;
        final ProgressBar bookmark;
        final View imageBorder;
        final ImageView playButton;

        /**
         * The three progress drawables are created once per holder and swapped in bind to show a
         * live program, a resumed watch or a running recording.
         */
        private final Drawable bookmarkDrawableForLive;
        private final Drawable bookmarkDrawableForWatching;
        private final Drawable bookmarkDrawableForRecording;

        private ActionListener listener;

        EpisodeVH(View view, ActionListener listener) {
            super(view);
            image = view.findViewById(R.id.episode_image);
            title = view.findViewById(R.id.episode_title);
            episodeTitleDuration = view.findViewById(R.id.episode_title_duration);
            episodeProtectedIcon = view.findViewById(R.id.protected_episode_icon);
            episodeDuration = view.findViewById(R.id.episode_duration);
            description = view.findViewById(R.id.episode_description);
            bookmark = view.findViewById(R.id.playback_progress);
            imageBorder = view.findViewById(R.id.image_border);
            playButton = view.findViewById(R.id.play_btn);

            bookmarkDrawableForLive = TvUtils.getLiveProgressColor(mContext);
            bookmarkDrawableForWatching = AppCompatResources.getDrawable(mContext, R.drawable.progress_bar_preview);
            bookmarkDrawableForRecording = AppCompatResources.getDrawable(mContext, R.drawable.progress_bar_recording);

            this.listener = listener;
            view.setOnKeyListener(this);
            view.setOnFocusChangeListener(this);
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Returns true for both down and up so the right key is always consumed here;
            // presentDetails fires only on ACTION_DOWN, once per press, with whatever item the
            // card holds at that moment, which is null for a restricted or unbound card.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    listener.presentDetails(item, image);
                }
                return true;
            }
            return false;
        }

        /**
         * Set during bind; for a details-promised item it first holds the placeholder and is then
         * replaced by the loaded details when they arrive.
         */
        private CommonInfo item;

        public CommonInfo getItem() {
            return item;
        }

        public void setItem(CommonInfo item) {
            this.item = item;
        }

        public ImageView getImageView() {
            return image;
        }

        /**
         * The two pending promises are kept so that unsubscribe can detach their callbacks;
         * defaultImage is the fallback shown if the image request fails.
         */
        private Promise<ImagePromise.Result> imagePromise;
        private Drawable defaultImage;
        private Promise<VideoDetails> mDetailsPromise;

        private static final long TIME_FADE_OUT = 150;
        private static final long TIME_FADE_IN = 150;
        
        private void setBitmap(final Bitmap bmp) {
            // An empty image means the card was just cleared, so the new bitmap comes in through a
            // 150 ms fade-out and a 150 ms fade-in; a card that already shows a picture gets the
            // new bitmap at once without animation. In both cases the border is hidden once a
            // bitmap is shown.
            if (image.getDrawable() == null) {
                // Stops any fade that is still running before a new one starts, so two fades do
                // not run on the same view.
                image.animate().cancel();
                image.animate().alpha(0).setDuration(TIME_FADE_OUT).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        image.setImageBitmap(bmp);
                        imageBorder.setVisibility(View.INVISIBLE);
                        // the animator keeps its listener: cleared, so the fade-in's end does not fade again
                        image.animate().setListener(null).alpha(1).setDuration(TIME_FADE_IN);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else {
                image.setImageBitmap(bmp);
                imageBorder.setVisibility(View.INVISIBLE);
            }
        }


        public void bind(CommonInfo item) {
            // Clearing first resets every view and drops any pending promise; an item that matches
            // none of the three branches leaves a blank card whose item is null.
            unbind();
            // A restricted item shows only a parental placeholder and a suggestion text, and
            // setItem is never called for it.
            if (item.isRestricted()) {
                playButton.setVisibility(View.GONE);
                title.setText(R.string.restricted);
                image.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.epg_parental_icon, null));
                episodeDuration.setText(mContext.getString(R.string.restricted_suggestion));
            } else if (item instanceof ItvVodAssetObject) {
                // The play button is set up only when the session has playback; otherwise it keeps
                // the empty drawable that unbind left.
                if (managerHolder.sessionData.hasPlayback()) {
                    setUpPlayButton();
                }
                ItvVodAssetObject episode = ((ItvVodAssetObject) item);
                setItem(episode);
                // These casts require mSeries and mSeason to be VOD objects, and the
                // getSeasonNumber call below also needs mSeason to be non-null.
                episode.setSeries(((ItvVodSeriesObject) mSeries));
                episode.setSeason(((ItvVodSeasonObject) mSeason));
                fetchImage(episode);
                title.setText(DetailedInfoProvider.getSeasonEpisodeFullTitle(mContext, episode.getEpisodeTitle(), ((ItvVodSeasonObject) mSeason).getSeasonNumber(), episode.getEpisodeNumber(), ""));
                episodeDuration.setText(managerHolder.sessionData.getInfoProvider().getDuration(episode));
                description.setText(episode.getDescription());
                // The duration and the PadinPadoutHelper-adjusted position are rounded the same
                // way, so the bar's maximum and its progress use the same units.
                final int maxProgress = DetailedInfoProvider.roundProgressDuration(episode.getDuration());
                bookmark.setMax(maxProgress);
                int progressBar = DetailedInfoProvider.roundProgressDuration(PadinPadoutHelper.getPositionForProgress(episode, episode.getPosition()));
                // A watched episode with no saved position shows a full bar: for example, with
                // maxProgress 1800 and a position of 0, the progress becomes 1800.
                if (episode.isWatched() && progressBar == 0) {
                    progressBar = maxProgress;
                }
                bookmark.setProgress(progressBar);
                if (progressBar > 0) {
                    bookmark.setVisibility(View.VISIBLE);
                } else {
                    bookmark.setVisibility(View.INVISIBLE);
                }
                bookmark.setProgressDrawable(bookmarkDrawableForWatching);
                if (item instanceof EpisodeItem) {
                    final long currentTime = System.currentTimeMillis();
                    final long programBeginning = ((EpisodeItem) item).getMainSource().getStartDateTime();
                    final boolean isCurrentlyRunning =
                            (programBeginning < currentTime && currentTime < programBeginning + maxProgress * 1000);
                    if (isCurrentlyRunning) {
                        bookmark.setProgressDrawable(bookmarkDrawableForLive);
                    }
                }
            } else if (item instanceof DetailsPromised) {
                // Hidden until the loaded details show whether the item is playable.
                playButton.setVisibility(View.GONE);
                setItem(item);
                mDetailsPromise = ((DetailsPromised) item).getDetailsPromise(managerHolder);
                // The subscription is kept in mDetailsPromise so that unbind can cancel it if the
                // card is recycled first.
                mDetailsPromise.subscribe(mDetailsCallback);
            }
        }

        private void fetchImage(CommonInfo episode) {
            // Drops both the image and the details subscriptions; the details callback clears
            // mDetailsPromise before calling this, so the promise that is delivering at that
            // moment is left alone.
            unsubscribe();
            ViewGroup.LayoutParams lp = image.getLayoutParams();
            // Both the image request and the fallback use the image view's layout size; if no
            // promise comes back, nothing is subscribed and the border stays visible.
            imagePromise = ImageUtils.getEpisodePromiseFallbackTaggedImage(managerHolder, lp.width, lp.height, episode);
            defaultImage = ItvSession.getInstance().getImageManager().getDefaultDrawable(episode, episode.getDefaultImageUsage(), false, lp.width, lp.height);
            if (imagePromise != null) {
                imagePromise.subscribe(mImageCallback);
            }
        }

        public void unbind() {
            // Returns the card to its blank state: empty texts, progress 0, no image, border shown
            // and play button visible without a drawable.
            unsubscribe();
            setItem(null);
            image.animate().cancel();
            image.setImageDrawable(null);
            playButton.setImageDrawable(null);
            playButton.setVisibility(View.VISIBLE);
            title.setText("");
            episodeTitleDuration.setText("");
            description.setText("");
            episodeDuration.setText("");
            bookmark.setProgress(0);
            episodeProtectedIcon.setVisibility(View.GONE);
            imageBorder.setVisibility(View.VISIBLE);
        }

        private void unsubscribe() {
            if (imagePromise != null) {
                imagePromise.unsubscribe(mImageCallback);
                imagePromise = null;
            }
            if (mDetailsPromise != null) {
                mDetailsPromise.unsubscribe(mDetailsCallback);
                mDetailsPromise = null;
            }
        }

        /**
         * On success the bitmap goes through setBitmap with its fade; on error the default
         * drawable is set directly, and the border stays visible.
         */
        private Promise.Callback<ImagePromise.Result> mImageCallback = new Promise.AbstractCallback<ImagePromise.Result>() {
            @Override
            protected void onArrival(ImagePromise.Result result) {
                setBitmap(result.bitmap);
            }

            @Override
            protected void onError(Exception e) {
                image.setImageDrawable(defaultImage);
            }
        };

        // on the main thread: the details arrive on a network thread and the callback fills views
        private Promise.Callback<VideoDetails> mDetailsCallback = new Promise.UICallback<VideoDetails>(mContext) {
            @Override
            protected void onArrival(VideoDetails details) {
                // Cleared first, so that the unsubscribe inside fetchImage does not detach this
                // callback from the promise that is calling it.
                mDetailsPromise = null;
                if (EpisodePresenter.isPlayable(item, managerHolder)) {
                    setUpPlayButton();
                }
                fetchImage(details);
                DetailedInfoProvider dip = managerHolder.sessionData.getInfoProvider();

                String sse = dip.getSeasonEpisodeFullTitle(mContext, details);
                title.setText(sse);
                // The duration next to the title is filled only when the season-and-episode title
                // is not empty.
                if (sse.length() > 0) {
                    episodeTitleDuration.setText(dip.getDurationForTitle(details));
                }
                final TvProgram source = EpisodePresenter.getSource(details);
                TvChannel channel = source != null ? source.getChannel() : null;
                // A resId of 0 means no icon; a recording takes precedence over a catch-up
                // channel, and the protected marker is a glyph from the icon font.
                int resId = 0;
                if (source instanceof SingleRecording) {
                    resId = R.drawable.live_season_recording_selector;
                    if (((SingleRecording) source).isProtected()) {
                        episodeProtectedIcon.setVisibility(View.VISIBLE);
                        episodeProtectedIcon.setTypeface(TextDrawable.getIcoFont(mContext));
                        episodeProtectedIcon.setText("\uE953");
                    }
                } else if (channel != null && channel.isCatchupEnabled()) {
                    resId = R.drawable.live_season_catch_up_selector;
                }
                episodeDuration.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
                episodeDuration.setCompoundDrawablePadding((int) mContext.getResources().getDimension(R.dimen.live_season_catch_up_padding));
                if (channel != null) {
                    episodeDuration.setText(dip.getTvEpisodeChannelTimeString(channel, source, true));
                }
                description.setText(details.getDescription());
                // Chooses the bar colour in order: a recording that is running, then a TV episode
                // whose source is running, otherwise the watching style.
                if (details instanceof SingleRecording && ((SingleRecording) details).isCurrentlyRunning()) {
                    bookmark.setProgressDrawable(bookmarkDrawableForRecording);
                } else if (details instanceof ItvTvEpisodeObject && source != null && source.isCurrentlyRunning()) {
                    bookmark.setProgressDrawable(bookmarkDrawableForLive);
                } else {
                    bookmark.setProgressDrawable(bookmarkDrawableForWatching);
                }

                final int max;
                int progressBar;
                max = dip.getMaxProgressValue(details);
                // Progress is read first from the item that was bound and, only when that gives 0,
                // from the loaded details.
                progressBar = dip.getCurrentProgressValueM10(item, System.currentTimeMillis());
                // Fall back to the progress of the loaded details
                if (progressBar == 0) {
                    progressBar = dip.getCurrentProgressValueM10(details, System.currentTimeMillis());
                }
                progressBar = PadinPadoutHelper.getPositionForProgress(item, progressBar, max, progressBar);
                bookmark.setMax(max);
                bookmark.setProgress(progressBar);
                int visibleProgress = PadinPadoutHelper.getPositionForProgress(item, progressBar, max, progressBar);
                // The bar is shown only when 0 < visibleProgress ≤ max: with max 100, a value of
                // 50 shows it, while 0 or 120 hides it.
                if (visibleProgress > 0 && visibleProgress <= max) {
                    bookmark.setVisibility(View.VISIBLE);
                } else {
                    bookmark.setVisibility(View.INVISIBLE);
                }

                // The loaded details replace the placeholder, so later D-pad presses present the
                // full details.
                setItem(details);
            }

            @Override
            protected void onError(Exception e) {
                // On error the card keeps the placeholder item, the play button stays hidden and
                // the texts stay blank.
                ItvLog.d(TAG, "Won't initialize because of error", e);
            }
        };

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focus shows the play button even if setUpPlayButton never gave it a drawable.
            playButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        }

        /**
         * Renders the selected play icon as a bitmap and hides the button on unfocused cards, so
         * it appears only through onFocusChange.
         */
        private void setUpPlayButton() {
            playButton.setImageDrawable(new BitmapDrawable(mContext.getResources(), UIUtils.convertToBitmap(mContext, R.drawable.ic_play_btn_selected)));
            if (!view.isFocused()) {
                playButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Anything that is not a TvEpisode is cast to TvProgram, so it must be one; a null input gives
     * a null source.
     */
    public static TvProgram getSource(VideoDetails details) {
        if (details instanceof TvEpisode) {
            return ((TvEpisode) details).getSource();
        } else {
            return (TvProgram) details;
        }
    }

    /**
     * No session playback means nothing is playable. An EpisodeItem is playable while it runs, or
     * after it ends when catch-up is enabled and it has at least one resource. With a start of
     * 1,000,000 ms and a duration of 1800 s, a time of 2,000,000 is running, so the result is
     * true; at 3,000,000 the result depends on catch-up and resources.
     */
    public static boolean isPlayable(CommonInfo info, ManagerHolder managerHolder) {
        boolean hasPlayback = managerHolder.sessionData.hasPlayback();
        if (!hasPlayback) {
            return false;
        }
        final long currentTime = System.currentTimeMillis();
        if (info instanceof EpisodeItem) {
            EpisodeItem episodeItem = (EpisodeItem) info;
            final long programBeginning = episodeItem.getMainSource().getStartDateTime();
            final long programLength = episodeItem.getMainSource().getDuration() * 1000;
            final boolean isCurrentlyRunning =
                    (programBeginning < currentTime && currentTime < programBeginning + programLength);
            if (isCurrentlyRunning) {
                return true;
            } else {
                boolean catchupPresent = programBeginning + programLength < currentTime && episodeItem.getMainSource().isCatchupEnabled(currentTime);
                // A past program is playable only through catch-up with available resources
                if (catchupPresent) {
                    List<PlayableResource> resources = episodeItem.getMainSource().getPlayableResources();
                    return !(resources == null || resources.isEmpty());
                } else
                    return false;
            }
        } else if (info instanceof ItvTvAssetObject) {
            ItvTvAssetObject asset = (ItvTvAssetObject) info;
            // A TV asset is playable only after it has ended and only when catch-up is enabled at
            // the current time, so a running asset returns false.
            return asset.getEndDateTime() < currentTime && asset.isCatchupEnabled(currentTime);
        } else {
            // Any other item is playable exactly when PlaybackUtils finds a playback resource for
            // it.
            return PlaybackUtils.getPlaybackResource(info) != null;
        }
    }
}
