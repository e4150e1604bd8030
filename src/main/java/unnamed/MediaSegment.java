/*
 * Immutable description of one media segment: its start, end and duration in microseconds, a
 * key-frame flag, a byte offset and length, a sequence and priority, an optional DrmInfo, a
 * format, a URI and nested MediaGroup parts. The constructor stores each value as given and does
 * not check the values against one another.
 */
package unnamed;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

public class MediaSegment {

    public final long startUs;
    public final long endUs;
    public final long durationUs;
    public final boolean keyFrame;
    public final long byteOffset;
    public final long byteLength;

    public final long sequence;
    public final long priority;

    @Nullable
    public final DrmInfo drmInfo;
    public final SegmentFormat format;
    public final Uri uri;
    public final List<MediaGroup> parts;

    public MediaSegment(long startUs, long endUs, long durationUs,
                        boolean keyFrame, long byteOffset,  long byteLength,
                        long sequence, long priority,@Nullable DrmInfo drmInfo,
                                        SegmentFormat format, Uri uri,
                                        List<MediaGroup> parts) {

        this.startUs = startUs;
        this.endUs = endUs;
        this.durationUs = durationUs;
        this.keyFrame = keyFrame;
        this.byteOffset = byteOffset;
        this.byteLength = byteLength;
        this.sequence = sequence;
        this.priority = priority;
        this.drmInfo = drmInfo;
        this.format = format;
        this.uri = uri;
        // A null parts list becomes an empty list, so parts is never null, while a non-null list
        // is kept as passed, without being copied or wrapped.
        this.parts = parts == null ? Collections.emptyList() : parts;
    }
}
