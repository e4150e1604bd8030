/*
 * Draws a row of at most nine dots inside a translucent rounded box to show which item of a pager
 * is focused. present() reads the count and index from the Pager. For a one-step move with an
 * unchanged count it starts a ten-frame animation; otherwise it just redraws. animationRunnable
 * drives the animation by counting drawStep down and invalidating every 30 ms. onDraw recomputes
 * the window of shown items with getStateByIndex, then draws a fade-only, left-shift or
 * right-shift transition from the previous window while drawStep is above zero, and the fixed
 * state once it reaches zero.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * A dots indicator view (for {@link androidx.recyclerview.widget.RecyclerView}). The view shows a number of dots when horizontal scrolling
 * in RecyclerView(a.k.a Pager). Generally, the pager has its own index or position for the current focused item while scrolling.
 * The indicator view always calculates it's states from this index, using certain logic to show which item is active/focused
 * and draw the smooth transition between states from regular item to a larger dot, and reverse too, with an alpha change, along with the color(active/inactive) effects
 */
public class RecyclerDotsView extends View {
    private static final String TAG = "RecyclerDotsView";
    private static final boolean LOCAL_DEBUG = false;

    private static final int BOX_ALPHA = 128;
    private static final int DOT_REGULAR_ALPHA = 77;
    private static final int DOT_VISIBLE_ALPHA = 255;
    private static final int MAX_NUMBER_OF_DOTS = 9;
    /**
     * Slot of the focused dot in a centered window, 9 / 2 = 4, leaving four dots on each side.
     */
    private static final int CENTER_DOT_INDEX = MAX_NUMBER_OF_DOTS / 2;
    /**
     * Scales the fade in drawColorTransition: on the first drawn frame (drawStep 9) the newly
     * focused dot has alpha 255 - 153 = 102 and the old one has 77 + 153 = 230.
     */
    private static final int DOT_ALPHA_STEP = 17;
    /**
     * The animation spans ANIMATION_STEPS frames spaced ANIMATION_INTERVAL ms apart, and one slide
     * moves the dots by exactly one slot over those steps.
     */
    private static final int ANIMATION_STEPS = 10;
    private static final long ANIMATION_INTERVAL = 30;

    private final IndicatorState mOldState = new IndicatorState(); //tracks old status in transition
    private final IndicatorState mNewState = new IndicatorState(); //records the latest status

    private Paint paint;
    /**
     * Sizes are pixel dimensions loaded once in init; dotRectSize is set to the large size on
     * every draw, so every slot is as wide as a large dot.
     */
    private int dotRectSize, dotLargeSize, dotMediumSize, dotSmallSize, boxHeight, boxPadding, dotItemSpace;
    private int dotXStep;//each step's distance for the animation
    private int itemCount;
    /**
     * lastPosition starts at Integer.MAX_VALUE and lastCount at 0, so the first present() never
     * counts as a one-step move and draws without animation.
     */
    private int itemPosition, previousPosition, lastCount, lastPosition = Integer.MAX_VALUE;
    private int dotCenterOffset;//distance between two dots' center, including the item space
    private int layoutWidth, layoutHeight, allDotsWidth;
    private final RectF boxRect = new RectF();

    int boxColor, dotColor;
    /**
     * Frames left in the running transition; onDraw uses any value above zero to pick a transition
     * and zero to draw the fixed state.
     */
    private int drawStep;

    /**
     * Source of the count and focused index; both are read again on every present() and onDraw, so
     * the pager must answer consistently between the two.
     */
    public interface Pager {

        /**
         * Gets total item count.
         *
         * @return The total count.
         */
        int getItemCount();

        /**
         * Gets current cursor position (index) of the item being focused.
         *
         * @return The cursor position.
         */
        int getVisibleIndex();
    }

    /**
     * While null, cannotDraw() is true and the view draws nothing.
     */
    private Pager pager;

    public RecyclerDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * One anti-aliased fill Paint serves both the box and the dots, so its color and alpha are set
     * again before each shape.
     */
    private void init(Context context) {
        Resources res = context.getResources();
        dotItemSpace = res.getDimensionPixelSize(R.dimen.superhero_stripe_dot_horizontal_spacing);
        dotLargeSize = res.getDimensionPixelSize(R.dimen.superhero_stripe_dot_large_size);
        dotMediumSize = res.getDimensionPixelSize(R.dimen.superhero_stripe_dot_medium_size);
        dotSmallSize = res.getDimensionPixelSize(R.dimen.superhero_stripe_dot_small_size);
        boxHeight = res.getDimensionPixelSize(R.dimen.superhero_stripe_dot_box_height);
        boxPadding = res.getDimensionPixelSize(R.dimen.superhero_stripe_dot_box_padding);
        boxColor = ResourcesCompat.getColor(res, R.color.superhero_stripe_dot_box_color, null);
        dotColor = ResourcesCompat.getColor(res, R.color.superhero_stripe_dot_color, null);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }
    public void setPager(Pager pager) {
        this.pager = pager;
    }

    /**
     * To update the indicator view.
     * Usually, call this function after the pager's item has been re-built, or the setVisibility(View.VISIBLE) is called after its INVISIBLE state.
     * <p>
     * animation will be triggered for each updating which just moves one step compared with last status
     */
    public void present() {
        // Clearing the remembered count and position means the next valid present() redraws
        // directly instead of animating from stale values.
        if (cannotDraw()) {
            lastCount = 0;
            lastPosition = Integer.MAX_VALUE;
            return;
        }
        //when the count changes, it means the data has changed, no need to trigger transition at all
        //if the position change is more than 1 step, it means we should draw the no-transition state as well.
        itemCount = pager.getItemCount();
        itemPosition = pager.getVisibleIndex();
        // For example, count 12 and a move from 3 to 4 animates, while a jump from 3 to 5 or a
        // count change just redraws.
        boolean animate = itemCount == lastCount && itemPosition < itemCount && lastPosition >= 0 && Math.abs(lastPosition - itemPosition) == 1;
        if (animate) {
            // Keeps the origin for onDraw, because lastPosition is overwritten a few lines below.
            previousPosition = lastPosition;
            startAnimation();
        } else {
            invalidate();
        }
        // Recorded after the decision so the next call compares against this one.
        lastCount = itemCount;
        lastPosition = itemPosition;

    }

    private void startAnimation() {
        // Cancels any pending frame so two callback chains never decrement drawStep together; the
        // transition restarts from full.
        removeCallbacks(animationRunnable);
        drawStep = ANIMATION_STEPS;
        // Runs the first frame at once instead of waiting one interval.
        animationRunnable.run();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cannotDraw()) {
            return;
        }

        layoutWidth = getWidth();
        layoutHeight = getHeight();

        dotRectSize = dotLargeSize;
        dotCenterOffset = dotRectSize + dotItemSpace;
        // Integer division: with a 12 px dot and 8 px spacing the offset is 20 and the step 2, so
        // ten steps move one full slot; any remainder of the offset is dropped.
        dotXStep = dotCenterOffset / ANIMATION_STEPS;

        itemCount = pager.getItemCount();
        itemPosition = pager.getVisibleIndex();

        getStateByIndex(itemPosition, mNewState);

        int dotCount = mNewState.getDotCount();
        // Example: nine large 12 px dots with 8 px spacing give 9*12 + 8*8 = 172 px.
        allDotsWidth = dotCount * dotRectSize + (dotCount - 1) * dotItemSpace;

        int boxWidth = allDotsWidth + boxPadding * 2;
        int boxLeft = (layoutWidth - boxWidth) / 2;
        int boxTop = (layoutHeight - boxHeight) / 2;
        boxRect.set(boxLeft, boxTop, boxLeft + boxWidth, boxTop + boxHeight);

        paint.setColor(boxColor);
        paint.setAlpha(BOX_ALPHA);
        canvas.drawRoundRect(boxRect, boxHeight / 2f, boxHeight / 2f, paint);
        // Clipping to the box hides the extra dot that slides in or out beyond the nine slots
        // during a shift.
        canvas.clipRect(boxRect);

        paint.setColor(dotColor);

        if (drawStep > 0) {
            //draw transition here
            if (itemCount <= MAX_NUMBER_OF_DOTS) { //no scroll happen
                drawColorTransition(canvas);
            } else {
                getStateByIndex(previousPosition, mOldState);
                //left or right transition
                if (previousPosition < itemPosition && mOldState.hasRightRoom(itemCount) && mOldState.isCentered()) {//shift right
                    drawRightTransition(canvas);
                } else if (previousPosition > itemPosition && mOldState.hasLeftRoom() && mOldState.isCentered()) {//shift left
                    drawLeftTransition(canvas);
                } else { //on border
                    drawColorTransition(canvas);
                }
            }
        } else {
            drawFixedState(canvas);
        }
    }

    private void drawFixedState(Canvas canvas) {
        // First dot center sits half a slot in from the left edge of the centered dot row; each
        // next dot is one dotCenterOffset further right.
        int left = (layoutWidth - allDotsWidth) / 2 + dotRectSize / 2;
        int centerY = (layoutHeight - dotRectSize) / 2 + dotRectSize / 2;

        for (int i = mNewState.beginIndex; i <= mNewState.endIndex; i++) {
            int alpha = i == mNewState.visibleIndex ? DOT_VISIBLE_ALPHA : DOT_REGULAR_ALPHA;
            paint.setAlpha(alpha);
            int circleRadius = getDotSizeByIndex(mNewState, i);
            // The slot size is halved to get the radius, with integer division here.
            canvas.drawCircle(left, centerY, circleRadius / 2, paint);
            left += dotCenterOffset;
        }

    }

    //the item's cursor position doesn't actually changed, but its color changes
    private void drawColorTransition(Canvas canvas) {
        int left = (layoutWidth - allDotsWidth) / 2 + dotRectSize / 2;
        int centerY = (layoutHeight - dotRectSize) / 2 + dotRectSize / 2;

        for (int i = mNewState.beginIndex; i <= mNewState.endIndex; i++) {
            int alpha = DOT_REGULAR_ALPHA;
            // Only the new and previous positions change alpha; the rest stay at the regular
            // level.
            if (i == itemPosition) {
                alpha = DOT_VISIBLE_ALPHA - DOT_ALPHA_STEP * drawStep;
            } else if (i == previousPosition) {
                alpha = DOT_REGULAR_ALPHA + DOT_ALPHA_STEP * drawStep;
            }
            paint.setAlpha(alpha);
            int circleRadius = getDotSizeByIndex(mNewState, i);
            canvas.drawCircle(left, centerY, circleRadius / 2, paint);
            left += dotCenterOffset;
        }
    }

    /**
     * Moves the row left by (ANIMATION_STEPS - drawStep) * dotXStep. It draws ten circles: the old
     * first dot shrinking to nothing, eight shared dots that resize toward their new sizes, and
     * the new last dot growing in at the right beyond the nine slots.
     */
    private void drawRightTransition(Canvas canvas) {
        int left = (layoutWidth - allDotsWidth) / 2 + dotRectSize / 2 - (ANIMATION_STEPS - drawStep) * dotXStep;
        int centerY = (layoutHeight - dotRectSize) / 2 + dotRectSize / 2;
        int newAlpha = DOT_REGULAR_ALPHA, circleRadius;
        paint.setAlpha(newAlpha);
        circleRadius = getInterpolatedSize(getDotSizeByIndex(mOldState, mOldState.beginIndex), 0);
        canvas.drawCircle(left, centerY, circleRadius / 2f, paint);

        left += dotCenterOffset;
        // Because the window advanced by one, slot i shows old index oldBegin + i, which equals
        // newBegin - 1 + i, so one item is interpolated between its old and new size.
        for (int i = 1; i <= 8; i++) {
            if (i + mOldState.beginIndex == mOldState.visibleIndex) {
                newAlpha = getInterpolatedAlpha(DOT_VISIBLE_ALPHA, DOT_REGULAR_ALPHA);
            } else if (i - 1 + mNewState.beginIndex == mNewState.visibleIndex) {
                newAlpha = getInterpolatedAlpha(DOT_REGULAR_ALPHA, DOT_VISIBLE_ALPHA);
            } else {
                newAlpha = DOT_REGULAR_ALPHA;
            }
            paint.setAlpha(newAlpha);
            circleRadius = getDotSizeByIndex(mOldState, mOldState.beginIndex + i);
            int nextRadius = getDotSizeByIndex(mNewState, mNewState.beginIndex - 1 + i);
            circleRadius = getInterpolatedSize(circleRadius, nextRadius);
            canvas.drawCircle(left, centerY, circleRadius / 2f, paint);
            left += dotCenterOffset;
        }

        paint.setAlpha(DOT_REGULAR_ALPHA);
        circleRadius = getInterpolatedSize(0, getDotSizeByIndex(mNewState, mNewState.endIndex));
        canvas.drawCircle(left, centerY, circleRadius / 2f, paint);
    }

    /**
     * Mirror of drawRightTransition: it starts one slot left of the row and moves right. The new
     * first dot grows in at slot 0, slot i shows old index oldBegin - 1 + i, which equals newBegin
     * + i, and the old last dot shrinks out at the right.
     */
    private void drawLeftTransition(Canvas canvas) {
        int left = (layoutWidth - allDotsWidth) / 2 + dotRectSize / 2 + (ANIMATION_STEPS - drawStep) * dotXStep - dotCenterOffset;
        int centerY = (layoutHeight - dotRectSize) / 2 + dotRectSize / 2;
        int newAlpha, circleRadius;
        paint.setAlpha(DOT_REGULAR_ALPHA);

        circleRadius = getInterpolatedSize(0, getDotSizeByIndex(mNewState, mNewState.beginIndex));
        canvas.drawCircle(left, centerY, circleRadius / 2f, paint);

        left += dotCenterOffset;
        for (int i = 1; i <= 8; i++) {
            if (i - 1 + mOldState.beginIndex == mOldState.visibleIndex) {
                newAlpha = getInterpolatedAlpha(DOT_VISIBLE_ALPHA, DOT_REGULAR_ALPHA);
            } else if (i + mNewState.beginIndex == mNewState.visibleIndex) {
                newAlpha = getInterpolatedAlpha(DOT_REGULAR_ALPHA, DOT_VISIBLE_ALPHA);
            } else {
                newAlpha = DOT_REGULAR_ALPHA;
            }
            paint.setAlpha(newAlpha);
            circleRadius = getDotSizeByIndex(mOldState, mOldState.beginIndex - 1 + i);
            int nextRadius = getDotSizeByIndex(mNewState, mNewState.beginIndex + i);
            circleRadius = getInterpolatedSize(circleRadius, nextRadius);
            canvas.drawCircle(left, centerY, circleRadius / 2f, paint);
            left += dotCenterOffset;
        }

        paint.setAlpha(DOT_REGULAR_ALPHA);
        circleRadius = getInterpolatedSize(getDotSizeByIndex(mOldState, mOldState.endIndex), 0);
        canvas.drawCircle(left, centerY, circleRadius / 2f, paint);

    }

    /**
     * True when there is no pager, fewer than two items, or a focused index at or past the count.
     */
    private boolean cannotDraw() {
        if (pager == null) return true;
        if (pager.getItemCount() <= 1) return true;
        return pager.getVisibleIndex() >= pager.getItemCount();
    }

    /**
     * Window of item indexes shown as dots, from beginIndex to endIndex inclusive, plus the
     * focused index.
     */
    private static class IndicatorState {
        int visibleIndex, beginIndex, endIndex;

        void set(int visibleIndex, int beginIndex, int endIndex) {
            this.visibleIndex = visibleIndex;
            this.beginIndex = beginIndex;
            this.endIndex = endIndex;
        }

        int getDotCount() {
            return endIndex - beginIndex + 1;
        }

        /**
         * With a nine-dot window this holds only when visibleIndex is beginIndex + 4.
         */
        boolean isCentered() {
            return visibleIndex - beginIndex == endIndex - visibleIndex;
        }

        boolean hasLeftRoom() {
            return beginIndex > 0;
        }

        boolean hasRightRoom(int count) {
            return endIndex < count - 1;
        }
    }

    /**
     * With more than nine items the window always holds exactly nine dots clamped to the ends. For
     * count 20: index 17 gives 19 - 17 = 2 <= 4, so end 19 and begin 11. Index 12 gives end 16 and
     * begin 8. Index 3 gives begin 0 and end 8. Index 7 gives begin 3 and end 11.
     */
    private void getStateByIndex(int index, IndicatorState state) {
        int begin, end;
        if (itemCount > MAX_NUMBER_OF_DOTS) {
            if (index > (itemCount / 2)) {
                end = (itemCount - 1 - index) <= CENTER_DOT_INDEX ? itemCount - 1 : index + CENTER_DOT_INDEX;
                begin = end - (MAX_NUMBER_OF_DOTS - 1);
            } else {
                begin = index <= CENTER_DOT_INDEX ? 0 : index - CENTER_DOT_INDEX;
                end = begin + MAX_NUMBER_OF_DOTS - 1;
            }
        } else {
            begin = 0;
            end = itemCount - 1;
        }
        state.set(index, begin, end);
    }

    /**
     * Linear step from fromAlpha to toAlpha as drawStep falls from 10 to 0, in integer math.
     * Example: 255 to 77 at drawStep 9 gives 255 + (-178 * 1) / 10 = 238.
     */
    private int getInterpolatedAlpha(int fromAlpha, int toAlpha) {
        return fromAlpha + (toAlpha - fromAlpha) * (ANIMATION_STEPS - drawStep) / ANIMATION_STEPS;
    }

    private int getInterpolatedSize(int fromSize, int toSize) {
        return fromSize + (toSize - fromSize) * (ANIMATION_STEPS - drawStep) / ANIMATION_STEPS;
    }

    /**
     * Chooses the window half that holds index, then counts hidden items past that edge (rindex).
     * If none are hidden the dot stays large; otherwise the edge dot is small, the next medium and
     * the rest large. Example, count 20: window 8..16 makes 8 and 16 small and 9 and 15 medium.
     * Window 0..8 keeps the left side large and makes 8 small and 7 medium.
     */
    private int getDotSizeByIndex(IndicatorState state, int index) {
        if (itemCount <= MAX_NUMBER_OF_DOTS) return dotLargeSize;
        int rindex, viewIndex;
        // In a nine-dot window, indexes up to beginIndex + 4 count as the left half.
        if (index <= state.beginIndex + (state.endIndex - state.beginIndex) / 2) {
            rindex = state.beginIndex;
            viewIndex = index - state.beginIndex;
        } else {
            rindex = itemCount - 1 - state.endIndex;
            viewIndex = state.endIndex - index;
        }

        if (rindex == 0) return dotLargeSize;
        return viewIndex == 0 ? dotSmallSize : viewIndex == 1 ? dotMediumSize : dotLargeSize;
    }

    /**
     * Each run requests a redraw and then lowers drawStep, reposting itself until drawStep reaches
     * zero. The draw happens after run returns, so frames see drawStep 9 down to 0, and the last
     * frame draws the fixed state.
     */
    private final Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
            drawStep = drawStep > 0 ? drawStep - 1 : 0;
            if (drawStep > 0) {
                postDelayed(this, ANIMATION_INTERVAL);
            }
        }
    };
}
