/*
 * Countdown overlay with two presentations chosen by isFullscreenMode: a ring with a number in the
 * middle, or a single line of text. setMaxProgress sets the ring's maximum and shows the starting
 * count. Each setProgress call then shows the remaining count and animates the ring to the elapsed
 * part. Making the view visible plays a short entrance animation for whichever presentation is
 * active.
 */
package com.vallenex.itvfusion.tv.yourtv.inactivity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.itvfusion.tv.yourtv.R;

public class CountDownView extends FrameLayout {

    private CircularProgressView circularProgressView;
    private TextView countTextView;
    private LinearLayout playbackFullscreenContent;
    private TextView playbackBackgroundContent;
    /**
     * Starts false, so a newly built view shows the text line until setIsFullscreenMode(true) is
     * called.
     */
    private boolean isFullscreenMode;

    public CountDownView(Context context) {
        super(context);
        init();
    }

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();        
    }
    
    private void init() {
        // Passing this as the parent attaches the layout to this view, so the lookups below search
        // inside that layout.
        View root = inflate(getContext(), R.layout.view_count_down, this);
        playbackFullscreenContent = root.findViewById(R.id.playbackFullscreenContent);
        playbackBackgroundContent = root.findViewById(R.id.playbackBackgroundContent);
        circularProgressView = root.findViewById(R.id.progressView);
        countTextView = root.findViewById(R.id.count);
        updateViewsForMode();
    }

    public void setMaxProgress(int progress) {
        // setMax also resets the ring's progress to zero, so the ring starts empty.
        circularProgressView.setMax(progress);
        updateProgress(progress);
    }

    public void setProgress(int progress) {
        // The ring shows elapsed time: with max 10 and 7 remaining, it animates to 3, filling
        // three tenths of the circle.
        circularProgressView.setProgressAnimated((int) (circularProgressView.getMax() - progress));
        updateProgress(progress);
    }

    public void setIsFullscreenMode(boolean isFullscreenMode) {
        // Switching mode does not rewrite any text; only the next progress update writes to the
        // newly shown view.
        this.isFullscreenMode = isFullscreenMode;
        updateViewsForMode();
    }

    private void updateProgress(int progress) {
        if (isFullscreenMode) {
            countTextView.setText(String.valueOf(progress));
        } else {
            // progress both selects the singular or plural form and fills the format argument.
            playbackBackgroundContent.setText(getResources().getQuantityString(R.plurals.stream_saver_playback_will_stop_toast, progress, progress));
        }
    }

    private void updateViewsForMode() {
        if (isFullscreenMode) {
            playbackFullscreenContent.setVisibility(VISIBLE);
            playbackBackgroundContent.setVisibility(GONE);
        } else {
            playbackFullscreenContent.setVisibility(GONE);
            playbackBackgroundContent.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Every call with VISIBLE replays the entrance animation, even if the view was already
        // visible. In fullscreen mode the ring scales from half to full size; otherwise the text
        // fades from 60% to full opacity. Both take 400 ms.
        if (visibility == VISIBLE) {
            if (isFullscreenMode) {
                PropertyValuesHolder scaleUpX = PropertyValuesHolder.ofFloat(SCALE_X, .5f, 1f);
                PropertyValuesHolder scaleUpY = PropertyValuesHolder.ofFloat(SCALE_Y, .5f, 1f);
                ObjectAnimator holder = ObjectAnimator.ofPropertyValuesHolder(circularProgressView, scaleUpX, scaleUpY);
                holder.setDuration(400);
                holder.start();
            } else {
                ObjectAnimator fillUp = ObjectAnimator.ofFloat(playbackBackgroundContent, ALPHA, .6f, 1);
                fillUp.setDuration(400);
                fillUp.start();
            }
        }
    }
}
