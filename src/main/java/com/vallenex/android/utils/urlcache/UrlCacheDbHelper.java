/*
 * Keeps a SQLite table of cached payloads keyed by URL, holding MIME type, blob, gzip flag and
 * save time. Reads run on the calling thread, while the post methods queue put, delete or a full
 * wipe on the storage Pipeline and return at once. The insert and delete statements are compiled
 * on first use and reused, with bindings cleared before and after each run. Any schema version
 * change drops the table and recreates it empty.
 */
package com.vallenex.android.utils.urlcache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;

import java.util.Locale;
import java.util.concurrent.Callable;

public class UrlCacheDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "UrlCacheDbHelper";

    /**
     * Changing this value makes onUpgrade or onDowngrade run, and both discard every cached row.
     */
    public static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "CacheEntry.db";

    private final Pipeline storage;

    private SQLiteStatement hasURLStmt;
    private SQLiteStatement putStmt;
    private SQLiteStatement deleteURLStmt;

    /**
     * url is the primary key, so each URL has at most one row; gzipped holds 0 or 1.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE url_cache (url TEXT PRIMARY KEY NOT NULL,mime_type TEXT,payload BLOB,gzipped INTEGER DEFAULT 0, time_saved INTEGER );";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS url_cache";
    private final Context mContext;

    public UrlCacheDbHelper(Context context, Pipeline storage) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
        this.storage = storage;
        // Enables write-ahead logging on API 16 and later; onConfigure also turns it on for each
        // opened connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setWriteAheadLoggingEnabled(true);
        }
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * Cached data is disposable, so any upgrade simply rebuilds an empty table.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreateDB(db);
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreateDB(db);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);

        db.enableWriteAheadLogging();
    }

    /**
     * Returns null when no row matches the URL; since url is the primary key, the loop sees at
     * most one row.
     */
    public Binary getCachedEntry(final String url) {
        SQLiteDatabase db = getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        final String[] projection = {
                "mime_type",
                "payload",
                "gzipped",
                "time_saved"
        };

        // Filter results by URL
        final String selection = "url = ?";
        final String[] selectionArgs = {url};

        Binary value = null;
        Cursor c = db.query(
                "url_cache",              // The table to query
                projection,               // The columns to return
                selection,                // The columns for the WHERE clause
                selectionArgs,            // The values for the WHERE clause
                null,                     // don't group the rows
                null,                     // don't filter by row groups
                null                 // The sort order
        );

        while (c.moveToNext()) {
            final String mimeType = c.getString(c.getColumnIndexOrThrow("mime_type"));
            final byte[] blob = c.getBlob(c.getColumnIndexOrThrow("payload"));
            // Any nonzero stored value reads as gzipped.
            final boolean gzipped = c.getInt(c.getColumnIndexOrThrow("gzipped")) != 0;
            final long timestamp = c.getLong(c.getColumnIndexOrThrow("time_saved"));

            value = new Binary(mimeType, blob, gzipped, timestamp);
        }
        c.close();

        return value;
    }

    /**
     * INSERT OR REPLACE overwrites any existing row for the same URL. Parameter indices 1 to 5
     * follow the column order url, mime_type, payload, gzipped, time_saved. Android's bindString
     * rejects null, so url and MIME type must be non-null.
     */
    public void put(String url, Binary item) {
        SQLiteStatement put = getPutStmt();

        put.clearBindings();

        put.bindString(1, url);
        put.bindString(2, item.getMimeType());
        put.bindBlob(3, item.getPayload());
        put.bindLong(4, item.isGzipped() ? 1l : 0l);
        put.bindLong(5, item.getTimestamp());

        put.execute();

        // Clearing again releases the bound payload so the reused statement does not hold it until
        // the next call.
        put.clearBindings();
    }

    /**
     * Deleting a URL that is not cached changes nothing.
     */
    public void delete(String url) {
        SQLiteStatement deleteStmt = getDeleteURLStmt();

        deleteStmt.clearBindings();

        deleteStmt.bindString(1, url);

        deleteStmt.execute();

        deleteStmt.clearBindings();
    }

    /**
     * Runs put later on the storage pipeline at the given priority; the caller gets no result or
     * error back.
     */
    public void postPut(final String url, final Binary item, final Pipeline.Priority priority) {
        storage.submit(new Pipeline.Task(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                put(url, item);
                return null;
            }
        }, priority));
    }

    /**
     * Queues the delete at CRITICAL priority, the same level postClearCache uses.
     */
    public void postDelete(final String url) {
        storage.submit(new Pipeline.Task(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                delete(url);
                return null;
            }
        }, Pipeline.Priority.CRITICAL));
    }

    /**
     * With url as primary key, the COUNT this statement yields can only be 0 or 1.
     */
    private SQLiteStatement getHasURLStmt() {
        if(hasURLStmt == null) {
            hasURLStmt = getWritableDatabase().compileStatement(String.format(Locale.ROOT,
                    "SELECT COUNT(%s) FROM %s WHERE %s = ?;",
                    "url",
                    "url_cache",
                    "url"));
        }

        return hasURLStmt;
    }

    private SQLiteStatement getPutStmt() {
        if (putStmt == null) {
            putStmt = getWritableDatabase().compileStatement(String.format(Locale.ROOT,
                            "INSERT OR REPLACE INTO %s (%s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?);",
                            "url_cache",
                            "url",
                            "mime_type",
                            "payload",
                            "gzipped",
                            "time_saved"
                    ));
        }

        return putStmt;
    }

    private SQLiteStatement getDeleteURLStmt() {
        if (deleteURLStmt == null) {
            deleteURLStmt = getWritableDatabase()
                    .compileStatement(String.format(Locale.ROOT, "DELETE FROM %s WHERE %s = ?;",
                            "url_cache",
                            "url"));
        }

        return deleteURLStmt;
    }

    /**
     * Rebuilds the table on the pipeline, dropping every entry.
     */
    public void postClearCache() {
        storage.submit(new Pipeline.Task(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                recreateDB(getWritableDatabase());
                return null;
            }
        }, Pipeline.Priority.CRITICAL));
    }

    private void recreateDB(SQLiteDatabase db) {
        ItvLog.d(TAG, "recreateDB()");
        // IF EXISTS lets this run even when the table is missing; onCreate then recreates it
        // empty.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }
}
