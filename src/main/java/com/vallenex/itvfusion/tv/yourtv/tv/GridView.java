/*
 * Renders and drives an interactive TV program guide: a header of 30-minute time slots, a left
 * column of channel cells, and one row per channel whose program cells are placed by start time
 * and sized by duration through msPerPixel. Keys move a selection made of selectedChannel,
 * selectedSchedule and selectedTime, and selectSchedule turns each change into a Scroller-backed
 * animation of the scroll offsets currentX/currentY that every draw reads. Program pages, channel
 * logos and posters arrive asynchronously as Messages on the shared static GridHandler, which also
 * runs a one-minute redraw loop and the delayed vertical wrap-around. Setup waits for the
 * session's manager holder; until initGridViewSync has run, onSizeChanged does nothing. A confirm
 * key on the selected row first animates an expanded detail panel open, and a further confirm asks
 * the EpgListener for playback or hands off to an external app.
 */
package com.vallenex.itvfusion.tv.yourtv.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import androidx.annotation.IntDef;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.debug.FrequencyMeter;
import com.vallenex.android.utils.debug.Stopwatch;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvSchedule;
import com.vallenex.itvfusion.tv.yourtv.CustomKeyEvent;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GridView extends View {

    private final static String TAG = GridView.class.getSimpleName();

    private final static boolean LOCAL_DEBUG = false;

    /**
     * Bundle keys for the scroll offsets written by saveInstance() and read back in
     * doRestoreInstance(); the class-name prefix yields keys such as "GridView_currentX".
     */
    private static final String currentXKey = GridView.class.getSimpleName() + "_currentX";
    private static final String currentYKey = GridView.class.getSimpleName() + "_currentY";

    /**
     * Every column of the grid is a 30-minute slot and the grid area shows four of them, so
     * MILLIS_PER_TIMESLOT works out to 30 × 60,000 = 1,800,000 ms and one screen covers two hours.
     */
    private static final int MINUTES_PER_TIMESLOT = 30;
    private static final int VISIBLE_TIME_SLOT_COUNT = 4;
    private static final long MILLIS_PER_TIMESLOT = TimeUnit.MINUTES.toMillis(MINUTES_PER_TIMESLOT);
    private static final int SLOT_CACHE_COUNT = 20;
    private static final int CHANNEL_CACHE_COUNT = 2;

    /**
     * selectSchedule() scrolls vertically so the selected row sits this many rows below the top:
     * for row 10 with 100 px rows the target offset is 10×100 − 3×100 = 700 px, which is then
     * clamped to the scroll range.
     */
    public static final int SCROLL_Y_AFTER_REACHING_CHANNEL_INDEX = 3;

    /**
     * Line cap for the description StaticLayout in the expanded panel on API 23 and later; longer
     * text is ellipsized at the end.
     */
    public static final int MAX_DESCRIPTION_LINES = 2;
    private static final String selectedChannelKey = "selectedChannel";
    private static final String selectedScheduleKey = "selectedSchedule";
    private static final String selectedTimeKey = "selectedTime";

    /**
     * Period of GridHandler's self-rescheduling REDRAW message, so time-dependent colours, slot
     * states and the now-marker move forward once a minute without any input.
     */
    private static final long REDRAW_INTERVAL = TimeUnit.MINUTES.toMillis(1);

    /**
     * SRC makes each drawColor() replace the pixels inside the current clip, alpha included,
     * instead of blending over what was drawn earlier; this keeps the translucent colours from
     * getColorWithAlpha() at their exact alpha.
     */
    private static final PorterDuff.Mode COLOR_MODE = PorterDuff.Mode.SRC;

    private final boolean SHOW_DIP_IF_LIVE_LINK = false;

    private float scheduleFirstLine;
    private float scheduleSecondLine;
    private float scheduleHorizontalTextPadding;

    private ItvEdgeManager edgeDataManager;
    private SessionDataManager sessionDataManager;
    private DetailedInfoProvider infoProvider;
    private DetailedInfoProvider.Formatter mFormatter;
    private String restrictedContentString;
    private String restrictedContentSuggestionString;
    private String hdString;
    private float mFadingEdgeLength;
    private float descriptionShaderWidth;

    /**
     * EPG page for the channel window last accepted by setEpgData(); null before the first page
     * and after setChannelData() swaps the channel list, and most input and selection methods
     * return early while it is null.
     */
    private EpgPage mData;
    private Scroller mScroller;
    private EpgDataManager mEpgDataManager;

    /**
     * Shared timestamp: updateBeginTime() stores the grid start time here, but fullRedraw()
     * overwrites it with the current wall-clock time at the start of every draw, which slot
     * states, catch-up checks and the now-marker then read.
     */
    private long time;
    private Bitmap restrictedContentBitmap;
    private Bitmap leftArrow;
    private Bitmap rightArrow;

    private Bitmap recordMarker;
    private Bitmap recordMarkerCurrent;
    private Bitmap recordMarkerSeries;
    private Bitmap recordMarkerCurrentSeries;
    private float recordMarkerPaddingHorizontal;
    private float recordMarkerPaddingVertical;

    private Bitmap ppvNeedPurchase;
    private Bitmap catchUpBitmap;
    private Bitmap ndvrBitmap;

    private float catchUpIconMargins;

    /**
     * Jump size for the rewind/fast-forward keys in onKeyDown(); the result is clamped to the
     * grid's first and last slot by ensureTimeInBounds().
     */
    final private static long MILLIS_12HRS = TimeUnit.HOURS.toMillis(12);
    private static final int ANIMATION_DURATION_SHORT = 150;
    private static final int ANIMATION_DURATION_LONG = 500;
    private static final int ANIMATION_DURATION_SECOND = 1000;

    /**
     * Static and mutable: handleMoveUpDownKeys() overwrites it with the duration of the latest
     * vertical move and selectSchedule() uses it for later scrolls, so the value is shared by
     * every GridView instance.
     */
    private static int ANIMATION_DURATION = ANIMATION_DURATION_SHORT;

    /**
     * Scroll offsets in pixels. currentX is measured from the left edge of slot nowIndex, so 0
     * puts that slot at the grid's left edge and −timeslotWidth (the value set in onSizeChanged)
     * shows one slot before it; currentY is the vertical offset of the rows below the header.
     */
    private float currentX;
    private float currentY;
    /**
     * Copy of the last rect built by getEpgRect(), kept because the returned mRect is overwritten
     * by later calls and by drawing code.
     */
    final private Rect mVisibleRect = new Rect();
    /**
     * Half the grid border width rounded up, e.g. a 3 px border gives 2 px; used as the selection
     * border stroke and as the inset that keeps borders off neighbouring cells.
     */
    private float mHalfGridWidth;
    private float mEpgGridBorderWidth;
    private int mTimeslotPastTimeBgColor;
    private int mPresentTimeBgColor;
    private int mGridColor;

    /**
     * Rows that fit under the header, rounded up so a partly visible last row counts: 1080 px
     * height, a 62 px header and 100 px rows give ceil(10.18) = 11.
     */
    private int visibleCountY;
    /**
     * Row that was first on screen when the current scroll animation started; it starts at 0 and
     * is reset to -1 when a scroll ends. While it is not negative, fullRedraw() paints programs
     * only for rows within visibleCountY of it, so rows entering during a scroll show just their
     * channel cell at first.
     */
    private int firstVisibleChannelDrawn;
    private int width;
    private int height;
    private int firstVisibleTimeslot;

    private int channelThumbWidth;
    private int channelThumbHeight;
    private int commonChannelLogoWidth;
    private int commonChannelLogoHeight;

    // Left margin of the time text inside a time slot
    private float mTimeslotTextMarginLeft;

    private float epgRightSafeZone;
    private float epgLeftSafeZone;
    private float startInset;

    private float mChannelNumberContainerWidth;
    /**
     * Full width of the left channel column including startInset; every program x coordinate is
     * offset by it, and the four visible slots share the remaining width.
     */
    private float channelContainerWidth;

    private int epgTextColor;
    private int epgTextColorSubtitle;
    private int epgTextColorCutv;
    private int epgTextColorCutvSubtitle;
    private int epgTextColorUnplayable;
    private int epgTextColorUnplayableSubtitle;
    private int epgBgColor;
    private int epgBgColorCutv;
    private int epgBgColorUnplayable;
    private int epgCurrentDayBackground;
    private int epgTextColorTimeslot;
    private int epgTimeSlotSeparatorColor;
    private int epgCurrentTimeLineColor;
    private float epgCurrentTimeCircleRadius;
    private float epgCurrentTimeLineWidth;
    private float epgTextSize;
    private float epgTextSizeSubtitle;
    private int epgPpvCallsignColor;
    private int epgPpvChannelCellBgColor;
    private int epgPpvChannelNumColor;
    private float epgTextSizeChNumber;

    private float epgTextSizeTimeslot;
    private float timeSlotHeight;
    private float channelHeight;
    private float timeSlotAndSeparatorHeight;

    private Typeface typeFaceBold;
    private Typeface typeFaceNormal;

    private float firstRunMarkerWidth;

    private TextPaint textPaint;

    // The width of a single time slot in the grid
    private float timeslotWidth;

    // Set while a navigation key is held down (repeating)
    private boolean busy;

    // The date and time when the grid starts
    private long startDateTime;

    /**
     * Milliseconds of air time per horizontal pixel, set in onSizeChanged(): a 1920 px view with a
     * 320 px channel column gives 400 px slots and 1,800,000 / 400 = 4,500 ms per pixel. It stays
     * 0 until the first layout, and selectSchedule() bails out while it is 0.
     */
    private float msPerPixel;

    /**
     * Time-slot table built by updateBeginTime(); it is replaced only when the data manager's
     * start time changes.
     */
    private EpgBounds mBounds;
    /**
     * Slot index used as the horizontal origin for drawing and scrolling: reverse EPG days × 48
     * half-hour slots, e.g. 7 days gives 336, or 1 when no reverse days are configured so one slot
     * still lies before the origin.
     */
    private int nowIndex = 0;
    /**
     * Total slots in mBounds: the origin index plus forward days × 48, e.g. 336 + 7 × 48 = 672.
     */
    private int timeSlotsCount;

    /**
     * The selection: a row index into channels (-1 after resetSelectedChannel()), a program index
     * into that row's list from mData, and a timestamp that findAndSelectSchedule() and
     * selectSchedule() use to pick the program and the horizontal scroll position.
     */
    private int selectedChannel;
    private int selectedSchedule;
    private long selectedTime;

    private EpgNavigationListener mNavListener;

    /**
     * Timestamps from scheduleWrap(): wrapDelayedTime is when a wrap is due and wrapExecutedTime
     * when one was last sent; isDoingWrap() compares them to swallow vertical keys right after a
     * wrap.
     */
    private long wrapDelayedTime;
    private long wrapExecutedTime;
    /**
     * One handler shared by all instances; onAttachedToWindow() creates it once and points it at
     * the attached view, and onDetachedFromWindow() unbinds it, which also drops its pending
     * messages.
     */
    private static GridHandler mHandler;

    private EpgListener listener;
    /**
     * Total scrollable content height: all rows, the header and room for one expanded panel; e.g.
     * 50 rows of 100 px, a 62 px header and a 300 px panel give 5,362 px. tickScrollAnimation()
     * and selectSchedule() clamp currentY against it.
     */
    private int mMaxY;

    private String yesterday, today, tomorrow;

    /**
     * Parallel to channels and rebuilt by setChannelData(): thumbnailReceived marks rows whose
     * logo request has answered or that have no logo at all, and channelThumbnails holds the
     * bitmap, which may stay null.
     */
    private boolean[] thumbnailReceived;
    private Bitmap[] channelThumbnails;
    private TvChannel[] channels;

    /**
     * Expansion state: the flag says whether the selected row should be open, while
     * currentExpansionHeight is the animated pixel height between 0 and channelExpandedHeight by
     * which the rows below are pushed down.
     */
    private boolean mShouldDrawExpandedSchedule;
    private int channelExpandedHeight;
    private int currentExpansionHeight;

    private ValueAnimator mExpandScheduleAnimator;
    private ValueAnimator mShrinkScheduleAnimator;

    private float expandedSchedulePosterLeftMargin;
    private float expandedSchedulePosterRightMargin;
    private int expandedSchedulePosterWidth;
    private int expandedSchedulePosterHeight;
    private int expandedSchedulePosterContainerColor;
    private float expandedScheduleTopMargin;
    private float expandedScheduleFirstLine;
    private float expandedScheduleSecondLine;
    private float expandedScheduleDescriptionLine;
    private float epgExpandedScheduleTextSize;
    private float epgExpandedScheduleTitleTextSize;
    private int epgExpandedScheduleTitleColor;
    private int epgExpandedScheduleSubtitleColor;
    private int epgExpandedScheduleDescriptionColor;
    private int epgExpandedScheduleTimingColor;
    private float hdTagLeftMargin;

    private GradientDrawable gradient;
    private int[] gradientColors = new int[3];

    /**
     * Title/subtitle slide animation restarted on every vertical move: textAnimationPercent runs
     * from 0 to 1 and drawSchedule() uses it while mAnimateTextTransitionEnded is false.
     */
    private boolean mAnimateTextTransitionEnded = true;
    private ValueAnimator mAnimateTextTransition;
    private float textAnimationPercent = 1.0f;

    private boolean isGridViewInitialized = false;
    private Paint paint;
    private final Paint mSelectedScheduleBorderPaint = new Paint();
    private final Paint mFirstRunMarkerPaint = new Paint();
    private Paint.FontMetrics reusableFontMetrics = new Paint.FontMetrics();
    private RectF channelLogoDestRect = new RectF();

    /**
     * Time of the last accepted rewind/fast-forward press; presses within 1000 ms of it are
     * ignored.
     */
    private long mLastTimeRewindForwardPress;

    /**
     * Turns the one-minute redraw loop on with an immediate REDRAW, or off. Turning it off calls
     * cancelRedraw(), which removes every pending handler message, including EPG replies, bitmap
     * replies and a queued wrap. Nothing happens before the first attach creates the handler.
     */
    public void enableAutoRefresh(boolean isEnable) {
        final GridHandler handler = mHandler;
        if (handler != null) {
            if (isEnable) {
                handler.postRedraw();
            } else {
                handler.cancelRedraw();
            }
        }
    }

    /**
     * Main-thread message hub. A Bitmap with a negative what is a program poster for row −what−1
     * with the start-time hash in arg1; a Bitmap with a non-negative what is a channel logo for
     * row what − THUMBNAIL_INDEX_OFFSET; an EpgData object is a page reply; ALIGN_VIEW, REDRAW and
     * WRAP_EPG are control messages. Messages arriving while no view is bound are dropped.
     */
    private static class GridHandler extends Handler {

        private static final int ALIGN_VIEW = 0;
        private static final int REDRAW = 1;
        private static final int WRAP_EPG = 2;
        private GridView mView;

        /**
         * Added to a row index to build the what of a channel-logo request, so logo replies (10000
         * and up) never collide with ALIGN_VIEW, REDRAW or WRAP_EPG, while poster replies use
         * negative values instead.
         */
        private static final int THUMBNAIL_INDEX_OFFSET = 10000;

        /**
         * Binding a view starts the minute-delayed REDRAW loop; passing null removes all pending
         * messages so nothing reaches a detached view.
         */
        public void setView(GridView view) {
            mView = view;
            if (mView != null) {
                scheduleRedraw();
            } else {
                cancelRedraw();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (mView == null) {
                return;
            }

            if (msg.obj instanceof Bitmap) {
                if (msg.what < 0) {
                    // >> Download bitmap for a schedule
                    if (mView.mData != null) {
                        // Decodes requestScheduleBitmap()'s encoding: what = −1 − row, so −1 maps
                        // back to row 0, and arg1 finds the program by its start-time hash within
                        // that row of the current page; if the page no longer holds it, the poster
                        // is discarded.
                        int hash = msg.arg1;
                        int channelIndex = -msg.what - 1;
                        AndroidTvSchedule schedule = (AndroidTvSchedule) mView.mData.getProgramByTimeHash(channelIndex, hash);
                        if (schedule != null) {
                            schedule.setPoster(ImageUsage.S_DESC, (Bitmap) msg.obj);
                            mView.postInvalidateLater();
                        }
                    }
                    // << Download bitmap for a schedule
                } else {
                    // >> Download bitmap for a channel
                    final int channelIndex = msg.what - THUMBNAIL_INDEX_OFFSET;
                    // Row 3's logo arrives as what 10003 and is stored at index 3;
                    // setChannelThumbnail() drops indexes outside the current arrays.
                    mView.setChannelThumbnail(channelIndex, (Bitmap) msg.obj);
                    // << Download bitmap for a channel
                }
            }

            // Page replies pass through setEpgData(), which discards pages whose rect no longer
            // matches the current scroll position.
            if (msg.obj instanceof EpgPage.EpgData) {
                mView.setEpgData((EpgPage.EpgData) msg.obj);
            } else if (msg.what == ALIGN_VIEW) {
                mView.selectSchedule(-1);
            } else if (msg.what == REDRAW) {
                mView.postInvalidateLater();
                scheduleRedraw();
            } else if (msg.what == WRAP_EPG) {
                mView.doWrap();
            }
        }

        /**
         * Removing first guarantees at most one queued REDRAW, however often this is called.
         */
        private void scheduleRedraw() {
            removeMessages(REDRAW);
            sendEmptyMessageDelayed(REDRAW, REDRAW_INTERVAL);
        }

        /**
         * Replaces any delayed REDRAW with an immediate one; handling it re-arms the one-minute
         * delay.
         */
        void postRedraw() {
            removeMessages(REDRAW);
            sendEmptyMessage(REDRAW);
        }

        /**
         * Clears the whole queue, not just REDRAW messages.
         */
        void cancelRedraw() {
            removeCallbacksAndMessages(null);
        }
    }

    /**
     * Implemented by the hosting context if it wants a hint shown while the current time is
     * scrolled out of view; tickScrollAnimation() and onFocusChanged() drive it.
     */
    public interface EpgNavigationListener {
        void setEpgNavigationHintVisible(boolean isVisible);
    }

    /**
     * Receiver for playThirdPartyApp() hand-offs to an external app, which go through parental
     * control when the program is restricted.
     */
    public interface AppNavigationFromEPGListener {
        void onMoveToApplication(String link);
        void onMoveToParentalControl(TvProgram s, String link);
        void onMoveToDetailsInfoPage(TvProgram schedule);
    }

    private AppNavigationFromEPGListener mAppListener;

    public void setAppNavigationFromEPGListener(AppNavigationFromEPGListener appListener){
        mAppListener = appListener;
    }

    public void setEpgListener(EpgListener listener) {
        this.listener = listener;
    }

    /**
     * Host callbacks. onScrollStopped() gets the page rect from getEpgRect(), the channel array
     * and GridHandler, and GridHandler accepts the page back as an EpgPage.EpgData message;
     * needThumbnail() gets a prepared Message whose what/arg1 route the bitmap, which GridHandler
     * expects in obj.
     */
    public interface EpgListener {
        void onScrollStopped(Rect rect, TvChannel[] channels, Handler handler);

        void needThumbnail(CommonInfo item, ImageUsage usage, int width, int height, Message response);

        void focusSchedule(CommonInfo item);

        void playbackRequested(CommonInfo item, boolean needPurchase);

        void onRecord(TvProgram item);
    }

    public GridView(Context context) {
        super(context);
        initGridView(context);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGridView(context);
    }

    public GridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGridView(context);
    }

    /**
     * The context is cast to Activity for the promise's UI callback, so the view must be created
     * with an Activity context. Real setup runs in initGridViewSync() when the session's
     * ManagerHolder arrives; on error the view stays uninitialized and onSizeChanged() keeps
     * returning early.
     */
    private void initGridView(Context context) {
        ItvSession.getInstance().home().subscribe(new Promise.UICallback<ManagerHolder>((Activity) context) {
            @Override
            protected void onArrival(ManagerHolder managerHolder) {
                initGridViewSync(getContext(), managerHolder);
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.e(TAG, "Won't initialize GridView!", e);
            }
        });

    }

    private static final long INVALIDATE_PERIOD = 42; // 24 fps
    private long nextInvalidateTime;

    /**
     * Coalesces redraw requests: the first call schedules an invalidate INVALIDATE_PERIOD ms
     * later, and later calls are dropped until that moment passes. Calls at t=0 and t=20 produce
     * one invalidate at t=42; a call at t=50 schedules the next one for t=92.
     */
    public void postInvalidateLater() {
        final long now = System.currentTimeMillis();
        if (nextInvalidateTime < now) {
            nextInvalidateTime = now + INVALIDATE_PERIOD;
            postInvalidateDelayed(INVALIDATE_PERIOD);
        }
    }

    private Stopwatch drawTimer = new Stopwatch("GridView.fullRedraw()");
    private final FrequencyMeter onDrawCounter = new FrequencyMeter(5000L, 10L);

    // Bounds of the selected schedule, used to draw its selection border
    final private RectF mSelectedScheduleRect = new RectF();
    private int mSelectedScheduleBgColor;
    private int mBackgroundAlpha;

    /**
     * Loads resources and builds all derived sizes, paints and animators. Order matters:
     * timeSlotsCount, nowIndex, mFormatter and the day labels must be set before
     * updateBeginTime(), because EpgBounds and TimeSlot read them while building the slot table.
     */
    private void initGridViewSync(Context context, ManagerHolder holders) {
        edgeDataManager = holders.edge;
        restrictedContentString = context.getResources().getString(R.string.restricted);
        restrictedContentSuggestionString = context.getResources().getString(R.string.restricted_suggestion);
        hdString = context.getResources().getString(R.string.hd);

        channelHeight = context.getResources().getDimensionPixelSize(R.dimen.epg_channel_logo_height);
        scheduleFirstLine = context.getResources().getDimension(R.dimen.epg_first_line);
        scheduleSecondLine = context.getResources().getDimension(R.dimen.epg_second_line);
        epgRightSafeZone = context.getResources().getDimension(R.dimen.epg_right_safe_zone);
        epgTextSize = context.getResources().getDimension(R.dimen.epg_text_size);
        epgTextSizeSubtitle = context.getResources().getDimension(R.dimen.epg_text_size_subtitle);
        epgTextSizeTimeslot = context.getResources().getDimension(R.dimen.epg_text_size_timeslot);
        epgTextSizeChNumber = context.getResources().getDimension(R.dimen.epg_text_size_ch_number);
        mTimeslotTextMarginLeft = context.getResources().getDimension(R.dimen.epg_timeslot_text_margin_start);
        epgLeftSafeZone = context.getResources().getDimension(R.dimen.epg_left_safe_zone);
        startInset = context.getResources().getDimension(R.dimen.epg_start_inset);
        mChannelNumberContainerWidth = context.getResources().getDimension(R.dimen.epg_channel_number_text_container_width);
        scheduleHorizontalTextPadding = context.getResources().getDimension(R.dimen.epg_schedule_horizontal_text_padding);
        mFadingEdgeLength = ViewConfiguration.get(context).getScaledFadingEdgeLength();

        timeSlotHeight = context.getResources().getDimensionPixelSize(R.dimen.epg_timeslot_height);
        mEpgGridBorderWidth = context.getResources().getDimension(R.dimen.epg_grid_border_width);
        mHalfGridWidth = (float) Math.ceil(mEpgGridBorderWidth / 2f);
        final float half =  mHalfGridWidth;
        // Header band height including half the separator line drawn at its bottom; the channel
        // rows start at this y.
        timeSlotAndSeparatorHeight = timeSlotHeight + half;

        channelContainerWidth = context.getResources().getDimensionPixelSize(R.dimen.epg_channel_container_width) + (float)startInset;

        catchUpBitmap = UIUtils.convertToBitmap(context, R.drawable.epg_catch_up);
        ndvrBitmap = UIUtils.convertToBitmap(context, R.drawable.ic_epg_ndvr);

        catchUpIconMargins = context.getResources().getDimension(R.dimen.epg_catch_up_icon_margins);
        // Width left for the logo after the number column, the catch-up icon with a margin on each
        // side, and the inset; drawChannel() scales logos to fit it.
        channelThumbWidth = (int) (channelContainerWidth - (mChannelNumberContainerWidth + catchUpIconMargins * 2 + catchUpBitmap.getWidth()) - startInset);
        channelThumbHeight = (int) channelHeight;

        commonChannelLogoWidth = context.getResources().getDimensionPixelSize(R.dimen.epg_channel_logo_bitmap_width);
        commonChannelLogoHeight = context.getResources().getDimensionPixelSize(R.dimen.epg_channel_logo_bitmap_height);

        typeFaceBold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        typeFaceNormal = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

        expandedSchedulePosterLeftMargin = context.getResources().getDimension(R.dimen.epg_expanded_schedule_poster_left_margin);
        expandedSchedulePosterRightMargin = context.getResources().getDimension(R.dimen.epg_expanded_schedule_poster_right_margin);
        expandedScheduleTopMargin = context.getResources().getDimension(R.dimen.epg_expanded_schedule_top_margin);
        expandedScheduleFirstLine = context.getResources().getDimension(R.dimen.epg_expanded_schedule_first_line);
        expandedScheduleSecondLine = context.getResources().getDimension(R.dimen.epg_expanded_schedule_second_line);
        expandedScheduleDescriptionLine = context.getResources().getDimension(R.dimen.epg_expanded_schedule_description_line);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            epgExpandedScheduleTextSize = context.getResources().getDimension(R.dimen.epg_expanded_schedule_text_size);
        } else {
            epgExpandedScheduleTextSize = context.getResources().getDimension(R.dimen.epg_expanded_schedule_text_size_lollipop);
        }
        epgExpandedScheduleTitleTextSize = context.getResources().getDimension(R.dimen.epg_expanded_schedule_title_text_size);
        epgExpandedScheduleTitleColor = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_expanded_schedule_title_color, null);
        epgExpandedScheduleSubtitleColor = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_expanded_schedule_subtitle_color, null);
        epgExpandedScheduleDescriptionColor = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_expanded_schedule_description_color, null);
        epgExpandedScheduleTimingColor = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_expanded_schedule_timing_color, null);
        descriptionShaderWidth = context.getResources().getDimension(R.dimen.epg_description_shader_width);

        restrictedContentBitmap = UIUtils.convertToBitmap(context, R.drawable.epg_parental_icon);
        leftArrow = UIUtils.convertToBitmap(context, R.drawable.epg_left_arrow);
        rightArrow = UIUtils.convertToBitmap(context, R.drawable.epg_right_arrow);

        recordMarker = UIUtils.convertToBitmap(context, R.drawable.ic_epg_rec);
        recordMarkerCurrent = UIUtils.convertToBitmap(context, R.drawable.ic_epg_rec_active);
        recordMarkerSeries = UIUtils.convertToBitmap(context, R.drawable.ic_epg_rec_series);
        recordMarkerCurrentSeries = UIUtils.convertToBitmap(context, R.drawable.ic_epg_rec_series_active);
        recordMarkerPaddingHorizontal = context.getResources().getDimension(R.dimen.epg_recording_marker_padding_horizontal);
        recordMarkerPaddingVertical = context.getResources().getDimension(R.dimen.epg_recording_marker_padding_vertical);

        ppvNeedPurchase = UIUtils.convertToBitmap(context, R.drawable.ic_purchase, 25, 25);

        mEpgDataManager = holders.epg;
        sessionDataManager = holders.sessionData;
        infoProvider = sessionDataManager.getInfoProvider();
        mFormatter = infoProvider.getNewFormatter();

        int reverseDays = sessionDataManager.getReverseEpgDays();
        // 48 half-hour slots per day: 2 reverse days give nowIndex 96; with none it is 1, leaving
        // one slot before the origin for the initial −timeslotWidth scroll.
        nowIndex = reverseDays > 0 ? reverseDays * 24 * 2 :  1;
        timeSlotsCount = nowIndex + sessionDataManager.getForwardEpgDays() * 24 * 2;
        today = context.getResources().getString(R.string.generic_lbl_today);
        yesterday = context.getResources().getString(R.string.generic_lbl_yesterday);
        tomorrow = context.getResources().getString(R.string.generic_lbl_tomorrow);

        channelExpandedHeight = (int) context.getResources().getDimension(R.dimen.epg_expanded_schedule_height);
        expandedSchedulePosterWidth = (int) context.getResources().getDimension(R.dimen.epg_expanded_schedule_poster_width);
        expandedSchedulePosterHeight = (int) context.getResources().getDimension(R.dimen.epg_expanded_schedule_poster_height);

        // Fraction resource scaled to 0..255, e.g. 0.6 becomes 153; used as the alpha of grid
        // colours while playback runs behind the guide.
        mBackgroundAlpha = (int) (context.getResources().getFraction(R.fraction.epg_background_playback_alpha, 1, 1) * 255);

        epgCurrentDayBackground = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_current_day_background_color, null);
        mTimeslotPastTimeBgColor = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_timeslot_past_time_background_color, null);
        mPresentTimeBgColor = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_present_time_background_color, null);
        mGridColor = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_grid_color, null);

        epgTextColorTimeslot = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_time_text_color, null);
        epgTimeSlotSeparatorColor = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_time_slot_separator, null);
        epgCurrentTimeLineColor = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_time_marker_color, null);
        epgTextColor = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_text_color, null);
        epgTextColorSubtitle = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_text_color_subtitle, null);
        epgTextColorCutv = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_text_color_cutv, null);
        epgTextColorCutvSubtitle = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_text_color_cutv_subtitle, null);
        epgTextColorUnplayable = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_text_color_unplayable, null);
        epgTextColorUnplayableSubtitle = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_text_color_unplayable_subtitle, null);
        epgBgColor = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_background_color, null);
        epgBgColorCutv = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_background_color_cutv, null);
        epgBgColorUnplayable = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_background_color_unplayable, null);
        // Starts as the default background; drawSchedule() replaces it with the selected program's
        // background so the selected row's grid part matches that program.
        mSelectedScheduleBgColor = epgBgColor;
        epgPpvChannelCellBgColor = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_ppv_channel_cell_bg, null);
        epgPpvCallsignColor = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_ppv_callsign_color, null);
        epgPpvChannelNumColor = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_ppv_channel_num_color, null);

        expandedSchedulePosterContainerColor = ResourcesCompat.getColor(getContext().getResources(), R.color.epg_expanded_schedule_poster_container_color, null);

        epgCurrentTimeCircleRadius = context.getResources().getDimension(R.dimen.epg_current_time_circle_radius);
        epgCurrentTimeLineWidth = context.getResources().getDimension(R.dimen.epg_current_time_line_width);

        firstRunMarkerWidth = context.getResources().getDimension(R.dimen.epg_markers_first_run_width);
        mSelectedScheduleBorderPaint.setStrokeWidth(mHalfGridWidth);
        mSelectedScheduleBorderPaint.setColor(ResourcesCompat.getColor(getContext().getResources(), R.color.epg_selected_schedule_border_color, null));
        mFirstRunMarkerPaint.setStrokeWidth(1);
        mFirstRunMarkerPaint.setColor(ResourcesCompat.getColor(getContext().getResources(), R.color.epg_first_time_showing_marker_color, null));

        textPaint = new TextPaint();
        textPaint.setColor(epgTextColor);
        textPaint.setTextSize(epgTextSize);
        textPaint.setAntiAlias(true);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(epgBgColor);

        hdTagLeftMargin = context.getResources().getDimension(R.dimen.epg_hd_tag_left_margin);

        gradient = new GradientDrawable();
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);

        // Start at now; updateBeginTime() then raises it to the grid start if now is earlier.
        selectedTime = System.currentTimeMillis();
        updateBeginTime();

        // Linear interpolation keeps the scroll speed constant over the whole animation.
        mScroller = new Scroller(context, new LinearInterpolator(), false);

        // A plain 0→1 ValueAnimator used only as a frame clock: each frame tickScrollAnimation()
        // reads the Scroller's position, and selectSchedule() sets its duration to the Scroller's.
        mScrollAnimator = ValueAnimator.ofFloat(0, 1);
        mScrollAnimator.addUpdateListener((ValueAnimator valueAnimator) -> tickScrollAnimation());
        mScrollAnimator.addListener(new Animator.AnimatorListener() {

            private final Runnable requestEpgDataRunnable = GridView.this::requestEpgData;

            @Override
            public void onAnimationStart(Animator animator) {
                // Remember the first row at scroll start so fullRedraw() limits program drawing to
                // the rows that were visible then.
                firstVisibleChannelDrawn = (int) (currentY / channelHeight);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Clear the row limit, apply the Scroller's final position, then fetch the page
                // for the new window; posting defers the request until the animator callbacks have
                // returned.
                firstVisibleChannelDrawn = -1;
                tickScrollAnimation(); // force final position
                post(requestEpgDataRunnable);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // ValueAnimator.cancel() also delivers onAnimationEnd(), so a cancel still reaches
                // the final-position update and page request above.
                mScroller.forceFinished(true);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // Expand and shrink share one update handler, so both simply animate
        // currentExpansionHeight in opposite directions between 0 and the panel height.
        mExpandScheduleAnimator = ValueAnimator.ofInt(0, channelExpandedHeight);
        mExpandScheduleAnimator.addUpdateListener((ValueAnimator animator) -> onExpandCollapseScheduleAnimationUpdate(animator));

        Animator.AnimatorListener expandCollapseListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After an expand finishes the height is non-zero and the open row is remembered
                // in oldSelectedChannel, so a later shrink collapses that row; after a shrink the
                // height is 0 and the field is left alone.
                if (currentExpansionHeight != 0) {
                    oldSelectedChannel = selectedChannel;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled expand or shrink snaps the panel shut and forgets the open row.
                oldSelectedChannel = -1;
                currentExpansionHeight = 0;
            }
        };

        mExpandScheduleAnimator.addListener(expandCollapseListener);
        mShrinkScheduleAnimator = ValueAnimator.ofInt(channelExpandedHeight, 0);
        mShrinkScheduleAnimator.addUpdateListener((ValueAnimator animator) -> onExpandCollapseScheduleAnimationUpdate(animator));
        mShrinkScheduleAnimator.addListener(expandCollapseListener);

        mAnimateTextTransition = ValueAnimator.ofFloat(0f, 1f);
        mAnimateTextTransition.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // While false, drawSchedule() interpolates title positions with
                // textAnimationPercent; the end handler's redraw paints the settled layout.
                mAnimateTextTransitionEnded = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimateTextTransitionEnded = true;
                postInvalidateLater();
            }
        });
        mAnimateTextTransition.addUpdateListener(valueAnimator -> {
            this.textAnimationPercent = (float) valueAnimator.getAnimatedValue();
            postInvalidateLater();
        });

        // Hint callbacks go to the hosting context only if it implements EpgNavigationListener.
        if (getContext() instanceof EpgNavigationListener) {
            mNavListener = (EpgNavigationListener) getContext();
        }
        isGridViewInitialized = true;
    }

    private void onExpandCollapseScheduleAnimationUpdate(ValueAnimator animator) {
        currentExpansionHeight = (Integer) animator.getAnimatedValue();
        postInvalidateLater();
    }

    /**
     * Derives the layout from the view size and resets the horizontal scroll. Example: width 1920
     * and a 320 px channel column give timeslotWidth 400 and msPerPixel 4,500. Saved state is
     * applied last because selectSchedule(), reached through findAndSelectSchedule(), needs a
     * non-zero msPerPixel.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!isGridViewInitialized) {
            return;
        }
        width = getWidth();
        height = getHeight();

        timeslotWidth = (width - channelContainerWidth) / VISIBLE_TIME_SLOT_COUNT;
        msPerPixel = MILLIS_PER_TIMESLOT / timeslotWidth;

        rect.set(0, 0, width, height);

        visibleCountY = (int) Math.ceil((height - timeSlotAndSeparatorHeight) / channelHeight);
        firstVisibleTimeslot = (int) (currentX / timeslotWidth);

        busy = false;
        // Start one slot before the origin slot; the Scroller is moved there too so the next
        // scroll starts from this position.
        currentX = -timeslotWidth;

        mScroller.setFinalX((int) currentX);
        mScroller.computeScrollOffset();

        // Fetch the first page for the new geometry and queue ALIGN_VIEW, unless a key is being
        // held.
        requestEpgData();

        doRestoreInstance(savedInstance);
    }

    /**
     * Asks the host for the page covering getEpgRect(); the answer comes back through mHandler.
     * Nothing happens until both a listener and a channel list are set.
     */
    private void requestEpg() {
        // Get the page
        if (listener != null && channels != null) {
            Rect rect = getEpgRect();
            listener.onScrollStopped(rect, channels, mHandler);
        }
    }

    /**
     * While a navigation key repeats (busy), the request is only flagged; onKeyUp() sees
     * refreshRequired and calls this again once the key is released.
     */
    public void requestEpgData() {
        if (busy == false) {
            requestEpg();
            mHandler.sendEmptyMessage(GridHandler.ALIGN_VIEW);
        } else {
            refreshRequired = true;
        }
    }

    /**
     * Requests a poster at most until it is loaded: skipped when the program has no image for this
     * usage or its poster is already set. The reply's what encodes the selected row as −1 − row,
     * so row 0 becomes −1, and arg1 holds the start time's hash cast to int, which GridHandler
     * uses to find the program again.
     */
    private void requestScheduleBitmap(AndroidTvSchedule schedule, ImageUsage usage) {
        if (schedule.hasImage(usage) && schedule.getPoster(usage) == null) {
            long hash = ListUtils.getLongHash(schedule.getStartDateTime());
            Message req = mHandler.obtainMessage(-1 - selectedChannel, (int) hash, 0, schedule);
            listener.needThumbnail(schedule, usage, expandedSchedulePosterWidth, expandedSchedulePosterHeight, req);
        }
    }

    private void tickScrollAnimation() {
        tickScrollAnimation(true);
    }

    /**
     * Copies the Scroller's position into currentX/currentY with clamping. When the Scroller has
     * finished, the animator is cancelled and a redraw is forced even if the caller passed false.
     */
    private void tickScrollAnimation(boolean invalidate) {
        if (mScroller.computeScrollOffset() == false) {
            mScrollAnimator.cancel();
            invalidate = true;
        }
        int currX = mScroller.getCurrX();
        int currY = mScroller.getCurrY();

        if (currX >= -nowIndex * timeslotWidth) {
            currentX = currX;
        } else {
            currentX = timeslotWidth;
        }

        // Vertical clamp to [0, mMaxY − height + header]: with mMaxY 5,362, height 1,080 and a 62
        // px header the largest offset is 4,344.
        if (currY >= 0 && currY + height - timeSlotAndSeparatorHeight <= mMaxY) {
            currentY = currY;
        } else if (currY < 0) {
            currentY = 0;
        } else {
            currentY = Math.max(0, mMaxY - height + timeSlotAndSeparatorHeight);
        }

        // While the grid has focus, the hint is shown exactly when the current-time slot has left
        // the visible window.
        if (invalidate) {
            if (isFocused()) {
                setEpgNavigationHintVisible(!isNowMomentVisible());
            }

            postInvalidateLater();
        }
    }

    /**
     * True when currentX lies in (−4 slots, 0], i.e. the origin slot's left edge is still inside
     * the four visible slots; the local variable holds the width of all four slots, not one.
     */
    private boolean isNowMomentVisible() {
        float timeSlotWidth = 4 * timeslotWidth;
        return currentX > -timeSlotWidth && currentX <= 0;
    }

    private ValueAnimator mScrollAnimator;

    /**
     * The handler is static, so only the most recently attached GridView receives its messages.
     */
    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        if (mHandler == null) {
            mHandler = new GridHandler();
        }
        mHandler.setView(this);

        registerReceiver();
    }

    /**
     * Unbinding the handler drops queued page, bitmap and redraw messages; any pending
     * mark-for-recording in the data manager is cancelled as well.
     */
    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        mHandler.setView(null);
        if (mEpgDataManager != null) {
            mEpgDataManager.cancelMarkForRecording();
        }

        unregisterReceiver();
    }

    private void setEpgNavigationHintVisible(boolean isVisible) {
        if (mNavListener != null) {
            mNavListener.setEpgNavigationHintVisible(isVisible);
        }
    }

    /**
     * Accepts a page only if its container equals the rect for the current or target scroll
     * position; a reply for a window the user has already scrolled away from returns false and is
     * ignored. On accept it refreshes the slot table, reselects the program for selectedTime and
     * redraws.
     */
    private boolean setEpgData(EpgPage.EpgData epgData) {
        Rect rect = getEpgRect(); // this also updates the visible rect
        if (epgData.getContainer().equals(rect) == false) {
            return false;
        }

        mData = epgData.getData();

        updateBeginTime();
        findAndSelectSchedule();
        postInvalidateLater();

        return true;
    }

    /**
     * Page rect padded by 2 rows and 20 slots (VISIBLE_TIME_SLOT_COUNT × 5) on each side, so short
     * scrolls stay inside the loaded page.
     */
    private Rect getEpgRect() {
        Rect rect = getEpgRect(2, VISIBLE_TIME_SLOT_COUNT * 5);
        mVisibleRect.set(rect);
        return rect;
    }

    final private Rect mRect = new Rect();
    /**
     * Builds the page window from the scroll offsets. The result is the shared mRect field, which
     * later calls and drawing overwrite.
     */
    private Rect getEpgRect(int padChannels, int padSlot) {

        float x = currentX;
        float y = currentY;
        // During a scroll, use the Scroller's destination so the request matches where the view
        // will stop.
        if (mScrollAnimator.isRunning()) {
            x = mScroller.getFinalX();
            y = mScroller.getFinalY();
        }

        // Rows: an offset of 1,000 px with 100 px rows is row 10; with padding 2 and 11 visible
        // rows this gives top 8 and bottom 8 + 11 + 4 = 23.
        int visibleChannel = (int) (y / channelHeight);
        int top = Math.max(0, visibleChannel - padChannels);
        int bottom = top + visibleCountY + padChannels * 2;

        // first slot to request, it may be partially outside the visible region
        int timeSlotPos = (int) (x / timeslotWidth);
        // Slot index clamped into the table: x = 800 px with 400 px slots is slot 2, and with
        // nowIndex 96 and padding 20 that is index 78.
        timeSlotPos = Math.min(Math.max(0,nowIndex + timeSlotPos - padSlot), mBounds.timeslots.length - 1);
        long startDateTime = mBounds.timeslots[timeSlotPos].timestamp;

        // Horizontal bounds are seconds since the grid start; the span is (4 + 2 × 20) slots × 30
        // min = 1,320 min = 79,200 s.
        int left = (int)((startDateTime - this.startDateTime) / 1000);  // to seconds
        int right = left + (int) TimeUnit.MINUTES.toSeconds((VISIBLE_TIME_SLOT_COUNT + padSlot * 2) * MINUTES_PER_TIMESLOT);

        // Rect.set takes (left, top, right, bottom), so Rect.left carries the first row, Rect.top
        // the start second, Rect.right the end row and Rect.bottom the end second.
        mRect.set(top, left, bottom, right);

        return mRect;
    }

    /**
     * Installs a channel array. Passing the same array only revives a -1 selection to row 0. A new
     * array keeps the selected channel by equals() match or falls back to row 0, drops the old
     * page, recomputes mMaxY and requests every logo.
     */
    public void setChannelData(TvChannel[] data) {
        if (data == this.channels) {
            if (selectedChannel == -1) {
                selectedChannel = 0;
            }
            return;
        }

        updateBeginTime();

        //update selected channel position to new array in case the array got resorted or had lines inserted/removed
        boolean selchFound = false;
        if (selectedChannel >= 0 && this.channels != null && selectedChannel < this.channels.length) {
            TvChannel curSelCh = this.channels[selectedChannel];

            for (int i = 0; i < data.length; i++) {
                if (curSelCh.equals(data[i])) {
                    selectedChannel = i;
                    selchFound = true;
                    break;
                }
            }
        }
        if (!selchFound) {
            selectedChannel = 0;
        }

        this.channels = data;

        // The old page is indexed by the old row order, so it is discarded until the next page
        // arrives.
        mData = null;

        mMaxY = (int) (channelHeight * channels.length + timeSlotAndSeparatorHeight + channelExpandedHeight);

        channelThumbnails = new Bitmap[channels.length];
        Arrays.fill(thumbnailReceived = new boolean[channels.length], false);

        // >> Channel logo
        for (int i = channels.length - 1; i >= 0; i--) {
            TvChannel channel = channels[i];
            // Rows with a logo or thumbnail get a request whose what is row +
            // THUMBNAIL_INDEX_OFFSET; rows without either are marked received with a null bitmap
            // so drawChannel() shows the call sign at once. Requests go out last row first.
            if (channel.getImage(ImageUsage.CH_LOGO) != null || channel.getThumbnail() != null) {
                Message req = mHandler.obtainMessage(i + GridHandler.THUMBNAIL_INDEX_OFFSET);
                req.arg2 = Integer.MAX_VALUE;
                if (listener != null) {
                    listener.needThumbnail(channel, ImageUsage.CH_LOGO, commonChannelLogoWidth, commonChannelLogoHeight, req);
                }
            }else {
                thumbnailReceived[i] = true;
                channelThumbnails[i] = null;
            }
        }
        // << Channel logo
    }


    private boolean mHasPlayback;
    /**
     * While true, grid colours are drawn at mBackgroundAlpha instead of fully opaque, letting
     * playback behind the view show through.
     */
    public void setHasPlayback(boolean show) {
        mHasPlayback = show;
    }

    /**
     * The bounds check drops late replies for indexes beyond the current arrays, e.g. after a
     * shorter channel list replaced the one the request was made for.
     */
    private void setChannelThumbnail(int i, Bitmap bm) {
        if (i >= 0 && i < channelThumbnails.length) {
            channelThumbnails[i] = bm;
            thumbnailReceived[i] = true;
            postInvalidateLater();
        }
    }

    /**
     * The grid is shifted down by the marker circle's diameter so the circle has room above the
     * header; the marker is drawn afterwards, untranslated, on top of the grid.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(0, epgCurrentTimeCircleRadius * 2);
        fullRedraw(canvas);
        canvas.restore();
        drawTimelineMarker(canvas);
    }

    private boolean refreshRequired = false;

    /**
     * Draws one frame in order: header slots, the corner date cell, the header separator, channel
     * rows with their programs, row separators, then the selection border. All positions come from
     * currentX/currentY and msPerPixel.
     */
    private void fullRedraw(final Canvas canvas) {
        time = System.currentTimeMillis();

        int timeSlotOffset = 0;
        // The int cast truncates toward zero, so for negative offsets the index is one too high;
        // the decrement turns it into a floor and timeSlotOffset adds one extra slot to the drawn
        // range. Example: currentX −100 with 400 px slots gives 0, corrected to −1.
        firstVisibleTimeslot = (int)(currentX / timeslotWidth);
        if (currentX < 0) {
            timeSlotOffset = -1;
            firstVisibleTimeslot -= 1;
        }
        // Never start before the first slot of the table.
        if (firstVisibleTimeslot < -nowIndex) firstVisibleTimeslot = -nowIndex;

        int firstVisibleChannel = (int) (currentY / channelHeight);

        // Time window of programs to draw: from the first visible slot for VISIBLE_TIME_SLOT_COUNT
        // + 1 slots, one more when scrolled left of the origin; with offset 0 that is 5 × 30 = 150
        // minutes.
        long start = firstVisibleTimeslot*MILLIS_PER_TIMESLOT+ mBounds.timeslots[nowIndex].timestamp;

        long end = start + (VISIBLE_TIME_SLOT_COUNT - timeSlotOffset + 1) * MILLIS_PER_TIMESLOT;

        int firstTimeSlot = VISIBLE_TIME_SLOT_COUNT - 1;

        // Draws firstTimeSlot − timeSlotOffset + 5 header cells (8, or 9 when scrolled negative),
        // more than fit; drawTimeSlot() clips away those outside the header.
        for (int i = firstVisibleTimeslot; i < firstVisibleTimeslot + firstTimeSlot - timeSlotOffset + 5; i++) {
            if ((nowIndex + i) < timeSlotsCount) {
                drawTimeSlot(mBounds.timeslots[nowIndex + i], channelContainerWidth + i * timeslotWidth - currentX, canvas);
            }
        }

        canvas.save();
        canvas.clipRect(0, 0, width, height);

        if (!canvas.clipRect(0, 0, channelContainerWidth + mEpgGridBorderWidth, timeSlotHeight)) {
            canvas.restore();
            return;
        }

        textPaint.setColor(epgTextColorTimeslot);

        canvas.save();
        // Paints the corner cell above the channel column with the current-day background.
        canvas.drawColor(getColorWithAlpha(epgCurrentDayBackground), COLOR_MODE);
        canvas.restore();

        String dateValue = "";
        // The corner label shows the date of the first slot starting inside the view; the length
        // check leaves it empty past the end of the table.
        int dateStringPos = firstVisibleTimeslot - timeSlotOffset + nowIndex;
        if (mBounds.timeslots.length > dateStringPos) {
            dateValue = mBounds.timeslots[dateStringPos].date;
        }

        textPaint.setTextSize(epgTextSizeTimeslot);
        textPaint.setTypeface(typeFaceBold);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.getTextBounds(dateValue, 0, dateValue.length(), mRect);

        // Vertical centring: ascent is negative, so with a 60 px header, ascent −20 and descent 6
        // the baseline is 30 − (−14)/2 = 37.
        canvas.drawText(dateValue, startInset + epgLeftSafeZone, timeSlotHeight / 2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);

        textPaint.setTypeface(typeFaceNormal);

        drawTimeSlotSeparator(channelContainerWidth + mEpgGridBorderWidth, canvas);
        canvas.restore();

        // separator line below the time slots
        canvas.save();
        canvas.clipRect(0, timeSlotHeight, width, timeSlotAndSeparatorHeight);
        paint.setColor(getColorWithAlpha(mGridColor));
        paint.setStrokeWidth(mEpgGridBorderWidth);
        float separatorY = timeSlotHeight + mHalfGridWidth;
        canvas.drawLine(0, separatorY, width, separatorY, paint);
        canvas.restore();

        boolean drawn = false;
        if (mData != null) {
            // Draws each visible row; indexes outside the channel array are skipped.
            for (int i = firstVisibleChannel; i < firstVisibleChannel + visibleCountY; i++) {
                if (i < 0 || i >= channels.length) continue;

                // Rows below the open row are pushed down by the current panel height. While the
                // panel is shrinking the open row is oldSelectedChannel, because selectedChannel
                // may already point elsewhere.
                float y = timeSlotAndSeparatorHeight + i * channelHeight - currentY;
                if (!mShouldDrawExpandedSchedule) {
                    if (i > oldSelectedChannel) y = y + currentExpansionHeight;
                }
                else if (i > selectedChannel) y = y + currentExpansionHeight;

                TvChannel channel = channels[i];
                if (drawChannel(channel, i, y, canvas)) {
                    // During a scroll only rows that were on screen at its start get their
                    // programs drawn; with no scroll running (−1) every visible row does.
                    int visibleCh = firstVisibleChannelDrawn;
                    if (visibleCh < 0 || (i >= visibleCh && i < visibleCh + visibleCountY)) {
                        ItvList<TvProgram> programs = mData.getChannelWithIndex(i);
                        int lastIndex = programs.size()-1;
                        // The scans assume each row's programs are in ascending time order: first
                        // skip programs that ended before the window, then draw every one that
                        // starts before its end.
                        int scheduleIndex = 0;
                        // skip the schedules that ended before the visible time range
                        while (scheduleIndex <= lastIndex && programs.get(scheduleIndex).getEndDateTime() < start) {
                            scheduleIndex++;
                        }

                        // Stays null when no program overlaps the window; a NULL placeholder is
                        // then drawn across the row so it still shows a background and can be
                        // selected.
                        TvProgram schedule = null;
                        while (scheduleIndex <= lastIndex && programs.get(scheduleIndex).getStartDateTime() < end) {
                            schedule = programs.get(scheduleIndex);
                            if (calculateAndDrawSchedule(canvas, i, y, scheduleIndex, channel, schedule)) {
                                drawn = true;
                            }
                            scheduleIndex++;
                        }
                        // nothing to show in the visible range: draw an empty placeholder
                        if (schedule == null && calculateAndDrawSchedule(canvas, i, y, scheduleIndex, channel, AndroidTvSchedule.NULL)) {
                            drawn = true;
                        }
                    }
                }
            }
        }

        paint.setColor(getColorWithAlpha(mGridColor));
        paint.setStrokeWidth(mHalfGridWidth);

        canvas.save();
        canvas.clipRect(0, timeSlotAndSeparatorHeight, width, height);
        int line = firstVisibleChannel;
        // top is the y of the first visible row's upper edge, e.g. header 62, currentY 1,030 and
        // 100 px rows give 62 − (1,030 − 1,000) = 32; each line is drawn at a row's bottom.
        float top = timeSlotAndSeparatorHeight - (currentY - line * channelHeight);
        for (int i = 0; i < visibleCountY + 1; i++) {
            if (line + i >= channels.length)
                break;
            float y = (i + 1) * channelHeight + top;
            if (!mShouldDrawExpandedSchedule) {
                if (line + i >= oldSelectedChannel) y = y + currentExpansionHeight;
            } else if (line + i >= selectedChannel) y = y + currentExpansionHeight;

            canvas.drawLine(0, y, width, y, paint);
        }
        canvas.restore();

        // only draw the selection border if the selected schedule is drawn
        if (drawn && mSelectedScheduleRect.right > channelContainerWidth && mSelectedScheduleRect.left != -1) {
            // The border is drawn only when the selected cell was painted this frame and reaches
            // past the channel column; its horizontal edges are clamped between the channel column
            // and the view width.
            canvas.save();
            canvas.clipRect(0, 0, width, height);
            int left = (int) Math.max(mSelectedScheduleRect.left, channelContainerWidth);
            float right = Math.min(mSelectedScheduleRect.right, width);

            // The left border + half border width
            float middle = channelContainerWidth >= mSelectedScheduleRect.left ? Math.min(channelContainerWidth + mEpgGridBorderWidth, mSelectedScheduleRect.left + mHalfGridWidth) : mSelectedScheduleRect.left + mHalfGridWidth;
            // Draw inset to the right by half a grid border
            canvas.drawLine(left + mHalfGridWidth, mSelectedScheduleRect.top, right, mSelectedScheduleRect.top, mSelectedScheduleBorderPaint);
            // With the panel open the outline runs around the panel: a bottom line across the grid
            // width at newbottom, plus vertical segments joining it to the selected cell's sides.
            float newbottom = mSelectedScheduleRect.bottom + currentExpansionHeight;
            if (!mShouldDrawExpandedSchedule) {
                canvas.drawLine(left + mHalfGridWidth, mSelectedScheduleRect.bottom, right, mSelectedScheduleRect.bottom, mSelectedScheduleBorderPaint);
            } else {
                // just the bottom line to encompass the expanded view
                canvas.drawLine(channelContainerWidth + mEpgGridBorderWidth, newbottom, width - mHalfGridWidth, newbottom, mSelectedScheduleBorderPaint);
            }

            // Draw the left vertical to the top line
            if (mSelectedScheduleRect.left >= channelContainerWidth) {
                canvas.drawLine(middle, mSelectedScheduleRect.top, middle, mSelectedScheduleRect.bottom, mSelectedScheduleBorderPaint);

                if (mShouldDrawExpandedSchedule) {
                    canvas.drawLine(channelContainerWidth + mEpgGridBorderWidth, mSelectedScheduleRect.bottom, channelContainerWidth + mEpgGridBorderWidth, newbottom, mSelectedScheduleBorderPaint);
                    canvas.drawLine(channelContainerWidth + mEpgGridBorderWidth, mSelectedScheduleRect.bottom, mSelectedScheduleRect.left + mHalfGridWidth, mSelectedScheduleRect.bottom, mSelectedScheduleBorderPaint);
                }
            }
            // Only drawn if it's not off the edge of the screen
            if (mSelectedScheduleRect.right <= width) {
                canvas.drawLine(mSelectedScheduleRect.right, mSelectedScheduleRect.top, mSelectedScheduleRect.right, mSelectedScheduleRect.bottom, mSelectedScheduleBorderPaint);

                if (mShouldDrawExpandedSchedule) {
                    canvas.drawLine(width - mHalfGridWidth, mSelectedScheduleRect.bottom, width - mHalfGridWidth, newbottom, mSelectedScheduleBorderPaint);
                    canvas.drawLine(width - mHalfGridWidth, mSelectedScheduleRect.bottom, mSelectedScheduleRect.right, mSelectedScheduleRect.bottom, mSelectedScheduleBorderPaint);
                }
            }
            canvas.restore();
        }
    }

    /**
     * Replaces the alpha byte with the playback alpha: 0xFF202020 with alpha 153 (0x99) becomes
     * 0x99202020.
     */
    private int getColorWithAlpha(int color) {
        return getColorWithAlpha(color, getPlaybackAlpha());
    }

    private int getColorWithAlpha(int color, int alpha) {
        return color & 0x00FFFFFF | alpha << 24;
    }

    /**
     * Opaque (255) unless playback runs behind the guide.
     */
    private int getPlaybackAlpha(){
        return mHasPlayback? mBackgroundAlpha : 255;
    }

    /**
     * Returns true when this cell is the selected one, which fullRedraw() uses to decide whether
     * to draw the border. Example x: a program starting 45 minutes after the origin slot, at 4,500
     * ms/px, lands 600 px into the grid, i.e. at 320 + 600 − currentX.
     */
    private boolean calculateAndDrawSchedule(Canvas canvas, int channel, float y, int index, TvChannel ch, TvProgram schedule) {
        long start = schedule.getStartDateTime();
        boolean selected = isSelected(channel, index, schedule);

        float x = channelContainerWidth + (start - mBounds.timeslots[nowIndex].timestamp) / msPerPixel - currentX;
        drawSchedule(schedule, x, y, canvas, channel, ch, selected);
        return selected;
    }

    /**
     * Selection needs the selected row, the selected index (or the placeholder), focus, and either
     * no held key or a horizontal scroll still in motion; while a key repeats and the view is not
     * moving sideways, no cell counts as selected.
     */
    private boolean isSelected(int channel, int index, TvProgram schedule) {
        return channel == selectedChannel && (index == selectedSchedule || schedule == AndroidTvSchedule.NULL) && (!busy || !mScroller.isFinished() && mScroller.getCurrX() != mScroller.getFinalX()) && hasFocus();
    }

    /**
     * Draws the now-marker: x comes from time, which fullRedraw() has just set to the current
     * time, and nothing is drawn while that point lies outside the grid area. The circle sits in
     * the band onDraw() reserved above the header and the line spans the header.
     */
    private void drawTimelineMarker(Canvas canvas) {
        final float x = channelContainerWidth + (time - mBounds.timeslots[nowIndex].timestamp) / msPerPixel - currentX;

        if (x > channelContainerWidth && x < width) {
            paint.setAntiAlias(true);
            paint.setColor(epgCurrentTimeLineColor);
            paint.setStrokeWidth(epgCurrentTimeLineWidth);
            canvas.drawCircle(x, epgCurrentTimeCircleRadius, epgCurrentTimeCircleRadius, paint);
            canvas.drawLine(x, epgCurrentTimeCircleRadius * 2, x, epgCurrentTimeCircleRadius * 2 + timeSlotHeight, paint);
            paint.setAntiAlias(false);
        }
    }

    /**
     * Vertical line at a slot's left edge; the clip reaches one border width left of x so the
     * whole stroke, centred on x, survives.
     */
    private void drawTimeSlotSeparator(float x, Canvas canvas) {
        paint.setStrokeWidth(mEpgGridBorderWidth);
        paint.setColor(getColorWithAlpha(epgTimeSlotSeparatorColor));

        canvas.save();
        canvas.clipRect(x - mEpgGridBorderWidth, 0, x + timeslotWidth, timeSlotHeight);
        canvas.drawLine(x, 0, x, timeSlotHeight, paint);
        canvas.restore();
    }

    /**
     * Draw a timeslot at the top
     */
    private void drawTimeSlot(final TimeSlot timeslot, final float x, Canvas canvas) {
        // Two nested clips: the grid part of the header, so slots never paint over the channel
        // column, and this slot's own cell; if the cell is off-screen nothing is drawn.
        canvas.save();

        // Clip it so background color later doesn't overdraw the channel logos
        canvas.clipRect(channelContainerWidth + mEpgGridBorderWidth, 0, width, timeSlotHeight);
        // Clip to this time slot
        if (canvas.clipRect(x, 0, x + timeslotWidth, timeSlotHeight) == false) {
            canvas.restore();
            return;
        }

        canvas.save();
        // Past slots get the past colour, future slots the present colour, and the current slot is
        // split at the present moment.
        int state = timeslot.getState(time);
        switch (state) {
            case TimeSlot.PAST: {
                canvas.drawColor(getColorWithAlpha(mTimeslotPastTimeBgColor), COLOR_MODE);
                break;
            }

            case TimeSlot.CURRENT: {
                // Fraction of the slot already elapsed: 12 minutes into a 30-minute slot gives
                // 0.4, so with 400 px slots the first 160 px get the past colour.
                float w = (float) (time - timeslot.timestamp) / MILLIS_PER_TIMESLOT;
                float f = timeslotWidth * w;

                canvas.save();
                canvas.clipRect(x, 0, f + x, timeSlotHeight);
                canvas.drawColor(getColorWithAlpha(mTimeslotPastTimeBgColor), COLOR_MODE);
                canvas.restore();

                canvas.save();
                canvas.clipRect(f + x, 0, x + timeslotWidth, timeSlotHeight);
                canvas.drawColor(getColorWithAlpha(mPresentTimeBgColor), COLOR_MODE);
                canvas.restore();
                break;
            }

            case TimeSlot.FUTURE: {
                canvas.drawColor(getColorWithAlpha(mPresentTimeBgColor), COLOR_MODE);
                break;
            }
        }
        canvas.restore();
        // Draw the separator AFTER drawing the respective background color
        drawTimeSlotSeparator(x, canvas);

        final String value = timeslot.time;
        textPaint.getTextBounds(value, 0, value.length(), mRect);

        textPaint.setTextSize(epgTextSizeTimeslot);
        textPaint.setColor(epgTextColorTimeslot);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Time label left-aligned in the slot and vertically centred the same way as the date
        // label.
        canvas.drawText(value, x +mTimeslotTextMarginLeft, timeSlotHeight / 2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        canvas.restore();
    }

    /**
     * Draws the channel cell (logo or call sign, number and catch-up/nDVR icon) and the row background.
     *
     * @return false if the row is not visible
     */
    private boolean drawChannel(TvChannel channel, int index, float y, Canvas canvas) {
        getContext().getResources();
        canvas.save();
        // Clip to the rows area, then to this row, extended by the panel height for the open or
        // closing row; an empty clip means the row is off-screen and false is returned.
        canvas.clipRect(0, timeSlotAndSeparatorHeight, width, height);
        float bottom = y + channelHeight;
        int rowBgColor = epgBgColor;
        if (index == selectedChannel) {
            bottom += currentExpansionHeight;
            rowBgColor = mSelectedScheduleBgColor;
        } else if (index == oldSelectedChannel) {
            bottom += currentExpansionHeight;
        }
        if (!canvas.clipRect(0, y, width, bottom)) {
            canvas.restore();
            return false;
        }
        if (channel != null) {
            boolean isPpv = channel.getChannelType() == TvChannelUnit.ChannelType.PPV;

            canvas.save();
            canvas.clipRect(0, y, channelContainerWidth + mEpgGridBorderWidth, bottom);
            // PPV channels get their own cell background; the grid part of the row uses the
            // selected-row colour when this is the selected row.
            if (isPpv) {
                canvas.drawColor(getColorWithAlpha(epgPpvChannelCellBgColor), COLOR_MODE);
            } else {
                canvas.drawColor(getColorWithAlpha(epgBgColor), COLOR_MODE);
            }
            canvas.restore();

            canvas.save();
            canvas.clipRect(channelContainerWidth + mEpgGridBorderWidth, y, width, bottom);
            canvas.drawColor(getColorWithAlpha(rowBgColor), COLOR_MODE);
            canvas.restore();

            textPaint.setTextSize(epgTextSizeChNumber);
            textPaint.setColor(epgTextColor);

            // Same width as channelThumbWidth: the space between the number column and the
            // catch-up icon.
            float logoAreaWidth = channelContainerWidth - startInset - (mChannelNumberContainerWidth + catchUpBitmap.getWidth() + catchUpIconMargins * 2);
            boolean logoDrawn = false;
            if (thumbnailReceived[index] && channelThumbnails[index] != null) {
                Bitmap bitmap = channelThumbnails[index];
                // Aspect ratio; the tiny addend avoids dividing by zero for an empty bitmap.
                float ratio = bitmap.getWidth() / (bitmap.getHeight() + 0.0001f);
                int logoWidth;
                int logoHeight;
                // Wide logos are fitted by width and tall ones by height, never scaled up: 200×100
                // with a 150 px logo width becomes 150×75, and 50×120 with a 100 px row becomes
                // 41×100.
                if (ratio >= 1) {
                    logoWidth = Math.min(bitmap.getWidth(), channelThumbWidth);
                    logoHeight = (int) (logoWidth / ratio);
                } else {
                    logoHeight = Math.min(bitmap.getHeight(), channelThumbHeight);
                    logoWidth = (int) (logoHeight * ratio);
                }
                // Centred horizontally in the logo area and vertically in the base row height, not
                // the expanded height.
                float logoLeft = mChannelNumberContainerWidth + startInset + (logoAreaWidth - logoWidth) / 2;
                float logoTop = (channelHeight - logoHeight) / 2 + y;
                channelLogoDestRect.set(logoLeft, logoTop, logoWidth + logoLeft, logoHeight + logoTop);
                canvas.drawBitmap(bitmap, null, channelLogoDestRect, null);
                logoDrawn = true;
            }

            // Without a logo (none, not received yet, or null) the call sign is drawn in the logo
            // area through UIUtils.drawText, in the PPV colour for PPV channels.
            if (!logoDrawn) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                String callSign = channel.getCallSign();
                textPaint.getTextBounds(callSign, 0, callSign.length(), mRect);
                int prevColor = textPaint.getColor();
                if (isPpv) {
                    textPaint.setColor(getColorWithAlpha(epgPpvCallsignColor));
                }
                // The baseline centres the text using its bounds height.
                UIUtils.drawText(callSign, mChannelNumberContainerWidth + startInset, (channelHeight + mRect.height()) / 2 + y, logoAreaWidth, textPaint, canvas);
                if (isPpv) {
                    textPaint.setColor(prevColor);
                }
            }

            // Catch-up takes precedence: the nDVR icon appears only on channels without catch-up.
            if (channel.isCatchupEnabled()) {
                canvas.drawBitmap(catchUpBitmap, channelContainerWidth - (catchUpIconMargins + catchUpBitmap.getWidth()), (channelHeight - catchUpBitmap.getHeight()) / 2 + y, null);
            } else if (channel.isNDVREnabled()) {
                canvas.drawBitmap(ndvrBitmap, channelContainerWidth - (catchUpIconMargins + ndvrBitmap.getWidth()), (channelHeight - ndvrBitmap.getHeight()) / 2 + y, null);
            }

            textPaint.setTextAlign(Paint.Align.CENTER);
            String channelNumber = channel.getChannelNumber();
            textPaint.getTextBounds(channelNumber, 0, channelNumber.length(), mRect);
            // Number centred in its column (Align.CENTER), in the PPV number colour for PPV
            // channels.
            float numberX = mChannelNumberContainerWidth / 2 + startInset;
            float numberY = (channelHeight + mRect.height()) / 2 + y;
            int prevColor = textPaint.getColor();
            if (isPpv) {
                textPaint.setColor(getColorWithAlpha(epgPpvChannelNumColor));
            }
            canvas.drawText(channelNumber, numberX, numberY, textPaint);
            if (isPpv) {
                textPaint.setColor(prevColor);
            }

            // Vertical border between the channel column and the grid, lengthened by the panel
            // height for the open or closing row.
            float separatorBottom = channelHeight + y;
            if (index == selectedChannel || index == oldSelectedChannel) {
                separatorBottom += currentExpansionHeight;
            }
            int prevPaintColor = paint.getColor();
            paint.setColor(getColorWithAlpha(mGridColor));
            paint.setStrokeWidth(mEpgGridBorderWidth);
            canvas.save();
            canvas.clipRect(0, y, channelContainerWidth + mEpgGridBorderWidth, bottom);
            canvas.drawLine(channelContainerWidth + mEpgGridBorderWidth, y, channelContainerWidth + mEpgGridBorderWidth, separatorBottom, paint);
            paint.setColor(getColorWithAlpha(prevPaintColor));
            canvas.restore();
            canvas.restore();
        }
        return true;
    }

    /**
     * Whether a subtitle line (rating, episode title or genres) is available for the schedule
     */
    private boolean hasScheduleSubtitle(TvProgram schedule) {
        String subtitle = "";
        // Same fallback as the second line in drawSchedule(): the rating for restricted programs,
        // else the season/episode title, else up to two genres.
        if (schedule.isRestricted()) {
            subtitle = schedule.getRating();
        } else {
            subtitle = infoProvider.getSeasonEpisodeFullTitle(getContext(), schedule);
            if (TextUtils.isEmpty(subtitle)) {
                subtitle = infoProvider.getGenres((Genre) schedule, 2);
            }
        }
        return !TextUtils.isEmpty(subtitle);
    }

    /**
     * Draw a single schedule cell of a channel row
     */
    private void drawSchedule(TvProgram schedule, float x, float y, Canvas canvas, int channel, TvChannel ch, boolean selected) {
        // Draws one program cell: background by playability, separators, first-run corner,
        // recording or PPV icon, faded title, subtitle on the selected row, arrows, and the
        // expanded panel when fully open. Colours and icons depend on time, which was set at the
        // start of the frame.
        boolean techPlayable = ch.isTechnicallyPlayable();
        canvas.save();
        canvas.clipRect(channelContainerWidth + mEpgGridBorderWidth, timeSlotAndSeparatorHeight, this.width, height);

        // getDuration() is treated as seconds: a 3,600 s program at 4,500 ms/px is 800 px wide.
        float scheduleWidth = schedule.getDuration() * 1000L / msPerPixel;
        if (schedule == AndroidTvSchedule.NULL) {
            // the placeholder spans the whole EPG
            scheduleWidth = timeSlotsCount * MILLIS_PER_TIMESLOT / msPerPixel;
        }
        float startX = Math.max(x, mRect.left);
        float endX = x + scheduleWidth;

        // focusSchedule() is called on every frame in which the cell is selected, not only when
        // the selection changes. The border rect starts half a border right of the channel column
        // when the cell begins under it; the placeholder, or a cell whose end lies left of its
        // start, gets an unbounded rect and the default background.
        if (selected) {
            listener.focusSchedule(schedule);
            if (schedule != AndroidTvSchedule.NULL && !(endX < startX)) {
                mSelectedScheduleRect.set(startX <= channelContainerWidth ? mHalfGridWidth + startX : startX, y, endX, y + channelHeight);
            } else {
                mSelectedScheduleRect.set(Integer.MIN_VALUE, y, Integer.MAX_VALUE, y + channelHeight);
                mSelectedScheduleBgColor = epgBgColor;
            }
        }

        // Clip to the cell; a cell wholly outside the grid area stops here, after the selection
        // bookkeeping above, so the selected cell's rect is recorded even when it is off-screen.
        if (!canvas.clipRect(x, y, endX, y + channelHeight)) {
            canvas.restore();
            return;
        }

        float fadingEdges = mFadingEdgeLength * 2;
        int bgColor = epgBgColor;
        int textColor = epgTextColor;
        int textColorSubheading = epgTextColorSubtitle;

        // Colour rules: a program that has ended, or sits on a channel that is not technically
        // playable, is drawn in the unplayable colours unless catch-up is enabled for it at time;
        // an ended program with catch-up uses the catch-up colours; all other cases keep the
        // defaults.
        boolean timeIsPast = schedule.getEndDateTime() < System.currentTimeMillis();
        if ((techPlayable == false || timeIsPast) && !schedule.isCatchupEnabled(time)) {
            bgColor = epgBgColorUnplayable;
            textColor = epgTextColorUnplayable;
            textColorSubheading = epgTextColorUnplayableSubtitle;
        }
        else if (timeIsPast && schedule.isCatchupEnabled(time)) {
            bgColor = epgBgColorCutv;
            textColor = epgTextColorCutv;
            textColorSubheading = epgTextColorCutvSubtitle;
        }

        if (selected) {
            mSelectedScheduleBgColor = bgColor;
        }

        int bgColorDrawed = getColorWithAlpha(bgColor);
        paint.setColor(bgColorDrawed);
        textPaint.setColor(textColor);

        // background color the expanded description fades into
        int fadeColor;
        // A running program is split at now: the elapsed part in the catch-up background, the rest
        // in its own colour. 20 minutes elapsed at 4,500 ms/px is about 267 px.
        if (schedule.isCurrentlyRunning() ) {
            float w = (time - schedule.getStartDateTime())/msPerPixel;

            canvas.save();
            canvas.clipRect(x, y, x + w, y + channelHeight);
            canvas.drawColor(getColorWithAlpha(epgBgColorCutv), COLOR_MODE);
            canvas.restore();

            canvas.save();
            canvas.clipRect(x + w, y, x + w + scheduleWidth, y + channelHeight);
            canvas.drawColor(bgColorDrawed, COLOR_MODE);
            canvas.restore();

            // the elapsed part covers the whole text area
            if (w >= (endX - x) - fadingEdges / 2) {
                // fadeColor is the colour the expanded panel's description fade blends into: the
                // catch-up or unplayable colour when the elapsed part covers nearly the whole
                // cell, otherwise the cell's own background.
                fadeColor = schedule.isCatchupEnabled(time) ? getColorWithAlpha(epgBgColorCutv) : getColorWithAlpha(epgBgColorUnplayable);
            } else {
                fadeColor = bgColorDrawed;
            }
        }
        else {
            canvas.drawColor(bgColorDrawed, COLOR_MODE);
            fadeColor = bgColorDrawed;
        }

        // Narrow the clip by one fading edge on the right for all following text and icons; a cell
        // narrower than that stops here.
        if (!canvas.clipRect(x, y, endX - mFadingEdgeLength, y + channelHeight)) {
            canvas.restore();
            return;
        }

        float textLeft = Math.max(x, channelContainerWidth);
        // mRect now holds this clip's bounds; the separator below reuses them.
        canvas.getClipBounds(mRect);

        // separator on the left edge of the schedule
        if (startX > channelContainerWidth + mEpgGridBorderWidth) {
            // A left separator is drawn only when the cell starts right of the channel column's
            // border, i.e. when it is not cut off at the left.
            final int currentColor = paint.getColor();
            paint.setStrokeWidth(mEpgGridBorderWidth);
            paint.setColor(getColorWithAlpha(mGridColor));

            canvas.save();
            canvas.clipRect(startX - mEpgGridBorderWidth, mRect.top, mRect.right, mRect.bottom);
            canvas.drawLine(startX, y, startX, y + channelHeight, paint);
            canvas.restore();
            paint.setColor(getColorWithAlpha(currentColor));
        }

        float leftSafeZone;
        //left tag/arrow
        if (x < channelContainerWidth) {
            // A cell cut off on the left gets a left arrow, and its text starts after the arrow;
            // otherwise the text starts one fading edge in.
            textLeft += mFadingEdgeLength/2;
            canvas.drawBitmap(leftArrow, textLeft, (channelHeight - leftArrow.getHeight()) / 2 + y, textPaint);
            leftSafeZone = leftArrow.getWidth() + mFadingEdgeLength/2;
        } else {
            leftSafeZone =  mFadingEdgeLength;
        }
        float textX = textLeft + leftSafeZone;

        canvas.save();
        // corner marker for schedules that are not repeats
        if (!schedule.isRepeat()) {
            // Draws a right triangle in the top-left corner of first-run (non-repeat) cells: line
            // i, counted up from the bottom, is i px long, so the top line is the longest. A
            // marker width of 4 gives a 20 px triangle made of 19 lines.
            int markerSize = (int) (firstRunMarkerWidth * 5);
            float markerLeft = Math.max(x, channelContainerWidth);
            for (int i = 1; i < markerSize; i++) {
                float lineY = markerSize + y - i;
                canvas.drawLine(markerLeft + mHalfGridWidth, lineY, i + (mHalfGridWidth + markerLeft), lineY, mFirstRunMarkerPaint);
            }
        }
        canvas.restore();

        textPaint.setTextAlign(Paint.Align.LEFT);

        String firstValue;
        textPaint.setTextSize(epgTextSize);

        if (schedule != AndroidTvSchedule.NULL) {
            firstValue = infoProvider.getMainTitle(schedule);
        } else {
            firstValue = "";
        }

        // baseTopTitle is the first-line baseline used when a subtitle is shown, topTitle the
        // baseline that centres the title in the cell, and rawAnimationModifier the distance
        // between them.
        float baseTopTitle = y + scheduleFirstLine;
        textPaint.getFontMetrics(reusableFontMetrics);
        float topTitle = (channelHeight - (reusableFontMetrics.ascent + reusableFontMetrics.descent)) / 2 + y;
        float rawAnimationModifier = topTitle - baseTopTitle;

        boolean hasScheduleSubtitle = hasScheduleSubtitle(schedule);

        // Only cells with a subtitle move their title: on the newly selected row it slides from
        // centred toward the first line as the text animation runs, on the previously selected row
        // it slides back to centred, and once the animation ends the selected row keeps it on the
        // first line.
        if (hasScheduleSubtitle) {
            if (!mAnimateTextTransitionEnded && channel == selectedChannel) {
                topTitle -= rawAnimationModifier * textAnimationPercent;
            } else if (!mAnimateTextTransitionEnded && channel == oldSelectedChannel) {
                topTitle = baseTopTitle + rawAnimationModifier * textAnimationPercent;
            } else if (channel == selectedChannel) {
                topTitle = y + scheduleFirstLine;
            }
        }

        float dim = 0;
        // Recording icons take precedence over the PPV icon; either one shifts the title right by
        // its width plus padding (dim).
        if (schedule.isScheduled() != Task.UNSCHEDULED) {
            Bitmap marker;
            // Running recordings use the active variants, and series tasks use the series icons.
            switch (schedule.isScheduled()) {
                case SINGLE_ASSET:
                    marker = recordMarker;
                    break;
                case SINGLE_RECORDING:
                    if (schedule.isCurrentlyRunning()) {
                        marker = recordMarkerCurrent;
                    } else {
                        marker = recordMarker;
                    }
                    break;
                case SERIES_ASSET:
                    marker = recordMarkerSeries;
                    break;
                case SERIES_RECORDING:
                    if (schedule.isCurrentlyRunning()) {
                        marker = recordMarkerCurrentSeries;
                    } else {
                        marker = recordMarkerSeries;
                    }
                    break;
                default:
                    marker = recordMarker;
                    break;
            }
            canvas.drawBitmap(marker, textX, topTitle - marker.getHeight() / 2 - recordMarkerPaddingVertical, textPaint);
            dim = marker.getWidth() + recordMarkerPaddingHorizontal;
        }else {
            Ppv.PpvItemStatus ppvItemStatus = ItvSession.getInstance().getPpvController().getPpvItemStatus(schedule);

            // The PPV icon shows for items needing purchase, purchased or in free preview, except
            // a running event that is out of its purchase window.
            if(ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE
                    || ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_PURCHASED
                    || ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW) {
                // Draw the PPV indicator unless the event is running and out of its purchase window
                if ((!schedule.isCurrentlyRunning()) || (!ItvSession.getInstance().getPpvController().isPpvItemOutOfPurchaseWindow(schedule))) {
                    canvas.drawBitmap(ppvNeedPurchase, textX, topTitle - ppvNeedPurchase.getHeight() / 2 - recordMarkerPaddingVertical, textPaint);
                    dim = ppvNeedPurchase.getWidth() + recordMarkerPaddingHorizontal;
                }

            }
        }

        // Text must end two fading edges before the cell end, leaving space for the right arrow.
        float rightLimit = endX - mFadingEdgeLength * 2; // Limit so it doesnt overwrite the arrow
        // Gradient stops for faded text: full colour until 90% of the fade span, or until 50% for
        // cells narrower than a fifth of a slot (under 80 px with 400 px slots).
        final float[] gradientStops = new float[]{ 0.0f, 0.9f, 1.0f };
        final float[] gradientStopsShort = new float[] { 0.0f, 0.5f, 1.0f };
        float textW = textPaint.measureText(firstValue);

        // An overflowing title fades out to an alpha of 12 toward the right limit instead of being
        // cut off hard.
        if (textX + textW > rightLimit) {
            int[] color = new int[] {textPaint.getColor(), textPaint.getColor(), getColorWithAlpha(textPaint.getColor(), 12) };
            Shader s = new LinearGradient(textX+dim, 0, rightLimit + mFadingEdgeLength, 0,
                    color,
                    scheduleWidth < timeslotWidth * 0.2f ? gradientStopsShort : gradientStops,
                    Shader.TileMode.CLAMP);
            textPaint.setShader(s);
        }

        canvas.drawText(firstValue, textX + dim, topTitle, textPaint);
        //reset shader.
        textPaint.setShader(null);

        String secondValue = "";
        boolean genreDrawn = false;
        // The second line appears only on the selected row and fades in with the text animation
        // (alpha = percent × 255, e.g. 0.5 gives 127). genreDrawn records that genres were used so
        // the expanded panel does not repeat them.
        if (channel == selectedChannel && hasScheduleSubtitle) {
            if (schedule.isRestricted()) {
                secondValue = schedule.getRating();
            } else {
                secondValue = infoProvider.getSeasonEpisodeFullTitle(getContext(), schedule);
                if (TextUtils.isEmpty(secondValue)) {
                    secondValue = infoProvider.getGenres((Genre) schedule, 2);
                    genreDrawn = true;
                }
            }
            if (!TextUtils.isEmpty(secondValue)) {
                int prevColor = textPaint.getColor();
                textPaint.setColor(textColorSubheading);
                textPaint.setTextSize(epgTextSizeSubtitle);
                textPaint.getTextBounds(secondValue, 0, secondValue.length(), mRect);
                textPaint.setAlpha((int) (textAnimationPercent * 255));
                if (textX + textPaint.measureText(secondValue) > rightLimit) {
                    int[] color = new int[] {textPaint.getColor(), textPaint.getColor(), getColorWithAlpha(textPaint.getColor(), 12) };
                    Shader s = new LinearGradient(textX + dim, 0, rightLimit + mFadingEdgeLength, 0,
                            color,
                            scheduleWidth < timeslotWidth * 0.2f ? gradientStopsShort : gradientStops,
                            Shader.TileMode.CLAMP);
                    textPaint.setShader(s);
                }
                canvas.drawText(secondValue, textX, y + scheduleSecondLine, textPaint);
                textPaint.setShader(null);
                textPaint.setAlpha(255);
                textPaint.setColor(prevColor);
            }
        }

        float subW = textPaint.measureText(secondValue);
        textPaint.setTextSize(epgTextSize);

        textPaint.setTextSize(epgTextSizeSubtitle);

        float textWidth = Math.max(textW, subW);
        // Right arrow for cells continuing past the view's right edge, drawn only when the text
        // ends before the arrow's position.
        if (endX > width && textX + textWidth < width - (epgRightSafeZone + rightArrow.getWidth())) {
            canvas.drawBitmap(rightArrow, this.width - (epgRightSafeZone + rightArrow.getWidth()), y + (channelHeight - rightArrow.getHeight()) / 2, textPaint);
        }

        // expandTitle means the full title fitted inside the cell, so the panel need not repeat
        // it.
        boolean expandTitle = (textX + textW) <= rightLimit;

        canvas.restore();

        // The panel is drawn only once the expansion animation is fully open; the mask lists what
        // the cell already shows in full so the panel can skip it.
        if (selected && currentExpansionHeight == channelExpandedHeight) {
            int textDrawnMask = 0;
            if (expandTitle)
                textDrawnMask |= TITLE_FULLY_DRAWN;
            if ((textX + subW) <= endX)
                textDrawnMask |= SUBTITLE_FULLY_DRAWN;
            if (genreDrawn)
                textDrawnMask |= GENRE_DRAWN;
            drawExpandedScheduleInfo(canvas, schedule, bgColorDrawed, fadeColor, textDrawnMask);
        }
    }

    /**
     * Bit flags for textDrawnMask, passed from drawSchedule() to drawExpandedScheduleInfo().
     */
    final private int TITLE_FULLY_DRAWN = 0x1;
    final private int SUBTITLE_FULLY_DRAWN = 0x2;
    final private int GENRE_DRAWN = 0x4;

    /**
     * Draws the expanded panel below the selected cell's rect: background, poster box, timing,
     * title, HD tag, duration, subtitle and the description. color is the panel background and
     * colorBg the colour the description's right-hand fade blends into.
     */
    private void drawExpandedScheduleInfo(Canvas canvas, TvProgram schedule, int color, int colorBg, int textDrawnMask) {
        canvas.save();
        if (!canvas.clipRect(channelContainerWidth, mSelectedScheduleRect.bottom, width, mSelectedScheduleRect.bottom + channelExpandedHeight)) {
            canvas.restore();
            return;
        }

        canvas.save();
        canvas.getClipBounds(mRect);

        // The background starts one border width right of the channel column so the column's
        // border stays visible.
        mRect.left += mEpgGridBorderWidth;
        canvas.clipRect(mRect);
        canvas.drawColor(color, COLOR_MODE);
        canvas.restore();

        // All content sits below the top margin; the clip is narrowed so nothing draws above it.
        float infoBoxTop = mSelectedScheduleRect.bottom + expandedScheduleTopMargin;
        canvas.getClipBounds(mRect);
        mRect.top = (int) infoBoxTop;
        canvas.clipRect(mRect);

        float posterLeft = channelContainerWidth + expandedSchedulePosterLeftMargin;
        canvas.save();
        canvas.clipRect(posterLeft, infoBoxTop, posterLeft + expandedSchedulePosterWidth, infoBoxTop + expandedSchedulePosterHeight);
        canvas.drawColor(getColorWithAlpha(expandedSchedulePosterContainerColor), COLOR_MODE);
        canvas.restore();

        AndroidTvSchedule asset = (AndroidTvSchedule) schedule;
        // Restricted programs show the parental icon instead of a poster; a missing poster
        // triggers a request and the box stays empty until the handler delivers it and redraws.
        Bitmap poster = schedule.isRestricted()? restrictedContentBitmap : asset.getPoster(ImageUsage.S_DESC);

        if (poster != null) {
            // Poster centred in the box: a 200×120 bitmap in a 240×160 box gets 20 px margins on
            // every side.
            int posterTopMargin = (expandedSchedulePosterHeight - poster.getHeight()) / 2;
            int posterSidebarMargin = (expandedSchedulePosterWidth - poster.getWidth()) / 2;
            canvas.drawBitmap(poster, posterLeft + posterSidebarMargin, infoBoxTop + posterTopMargin, null);
        } else {
            // Prefer the S_DESC image, else DETAILS; requestScheduleBitmap() skips the request if
            // that usage has no image or a poster is already set.
            ImageUsage usage = asset.hasImage(ImageUsage.S_DESC) ? ImageUsage.S_DESC : ImageUsage.DETAILS;
            requestScheduleBitmap(asset, usage);
        }

        // Timing is right-aligned at the safe zone on the first line, and its width is reserved so
        // the title does not run into it; restricted programs show no timing.
        float rightFieldsWidth = 0;
        if (!schedule.isRestricted()) {
            textPaint.setColor(epgExpandedScheduleTimingColor);
            textPaint.setTextSize(epgExpandedScheduleTextSize);
            String timing = infoProvider.getFormattedTimingValue(schedule, true);
            rightFieldsWidth = textPaint.measureText(timing);
            canvas.drawText(timing, width - (epgRightSafeZone + rightFieldsWidth), infoBoxTop + expandedScheduleFirstLine, textPaint);
        }

        float textLeft = posterLeft + (expandedSchedulePosterWidth + expandedSchedulePosterRightMargin);
        String title = "";

        // The title is repeated only when the cell had to fade it; the NULL placeholder gets an
        // empty title.
        if ((textDrawnMask & TITLE_FULLY_DRAWN) == 0) {
            textPaint.setTextSize(epgExpandedScheduleTitleTextSize);
            textPaint.setColor(epgExpandedScheduleTitleColor);
            if (schedule != AndroidTvSchedule.NULL) {
                title = infoProvider.getMainTitle(schedule);
            }
            UIUtils.drawTextWithGradientEnding(title, textLeft, infoBoxTop + expandedScheduleFirstLine, width - (epgRightSafeZone + textLeft + rightFieldsWidth), textPaint, canvas, scheduleHorizontalTextPadding);
        }

        float hdWidth = 0;
        if (!schedule.isRestricted() && schedule.isHD()) {
            textPaint.setColor(epgExpandedScheduleSubtitleColor);
            textPaint.setTextSize(epgExpandedScheduleTextSize);
            hdWidth = textPaint.measureText(hdString);
            canvas.drawText(hdString, width - (epgRightSafeZone + hdWidth), infoBoxTop + expandedScheduleSecondLine, textPaint);
        }

        float durationWidth = 0;
        if (!schedule.isRestricted()) {
            textPaint.setColor(epgExpandedScheduleSubtitleColor);
            textPaint.setTextSize(epgExpandedScheduleTextSize);
            String duration = infoProvider.formatDuration(schedule.getDuration());
            durationWidth = textPaint.measureText(duration);
            // The duration sits left of the HD tag when there is one: with a 40 px tag, 80 px
            // duration, 10 px gap and 48 px safe zone the duration text starts 178 px from the
            // right edge.
            float durationLeft = hdWidth == 0 ? epgRightSafeZone + durationWidth : epgRightSafeZone + durationWidth + hdWidth + hdTagLeftMargin;
            canvas.drawText(duration, width - (durationLeft), infoBoxTop + expandedScheduleSecondLine, textPaint);
        }

        String subTitle = "";
        // Restricted programs show the suggestion text; others show the season/episode title if
        // the cell did not show it fully, falling back to genres unless the cell already showed
        // them.
        if (schedule.isRestricted()) {
            subTitle = restrictedContentSuggestionString;
        } else {
            if ((textDrawnMask & SUBTITLE_FULLY_DRAWN) == 0) {
                subTitle = infoProvider.getSeasonEpisodeFullTitle(getContext(), schedule);
            }
            if (TextUtils.isEmpty(subTitle) && (textDrawnMask & GENRE_DRAWN) == 0) {
                subTitle = infoProvider.getGenres(asset, 2);
            }
        }
        textPaint.setColor(epgExpandedScheduleSubtitleColor);
        textPaint.setTextSize(epgExpandedScheduleTextSize);
        // The subtitle's width excludes the HD tag and duration sharing its line.
        UIUtils.drawTextWithGradientEnding(subTitle, textLeft, infoBoxTop + expandedScheduleSecondLine, width - (textLeft + epgRightSafeZone + hdWidth + durationWidth), textPaint, canvas, scheduleHorizontalTextPadding);

        String description = "";
        // PPV items replace the program description with a purchase hint: a to-be-paid or
        // purchase-unavailable text depending on whether purchases are allowed, or an already-paid
        // text.
        Ppv.PpvItemStatus ppvItemStatus = ItvSession.getInstance().getPpvController().getPpvItemStatus(schedule);

        if(ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE
                || ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_PURCHASED
                || ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW) {
            if ((ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE) || (ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW))
            {
                description = edgeDataManager.isPurchaseAllowed() ?  getContext().getString(R.string.epg_expanded_ppv_help_tobepaid) : getContext().getString(R.string.fire_tv_purchase_not_available_error);
            } else {
                description = getContext().getResources().getString(R.string.epg_expanded_ppv_help_already_paid);
            }
        }

        description = TextUtils.isEmpty(description)? schedule.getDescription() : description;

        // Restricted programs show no description.
        if (!schedule.isRestricted() && !TextUtils.isEmpty(description)) {
            textPaint.setColor(epgExpandedScheduleDescriptionColor);
            textPaint.setTextSize(epgExpandedScheduleTextSize);
            int layoutWidth = (int) (this.width - (textLeft + epgRightSafeZone));

            StaticLayout layout;
            // API 23 and later build the layout with a two-line limit and end ellipsis; the older
            // constructor sets no line limit, which the fade code below allows for.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                layout = StaticLayout.Builder.obtain(description, 0, description.length(), textPaint, layoutWidth)
                        .setMaxLines(MAX_DESCRIPTION_LINES)
                        .setEllipsize(TextUtils.TruncateAt.END)
                        .build();
            } else {
                layout = new StaticLayout(description, 0, description.length(), textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true, TextUtils.TruncateAt.END, layoutWidth);
            }

            canvas.save();
            canvas.translate(textLeft, infoBoxTop + expandedScheduleDescriptionLine);
            layout.draw(canvas);
            canvas.restore();

            // Multi-line descriptions get a fade at the right end starting from the second line
            // (layout height / 2); for a pre-23 layout with more lines it starts at the third
            // (height / lineCount × 2). The gradient runs from transparent colorBg to opaque
            // colorBg over descriptionShaderWidth before the safe zone.
            if (layout.getLineCount() > 1) {
                float right = (float) this.width - epgRightSafeZone;
                float top;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && layout.getLineCount() > 2) {
                    top = infoBoxTop + expandedScheduleDescriptionLine + layout.getHeight() / layout.getLineCount() * 2;
                } else {
                    top = infoBoxTop + expandedScheduleDescriptionLine + layout.getHeight() / 2;
                }

                gradientColors[0] = getColorWithAlpha(colorBg, 0);
                gradientColors[1] = colorBg;
                gradientColors[2] = colorBg;
                gradient.setColors(gradientColors);
                gradient.setBounds((int) (width - (epgRightSafeZone + descriptionShaderWidth)), (int) top, (int) right, (int) (infoBoxTop + expandedScheduleDescriptionLine + layout.getHeight()));
                gradient.draw(canvas);
            }
        }
        canvas.restore();
    }

    /**
     * Syncs the slot table with the start time the data manager reports for 30-minute slots. The
     * table is rebuilt only when that time changes, and selectedTime is raised to the grid start
     * if it lies before it.
     */
    private synchronized void updateBeginTime() {
        time = mEpgDataManager.getStartTime(MILLIS_PER_TIMESLOT);

        if (time != startDateTime) {
            mBounds = new EpgBounds(timeSlotsCount, time, this);
            startDateTime = time;
        }
        if (selectedTime < startDateTime) {
            selectedTime = startDateTime;
        }
    }

    /**
     * Slot table plus day boundaries for the labels. The boundaries come from the device's current
     * local date: setting HOUR_OF_DAY to 24 on the lenient calendar rolls to the coming midnight,
     * and the other bounds are fixed 24-hour steps from it.
     */
    private static class EpgBounds {
        private static final long dayLength = TimeUnit.DAYS.toMillis(1);
        private TimeSlot[] timeslots;

        private long todayStarts;
        private long todayEnds;
        private long tomorrowEnds;
        private long yesterdayStarts;

        private EpgBounds(int slots, long startTime, GridView gridView) {
            GregorianCalendar cal = new GregorianCalendar();

            cal.set(GregorianCalendar.MILLISECOND,0);
            cal.set(GregorianCalendar.SECOND, 0);
            cal.set(GregorianCalendar.MINUTE, 0);
            cal.set(GregorianCalendar.HOUR_OF_DAY, 24);

            this.todayEnds = cal.getTimeInMillis();
            this.tomorrowEnds = todayEnds + dayLength;
            this.todayStarts = todayEnds - dayLength;
            this.yesterdayStarts = todayStarts - dayLength;

            // Slots follow every 30 minutes from startTime, e.g. 672 slots cover 14 days.
            cal.setTimeInMillis(startTime);
            timeslots = new TimeSlot[slots];
            for (int i = 0; i < slots; i++) {
                timeslots[i] = new TimeSlot(cal, this, gridView);
                cal.add(Calendar.MINUTE, MINUTES_PER_TIMESLOT);
            }
        }
    }

    /**
     * One header column: its start timestamp, a day label and a short localized time string.
     */
    static class TimeSlot {
        static final int PAST = 0;
        static final int CURRENT = 1;
        static final int FUTURE = 2;
        private static final DateFormat dateF = new SimpleDateFormat(UIUtils.getCurrentYearDatePattern(), Locale.getDefault());
        private static final DateFormat timeF = DateFormat.getTimeInstance(DateFormat.SHORT);

        /**
         * Boundaries count as CURRENT: for a 10:00 slot both 10:00 and exactly 10:30 fall in it;
         * only a strictly later start or strictly earlier end changes the state.
         */
        private @TimeSlotState int getState(long currentTimeMs) {
            if (timestamp > currentTimeMs) {
                return FUTURE;
            } else if (timestamp + MILLIS_PER_TIMESLOT < currentTimeMs) {
                return PAST;
            } else {
                return CURRENT;
            }
        }

        final long timestamp;
        final String date;
        final String time;

        private TimeSlot(Calendar cal, EpgBounds bounds, GridView gridView) {
            Date mDate = cal.getTime();
            timestamp = mDate.getTime();

            // Day label relative to the device's date: named labels for yesterday, today and
            // tomorrow, a date formatted by mFormatter otherwise.
            if (timestamp < bounds.yesterdayStarts) {
                date = gridView.mFormatter.formatStartDateTime(cal.getTimeInMillis(),gridView.mFormatter.dayOfWeekDatePattern);
            } else if (timestamp < bounds.todayStarts) {
                date = gridView.yesterday;
            } else if (timestamp < bounds.todayEnds) {
                date = gridView.today;
            } else if (timestamp < bounds.tomorrowEnds) {
                date = gridView.tomorrow;
            } else {
                date = gridView.mFormatter.formatStartDateTime(cal.getTimeInMillis(),gridView.mFormatter.dayOfWeekDatePattern);
            }


            time = timeF.format(mDate);
        }
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ PAST, CURRENT, FUTURE})
        @interface TimeSlotState {
        }
    }

    /**
     * Row last fully expanded or being collapsed; -1 when none. fullRedraw() and drawChannel() use
     * it to keep a closing row's panel space while selectedChannel already points to a new row.
     */
    private int oldSelectedChannel = -1;

    /**
     * Turns the selection into a scroll. keyCode decides the axis: horizontal keys,
     * rewind/fast-forward and HOME scroll x to the selected time, while every other code,
     * including -1 from ALIGN_VIEW, scrolls only y. A running scroll is retargeted instead of
     * restarted.
     */
    private void selectSchedule(int keyCode) {
        if (msPerPixel == 0 || mData == null) {
            return;
        }
        boolean wasRunning = mScrollAnimator.isRunning();
        // Sync currentX/currentY with the Scroller without a redraw so the deltas below are
        // measured from the true position.
        tickScrollAnimation(false); // keep animation and update currentX/Y

        // Never target earlier than the end of the first slot.
        long activeDate = Math.max(mBounds.timeslots[0].timestamp + MILLIS_PER_TIMESLOT, selectedTime);

        // Integer pixel offset of the target time from the origin slot: 75 minutes (4,500,000 ms)
        // at 4,500 ms/px is 1,000 px.
        int x = (int) (activeDate - mBounds.timeslots[nowIndex].timestamp) / (int) msPerPixel;

        // Snap down to a slot boundary and back one slot, so the selected time lands in the second
        // visible slot: 1,000 px with 400 px slots gives 800, then 400, and the delta is 400 −
        // currentX.
        float offsetX = x / (int) timeslotWidth * timeslotWidth;
        int baseX = (int) (offsetX - timeslotWidth);
        x = (int) (baseX - currentX);

        int y = (int) ((int) (selectedChannel * channelHeight) - (int) channelHeight * SCROLL_Y_AFTER_REACHING_CHANNEL_INDEX - currentY);

        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT && keyCode != KeyEvent.KEYCODE_MEDIA_REWIND && keyCode != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD && keyCode != KeyEvent.KEYCODE_HOME) {
            x = 0;
        }

        // Clamp y so the resulting currentY stays within 0 .. mMaxY − height + header.
        y = Math.max((int) -currentY, Math.min(y, (int)(mMaxY - height + timeSlotAndSeparatorHeight - currentY)));
        // No movement needed: just redraw so the selection highlight updates.
        if (x == 0 && y == 0) {
            postInvalidateLater();
        } else {
            // Retarget a running scroll to the new destination; the added time scales with the
            // size of the change relative to the current run, bounded to [ANIMATION_DURATION/2,
            // ANIMATION_DURATION]. Example: duration 150 and a 400 px change against an 800 px run
            // give 75. Scroller.extendDuration makes the run last the elapsed time plus that
            // amount.
            if (wasRunning) {

                final int finalX = mScroller.getFinalX();
                final int finalY = mScroller.getFinalY();

                float start;
                float end;
                float byX;
                if (x != 0) {
                    start = mScroller.getCurrX();
                    end = finalX;
                    byX = x;
                } else {
                    start = mScroller.getCurrY();
                    end = finalY;
                    byX = y;
                }

                int targetX = (int) currentX + x;
                int targetY = (int) currentY + y;
                if (finalX != targetX || finalY != targetY) {
                    // scale the duration by how much the target changes compared to the running scroll
                    int duration = Math.min(ANIMATION_DURATION, Math.max(ANIMATION_DURATION / 2, (int) (ANIMATION_DURATION * Math.abs(byX / (end - start)))));
                    mScroller.setFinalX(targetX);
                    mScroller.setFinalY(targetY);
                    mScroller.extendDuration(duration);
                }
            } else {
                int duration;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        duration = ANIMATION_DURATION_SECOND; // slow down the animation for the RWFF buttons
                        break;
                    default:
                        duration = ANIMATION_DURATION;
                }
                mScroller.startScroll((int) currentX, (int) currentY, x, y, duration);
            }
            // The frame-clock animator is restarted with the Scroller's duration, so its end
            // callback fires when the scroll should be done.
            mScrollAnimator.setDuration(mScroller.getDuration());
            mScrollAnimator.start();
        }
    }

    /**
     * Opens the panel on the selected row once; the flag is set first so the next frames offset
     * the rows below selectedChannel.
     */
    private void animateScheduleExpansion() {
        if (mShouldDrawExpandedSchedule) {
            return;
        }
        mShouldDrawExpandedSchedule = true;
        mExpandScheduleAnimator.cancel();
        mExpandScheduleAnimator.start();
    }

    private int lastKeyCode = 0;

    /**
     * Closes the panel if open. Cancelling a still-running expand fires the shared cancel handler,
     * which zeroes the height and clears oldSelectedChannel; the shrink then animates from full
     * panel height to 0.
     */
    private void animateScheduleShrinking() {
        if (!mShouldDrawExpandedSchedule) {
            return;
        }
        mShouldDrawExpandedSchedule = false;
        mExpandScheduleAnimator.cancel();
        mShrinkScheduleAnimator.start();
    }

    /**
     * Result reported by key handlers: set by onKeyDown() and by the playback paths, and returned
     * from onKeyUp() for keys it does not handle itself.
     */
    private boolean mKeyConsumed;

    /**
     * Releasing any key ends the busy state. Confirm keys either open the panel or, when it is
     * already open, the row is empty, or a play key was used, start playback; the play keys also
     * set needPurchase.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        busy = false;
        if (mData == null) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                boolean needPurchase = false;
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    needPurchase = true;
                }
                ItvList<TvProgram> schedules = mData.getChannelWithIndex(this.selectedChannel);

                if (mShouldDrawExpandedSchedule || schedules.size() == 0 || needPurchase) {
                    TvChannel ch = (selectedChannel >= 0 && selectedChannel < channels.length)? channels[selectedChannel] : null;

                    // LIVE_LINK channels with programs go through the app lookup in
                    // playThirdPartyApp(); everything else plays directly.
                    if (ch==null || ch.getChannelType() != TvChannelUnit.ChannelType.LIVE_LINK || schedules.size() <= 0) {
                        playSelectedProgram(needPurchase);
                    } else {
                        playThirdPartyApp(schedules, needPurchase);
                    }
                } else {
                    // The first confirm only opens the panel.
                    animateScheduleExpansion();
                    mKeyConsumed = true;
                }

                return true;
            default:
                // A page request deferred while the key was held is sent now; otherwise just
                // redraw to reflect the new selection.
                if (refreshRequired) {
                    refreshRequired = false;
                    requestEpgData();
                }
                else{
                    postInvalidateLater();
                }
        }

        return mKeyConsumed;
    }

    /**
     * Plays the selected program, or the channel when the index is past the row's list. With
     * needPurchase, programs that have ended without catch-up or have not started yet are
     * swallowed: the key counts as consumed but nothing is requested.
     */
    private void playSelectedProgram(boolean needPurchase) {
        ItvList<TvProgram> schedules = mData.getChannelWithIndex(this.selectedChannel);
        if (listener != null) {
            TvProgram schedule = schedules.size() > selectedSchedule ? schedules.get(selectedSchedule) : AndroidTvSchedule.NULL;
            if (needPurchase) {
                boolean done = false;
                long now = System.currentTimeMillis();
                if (schedule.getEndDateTime() < now && !schedule.isCatchupEnabled(now) || (schedule.getStartDateTime() > now)) {
                    mKeyConsumed = true;
                    done = true;
                }
                if (done)
                    return;
            }

            // The NULL placeholder means no program is known, so the channel itself is requested,
            // provided the row index is valid.
            if (schedule != AndroidTvSchedule.NULL) {
                listener.playbackRequested(schedule, needPurchase);
                mKeyConsumed = true;
            } else {
                if (selectedChannel >= 0 && selectedChannel < channels.length) {
                    listener.playbackRequested(channels[selectedChannel], needPurchase);
                    mKeyConsumed = true;
                }
            }
        }
    }

    /**
     * Looks up app definitions for this channel and program; if one asks to launch automatically,
     * its link goes to the app listener, through parental control for restricted programs.
     * Otherwise, or when no launch event applies, normal playback runs; lookup errors are ignored.
     */
    private void playThirdPartyApp(ItvList<TvProgram> schedules, boolean needPurchase) {
        TvChannel channel = channels[selectedChannel];
        TvProgram schedule = schedules.get(selectedSchedule);

        final String channelId = String.valueOf(channel.getChannelId());
        final String programId = schedule.getContentId();
        sessionDataManager.getAppListPromise().subscribe(new Promise.AbstractCallback<List<CommonInfo>>() {
            @Override
            protected void onArrival(List<CommonInfo> appLibraryItems) {
                if (mAppListener == null) {
                    return;
                }

                Pair<AppLibraryItem, AppLibraryItem.AppEvents> appParams = AppLibraryItem.needLaunch(AppLibraryItem.AppEvents.Source.EPG, appLibraryItems, channelId, programId, null);
                if (appParams == null || appParams.second == null) {
                    playSelectedProgram(needPurchase);
                } else {
                    AppLibraryItem launcher = appParams.first;
                    AppLibraryItem.AppEvents event = appParams.second;

                    if (launcher == null) {
                        return;
                    }
                    if (event.isAutoLaunch()) {
                        String url = AppLibraryItem.constructLinkWithParams(schedule, launcher, event);
                        if (schedule.isRestricted()) {
                            mAppListener.onMoveToParentalControl(schedule, url);
                        } else {
                            mAppListener.onMoveToApplication(url);
                        }
                    } else {
                        playSelectedProgram(needPurchase);
                    }
                }
            }

            @Override
            protected void onError(Exception error) {
            }
        });
    }

    /**
     * Long-pressing back while now is out of view jumps the selection to the current time;
     * DPAD_RIGHT makes selectSchedule() scroll horizontally.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !isNowMomentVisible()) {
            selectedTime = System.currentTimeMillis();
            selectSchedule(KeyEvent.KEYCODE_DPAD_RIGHT);
            return true;
        }
        return false;
    }

    /**
     * Clamp time to bounds.
     *
     * @param time timestamp in milliseconds
     * @return min(last, max(first, time))
     */
    private long ensureTimeInBounds(final long time) {
        final TimeSlot[] slots = mBounds != null ? mBounds.timeslots : null;
        if (slots != null) {
            final long first = slots[0].timestamp;
            final long last = slots[slots.length - 1].timestamp;
            // Example: with slots starting from 08:00 to 23:30, 07:00 becomes 08:00, 23:45 becomes
            // 23:30 and 12:10 is unchanged.
            return time < first ? first : time > last ? last : time;
        }
        return time;
    }

    /**
     * True in the 500 ms after a wrap became due, provided it was actually sent; vertical and page
     * keys return early during that window, so a held key does not immediately move off the row it
     * wrapped to.
     */
    private boolean isDoingWrap() {
        long now = System.currentTimeMillis();
        if (now >= wrapDelayedTime && now < wrapDelayedTime + 500 && wrapDelayedTime <= wrapExecutedTime) {
            return true;
        } else {
            return false;
        }

    }
    /**
     * A fresh press (not a repeat) sets the due time to now, which falls into the second branch
     * and wraps at once. For a held key whose last due time is more than WRAP_DELAY_MILLIS old,
     * the wrap is postponed by that delay, and a later repeat at or after the due time sends it.
     */
    private void scheduleWrap(boolean isRepeat) {
        long sysTime = System.currentTimeMillis();
        if (!isRepeat) {
            wrapDelayedTime = sysTime;
        }
        if (wrapDelayedTime < sysTime - WRAP_DELAY_MILLIS) {
            wrapDelayedTime = sysTime + WRAP_DELAY_MILLIS;
        } else if (wrapDelayedTime <= sysTime) {
            wrapExecutedTime = sysTime;
            mHandler.sendEmptyMessage(GridHandler.WRAP_EPG);
        }
    }

    private static final long WRAP_DELAY_MILLIS = 700;

    /**
     * Jumps to the opposite end with the long animation; a vertical key code makes
     * selectSchedule() scroll only y.
     */
    void doWrap() {
        if (selectedChannel == 0) {
            handleMoveUpDownKeys(0, channels.length - 1, ANIMATION_DURATION_LONG);
            selectSchedule(KeyEvent.KEYCODE_DPAD_UP);
        } else if (selectedChannel == channels.length - 1) {
            handleMoveUpDownKeys(selectedChannel, 0, ANIMATION_DURATION_LONG);
            selectSchedule(KeyEvent.KEYCODE_DPAD_DOWN);
        }
    }

    private final Rect rect = new Rect();
    /**
     * Set by any key-driven selection change and cleared by onParentResumed().
     */
    private boolean userNavigatedInEPGAfterResume;

    private void animateTextTransition() {
        mAnimateTextTransition.cancel();
        mAnimateTextTransition.start();
    }


    /**
     * Moves the selection to row dest: sets the scroll duration used from now on, marks dest as
     * the collapsing row, picks the program for selectedTime there (which also scrolls), closes
     * any panel and restarts the text slide.
     */
    private void handleMoveUpDownKeys(int position, int dest, int duration) {
        ANIMATION_DURATION = duration;
        oldSelectedChannel = dest;
        selectedChannel = dest;
        findAndSelectSchedule();
        animateScheduleShrinking();
        animateTextTransition();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mData == null) {
            return false;
        }
        // A repeat count above 0 means the key is held; busy then defers page requests and can
        // suppress the selection highlight (see isSelected()).
        mKeyConsumed = false;
        boolean isRepeat = event.getRepeatCount() != 0;
        busy = isRepeat;
        ItvList<TvProgram> schedules = mData.getChannelWithIndex(this.selectedChannel);
        // Clamp the index into the row's list; an empty list clamps to 0.
        selectedSchedule = Math.max(0, Math.min(schedules.size() - 1, selectedSchedule));
        boolean selectionUpdated = false;

        // Rewind/fast-forward delivered as a CustomKeyEvent are mapped back to their original
        // codes first.
        keyCode = resetRWFF(event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
                // Back is normalized but not consumed, so the parent handles it.
                keyCode = KeyEvent.KEYCODE_BACK;
                break;
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                // Recording is offered only to non-anonymous sessions and only when the row has
                // programs.
                if (!sessionDataManager.isAnonymousLogin() && !schedules.isEmpty()) {
                    listener.onRecord(schedules.get(selectedSchedule));
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                mKeyConsumed = true;
                long now = System.currentTimeMillis();
                // ignore presses following each other within a second
                if (now - mLastTimeRewindForwardPress < 1000) {
                    break;
                }
                mLastTimeRewindForwardPress = now;
                // Example: a selectedTime of 20:00 rewinds to 08:00, clamped to the first slot; if
                // clamping leaves the time unchanged, nothing scrolls.
                long newTime = ensureTimeInBounds(keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ? selectedTime - MILLIS_12HRS : selectedTime + MILLIS_12HRS);
                if (newTime != selectedTime) {
                    selectedTime = newTime;
                    selectionUpdated = true;
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_R2:
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                // Right moves to the next program when the current one ends within one slot after
                // selectedTime (ends 10:20 with selectedTime 10:00 gives the next program);
                // otherwise selectedTime steps one slot, 10:00 to 10:30.
                if (!schedules.isEmpty() && selectedSchedule < schedules.size() - 1 && schedules.get(selectedSchedule).getEndDateTime() <= selectedTime + MILLIS_PER_TIMESLOT) {
                    selectedTime = schedules.get(++selectedSchedule).getStartDateTime();
                    selectionUpdated = true;
                } else {
                    // keep enough time slots after the selection to fill the screen
                    if (selectedTime + MILLIS_PER_TIMESLOT <= mBounds.timeslots[timeSlotsCount - (VISIBLE_TIME_SLOT_COUNT+1)].timestamp) {
                        selectedTime += MILLIS_PER_TIMESLOT;
                        selectionUpdated = true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_L2:
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                // Left moves to the previous program when the current one started less than a slot
                // before selectedTime, placing selectedTime at the later of its start and its end
                // minus one slot (9:00–10:00 gives 9:30), but not before the grid start; otherwise
                // it steps back a slot if that stays in range.
                if (!schedules.isEmpty() && selectedSchedule - 1 >= 0 && selectedSchedule < schedules.size() && schedules.get(selectedSchedule).getStartDateTime() > selectedTime - MILLIS_PER_TIMESLOT) {
                    if (selectedSchedule > 0 && schedules.size() > selectedSchedule - 1) {
                        selectedSchedule--;
                        selectedTime = Math.max(mBounds.timeslots[0].timestamp, Math.max(schedules.get(selectedSchedule).getStartDateTime(), schedules.get(selectedSchedule).getEndDateTime() - MILLIS_PER_TIMESLOT));
                        selectionUpdated = true;
                    }
                } else {
                    if (selectedTime - MILLIS_PER_TIMESLOT >= mBounds.timeslots[0].timestamp) {
                        selectedTime -= MILLIS_PER_TIMESLOT;
                        selectionUpdated = true;
                    }
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_BUTTON_X:
                keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                // Ignore moves during the wrap window; at the last row, schedule a wrap to the top
                // instead of moving.
                if (isDoingWrap()) {
                    return true;
                }

                if (selectedChannel < channels.length - 1) {
                    handleMoveUpDownKeys(selectedChannel, selectedChannel + 1, ANIMATION_DURATION_SHORT);
                    selectionUpdated = true;
                } else if (selectedChannel == channels.length - 1) {
                    scheduleWrap(isRepeat);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_BUTTON_Y:
                keyCode = KeyEvent.KEYCODE_DPAD_UP;
                if (isDoingWrap()) {
                    return true;
                }

                if (selectedChannel > 0) {
                    handleMoveUpDownKeys(selectedChannel, selectedChannel - 1, ANIMATION_DURATION_SHORT);
                    selectionUpdated = true;
                } else if (selectedChannel == 0) {
                    scheduleWrap(isRepeat);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_CHANNEL_UP: {
                if (isDoingWrap()) {
                    return true;
                }

                // Page up by one screen minus a row: with 11 visible rows, row 15 goes to row 5
                // and row 3 to row 0; from row 0 it wraps.
                int dest = Math.max(0, selectedChannel - (visibleCountY - 1));
                if (selectedChannel == 0) {
                    scheduleWrap(isRepeat);
                    return true;
                }
                handleMoveUpDownKeys(selectedChannel, dest, ANIMATION_DURATION_SHORT);
                selectionUpdated = true;
                break;
            }
            case KeyEvent.KEYCODE_CHANNEL_DOWN: {
                if (isDoingWrap()) {
                    return true;
                }

                // Page down likewise, stopping at the last row and wrapping from it.
                int dest = Math.min(channels.length - 1, selectedChannel + (visibleCountY - 1));
                if (selectedChannel == channels.length - 1) {
                    scheduleWrap(isRepeat);
                    return true;
                }
                handleMoveUpDownKeys(selectedChannel, dest, ANIMATION_DURATION_SHORT);
                selectionUpdated = true;
                break;
            }
            default:
                // Non-navigation keys never count as held.
                busy = false;
                break;
        }

        // Remembered for findAndSelectSchedule(), which searches backwards after a right move.
        lastKeyCode = keyCode;

        // Any change scrolls to the new selection and records that the user navigated since the
        // last resume.
        if (selectionUpdated) {
            selectSchedule(keyCode);
            mKeyConsumed = true;
            userNavigatedInEPGAfterResume = true;
        }
        return mKeyConsumed;
    }

    /**
     * Jumps to the top with no selection; setChannelData() turns -1 back into 0 when it is given
     * the same array.
     */
    void resetSelectedChannel() {
        mScroller.abortAnimation();
        currentY = 0;
        selectedChannel = -1;
    }

    /**
     * Picks the program in the selected row matching selectedTime and scrolls to it; returns null
     * when there is no page or no match. If the row's last program ended before selectedTime, that
     * one is chosen.
     */
    private TvProgram findAndSelectSchedule() {
        if (mData == null) {
            return null;
        }
        ItvList<TvProgram> schedules = mData.getChannelWithIndex(selectedChannel);
        if (schedules.size() > 0 && schedules.get(schedules.size()-1).getEndDateTime() < selectedTime) {
            selectedSchedule =  schedules.size()-1;
            selectSchedule(KeyEvent.KEYCODE_HOME);
            return schedules.get(schedules.size()-1);
        } else if (lastKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // After a right move, take the last program starting at or before selectedTime.
            for (int i = schedules.size() - 1; i >= 0; i--) {
                if (schedules.get(i).getStartDateTime() <= selectedTime) {
                    selectedSchedule = i;
                    selectSchedule(KeyEvent.KEYCODE_HOME);
                    return schedules.get(i);
                }
            }
        } else {
            // Otherwise take the first program ending after selectedTime.
            for (int i = 0; i < schedules.size(); i++) {
                if (schedules.get(i).getEndDateTime() > selectedTime) {
                    selectedSchedule = i;
                    selectSchedule(KeyEvent.KEYCODE_HOME);
                    return schedules.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Losing focus closes the panel and hides the hint; in either case busy is cleared and a page
     * is fetched for the current position.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        if (!gainFocus) {
            animateScheduleShrinking();
            setEpgNavigationHintVisible(false);
        }

        busy = false;
        requestEpgData();
    }

    private Bundle savedInstance;

    /**
     * Captures scroll offsets and the selection. findAndSelectSchedule() runs here and can start a
     * scroll. The saved time is the matched program's start, or the first visible slot's timestamp
     * if none matched.
     */
    public Bundle saveInstance() {
        Bundle bundle = new Bundle();
        bundle.putFloat(currentXKey, currentX);
        bundle.putFloat(currentYKey, currentY);
        bundle.putInt(selectedChannelKey, selectedChannel);
        bundle.putInt(selectedScheduleKey, selectedSchedule);
        // firstVisibleTimeslot is relative to nowIndex, so the table index is their sum.
        final long firstVisibleTimeslot = mBounds.timeslots[this.firstVisibleTimeslot + nowIndex].timestamp;
        TvProgram schedule = findAndSelectSchedule();
        bundle.putLong(selectedTimeKey, schedule != null ? schedule.getStartDateTime() : firstVisibleTimeslot);
        return bundle;
    }

    /**
     * Only stored here; onSizeChanged() applies it once the layout is known.
     */
    public void restoreInstance(Bundle savedInstanceState) {
        savedInstance = savedInstanceState;
    }

    /**
     * Selects a channel's row from a program or channel item. The time is now, or the start of a
     * program that is not running; withoutChangingPage keeps the current selectedTime. Channels
     * not in the current array (index -1) are ignored.
     */
    public void selectCurrentSchedule(CommonInfo item, boolean withoutChangingPage) {
        long selectedTime = System.currentTimeMillis();
        TvChannel channel = null;
        if (item instanceof TvProgram) {
            TvProgram schedule = (TvProgram) item;
            if (!schedule.isCurrentlyRunning()) {
                selectedTime = schedule.getStartDateTime();
            }
            channel = schedule.getChannel();
        } else if (item instanceof TvChannel) {
            channel = (TvChannel) item;
        }
        if (withoutChangingPage) {
            selectedTime = this.selectedTime;
        }
        int channelIndex = -1;
        if (channel != null) {
            channelIndex = EpgDataManager.findChannel(channel, channels);
        }
        if (channelIndex != -1) {
            this.selectedChannel = channelIndex;
            this.selectedTime = selectedTime;
            findAndSelectSchedule();
            selectSchedule(KeyEvent.KEYCODE_HOME);
        }
    }

    /**
     * Follows the item only while the selection is still on the first row.
     */
    public void selectCurrentScheduleIfNotScrolled(CommonInfo item, boolean withoutChangingPage) {
        if (selectedChannel == 0) {
            selectCurrentSchedule(item, withoutChangingPage);
        }
    }

    private void doRestoreInstance(Bundle savedInstanceState) {
        if (savedInstanceState != null){
            currentX = savedInstanceState.getFloat(currentXKey);
            currentY = savedInstanceState.getFloat(currentYKey);
            selectedChannel = savedInstanceState.getInt(selectedChannelKey);
            selectedSchedule = savedInstanceState.getInt(selectedScheduleKey);
            // A bundle without a saved time falls back to now.
            selectedTime = savedInstanceState.getLong(selectedTimeKey, System.currentTimeMillis());
            findAndSelectSchedule();
        }
    }

    /*
    * Parental Controls
    * */

    private void registerReceiver() {
        // The receiver redraws on a parental-change broadcast whose PARENTAL_LOCKED extra is true
        // or missing, since it defaults to true; registration and removal pair with attach and
        // detach.
        IntentFilter filter = new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE");
        getContext().registerReceiver(mReceiver, filter);
    }
    private void unregisterReceiver(){
        getContext().unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())
                    && intent.getBooleanExtra("PARENTAL_LOCKED", true)) {
                mHandler.postRedraw();
            }
        }
    };

    public void onParentResumed() {
        userNavigatedInEPGAfterResume = false;
    }

    public boolean isUserNavigatedInEPGAfterResume() {
        return userNavigatedInEPGAfterResume;
    }

    /**
     * Returns the effective key code: a CustomKeyEvent whose original key was rewind or
     * fast-forward reports that code, and any other event uses getKeyCode().
     */
    private int resetRWFF(KeyEvent event) {
        if (event instanceof CustomKeyEvent) {
            CustomKeyEvent e = (CustomKeyEvent)event;
            if (e.getOriginalEventKey()==KeyEvent.KEYCODE_MEDIA_REWIND)
                return KeyEvent.KEYCODE_MEDIA_REWIND;
            else if (e.getOriginalEventKey()==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
                return KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
        }

        return event.getKeyCode();
    }
}
