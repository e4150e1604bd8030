// Stand-in for androidx.tvprovider's Channel (the registry serves no androidx.tvprovider): a row of
// the platform's TvContract.Channels table, read from a cursor or built for insert/update.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.TvContract;

public final class Channel {
    private final ContentValues mValues;

    private Channel(ContentValues values) {
        mValues = values;
    }

    public static Channel fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        // Unlike the library, which reads only the channel columns it knows, this copies every
        // column of the current row, so toContentValues returns all of them except the id and the
        // browsable flag.
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return new Channel(values);
    }

    public long getId() {
        Long id = mValues.getAsLong(TvContract.Channels._ID);
        return id == null ? -1 : id;
    }

    public boolean isBrowsable() {
        Integer browsable = mValues.getAsInteger(TvContract.Channels.COLUMN_BROWSABLE);
        return browsable != null && browsable == 1;
    }

    /** The columns an app may write: the row id and the system-owned browsable flag are left out. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues(mValues);
        values.remove(TvContract.Channels._ID);
        values.remove(TvContract.Channels.COLUMN_BROWSABLE);
        return values;
    }

    public static final class Builder {
        private final ContentValues mValues = new ContentValues();

        public Builder setType(String type) {
            mValues.put(TvContract.Channels.COLUMN_TYPE, type);
            return this;
        }

        public Builder setDisplayName(String displayName) {
            mValues.put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName);
            return this;
        }

        public Builder setAppLinkIntent(Intent intent) {
            mValues.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));
            return this;
        }

        public Channel build() {
            return new Channel(new ContentValues(mValues));
        }
    }
}
