// Stand-in for androidx.tvprovider's BasePreviewProgram (the registry serves no androidx.tvprovider):
// the columns that preview and watch-next programs share, gathered as ContentValues for the
// platform's TvContract tables.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;

public abstract class BasePreviewProgram {
    private final ContentValues mValues;

    BasePreviewProgram(ContentValues values) {
        mValues = values;
    }

    public ContentValues toContentValues() {
        return new ContentValues(mValues);
    }

    public abstract static class Builder {
        final ContentValues mValues = new ContentValues();

        public Builder setTitle(String title) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
            return this;
        }

        public Builder setDescription(String description) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        public Builder setEpisodeTitle(String episodeTitle) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_EPISODE_TITLE, episodeTitle);
            return this;
        }

        public Builder setSeasonNumber(int seasonNumber) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_SEASON_DISPLAY_NUMBER, String.valueOf(seasonNumber));
            return this;
        }

        public Builder setEpisodeNumber(int episodeNumber) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, String.valueOf(episodeNumber));
            return this;
        }

        public Builder setCanonicalGenres(String[] genres) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_CANONICAL_GENRE, TvContract.Programs.Genres.encode(genres));
            return this;
        }

        public Builder setPosterArtUri(Uri uri) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, uri == null ? null : uri.toString());
            return this;
        }

        public Builder setPosterArtAspectRatio(int ratio) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
            return this;
        }

        public Builder setLogoUri(Uri uri) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_LOGO_URI, uri == null ? null : uri.toString());
            return this;
        }

        /** The platform's program tables have no column for it, so it is not stored. */
        public Builder setLogoContentDescription(String description) {
            return this;
        }

        public Builder setStartTimeUtcMillis(long startTime) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_START_TIME_UTC_MILLIS, startTime);
            return this;
        }

        public Builder setEndTimeUtcMillis(long endTime) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_END_TIME_UTC_MILLIS, endTime);
            return this;
        }

        public Builder setType(int type) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_TYPE, type);
            return this;
        }

        public Builder setAvailability(int availability) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_AVAILABILITY, availability);
            return this;
        }

        public Builder setOfferPrice(String price) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_OFFER_PRICE, price);
            return this;
        }

        public Builder setReleaseDate(String releaseDate) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_RELEASE_DATE, releaseDate);
            return this;
        }

        public Builder setLive(boolean live) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_LIVE, live ? 1 : 0);
            return this;
        }

        public Builder setDurationMillis(int duration) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_DURATION_MILLIS, duration);
            return this;
        }

        public Builder setLastPlaybackPositionMillis(int position) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, position);
            return this;
        }

        public Builder setPreviewVideoUri(Uri uri) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_PREVIEW_VIDEO_URI, uri == null ? null : uri.toString());
            return this;
        }

        public Builder setIntent(Intent intent) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));
            return this;
        }

        public Builder setInternalProviderId(String id) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
            return this;
        }

        public Builder setInternalProviderFlag1(long flag) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_FLAG1, flag);
            return this;
        }

        public Builder setSearchable(boolean searchable) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_SEARCHABLE, searchable ? 1 : 0);
            return this;
        }
    }
}
