/*
 * Shows a full-screen overlay for the current program: title, year, subtitle, channel logo and
 * number, pay-per-view status with price, and for live TV a progress bar with current time and
 * duration. setData stores the manager holder and program, fills the text views and PPV views,
 * then waits for the app list promise and posts the progress-bar decision back onto the view. show
 * and hide move the bottom container (alpha and slide) and the background alpha through paired
 * animators, and tell Callbacks when the state changes. A dependant view's transition reaches the
 * view through onDependantViewWillChange, then onDependantViewChanged with a fraction. showPpvInfo
 * and updatePpvInstruction read mManagers, which only setData assigns, so setData must run before
 * the dependant-view calls.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.leanback.widget.SeekBar;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.RoundRectBorderSpan;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.List;

/**
 * Holds all overlay state; show, hide and the dependant-view callbacks keep isShowing, the
 * animators and the background alpha in step.
 */
public class FullscreenInfoView extends FrameLayout {
    private static final String TAG = "FullscreenInfoView";

    private Callbacks callbacks;

    private TextView title;
    private TextView titleYear;
    private TextView subTitle;
    private FullscreenChannelLogoNumberView logoNumberView;
    private ConstraintLayout containerBottom;
    /**
     * showAnimator runs 0 to 1 in 50 ms and hideAnimator runs 1 to 0 in 150 ms; both feed the same
     * listener, so the value is the bottom container's opacity.
     */
    private ValueAnimator showAnimator;
    private ValueAnimator hideAnimator;
    private ValueAnimator bgShowAnimator;
    private ValueAnimator bgHideAnimator;
    /**
     * Set in onSizeChanged outside picture-in-picture; onDependantViewChanged lifts the bottom
     * container by fraction times this distance.
     */
    private float bottomMoveDistance;

    /**
     * Starts true so the hide(false) at the end of init really runs and leaves the overlay hidden;
     * if it started false, that call would do nothing.
     */
    private boolean isShowing = true;
    /**
     * When true, the overlay hides and fades its background along with the dependant view.
     */
    private boolean hideWithDependantView = true;

    private LinearLayout containerTitle;

    private SeekBar zappingProgressBar;
    private TextView currentTimeAndDuration;
    /**
     * Set from the duration so the current time is formatted with hours whenever the duration is
     * one hour or more.
     */
    private boolean durationHasHours;
    /**
     * Field initializers run after the superclass constructor, so getContext() is already
     * available here.
     */
    private final String mBullet = "  " + getContext().getString(R.string.bullet) + "  ";
    private TextView ppv_info_title;
    private TextView ppvPurchaseInstruction_part1;
    private TextView ppvPurchaseInstruction_part2;
    private TextView ppvPurchaseIcon;
    private TextView ppvPurchasePrice;
    private RoundRectBorderSpan mRoundRectBorderSpan;

    /**
     * Reused for every price label; updatePpvInstruction clears it before building.
     */
    private final SpannableStringBuilder mSpanBuilder = new SpannableStringBuilder();
    private ManagerHolder mManagers;
    private CommonInfo mSelectedProgram = null;
    private boolean isInPipMode = false;

    private final StringBuilder mCurrentTimeStringBuilder = new StringBuilder();
    private final StringBuilder mDurationStringBuilder = new StringBuilder();
    /**
     * Starts with zero pads; initZappingProgressBarAndTimeDuration updates it for Playable
     * programs.
     */
    private PadinPadoutHelper padHelper = new PadinPadoutHelper(0, 0, 0);

    /**
     * Both are captured by onDependantViewWillChange and decide in onDependantViewChanged whether
     * the overlay and its background follow the fraction.
     */
    private boolean initiallyWasShowing = false;
    private boolean willShow = false;

    public FullscreenInfoView(@NonNull Context context) {
        super(context);
        init();
    }

    public FullscreenInfoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FullscreenInfoView(@NonNull Context context, @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View root = inflate(getContext(), R.layout.view_fullscreen_info, this);

        // Safe-zone padding keeps the content away from the screen edges.
        int padding = getResources().getDimensionPixelSize(R.dimen.safe_zone);
        int verticalPadding = getResources().getDimensionPixelSize(R.dimen.safe_zone_vertical);

        setPadding(padding, verticalPadding, padding, verticalPadding);
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.playback_controls_fullscreen_overlay));
        // Lets translated children draw into the padding area instead of being cut off at its
        // edge.
        setClipToPadding(false);

        title = root.findViewById(R.id.fullscreen_title);
        titleYear = root.findViewById(R.id.fullscreen_title_year);
        subTitle = root.findViewById(R.id.fullscreen_subtitle);
        zappingProgressBar = root.findViewById(R.id.zappingProgressBar);
        currentTimeAndDuration = root.findViewById(R.id.current_time_and_duration);
        ppv_info_title = root.findViewById(R.id.ppv_info_title);
        ppvPurchaseInstruction_part1 = root.findViewById(R.id.ppv_purchase_instruction_part1);
        ppvPurchaseInstruction_part2 = root.findViewById(R.id.ppv_purchase_instruction_part2);
        ppvPurchaseIcon = root.findViewById(R.id.ppv_purchase_instruction_icon);
        ppvPurchaseIcon.setTypeface(TextDrawable.getIcoFont(getContext()));
        // The icon is a glyph from the icon font set on the line above.
        ppvPurchaseIcon.setText("\ue90f");
        ppvPurchasePrice = root.findViewById(R.id.ppv_purchase_price);

        containerTitle = root.findViewById(R.id.fullscreen_container_title);
        logoNumberView = root.findViewById(R.id.fullscreen_logo_number_view);
        containerBottom = root.findViewById(R.id.fullscreen_bottom_container);

        showAnimator = ValueAnimator.ofFloat(0, 1);
        showAnimator.setDuration(50);
        hideAnimator = ValueAnimator.ofFloat(1, 0);
        hideAnimator.setDuration(150);

        // These two animators get no duration, so they use the ValueAnimator default.
        bgShowAnimator = ValueAnimator.ofInt(0, 255);
        bgHideAnimator = ValueAnimator.ofInt(255, 0);

        setupAnimators();

        mRoundRectBorderSpan = new RoundRectBorderSpan();
        Resources resources = getContext().getResources();

        mRoundRectBorderSpan.setOutlineStrokeWidth(resources.getDimension(R.dimen.ppv_price_tag_border_stroke_width));
        mRoundRectBorderSpan.setHorizontalPadding(resources.getDimension(R.dimen.ppv_price_tag_horizontal_padding));

        // Because isShowing starts true, this runs hideAnimator and bgHideAnimator and ends them
        // at once, so the bottom container and the background both start at alpha 0; callbacks is
        // still null here, so no one is notified.
        hide(false);
    }

    private void setupAnimators() {
        ValueAnimator.AnimatorUpdateListener bgUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                // The background animators are created with ofInt, so the animated value is an
                // Integer from 0 to 255.
                setBgAplpha((int) animation.getAnimatedValue());
            }
        };
        bgShowAnimator.addUpdateListener(bgUpdateListener);
        bgHideAnimator.addUpdateListener(bgUpdateListener);

        ValueAnimator.AnimatorUpdateListener bottomUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                // Value 1 gives full opacity and no offset; value 0 gives alpha 0 and a drop by
                // the container's full height. For example, with a height of 200 and a value of
                // 0.5, translationY is 100.
                float value = (float) animation.getAnimatedValue();
                containerBottom.setAlpha(value);
                containerBottom.setTranslationY(
                        ((float) containerBottom.getHeight()) * (1 - value));
                ppv_info_title.setAlpha(value);
                // The PPV title slides by the bottom container's height, not its own, so both move
                // together.
                ppv_info_title.setTranslationY(containerBottom.getHeight() * (1 - value));
            }
        };
        showAnimator.addUpdateListener(bottomUpdateListener);
        hideAnimator.addUpdateListener(bottomUpdateListener);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    private void setBgAplpha(int value) {
        Drawable background = getBackground();
        // Changes the alpha of the background drawable set in init; every background fade goes
        // through here.
        background.setAlpha(value);
    }

    /**
     * Maps the selected program's PPV status to a title line and up to two instruction strings.
     * When PPV is disabled it returns before touching any view, so the PPV views keep whatever
     * they last showed.
     */
    private void showPpvInfo(boolean isSectionOfEpg) {
        /* if Ppv is not enabled, do nothing **/
        if (!(mManagers.sessionData.isPpvEnabled()))
            return;

        CommonInfo selectedProgram = mSelectedProgram;
        // selectedProgram may be null when setData has not yet set a program.
        Ppv.PpvItemStatus ppvItemStatus = mManagers.ppvController.getPpvItemStatus(selectedProgram);

        /** Special case: if the controller returns that this is not a PPV event even though
         * the channel is PPV, change the status to 'NO_PURCHASE_ALLOWED', so the user is
         * informed that the item is on a PPV channel **/
        if ((null != selectedProgram) && (selectedProgram instanceof TvChannel)) {
            TvChannel channel = (TvChannel) selectedProgram;
            if ((TvChannelUnit.ChannelType.PPV == channel.getChannelType()) &&
                    (Ppv.PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM == ppvItemStatus)) {
                ppvItemStatus = Ppv.PpvItemStatus.PPV_ITEM_NO_PURCHASE_ALLOWED;
            }
        }

        // Zero means "no string"; updatePpvInstruction skips a zero id and hides that line.
        int instructionPart1Id = 0;
        int instructionPart2Id = 0;
        boolean showPPVTitleInfo = false;
        switch (ppvItemStatus) {

            case PPV_ITEM_NEED_PURCHASE: {
                showPPVTitleInfo = true;
                instructionPart1Id = R.string.ppv_press_okay_for_details;
                break;
            }

            case PPV_ITEM_PURCHASED: {
                // don't show instructions or the PPV info title for purchased
                break;
            }

            case PPV_ITEM_IN_FREE_PREVIEW: {
                // When the call comes from the EPG (dependant view) path, the shorter select
                // string replaces the okay-to-purchase text.
                instructionPart1Id = isSectionOfEpg ? R.string.ppv_select : R.string.purchase_ppv_okay_to_purchase_part1;
                instructionPart2Id = R.string.purchase_ppv_okay_to_purchase_part2;
                break;
            }

            case PPV_ITEM_NOT_A_PPV_ITEM:
            case PPV_ITEM_FREE_TO_WATCH: {
                // don't show instructions for free to watch
                // don't show the PPV info title
                break;
            }

            // Any status not listed above also ends here, so it gets the details instruction and a
            // title only when out of the purchase window.
            case PPV_ITEM_NO_PURCHASE_ALLOWED:
            default: {
                // the PPV info title is shown only when out of the purchase window
                showPPVTitleInfo = mManagers.ppvController.isPpvItemOutOfPurchaseWindow(selectedProgram);
                instructionPart1Id = R.string.ppv_press_okay_for_details;
                break;
            }
        }

        Resources res = getContext().getResources();

        // PPV Program Information
        if (showPPVTitleInfo) {
            // Checked again because NEED_PURCHASE turns on the title whatever the window; from the
            // NO_PURCHASE path the title is on only when out of the window, so it always takes
            // this first branch.
            if (mManagers.ppvController.isPpvItemOutOfPurchaseWindow(selectedProgram)) {
                String text = res.getString(R.string.purchase_ppv_purchase_period_ended);
                ppv_info_title.setText(text);
            } else {
                String mainTitle =
                        res.getString(R.string.purchase_ppv_main_title_part1) + "\n";

                // The second title line depends on whether purchasing is allowed on this device.
                if (mManagers.edge.isPurchaseAllowed()) {
                    mainTitle += res.getString(R.string.purchase_ppv_main_title_part2_purchase_allowed);
                } else {
                    mainTitle += res.getString(R.string.purchase_ppv_main_title_part2_purchase_not_allowed);
                }
                ppv_info_title.setText(mainTitle);
            }
            ppv_info_title.setVisibility(View.VISIBLE);
        } else {
            // purchase not available for a PPV item: show only the error instruction
            if (!mManagers.edge.isPurchaseAllowed()
                    && ppvItemStatus != Ppv.PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM
                    && ppvItemStatus != Ppv.PpvItemStatus.PPV_ITEM_FREE_TO_WATCH) {
                // When the device cannot purchase, any PPV status other than not-PPV or free,
                // PURCHASED included, shows this single error instead of its instructions; part 2
                // is cleared.
                instructionPart1Id = R.string.fire_tv_purchase_not_available_error;
                instructionPart2Id = 0;
            }
            ppv_info_title.setVisibility(View.GONE);
        }

        updatePpvInstruction(instructionPart1Id, instructionPart2Id);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // In picture-in-picture the title weight and move distance keep their full-screen values.
        if (!(isInPipMode)) {
            updateTitleWeight();
            bottomMoveDistance = getResources().getDimensionPixelSize(R.dimen.fullscreen_info_view_bottom_margin);
        }
    }

    public void setHideWithDependantView(boolean hideWithDependantView) {
        this.hideWithDependantView = hideWithDependantView;
    }

    public void onDependantViewWillChange(boolean isShowing) {
        // Refreshes the PPV text with the EPG wording before the transition starts.
        showPpvInfo(true);
        willShow = isShowing;
        // Records whether this overlay was visible before the dependant view began to change.
        initiallyWasShowing = this.isShowing;
    }

    public void onDependantViewChanged(float fraction) {
        // Running animators are ended first so they cannot overwrite the fraction-driven alpha and
        // offset set below.
        endAll(showAnimator, hideAnimator);
        endAll(bgShowAnimator, bgHideAnimator);

        if (fraction == 0) {
            // At fraction 0 the overlay hides unless it was showing and the dependant view is also
            // showing; any nonzero fraction forces it visible without animation.
            if (!(willShow && initiallyWasShowing) && hideWithDependantView) {
                hide(false);
            }
        } else {
            show(false);
        }
        logoNumberView.setChannelLineupViewAlpha(1 - fraction);
        // This overrides the translation the animators just set; for example, a fraction of 0.5
        // with a distance of 80 px lifts the container by 40 px.
        containerBottom.setTranslationY(-fraction * bottomMoveDistance);
        if (!(willShow && initiallyWasShowing) && hideWithDependantView) {
            // The background follows the fraction, e.g. 0.4 gives alpha 102, except when the
            // overlay was showing and stays showing.
            setBgAplpha((int) (fraction * 255));
        }
    }

    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        isInPipMode = isInPictureInPictureMode;
    }

    public void setData(final CommonInfo program, String seasonNumberString,
            ManagerHolder mManagers, boolean isControlsOverlayVisible) {
        this.mManagers = mManagers;
        this.mSelectedProgram = program;

        TvChannel channel = null;

        // A channel goes to the logo view only for live TV, and never for smart highlight objects,
        // so the logo view gets null otherwise.
        boolean isLiveTv = FullScreenPlaybackInfo.isLiveTv(program);

        if (isLiveTv) {
            TvChannel tempChannel = FullScreenPlaybackInfo.getChannel(program);
            if (!(program instanceof ItvSmartHighlightObject)) {
                channel = tempChannel;
            }
        }

        // Title
        title.setText(PlaybackUtils.getTitleVod(program));

        // Year of production
        String productionYear = PlaybackUtils.getYear(program);
        titleYear.setText(
                TextUtils.isEmpty(productionYear) ? productionYear : ("(" + productionYear + ")"));

        // Info provider
        DetailedInfoProvider provider = mManagers.sessionData.getInfoProvider();
        String subTitleText = provider.getSeasonEpisodeFullTitle(getContext(), program);

        // Falls back to at most three genres when the program has no season and episode title and
        // is a Genre.
        if (TextUtils.isEmpty(subTitleText) && null != provider && program instanceof Genre) {
            subTitleText = provider.getGenres((Genre) program, 3);
        }
        subTitle.setText(subTitleText);

        // PPV Instruction
        showPpvInfo(willShow);
        logoNumberView.setData(channel, seasonNumberString);
        updateTitleWeight();

        final TvChannel finalChannel = channel;

        // The progress-bar decision waits for the app list, because an auto-launching channel must
        // not show the bar.
        ItvSession.getInstance().getSessionData().getAppListPromise()
                .subscribe(new Promise.AbstractCallback<List<CommonInfo>>() {
                    @Override
                    protected void onArrival(@Nullable List<CommonInfo> result) {
                        // Stays false unless a channel exists and needLaunch returns a pair whose
                        // second element reports auto-launch.
                        boolean isAutoLaunch = false;
                        if (null != finalChannel) {
                            Pair<AppLibraryItem, AppLibraryItem.AppEvents> pair =
                                    AppLibraryItem.needLaunch(AppLibraryItem.AppEvents.Source.FullScreen,
                                            result, finalChannel.getContentId(),
                                            finalChannel.getContentId(), null);
                            if (null != pair && null != pair.second) {
                                isAutoLaunch = pair.second.isAutoLaunch();
                            }
                        }
                        // the list may arrive on a network thread: the views change on the main thread
                        final boolean autoLaunch = isAutoLaunch;
                        post(() -> handleProgressBarAndDurationVisibility(program, isControlsOverlayVisible,
                                autoLaunch));
                    }

                    @Override
                    protected void onError(Exception error) {
                        // A failed app list counts as no auto-launch, so the bar can still show.
                        post(() -> handleProgressBarAndDurationVisibility(program, isControlsOverlayVisible,
                                false));
                    }
                });
    }

    private void handleProgressBarAndDurationVisibility(CommonInfo program,
            boolean isControlsOverlayVisible, boolean isAutoLaunch) {
        // The bar and time show only with the controls overlay hidden, a live program and no
        // auto-launch.
        boolean proceed = !isControlsOverlayVisible
                && FullScreenPlaybackInfo.isLiveTv(program) && !isAutoLaunch;

        if (proceed) {
            initZappingProgressBarAndTimeDuration(program);
        } else {
            hideZappingProgressBarAndTimeDuration();
        }
    }

    /**
     * Measures the title and year at their natural widths and compares the sum with the space
     * inside this view's padding and the container's margins. For example, with 1000 px of space,
     * a 900 px title and a 150 px year sum to 1050, so the title gets weight 1 and shrinks to
     * leave room for the year; otherwise weight 0 lets it wrap its content. A zero view width
     * makes the check pick weight 1 whenever the text has width.
     */
    private void updateTitleWeight() {
        title.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int titleWidth = title.getMeasuredWidth();

        titleYear.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int titleYearWidth = titleYear.getMeasuredWidth();

        LinearLayout.LayoutParams containerLayoutParams =
                ((LinearLayout.LayoutParams) containerTitle.getLayoutParams());

        int containerWidth = getWidth() - getPaddingRight() - getPaddingLeft()
                - containerLayoutParams.getMarginStart() - containerLayoutParams.getMarginEnd();

        LinearLayout.LayoutParams layoutParams =
                ((LinearLayout.LayoutParams) title.getLayoutParams());

        if (titleWidth + titleYearWidth > containerWidth) {
            layoutParams.weight = 1;
            title.setLayoutParams(layoutParams);
        } else {
            layoutParams.weight = 0;
            title.setLayoutParams(layoutParams);
        }
    }

    /**
     * Fraction 0 means a plain show; any other fraction goes through the dependant-view path,
     * which shows the overlay and applies the fraction's offsets.
     */
    public void showWithFraction(boolean animate, float fraction) {
        if (fraction == 0) {
            show(animate);
        } else {
            onDependantViewChanged(fraction);
        }
    }

    public void show(boolean animate) {
        // The guard keeps repeated calls from restarting animations or notifying callbacks twice.
        if (!isShowing) {
            isShowing = true;
            reverseFirstOrStartSecond(hideAnimator, showAnimator, animate);
            reverseFirstOrStartSecond(bgHideAnimator, bgShowAnimator, animate);
            if (callbacks != null) {
                callbacks.onVisibilityChange(true);
            }
        }
    }

    public void hide(boolean animate) {
        if (isShowing) {
            isShowing = false;
            reverseFirstOrStartSecond(showAnimator, hideAnimator, animate);
            reverseFirstOrStartSecond(bgShowAnimator, bgHideAnimator, animate);
            if (callbacks != null) {
                callbacks.onVisibilityChange(false);
            }
        }
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * If the opposite animator is still running, it is reversed from its current value instead of
     * jumping; otherwise the other animator starts from its beginning. With animate false, end()
     * at once moves whichever was used to its final value, honouring the reversed direction, e.g.
     * a hide caught at 0.6 returns to 1.
     */
    private static void reverseFirstOrStartSecond(ValueAnimator first, ValueAnimator second,
            boolean animate) {
        if (first.isStarted()) {
            first.reverse();
            if (!animate) {
                first.end();
            }
        } else {
            second.start();
            if (!animate) {
                second.end();
            }
        }
    }

    /**
     * Ends at most one animator of the pair, checking the first before the second, so its final
     * value is applied at once.
     */
    private static void endAll(ValueAnimator first, ValueAnimator second) {
        if (first.isStarted()) {
            first.end();
        } else if (second.isStarted()) {
            second.end();
        }
    }

    /**
     * Called from show and hide only when isShowing actually changes.
     */
    public interface Callbacks {
        void onVisibilityChange(boolean visible);
    }

    public void initZappingProgressBarAndTimeDuration(CommonInfo selectedEpg) {
        // The maximum progress is in seconds; for example, 5400 s becomes 5,400,000 ms, and
        // dividing by 3,600,000 gives 1, so durationHasHours is true.
        int durationMs = (int) (PlaybackUtils.getMaxProgressValue(selectedEpg) * 1000);
        TvUtils.formatTime(durationMs, mDurationStringBuilder, false);
        durationHasHours = (durationMs / (60 * 60 * 1000)) > 0;

        int currentProgressPositionTimeInSeconds =
                PlaybackUtils.getCurrentProgressValue(selectedEpg, System.currentTimeMillis());
        // The current time uses whatever pads padHelper holds at this point; setValues below
        // updates them for later calls.
        long timeMs = padHelper
                .getCurrentTime(((long) currentProgressPositionTimeInSeconds) * 1000);
        TvUtils.formatTime(timeMs, mCurrentTimeStringBuilder, durationHasHours);
        // add sign before timestamp
        mCurrentTimeStringBuilder.insert(0,
                padHelper.getCurrentTimeSign(currentProgressPositionTimeInSeconds));

        int epgCurrentProgressPositionInSeconds =
                PadinPadoutHelper.getPositionForProgress(selectedEpg, currentProgressPositionTimeInSeconds);

        // Programs that are not Playable keep zero pads and a zero max.
        int m_pad_in = 0, m_pad_out = 0, m_max_with_pad_in_out = 0;

        if (selectedEpg instanceof Playable) {
            // using the playable casting to retrieve the padin / padout if available
            Playable epg = (Playable) selectedEpg;
            m_pad_in = (int) (epg.getPadin() * 1000);
            m_pad_out = (int) (epg.getPadout() * 1000);

            padHelper.setValues(m_pad_in, m_pad_out, durationMs);
            // add the pads to the max when the player duration exceeds it
            if ((int) ((SingleActivity) getContext()).getPlaybackFragment().getVideoPlayerGlue()
                    .getDuration() > padHelper.getMax()) {
                m_max_with_pad_in_out =
                        (int) (((long) padHelper.getMax()) + m_pad_in + m_pad_out);
            } else {
                m_max_with_pad_in_out = (int) padHelper.getMax();
            }
        }

        // show the progress bar only with a positive duration and position
        if (durationMs > 0 && epgCurrentProgressPositionInSeconds > 0) {
            // The position is in whole seconds, so a program at 0 s hides both the bar and the
            // time text.
            currentTimeAndDuration.setVisibility(View.VISIBLE);
            zappingProgressBar.setVisibility(View.VISIBLE);
        } else {
            currentTimeAndDuration.setVisibility(View.GONE);
            zappingProgressBar.setVisibility(View.GONE);
        }

        // Shows "current  /  duration" using the two builders filled above.
        currentTimeAndDuration.setText(
                String.format("%s  /  %s", mCurrentTimeStringBuilder, mDurationStringBuilder));

        SeekBarDecorator.setColors(zappingProgressBar, getResources().getColor(R.color.seekbar_background),
                Color.WHITE,
                getResources().getColor(R.color.seekbar_progress_no_focus),
                getResources().getColor(R.color.seekbar_secondary_progress),
                getResources().getColor(R.color.seekbar_divider));
        // The zapping bar only displays progress, so no knob is drawn.
        SeekBarDecorator.turnOffDrawKnob(zappingProgressBar);

        // pad-in/out
        SeekBarDecorator.setPadinPadout(zappingProgressBar, m_pad_in, m_pad_out);
        // With a 600 s position and a 120,000 ms pad-in, the progress set below is 720,000 against
        // this max.
        zappingProgressBar.setMax(m_max_with_pad_in_out);
        // getPositionForProgress gives seconds; times 1000 puts it on the millisecond scale of the
        // max above, and the pad-in (ms) is added back.
        zappingProgressBar
                .setProgress(epgCurrentProgressPositionInSeconds * 1000 + m_pad_in);
    }

    public void hideZappingProgressBarAndTimeDuration() {
        zappingProgressBar.setVisibility(View.GONE);
        currentTimeAndDuration.setVisibility(View.GONE);
    }

    /**
     * Turns up to two string ids into visible lines, a price label and an icon. An id of 0 yields
     * null, which hides that line.
     */
    private void updatePpvInstruction(int instructionPart1Id, int instructionPart2Id) {
        Resources res = getContext().getResources();

        String instructionPart1 = null;
        String instructionPart2 = null;

        if (instructionPart1Id != 0) {
            instructionPart1 = res.getString(instructionPart1Id);
        }

        if (instructionPart2Id != 0) {
            instructionPart2 = res.getString(instructionPart2Id);
        }

        /** Check to see what should be shown **/
        boolean showPpvInstructionPart1 = !TextUtils.isEmpty(instructionPart1);
        boolean showPpvInstructionPart2 = !TextUtils.isEmpty(instructionPart2);
        boolean showPpvPriceInfo = showPpvInstructionPart1 || showPpvInstructionPart2;

        /** Build it, as there is something to display **/
        if (showPpvPriceInfo) {
            String bullet = mBullet;
            // With an empty subtitle the bullet is dropped, so the price label does not start with
            // a separator.
            if ((subTitle.getText().length() <= 0)) {
                bullet = "";
            }

            mSpanBuilder.replace(0, mSpanBuilder.length(), bullet);

            String ppvPrice = mManagers.ppvController.getPpvItemPrice(mSelectedProgram);

            int startSpanIndex = mSpanBuilder.length();
            mSpanBuilder.append(ppvPrice);
            mSpanBuilder.append("  ");
            // The border span covers only the price text: it starts after the bullet and stops
            // before the two trailing spaces.
            mSpanBuilder.setSpan(mRoundRectBorderSpan, startSpanIndex,
                    ppvPrice.length() + startSpanIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            ppvPurchasePrice.setText(mSpanBuilder);
        }

        String paidBy = getContext().getString(R.string.ppv_paid_program);

        // prefix the first shown instruction with the paid-program label
        if (showPpvInstructionPart1) {
            instructionPart1 = paidBy + " " + instructionPart1;
        } else if (showPpvInstructionPart2) {
            instructionPart2 = paidBy + " " + instructionPart2;
        }

        ppvPurchaseInstruction_part1.setText(instructionPart1);
        ppvPurchaseInstruction_part2.setText(instructionPart2);

        ppvPurchasePrice.setVisibility(showPpvPriceInfo ? View.VISIBLE : View.GONE);
        ppvPurchaseInstruction_part1.setVisibility(showPpvInstructionPart1 ?
                View.VISIBLE : View.GONE);
        ppvPurchaseInstruction_part2.setVisibility(showPpvInstructionPart2 ?
                View.VISIBLE : View.GONE);
        // The icon shows only when both instruction parts are visible.
        ppvPurchaseIcon.setVisibility(showPpvInstructionPart1 && showPpvInstructionPart2 ?
                VISIBLE : GONE);
    }

}
