/*
 * A mutable holder of player and view state saved before an alert, with public fields and no
 * logic.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.TrackUtils;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;

/** What the screen showed before an emergency alert took it over, to restore afterwards. */
public class UIState {
    public TrackUtils.ShowText showText;
    public boolean isPlayerMuted;
    public CommonInfo lastPlayable;
    public PlayMode lastPlayMode;
    public int lastDisplayedChild;
}
