/*
 * Lists the two sizing choices with their localized titles, and reads and writes the chosen id as
 * a string in the VIDEO_SIZING_TYPE preference.
 */
package com.vallenex.android.models;

import android.content.Context;

import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.R;

import java.util.Arrays;
import java.util.List;

/** How the picture fills the screen (a device setting the players apply): fit or fill. */
public class VideoSizingOption {
    public static final int FIT = 1;
    public static final int FILL = 2;

    private final int id;
    private final String title;

    private VideoSizingOption(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** Both players size the picture. */
    public static boolean isVideoSizingSupported(Context context) {
        return true;
    }

    public static List<VideoSizingOption> getAvailableOptions(Context context) {
        // Arrays.asList gives a fixed-size list, and each call builds a new one with fresh titles.
        return Arrays.asList(new VideoSizingOption(FIT, context.getString(R.string.video_sizing_fit)),
                new VideoSizingOption(FILL, context.getString(R.string.video_sizing_fill)));
    }

    /** the option chosen, FIT until one is */
    public static int getSavedVideoSizingId(Context context) {
        int id = PreferenceSetting.VIDEO_SIZING_TYPE.getValueAsInt(context);
        // Any stored value other than FILL, such as 0 or 5, reads back as FIT.
        return id == FILL ? FILL : FIT;
    }

    public static void savedVideoSizingId(Context context, int id) {
        // The id is stored as given, without a check, and getSavedVideoSizingId maps unknown ids
        // back to FIT.
        PreferenceSetting.VIDEO_SIZING_TYPE.setValue(context, String.valueOf(id));
    }
}
