/*
 * Loads the pay-per-view events the account bought through an ASQ query, and keeps them in a list
 * that callers can change. Rows are parsed into a new list first, which then replaces the stored
 * one under its lock. An item is identified by its channel and air time, so adding an item again
 * replaces the earlier copy.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.backoffice.AsqDataCollector;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pay-per-view events the account bought, from the ASQ query "GetPpvBoughtList"; each row is
 * |channelId|airDatetime (s)|transactionId|duration (s)|rentId|content|share.
 */
public class ItvPpvBoughtObject {

    /**
     * Log tag for rows that fail to parse.
     */
    private static final String TAG = "ItvPpvBoughtObject";
    public static final String PPV_BOUGHT_LIST_ASQ_ID = "GetPpvBoughtList";

    public enum PpvPlayStatus {
        PPV_PLAY_STATUS_UNKNOWN,
        PPV_PLAY_STATUS_NOT_PLAYED,
        PPV_PLAY_STATUS_PLAYED
    }

    /** One bought event; it stands for the event's content item (its uri is the content). */
    public static class PpvBoughtItem extends ItvCommonObject {
        /** channel number */
        public int channelId;
        /** air time, seconds since the epoch */
        public long programTime;
        public long transactionId;
        /** seconds */
        public int duration;
        public long rentId;
        public String content;
        public PpvPlayStatus playStatus = PpvPlayStatus.PPV_PLAY_STATUS_UNKNOWN;
        public boolean share;

        public PpvBoughtItem() {
            // Bought items are typed as TV schedule objects.
            super(ItvObjectType.TV_SCHEDULE);
        }

        @Override
        public String getUri() {
            return content;
        }

        @Override
        protected String getUniqueId() {
            // Example: channel 5 airing at 1000 gives "5@1000", the same key that equals compares.
            return channelId + "@" + programTime;
        }

        @Override
        public boolean equals(Object o) {
            // Only the channel and air time count; transaction, rent id and play status are
            // ignored, so a re-bought event equals the earlier entry.
            return o instanceof PpvBoughtItem && ((PpvBoughtItem) o).channelId == channelId
                    && ((PpvBoughtItem) o).programTime == programTime;
        }

        @Override
        public int hashCode() {
            // Hashes the same "channel@time" key, so equal items always hash alike.
            return getUniqueId().hashCode();
        }
    }

    private final List<PpvBoughtItem> boughtList = new ArrayList<>();

    /** Loads the list from the backend; false when the query failed. */
    public boolean invokeAsq(String accountId, String deviceId) {
        AsqDataCollector collector = new AsqDataCollector();
        Map<String, String> params = new HashMap<>();
        params.put("accountId", accountId);
        params.put("deviceId", deviceId);
        collector.invokeAsqRequest(PPV_BOUGHT_LIST_ASQ_ID, params);
        if (!collector.isAsqStatus()) {
            return false;
        }
        List<PpvBoughtItem> items = new ArrayList<>();
        for (int i = 0; i < collector.getNumDataRows(); i++) {
            String[] row = collector.getParsedRowData(i);
            // Rows with fewer than seven fields are skipped without a log entry.
            if (row.length < 7) {
                continue;
            }
            try {
                PpvBoughtItem item = new PpvBoughtItem();
                // The channel and air time are required. A missing or non-numeric value throws
                // here, and the row is logged and dropped.
                item.channelId = Integer.parseInt(row[0].trim());
                item.programTime = Long.parseLong(row[1].trim());
                // An empty transaction id, duration or rent id becomes 0. Anything else must be a
                // number or the whole row is dropped.
                item.transactionId = row[2].isEmpty() ? 0 : Long.parseLong(row[2].trim());
                item.duration = row[3].isEmpty() ? 0 : Integer.parseInt(row[3].trim());
                item.rentId = row[4].isEmpty() ? 0 : Long.parseLong(row[4].trim());
                item.content = row[5];
                // parseBoolean gives true only for "true" in any letter case; anything else,
                // including empty, means not shared.
                item.share = Boolean.parseBoolean(row[6].trim());
                items.add(item);
            } catch (NumberFormatException e) {
                ItvLog.w(TAG, "Bad bought PPV row: " + collector.getDataRow(i));
            }
        }
        // Swapped in only after every row is parsed, so readers see either the old list or the
        // complete new one.
        synchronized (boughtList) {
            boughtList.clear();
            boughtList.addAll(items);
        }
        return true;
    }

    public List<PpvBoughtItem> getPpvBoughtList() {
        synchronized (boughtList) {
            // A copy, so callers may iterate or change it without the lock.
            return new ArrayList<>(boughtList);
        }
    }

    public void addItem(PpvBoughtItem item) {
        synchronized (boughtList) {
            // Removing the equal item first replaces an existing entry for the same channel and
            // time, and moves it to the end.
            boughtList.remove(item);
            boughtList.add(item);
        }
    }

    public void deleteItem(PpvBoughtItem item) {
        synchronized (boughtList) {
            boughtList.remove(item);
        }
    }

    public void cleardata() {
        synchronized (boughtList) {
            boughtList.clear();
        }
    }
}
