// Stand-in for androidx.tvprovider's PreviewProgram (the registry serves no androidx.tvprovider): a
// row of the platform's TvContract.PreviewPrograms table, in a preview channel.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract;

public final class PreviewProgram extends BasePreviewProgram {
    private PreviewProgram(ContentValues values) {
        super(values);
    }

    public static final class Builder extends BasePreviewProgram.Builder {
        public Builder setChannelId(long channelId) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        public Builder setWeight(int weight) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_WEIGHT, weight);
            return this;
        }

        public PreviewProgram build() {
            return new PreviewProgram(new ContentValues(mValues));
        }
    }
}
