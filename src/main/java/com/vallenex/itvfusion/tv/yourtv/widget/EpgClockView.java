/*
 * Shows the current time in the locale's short format next to a two-line day and date, and
 * refreshes them once per second while attached. A self-reposting runnable drives the refresh;
 * attaching restarts it and detaching stops it. The texts are rewritten only when the formatted
 * time string changes.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.vallenex.itvfusion.tv.yourtv.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EpgClockView extends LinearLayoutCompat {

    private TextView time;
    private TextView date;
    private DateFormat timeFormat;
    private DateFormat dateFormat;

    private String lastTime = "";

    /**
     * Reposts itself after each update, forming a 1 s loop that continues until removeCallbacks
     * runs.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            update();
            startRepeatingUpdate();
        }
    };

    public EpgClockView(Context context) {
        super(context);
        init();
    }

    public EpgClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EpgClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        View.inflate(getContext(), R.layout.view_epg_clock, this);
        time = findViewById(R.id.time);
        date = findViewById(R.id.date);
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        // The newline puts the weekday on one line and the month and day on the next.
        dateFormat = new SimpleDateFormat("EEE\nMMM dd", Locale.getDefault());
        update();
        startRepeatingUpdate();
    }

    private void update() {
        Date dateTime = new Date();
        String updatedTime = timeFormat.format(dateTime);
        // Skips setText while the time text is unchanged. The date is refreshed only together with
        // the time, which changes at least once per minute.
        if (!lastTime.equals(updatedTime)) {
            lastTime = updatedTime;
            time.setText(timeFormat.format(dateTime));
            date.setText(dateFormat.format(dateTime));
        }
    }

    private void startRepeatingUpdate() {
        // Removing first keeps at most one pending callback, so the calls from init,
        // onAttachedToWindow and the runnable never stack up.
        stopRepeatingUpdate();
        postDelayed(updateRunnable, 1000);
    }

    private void stopRepeatingUpdate() {
        removeCallbacks(updateRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
        startRepeatingUpdate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop; attaching again restarts it through onAttachedToWindow.
        stopRepeatingUpdate();
    }
}
