/*
 * Immutable record of a group with an optional id, a start time, and read-only item and track
 * lists.
 */
package unnamed;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

public class MediaGroup {

    @Nullable
    public final String id;
    public final long startTime;
    public final List<GroupItem> items;
    public final List<TrackInfo> tracks;

    public MediaGroup(@Nullable String id, long startTime,
                      List<GroupItem> items, List<TrackInfo> tracks) {

        this.id = id;
        this.startTime = startTime;
        // Wraps the list rather than copying it, so later changes made through the caller's
        // original list still show here.
        this.items = Collections.unmodifiableList(items);
        this.tracks = Collections.unmodifiableList(tracks);
    }
}
