package com.vallenex.tvinput;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's TV provider (authority android.media.tv) as the tests need it: the rows of its tables
 * (channel, program, preview_program, watch_next_program, …) in memory, looked up by id, by input,
 * by channel and by time span, and the channel logos as files.
 */
public class TvProviderStandIn extends ContentProvider {

    private final Map<String, TreeMap<Long, ContentValues>> tables = new TreeMap<>();
    private final Map<String, Long> lastIds = new TreeMap<>();

    public static TvProviderStandIn register() {
        TvProviderStandIn provider = Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
        // the logos go straight to their files (a file descriptor's close needs java.io opened to Robolectric)
        for (long id = 1; id <= 64; id++) {
            File logo = provider.logo(id);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(TvContract.buildChannelLogoUri(id), () -> {
                try {
                    return new FileOutputStream(logo);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The rows of a table (channel, program, preview_program, watch_next_program). */
    public synchronized List<ContentValues> rows(String table) {
        return new ArrayList<>(table(table).values());
    }

    public File logo(long channelId) {
        return new File(getContext().getCacheDir(), "tv-logo-" + channelId);
    }

    private TreeMap<Long, ContentValues> table(String name) {
        return tables.computeIfAbsent(name, k -> new TreeMap<>());
    }

    private List<ContentValues> select(Uri uri) {
        List<String> path = uri.getPathSegments();
        List<ContentValues> rows = new ArrayList<>();
        for (ContentValues row : table(path.get(0)).values()) {
            if (path.size() > 1 && row.getAsLong("_id") != Long.parseLong(path.get(1))) {
                continue;
            }
            String input = uri.getQueryParameter("input");
            String channel = uri.getQueryParameter("channel");
            String start = uri.getQueryParameter("start_time");
            String end = uri.getQueryParameter("end_time");
            if ((input != null && !input.equals(row.getAsString(TvContract.Channels.COLUMN_INPUT_ID)))
                    || (channel != null && !channel.equals(row.getAsString("channel_id")))
                    || (start != null && row.getAsLong("end_time_utc_millis") < Long.parseLong(start))
                    || (end != null && row.getAsLong("start_time_utc_millis") > Long.parseLong(end))) {
                continue;
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = select(uri);
        if (projection == null) {
            Set<String> columns = new LinkedHashSet<>();
            for (ContentValues row : rows) {
                columns.addAll(row.keySet());
            }
            projection = columns.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        long id = lastIds.merge(table, 1L, Long::sum);
        ContentValues row = new ContentValues(values);
        row.put("_id", id);
        table(table).put(id, row);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> rows = select(uri);
        for (ContentValues row : rows) {
            row.putAll(values);
        }
        return rows.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> rows = select(uri);
        for (ContentValues row : rows) {
            table(uri.getPathSegments().get(0)).remove(row.getAsLong("_id"));
        }
        return rows.size();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(logo(Long.parseLong(uri.getPathSegments().get(1))), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
