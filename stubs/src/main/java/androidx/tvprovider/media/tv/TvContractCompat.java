// Stand-in for androidx.tvprovider's TvContractCompat (the registry serves no androidx.tvprovider):
// only the members the app calls, answered by the platform's android.media.tv.TvContract.
package androidx.tvprovider.media.tv;

import android.media.tv.TvContract;
import android.net.Uri;

public final class TvContractCompat {
    private TvContractCompat() {
    }

    public static Uri buildChannelUri(long channelId) {
        return TvContract.buildChannelUri(channelId);
    }

    public static Uri buildPreviewProgramUri(long previewProgramId) {
        return TvContract.buildPreviewProgramUri(previewProgramId);
    }

    public static Uri buildWatchNextProgramUri(long watchNextProgramId) {
        return TvContract.buildWatchNextProgramUri(watchNextProgramId);
    }

    public static final class Channels {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
        public static final String TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW;

        private Channels() {
        }
    }

    public interface PreviewProgramColumns {
        int ASPECT_RATIO_16_9 = TvContract.PreviewPrograms.ASPECT_RATIO_16_9;
        int ASPECT_RATIO_2_3 = TvContract.PreviewPrograms.ASPECT_RATIO_2_3;
    }

    public static final class PreviewPrograms implements PreviewProgramColumns {
        public static final String _ID = TvContract.PreviewPrograms._ID;
        public static final int TYPE_MOVIE = TvContract.PreviewPrograms.TYPE_MOVIE;
        public static final int TYPE_TV_SERIES = TvContract.PreviewPrograms.TYPE_TV_SERIES;
        public static final int TYPE_TV_SEASON = TvContract.PreviewPrograms.TYPE_TV_SEASON;
        public static final int TYPE_TV_EPISODE = TvContract.PreviewPrograms.TYPE_TV_EPISODE;
        public static final int AVAILABILITY_AVAILABLE = TvContract.PreviewPrograms.AVAILABILITY_AVAILABLE;
        public static final int AVAILABILITY_PAID_CONTENT = TvContract.PreviewPrograms.AVAILABILITY_PAID_CONTENT;

        private PreviewPrograms() {
        }
    }

    public static final class WatchNextPrograms {
        public static final int WATCH_NEXT_TYPE_CONTINUE = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE;
        public static final int WATCH_NEXT_TYPE_NEXT = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_NEXT;

        private WatchNextPrograms() {
        }
    }
}
