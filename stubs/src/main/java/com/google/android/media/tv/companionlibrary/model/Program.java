// Stand-in for the TV companion library's Program (the library is on no registry): a programme of
// one of the app's channels, as a row of the platform's TvContract.Programs table.
package com.google.android.media.tv.companionlibrary.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;

public final class Program {
    public static final String[] PROJECTION = {
            TvContract.Programs.COLUMN_TITLE,
            TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS,
            TvContract.Programs.COLUMN_END_TIME_UTC_MILLIS,
            TvContract.Programs.COLUMN_INTERNAL_PROVIDER_DATA,
    };

    private String mTitle;
    private String mDescription;
    private long mStartTimeUtcMillis;
    private long mEndTimeUtcMillis;
    private String[] mCanonicalGenres;
    private String mPosterArtUri;
    private String mThumbnailUri;
    private InternalProviderData mInternalProviderData = new InternalProviderData();

    private Program() {
    }

    /** Reads a row queried with {@link #PROJECTION}. */
    public static Program fromCursor(Cursor cursor) {
        // Only the title, start, end and provider data are read back, so the description, genres
        // and artwork stay null on a programme read from a row. The library's Program reads every
        // column of its longer projection.
        Program program = new Program();
        program.mTitle = cursor.getString(0);
        program.mStartTimeUtcMillis = cursor.getLong(1);
        program.mEndTimeUtcMillis = cursor.getLong(2);
        program.mInternalProviderData = InternalProviderData.fromBytes(cursor.getBlob(3));
        return program;
    }

    public InternalProviderData getInternalProviderData() {
        return mInternalProviderData;
    }

    public ContentValues toContentValues(long channelId) {
        ContentValues values = new ContentValues();
        values.put(TvContract.Programs.COLUMN_CHANNEL_ID, channelId);
        values.put(TvContract.Programs.COLUMN_TITLE, mTitle);
        values.put(TvContract.Programs.COLUMN_SHORT_DESCRIPTION, mDescription);
        values.put(TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS, mStartTimeUtcMillis);
        values.put(TvContract.Programs.COLUMN_END_TIME_UTC_MILLIS, mEndTimeUtcMillis);
        if (mCanonicalGenres != null) {
            values.put(TvContract.Programs.COLUMN_CANONICAL_GENRE, TvContract.Programs.Genres.encode(mCanonicalGenres));
        }
        values.put(TvContract.Programs.COLUMN_POSTER_ART_URI, mPosterArtUri);
        values.put(TvContract.Programs.COLUMN_THUMBNAIL_URI, mThumbnailUri);
        values.put(TvContract.Programs.COLUMN_INTERNAL_PROVIDER_DATA, mInternalProviderData.toBytes());
        return values;
    }

    @Override
    public String toString() {
        return "Program{title=" + mTitle + ", start=" + mStartTimeUtcMillis + ", end=" + mEndTimeUtcMillis + "}";
    }

    public static final class Builder {
        private final Program mProgram = new Program();

        public Builder setTitle(String title) {
            mProgram.mTitle = title;
            return this;
        }

        public Builder setDescription(String description) {
            mProgram.mDescription = description;
            return this;
        }

        public Builder setStartTimeUtcMillis(long startTimeUtcMillis) {
            mProgram.mStartTimeUtcMillis = startTimeUtcMillis;
            return this;
        }

        public Builder setEndTimeUtcMillis(long endTimeUtcMillis) {
            mProgram.mEndTimeUtcMillis = endTimeUtcMillis;
            return this;
        }

        public Builder setCanonicalGenres(String[] genres) {
            mProgram.mCanonicalGenres = genres;
            return this;
        }

        public Builder setPosterArtUri(String posterArtUri) {
            mProgram.mPosterArtUri = posterArtUri;
            return this;
        }

        public Builder setThumbnailUri(String thumbnailUri) {
            mProgram.mThumbnailUri = thumbnailUri;
            return this;
        }

        public Builder setInternalProviderData(InternalProviderData data) {
            mProgram.mInternalProviderData = data;
            return this;
        }

        public Program build() {
            Program program = new Program();
            program.mTitle = mProgram.mTitle;
            program.mDescription = mProgram.mDescription;
            program.mStartTimeUtcMillis = mProgram.mStartTimeUtcMillis;
            program.mEndTimeUtcMillis = mProgram.mEndTimeUtcMillis;
            program.mCanonicalGenres = mProgram.mCanonicalGenres;
            program.mPosterArtUri = mProgram.mPosterArtUri;
            program.mThumbnailUri = mProgram.mThumbnailUri;
            program.mInternalProviderData = mProgram.mInternalProviderData;
            return program;
        }
    }
}
