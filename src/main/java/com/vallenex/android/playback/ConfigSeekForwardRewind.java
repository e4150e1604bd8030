/*
 * Reads two seek-preview switches once, at class initialization. A preference value enables
 * thumbnails when it is any non-zero int, and a boolean resource controls secondary-player
 * thumbnails. Later preference changes are not picked up.
 */
package com.vallenex.android.playback;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.R;

public class ConfigSeekForwardRewind {
    private static final int USE_THUMBS = PreferenceSetting.SEEK_FFW_REWIND_SHOW_THUMBS.getValueAsInt(ItvFusionApp.getInstance());
    private static final boolean USE_SECONDARY_PLAYER_THUMBS = ItvFusionApp.getInstance().getResources().getBoolean(R.bool.use_secondary_thumbnails);


    public static boolean useThumbnails() {
        return USE_THUMBS != 0;
    }

    public static boolean useSecondaryPlayerThumbnails() {
        return USE_SECONDARY_PLAYER_THUMBS;
    }
}
