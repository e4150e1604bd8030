// Stand-in for androidx.tvprovider's WatchNextProgram (the registry serves no androidx.tvprovider):
// a row of the platform's TvContract.WatchNextPrograms table (the launcher's "Watch Next" row).
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract;

public final class WatchNextProgram extends BasePreviewProgram {
    private WatchNextProgram(ContentValues values) {
        super(values);
    }

    public static final class Builder extends BasePreviewProgram.Builder {
        public Builder setWatchNextType(int type) {
            mValues.put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, type);
            return this;
        }

        public Builder setLastEngagementTimeUtcMillis(long time) {
            mValues.put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, time);
            return this;
        }

        public WatchNextProgram build() {
            return new WatchNextProgram(new ContentValues(mValues));
        }
    }
}
