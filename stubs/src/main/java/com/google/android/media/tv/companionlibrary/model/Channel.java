// Stand-in for the TV companion library's Channel (the library is on no registry): a channel of the
// app's TV input, as a row of the platform's TvContract.Channels table.
package com.google.android.media.tv.companionlibrary.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;

public final class Channel {
    public static final String[] PROJECTION = {
            TvContract.Channels._ID,
            TvContract.Channels.COLUMN_DISPLAY_NAME,
            TvContract.Channels.COLUMN_DISPLAY_NUMBER,
            TvContract.Channels.COLUMN_ORIGINAL_NETWORK_ID,
            TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA,
    };

    private long mId = -1;
    private String mDisplayName;
    private String mDisplayNumber;
    private int mOriginalNetworkId;
    private String mChannelLogo;
    private InternalProviderData mInternalProviderData = new InternalProviderData();

    private Channel() {
    }

    /** Reads a row queried with {@link #PROJECTION}. */
    public static Channel fromCursor(Cursor cursor) {
        Channel channel = new Channel();
        channel.mId = cursor.getLong(0);
        channel.mDisplayName = cursor.getString(1);
        channel.mDisplayNumber = cursor.getString(2);
        channel.mOriginalNetworkId = cursor.getInt(3);
        channel.mInternalProviderData = InternalProviderData.fromBytes(cursor.getBlob(4));
        return channel;
    }

    public long getId() {
        return mId;
    }

    public int getOriginalNetworkId() {
        return mOriginalNetworkId;
    }

    public String getChannelLogo() {
        return mChannelLogo;
    }

    public InternalProviderData getInternalProviderData() {
        return mInternalProviderData;
    }

    public ContentValues toContentValues(String inputId) {
        ContentValues values = new ContentValues();
        values.put(TvContract.Channels.COLUMN_INPUT_ID, inputId);
        values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, mDisplayName);
        values.put(TvContract.Channels.COLUMN_DISPLAY_NUMBER, mDisplayNumber);
        values.put(TvContract.Channels.COLUMN_ORIGINAL_NETWORK_ID, mOriginalNetworkId);
        values.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA, mInternalProviderData.toBytes());
        return values;
    }

    @Override
    public String toString() {
        return "Channel{id=" + mId + ", number=" + mDisplayNumber + ", name=" + mDisplayName + "}";
    }

    public static final class Builder {
        private final Channel mChannel = new Channel();

        public Builder setDisplayName(String displayName) {
            mChannel.mDisplayName = displayName;
            return this;
        }

        public Builder setDisplayNumber(String displayNumber) {
            mChannel.mDisplayNumber = displayNumber;
            return this;
        }

        public Builder setOriginalNetworkId(int originalNetworkId) {
            mChannel.mOriginalNetworkId = originalNetworkId;
            return this;
        }

        public Builder setChannelLogo(String channelLogo) {
            mChannel.mChannelLogo = channelLogo;
            return this;
        }

        public Builder setInternalProviderData(InternalProviderData data) {
            mChannel.mInternalProviderData = data;
            return this;
        }

        /**
         * This Builder has no setId, so a built channel always keeps the id -1. The library's
         * Builder can set the id.
         */
        public Channel build() {
            Channel channel = new Channel();
            channel.mDisplayName = mChannel.mDisplayName;
            channel.mDisplayNumber = mChannel.mDisplayNumber;
            channel.mOriginalNetworkId = mChannel.mOriginalNetworkId;
            channel.mChannelLogo = mChannel.mChannelLogo;
            channel.mInternalProviderData = mChannel.mInternalProviderData;
            return channel;
        }
    }
}
