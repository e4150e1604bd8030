/*
 * Lets the viewer type a channel number on the remote. onKeyUp builds the number and shows the
 * channel it names exactly, if any. It then schedules commit, at once if no longer number could
 * still match, otherwise after two seconds. commit tunes through the callbacks and hides the view,
 * and hiding always cancels the pending commit and clears the digits. setChannels must have been
 * called for any number to match.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.interfaces.TvChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel entry with the remote's digit keys: shows the number typed so far and, below it, the
 * channel it names; after a pause, or once no longer number can match, it tunes to that channel
 * through the callbacks and hides. The delete key takes back the last digit.
 */
public class KeypadChannelSwitchView extends LinearLayout {

    /**
     * The wait for another digit while some longer channel number still starts with the digits
     * typed so far.
     */
    private static final long COMMIT_DELAY_MS = 2000;

    public interface Callbacks {
        void tuneToChannel(TvChannel channel);
    }

    /**
     * A private copy of the lineup, so later changes to the caller's list do not affect matching.
     */
    private final List<TvChannel> channels = new ArrayList<>();
    private final StringBuilder typed = new StringBuilder();
    /**
     * One fixed Runnable instance, so removeCallbacks can cancel exactly the commit posted before.
     */
    private final Runnable commitRunnable = this::commit;
    private final TextView numberView;
    private Callbacks callbacks;

    public KeypadChannelSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        numberView = new TextView(context);
        numberView.setTextColor(Color.WHITE);
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
        addView(numberView);
    }

    public static boolean isChannelNumberKey(int keyCode) {
        return (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9);
    }

    public static boolean isDelKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DEL;
    }

    public static boolean isKeypadChannelSwitchKey(int keyCode) {
        return isChannelNumberKey(keyCode) || isDelKey(keyCode);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * A null list leaves the copy empty, and hasChannels then reports false.
     */
    public void setChannels(List<TvChannel> channels) {
        this.channels.clear();
        if (channels != null) {
            this.channels.addAll(channels);
        }
    }

    public boolean hasChannels() {
        return !channels.isEmpty();
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE) {
            // Any hide cancels the pending commit and clears the digits, so the next entry starts
            // empty.
            removeCallbacks(commitRunnable);
            typed.setLength(0);
            if (numberView != null) {
                numberView.setText(null);
            }
        }
    }

    public void onKeyUp(int keyCode) {
        // Delete drops the last digit. When no digits are left, even on a delete with nothing
        // typed, the view hides instead of searching.
        if (isDelKey(keyCode)) {
            if (typed.length() > 0) {
                typed.setLength(typed.length() - 1);
            }
            if (typed.length() == 0) {
                setVisibility(GONE);
                return;
            }
        } else if (isChannelNumberKey(keyCode)) {
            // Numpad key codes lie above the top-row digit codes, so the comparison picks the
            // right base. KEYCODE_NUMPAD_7 minus KEYCODE_NUMPAD_0 gives 7.
            int digit = keyCode >= KeyEvent.KEYCODE_NUMPAD_0 ? keyCode - KeyEvent.KEYCODE_NUMPAD_0 : keyCode - KeyEvent.KEYCODE_0;
            typed.append(digit);
        }
        TvChannel match = findChannel(typed.toString());
        // The typed digits are shown alone until they name a channel, then with that channel's
        // title on a second line.
        numberView.setText(match != null ? typed + "\n" + match.getTitle() : typed);
        removeCallbacks(commitRunnable);
        // With channels 1, 12 and 123: typing 1 waits two seconds, 12 waits two seconds, and 123
        // commits at once. Typing 9 when no number starts with 9 commits at once, finds no match,
        // and only hides.
        postDelayed(commitRunnable, hasLongerNumber(typed.toString()) ? COMMIT_DELAY_MS : 0);
    }

    private void commit() {
        // The match is looked up before hiding, because hiding clears the typed digits.
        TvChannel match = findChannel(typed.toString());
        setVisibility(GONE);
        if (match != null && callbacks != null) {
            callbacks.tuneToChannel(match);
        }
    }

    private TvChannel findChannel(String number) {
        for (TvChannel channel : channels) {
            // Numbers are compared as exact strings, so "07" does not match a channel numbered
            // "7".
            if (number.equals(channel.getChannelNumber())) {
                return channel;
            }
        }
        return null;
    }

    /** True when some channel's number starts with, and is longer than, the typed digits. */
    private boolean hasLongerNumber(String prefix) {
        for (TvChannel channel : channels) {
            String number = channel.getChannelNumber();
            // Channels with no number are skipped.
            if (number != null && number.length() > prefix.length() && number.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
