/*
 * Keeps the last ten downloads with a positive time and reports their combined bytes over their
 * combined time, in bits per second.
 */
package unnamed;

import java.util.ArrayDeque;

/**
 * Download rate over the last downloads, in bits per second.
 */
public class DownloadRateAggregator {

    private static final int WINDOW = 10;

    private final ArrayDeque<long[]> downloads = new ArrayDeque<>();

    public void addDownload(long sizeBytes, int downloadTimeMillis) {
        // Downloads with a time of zero or less are ignored, so the sum of times can never be zero
        // once a download is stored.
        if (downloadTimeMillis <= 0) {
            return;
        }
        downloads.addLast(new long[]{sizeBytes, downloadTimeMillis});
        // Only the newest ten downloads are kept. The eleventh pushes out the oldest.
        if (downloads.size() > WINDOW) {
            downloads.removeFirst();
        }
    }

    /** 0 until a download is known. */
    public long getDownloadRate() {
        long bytes = 0;
        long millis = 0;
        for (long[] download : downloads) {
            bytes += download[0];
            millis += download[1];
        }
        // For 1,000,000 bytes over 2000 ms the result is 1,000,000 × 8 × 1000 / 2000 = 4,000,000
        // bits per second.
        return millis == 0 ? 0 : bytes * 8 * 1000 / millis;
    }
}
