/*
 * Keeps a newest-first list of channel ids in memory and mirrors it into the preferences as one
 * comma-joined string, so the list survives restarts. loadFromSharedPreferences rebuilds the list
 * from that string and must run before the list is read. addChannel and logout change the list and
 * write it back at once. getLast10Channels turns the ids into channels through the EPG and skips
 * ids it no longer finds. All list access is synchronized on the instance.
 */
package com.vallenex.android.backoffice.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.vallenex.android.interfaces.TvChannel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The channels watched last, newest first, kept in the preferences as channel ids. A channel
 * counts once it was watched longer than {@link #getEnterRecentChannelThresholdMillis()}.
 */
public class RecentlyWatchedChannelManager {

    private static final String PREF_KEY = "recently_watched_channels";
    private static final long ENTER_RECENT_CHANNEL_THRESHOLD_MILLIS = 10_000L;
    private static final int LIST_SIZE = 10;

    private final SharedPreferences preferences;
    private final EpgDataManager epg;
    private final int maxChannels;
    private final LinkedList<Integer> channelIds = new LinkedList<>();

    public RecentlyWatchedChannelManager(Context context, SharedPreferences preferences, EpgDataManager epg, int maxChannels) {
        this.preferences = preferences;
        this.epg = epg;
        // Clamped to at least 1. With a maximum of 0, the trimming loop in addChannel would remove
        // every entry, including the one just added.
        this.maxChannels = Math.max(1, maxChannels);
    }

    public synchronized void loadFromSharedPreferences() {
        // Cleared first, so a second load replaces the ids instead of appending them again.
        channelIds.clear();
        String saved = preferences == null ? null : preferences.getString(PREF_KEY, "");
        if (!TextUtils.isEmpty(saved)) {
            for (String id : saved.split(",")) {
                try {
                    // Non-integer entries are dropped one by one, so "5, x,7" gives [5, 7]. Loaded
                    // ids are not capped at maxChannels here; the next addChannel trims them.
                    channelIds.add(Integer.parseInt(id.trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    private void save() {
        if (preferences != null) {
            // apply() writes asynchronously. An empty list is stored as an empty string, which the
            // loader reads back as no channels.
            preferences.edit().putString(PREF_KEY, TextUtils.join(",", channelIds)).apply();
        }
    }

    /** Puts the channel first (once), dropping the oldest beyond the maximum. */
    public synchronized void addChannel(TvChannel channel) {
        if (channel == null) {
            return;
        }
        Integer id = channel.getChannelId();
        // This removes by Integer object, not by index, so an earlier entry of the same id is
        // dropped and the channel moves to the front. For example, [3, 7, 9] plus 7 gives [7, 3,
        // 9].
        channelIds.remove(id);
        channelIds.addFirst(id);
        while (channelIds.size() > maxChannels) {
            channelIds.removeLast();
        }
        save();
    }

    /** How long a channel must be watched to count as watched. */
    public long getEnterRecentChannelThresholdMillis() {
        return ENTER_RECENT_CHANNEL_THRESHOLD_MILLIS;
    }

    /** Up to ten of the channels watched last that are in the current lineup, newest first. */
    public synchronized List<TvChannel> getLast10Channels() {
        List<TvChannel> channels = new ArrayList<>();
        for (Integer id : channelIds) {
            // Ids whose channel is not in the current lineup are skipped but stay stored.
            TvChannel channel = epg.findChannelById(id);
            if (channel != null) {
                channels.add(channel);
                if (channels.size() == LIST_SIZE) {
                    break;
                }
            }
        }
        return channels;
    }

    /** Forgets the channels (the next user starts with none). */
    public synchronized void logout() {
        channelIds.clear();
        save();
    }
}
