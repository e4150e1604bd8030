/*
 * Gives access to the MinervaPlayer instance held by an implementer.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import com.vallenex.android.playback.MinervaPlayer;

public interface PlayerHolder {
    MinervaPlayer getPlayer();
}
