/*
 * Shows a "what's next" card for the content in the BingeFragment's BingeObject and can count down
 * to playing it automatically. onCreate reads the BingeObject, the current playable, the remaining
 * time and the idle flag from the arguments, and onCreateView binds the views. Each onResume waits
 * for the ManagerHolder session home promise, decides whether the next item can play now and
 * whether auto-play applies, fills the card, and starts a one-second Handler countdown that ends
 * in starting playback through SingleActivity. Button clicks and load errors close the card
 * through the PlaybackFragment, and pausing or stopping the fragment removes pending countdown
 * messages.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.vod.BingeObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ImageUtils;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

import java.util.concurrent.TimeUnit;

public class BingeFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "BingeFragment";

    /**
     * Placeholder inside the auto-play strings; onAutoPlayTextTick swaps it for the localized
     * seconds count and colours that part.
     */
    private static final String NUM_SECONDS = "##NUM_SECONDS##";

    private static final String EXTRA_BINGE_CONTENT = "EXTRA_BINGE_CONTENT";
    private static final String EXTRA_CURRENT_PLAYABLE = "EXTRA_CURRENT_PLAYABLE";
    private static final String EXTRA_IS_USER_IDLE = "EXTRA_IS_USER_IDLE";
    private static final String EXTRA_REMAINING_TIME = "EXTRA_REMAINING_TIME";
    private static final int AUTO_PLAY_COUNTDOWN_INTERVAL_MILLIS = 1000;
    /**
     * Upper bound on the countdown; shorter remaining times shorten it.
     */
    private static final long AUTO_PLAY_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);
    private static final int MSG_AUTO_PLAY_COUNTDOWN = 0;

    /**
     * EPISODE and SEASON are the two values of nextPlayableQualifier, which picks between episode
     * and season wording.
     */
    private static final int EPISODE = 1;
    private static final int SEASON = 2;

    private ImageView mPosterIv;
    private TextView mSuggestionTv, mTitle, mSubtitle, mDescription;
    private Button detailsButton, playNowButton;

    private Playable mCurrentPlayable;
    private BingeObject mCurrentBingeObject;
    private CommonInfo nextPlayable;
    private ManagerHolder mManagers;
    private boolean mIsUserIdle;
    private PlaybackFragment mPlaybackFragment;
    private Context mContext;
    /**
     * nextPlayableQualifier is set in setBingeInfo and read on every countdown tick, so
     * setBingeInfo must run before the counter starts, as onResume does.
     */
    private int accentColor, nextPlayableQualifier;
    private Resources mResources;
    /**
     * Time left, in milliseconds, as passed to newInstance; it is never updated here, so each
     * resume restarts the countdown from the same value.
     */
    private long mRemainingTime;

    public static BingeFragment newInstance(BingeObject bingeObject, Playable currentPlayable, long remainingTime, boolean isUserIdle) {
        BingeFragment bingeFragment = new BingeFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_BINGE_CONTENT, bingeObject);
        bundle.putParcelable(EXTRA_CURRENT_PLAYABLE, currentPlayable);
        bundle.putLong(EXTRA_REMAINING_TIME, remainingTime);
        bundle.putBoolean(EXTRA_IS_USER_IDLE, isUserIdle);
        bingeFragment.setArguments(bundle);
        return bingeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        mCurrentBingeObject = extras.getParcelable(EXTRA_BINGE_CONTENT);
        mCurrentPlayable = extras.getParcelable(EXTRA_CURRENT_PLAYABLE);
        mIsUserIdle = extras.getBoolean(EXTRA_IS_USER_IDLE);
        mRemainingTime = extras.getLong(EXTRA_REMAINING_TIME);
        // Requires the host activity to be a SingleActivity; the PlaybackFragment found here is
        // what dismiss() later asks to close the card.
        mPlaybackFragment = ((SingleActivity)getActivity()).getPlaybackFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_binge, container, false);
        mContext = view.getContext().getApplicationContext();
        mPosterIv = view.findViewById(R.id.binge_poster_iv);
        mSuggestionTv = view.findViewById(R.id.binge_suggestion_tv);
        mTitle = view.findViewById(R.id.binge_title_tv);
        mSubtitle = view.findViewById(R.id.binge_subtitle_tv);
        mDescription = view.findViewById(R.id.binge_description_tv);
        detailsButton = view.findViewById(R.id.binge_see_details_btn);
        playNowButton = view.findViewById(R.id.binge_play_now_btn);
        Button cancelButton = view.findViewById(R.id.binge_cancel_btn);
        cancelButton.setOnClickListener(this);
        detailsButton.setOnClickListener(this);
        playNowButton.setOnClickListener(this);
        accentColor = ContextCompat.getColor(mContext, R.color.accent);
        mResources = mContext.getResources();
        // The item the card offers; every later method reads it from this field.
        nextPlayable = mCurrentBingeObject.getPlayableObject();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ItvSession.getInstance().home().subscribe(new Promise.UICallback<ManagerHolder>(BingeFragment.this) {
            @Override
            protected void onArrival(ManagerHolder result) {
                mManagers = result;
                DetailedInfoProvider provider = mManagers.sessionData.getInfoProvider();
                // Play Now requires the item to pass the type and purchase checks and also the
                // provider's companion-device check.
                boolean isPlayable = checkIfPlayable(nextPlayable);
                boolean canPlayNow = isPlayable && provider.isCompanionDeviceCapableOfPlaying((Playable) nextPlayable, false);
                // Auto-play needs an active user, a consecutive binge and an item that can play
                // now; an idle user still sees the card but no countdown.
                boolean isAutoPlayEligible = !mIsUserIdle && mCurrentBingeObject.isConsecutive() && canPlayNow;
                setBingeInfo(canPlayNow, isAutoPlayEligible, provider);
                if (isAutoPlayEligible) {
                    startBingeAutoPlayCounter();
                }
            }

            @Override
            protected void onError(Exception e) {
                // Without the managers there is nothing to show, so the card is closed.
                dismiss();
            }
        });
    }

    /**
     * Each message carries the seconds left in arg1 and re-posts itself one second later with arg1
     * minus one; at zero it counts one more consecutive item in SingleActivity and starts the next
     * content.
     */
    private final Handler mBingeAutoPlayHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == MSG_AUTO_PLAY_COUNTDOWN) {
                int remainingTime = msg.arg1;
                if (remainingTime > 0) {
                    onAutoPlayTextTick(remainingTime);
                    Message message = obtainMessage(MSG_AUTO_PLAY_COUNTDOWN);
                    message.arg1 = remainingTime - 1;
                    sendMessageDelayed(message, 1000);
                } else {
                    ((SingleActivity) getActivity()).increaseConsecutiveContentCount();
                    playNextContent();
                }
            }
        }
    };

    private void startBingeAutoPlayCounter() {
        // Clears any earlier chain first so a repeated resume never runs two countdowns at once.
        stopBingeAutoPlayCounter();
        // The shorter of ten seconds and the remaining time, truncated to whole seconds: 7500 ms
        // gives 7, showing 7 down to 1 and playing about 7 s later, while 30000 ms gives 10 and
        // anything under 1000 ms gives 0, which plays at once with no countdown text.
        int timeToStart = (int) TimeUnit.MILLISECONDS.toSeconds(Math.min(AUTO_PLAY_TIMEOUT_MILLIS, mRemainingTime));
        final Message message = mBingeAutoPlayHandler.obtainMessage(MSG_AUTO_PLAY_COUNTDOWN, timeToStart, -1);
        mBingeAutoPlayHandler.sendMessage(message);
    }

    private void stopBingeAutoPlayCounter() {
        mBingeAutoPlayHandler.removeMessages(MSG_AUTO_PLAY_COUNTDOWN);
    }

    private void dismiss() {
        mPlaybackFragment.dismissBinge();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only countdown messages are removed here; onResume starts a fresh countdown later.
        stopBingeAutoPlayCounter();
    }

    @Override
    public void onStop() {
        // A null token removes every pending message and callback of this handler, whatever its
        // what code.
        mBingeAutoPlayHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    /**
     * True only for a Playable that is technically playable and, if it is also Purchasable, free
     * or already purchased; a Playable that is not Purchasable needs just the technical check.
     */
    private boolean checkIfPlayable(CommonInfo playableObj) {
        if ((playableObj instanceof Playable) && playableObj.isTechnicallyPlayable()) {
            if (playableObj instanceof Purchasable) {
                Purchasable purchasable = (Purchasable) playableObj;
                if (purchasable.isFree() || purchasable.isPurchased()) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    private void setBingeInfo(boolean playable, boolean autoPlaySupported, DetailedInfoProvider provider) {
        String title = nextPlayable.getTitle();
        // A VodAsset with a non-empty series title shows the series name in place of its own
        // title.
        if (nextPlayable instanceof VodAsset) {
            VodAsset vodAsset = (VodAsset) nextPlayable;
            if (!TextUtils.isEmpty(vodAsset.getSeriesTitle())) {
                title = vodAsset.getSeriesTitle();
            }
        }
        mTitle.setText(title);
        nextPlayableQualifier = EPISODE;
        // The wording switches to season only when both items are Episodic and their season
        // numbers differ; in every other case it stays episode.
        if (mCurrentPlayable instanceof Episodic && nextPlayable instanceof Episodic) {
            Episodic nextEpisodic = (Episodic) nextPlayable;
            Episodic currentEpisodic = (Episodic) mCurrentPlayable;
            if (nextEpisodic.getSeasonNumber() != currentEpisodic.getSeasonNumber()) {
                nextPlayableQualifier = SEASON;
            }
        }
        // set suggestion/recommendation text
        String suggestion = mContext.getString(R.string.binge_recommended);
        // Priority is consecutive playback, then a missed earlier item, then the generic
        // recommendation; the countdown text later overwrites this line.
        if (mCurrentBingeObject.isConsecutive()) { // suggestion for consecutive series playback
            suggestion = mContext.getString(nextPlayableQualifier == EPISODE ? R.string.binge_next_episode : R.string.binge_next_season);
        } else if (mCurrentBingeObject.isPreviousMissed()) {
            suggestion = mContext.getString(R.string.binge_next_content_missing_episode);
        }
        mSuggestionTv.setText(suggestion);
        playNowButton.setFocusable(playable);
        playNowButton.setVisibility(playable ? View.VISIBLE : View.GONE);
        // With Play Now gone, pointing left focus at itself keeps the details button from losing
        // focus to the left.
        if (playNowButton.getVisibility() != View.VISIBLE)
            detailsButton.setNextFocusLeftId(R.id.binge_see_details_btn);
        // During auto-play the details button is hidden and unfocusable, so the card then offers
        // only Play Now and cancel.
        detailsButton.setVisibility(autoPlaySupported ? View.GONE : View.VISIBLE);
        detailsButton.setFocusable(!autoPlaySupported);
        if (playable) {
            playNowButton.requestFocus();
        } else {
            detailsButton.requestFocus();
        }

        // Prefers the season and episode title, falls back to the genre text for Genre items, and
        // hides the subtitle when both are empty.
        String infoText = provider.getSeasonEpisodeFullTitle(mContext, nextPlayable);
        if (TextUtils.isEmpty(infoText) && nextPlayable instanceof Genre)
            infoText = provider.getGenre((Genre) nextPlayable);
        if (!TextUtils.isEmpty(infoText)) {
            mSubtitle.setVisibility(View.VISIBLE);
            mSubtitle.setText(infoText);
        } else {
            mSubtitle.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(nextPlayable.getDescription())) {
            mDescription.setVisibility(View.VISIBLE);
            mDescription.setText(nextPlayable.getDescription());
        } else {
            mDescription.setVisibility(View.GONE);
        }
        showPoster(nextPlayable);
    }

    private void showPoster(CommonInfo playableObj) {
        // Items with a scene image get the horizontal poster size; all others get the vertical
        // one.
        final boolean isContainingSceneImage = playableObj.hasImage(ImageUsage.S_DESC);
        final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mPosterIv.getLayoutParams();
        if (isContainingSceneImage) {
            params.width = (int) mResources.getDimension(R.dimen.binge_poster_horizontal_width);
            params.height = (int) mResources.getDimension(R.dimen.binge_poster_horizontal_height);
        } else {
            params.width = (int) mResources.getDimension(R.dimen.binge_poster_vertical_width);
            params.height = (int) mResources.getDimension(R.dimen.binge_poster_vertical_height);
        }
        mPosterIv.setLayoutParams(params);
        // The image is requested in the pre-draw pass, once layout has produced real sizes, so it
        // is loaded to fit the view; the listener removes itself and runs only once.
        mPosterIv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mPosterIv.getViewTreeObserver().removeOnPreDrawListener(this);
                int width = mPosterIv.getWidth();
                int height = mPosterIv.getHeight();
                // A hidden or zero-sized view loads no image and keeps the empty poster.
                if (mPosterIv.isShown() && width > 0 && height > 0) {
                    Promise<ImagePromise.Result> promise = isContainingSceneImage ? ImageUtils.getEpisodePromise(mManagers, width, height, playableObj) :
                            ImageUtils.getDetailsInfoPosterPromise(mManagers, width, height, playableObj);
                    promise.subscribe(new Promise.UICallback<ImagePromise.Result>(BingeFragment.this) {
                        @Override
                        protected void onArrival(ImagePromise.Result result) {
                            mPosterIv.setImageBitmap(result.bitmap);
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mPosterIv.getLayoutParams();
                            // The view width is set to the loaded bitmap's width while the height
                            // stays at the dimension chosen above.
                            params.width = result.bitmap.getWidth();
                            mPosterIv.setLayoutParams(params);
                        }

                        @Override
                        protected void onError(Exception e) {
                        }
                    });
                }
                // Returning false cancels this one draw pass; the view is drawn on a later pass.
                return false;
            }
        });
    }

    private void onAutoPlayTextTick(int timeRemaining) {
        // The template is chosen by nextPlayableQualifier, so the countdown speaks of the next
        // episode or of the next season.
        String text = mContext.getResources().getString(nextPlayableQualifier == EPISODE ? R.string.binge_auto_play_episode : R.string.binge_auto_play_season);

        String timeString = mContext.getResources().getQuantityString(R.plurals.num_seconds, timeRemaining, timeRemaining);
        int highlightStartPos = text.indexOf(NUM_SECONDS);
        // The placeholder index is taken before replacement and still marks where the count starts
        // afterwards; with a count string of "3 seconds" the span covers those 9 characters.
        int highlightEndPos = highlightStartPos + timeString.length();
        text = text.replace(NUM_SECONDS, timeString);
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(accentColor), highlightStartPos, highlightEndPos, 0);
        mSuggestionTv.setText(spannable);
    }

    @Override
    public void onClick(View v) {
        // Every button closes the card first; cancel does only that, the other two then start
        // playback or open the details screen.
        dismiss();
        int id = v.getId();
        if (id == R.id.binge_play_now_btn) {
            playNextContent();
        } else if (id == R.id.binge_see_details_btn) {
            SingleActivity.presentDetails(getActivity(), nextPlayable, -1, true);
        }
    }

    /**
     * Starts the next item from position 0 in its default play mode, the same path the countdown
     * takes when it reaches zero.
     */
    private void playNextContent() {
        ((SingleActivity) getActivity()).startPlaybackFromBinge(nextPlayable, 0, PlayMode.getDefault(nextPlayable));
    }
}
