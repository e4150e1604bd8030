package com.vallenex.itvfusion.tv.yourtv.tv;

import com.vallenex.android.interfaces.PlayMode;

/**
 * Callback that receives the play mode a user picks.
 */
public interface OnPlayModeSelectedListener {
    void onPlayModeSelected(PlayMode mode);
}
