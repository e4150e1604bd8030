// Stand-in for the TV companion library's EpgSyncJobService (the library is on no registry): a job
// that asks the subclass for the channel lineup and each channel's programmes and writes them,
// with the channel logos, to the platform's TvContract tables for the app's TV input.
package com.google.android.media.tv.companionlibrary.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.google.android.media.tv.companionlibrary.model.Channel;
import com.google.android.media.tv.companionlibrary.model.Program;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class EpgSyncJobService extends JobService {
    private static final String TAG = "EpgSyncJobService";
    private static final String BUNDLE_KEY_INPUT_ID = "input_id";
    private static final int JOB_ID_IMMEDIATE_SYNC = 0x7e9;
    /** How far ahead of now each channel's programmes are synced. */
    private static final long SYNC_WINDOW_MS = TimeUnit.DAYS.toMillis(1);

    public abstract List<Channel> getChannels();

    public abstract List<Program> getProgramsForChannel(Uri channelUri, Channel channel, long startMs, long endMs);

    public static void requestImmediateSync(Context context, String inputId, ComponentName jobServiceComponent) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(BUNDLE_KEY_INPUT_ID, inputId);
        JobInfo job = new JobInfo.Builder(JOB_ID_IMMEDIATE_SYNC, jobServiceComponent)
                .setExtras(extras)
                .setOverrideDeadline(0)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        String inputId = params.getExtras().getString(BUNDLE_KEY_INPUT_ID);
        if (TextUtils.isEmpty(inputId)) {
            return false;
        }
        new Thread(() -> {
            try {
                sync(inputId);
            } catch (RuntimeException e) {
                Log.w(TAG, "EPG sync of " + inputId + " failed", e);
            }
            // Nothing here broadcasts sync progress or completion, unlike the library's service,
            // which sends sync-status broadcasts that a setup screen can listen for.
            jobFinished(params, false);
        }, TAG).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private void sync(String inputId) {
        ContentResolver resolver = getContentResolver();
        Uri channelsUri = TvContract.buildChannelsUriForInput(inputId);
        // Rows already stored for this input, by original network id (the app's channel number).
        LongSparseArray<Long> storedIds = new LongSparseArray<>();
        try (Cursor cursor = resolver.query(channelsUri, Channel.PROJECTION, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                Channel stored = Channel.fromCursor(cursor);
                storedIds.put(stored.getOriginalNetworkId(), stored.getId());
            }
        }
        long now = System.currentTimeMillis();
        for (Channel channel : getChannels()) {
            ContentValues values = channel.toContentValues(inputId);
            Long channelId = storedIds.get(channel.getOriginalNetworkId());
            Uri channelUri;
            if (channelId != null) {
                channelUri = TvContract.buildChannelUri(channelId);
                resolver.update(channelUri, values, null, null);
                storedIds.remove(channel.getOriginalNetworkId());
            } else {
                channelUri = resolver.insert(TvContract.Channels.CONTENT_URI, values);
                if (channelUri == null) {
                    continue;
                }
                channelId = Long.parseLong(channelUri.getLastPathSegment());
            }
            storeLogo(resolver, channelId, channel.getChannelLogo());

            List<Program> programs = getProgramsForChannel(channelUri, channel, now, now + SYNC_WINDOW_MS);
            // This stub deletes all of a channel's programmes and writes them again; the library's
            // service compares the new list with the stored rows and changes only those that
            // differ.
            resolver.delete(TvContract.buildProgramsUriForChannel(channelId), null, null);
            ContentValues[] rows = new ContentValues[programs.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = programs.get(i).toContentValues(channelId);
            }
            resolver.bulkInsert(TvContract.Programs.CONTENT_URI, rows);
        }
        // Channels gone from the lineup leave the guide, with their programmes.
        for (int i = 0; i < storedIds.size(); i++) {
            resolver.delete(TvContract.buildChannelUri(storedIds.valueAt(i)), null, null);
        }
    }

    private static void storeLogo(ContentResolver resolver, long channelId, String logoUrl) {
        if (TextUtils.isEmpty(logoUrl)) {
            return;
        }
        try (InputStream in = new URL(logoUrl).openStream();
             OutputStream out = resolver.openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            byte[] buffer = new byte[8192];
            for (int n; out != null && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Log.w(TAG, "Can't store the logo of channel " + channelId, e);
        }
    }
}
