// Stand-in for androidx.recommendation's ContentRecommendation (the registry serves no
// androidx.recommendation): the launcher recommendation card of Android TV before Oreo, posted as a
// notification of category "recommendation". Only the members the app calls.
package androidx.recommendation.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

public final class ContentRecommendation {
    public static final int CONTENT_INTENT_TYPE_ACTIVITY = 1;
    private static final String EXTRA_ID_TAG = "androidx.recommendation.idTag";

    private final Builder mBuilder;

    private ContentRecommendation(Builder builder) {
        mBuilder = builder;
    }

    @SuppressWarnings("deprecation")
    public Notification getNotificationObject(Context context) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_ID_TAG, mBuilder.mIdTag);
        if (mBuilder.mBackgroundImageUri != null) {
            extras.putString(Notification.EXTRA_BACKGROUND_IMAGE_URI, mBuilder.mBackgroundImageUri);
        }
        Notification.Builder notification = new Notification.Builder(context)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setContentTitle(mBuilder.mTitle)
                .setContentText(mBuilder.mText)
                .setSubText(mBuilder.mSourceName)
                .setSmallIcon(mBuilder.mBadgeIconId)
                .setColor(mBuilder.mColor)
                .setLocalOnly(true)
                .setOngoing(true)
                .addExtras(extras);
        if (mBuilder.mContentImage != null) {
            notification.setLargeIcon(mBuilder.mContentImage);
        }
        // Only the activity type gets a pending intent here. The library also turns the broadcast
        // and service types into pending intents, but in this stub any other type leaves the card
        // with no content intent.
        if (mBuilder.mContentIntent != null && mBuilder.mContentIntentType == CONTENT_INTENT_TYPE_ACTIVITY) {
            notification.setContentIntent(PendingIntent.getActivity(context, mBuilder.mContentIntentRequestCode,
                    mBuilder.mContentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                    mBuilder.mContentIntentOptions));
        }
        return new Notification.BigPictureStyle(notification).bigPicture(mBuilder.mContentImage).build();
    }

    public static final class Builder {
        private String mIdTag;
        private String mTitle;
        private String mText;
        private String mSourceName;
        private int mBadgeIconId;
        private String mBackgroundImageUri;
        private int mColor;
        private Bitmap mContentImage;
        private int mContentIntentType;
        private Intent mContentIntent;
        private int mContentIntentRequestCode;
        private Bundle mContentIntentOptions;

        public Builder setIdTag(String idTag) {
            mIdTag = idTag;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setText(String text) {
            mText = text;
            return this;
        }

        public Builder setSourceName(String sourceName) {
            mSourceName = sourceName;
            return this;
        }

        public Builder setBadgeIcon(int iconResourceId) {
            mBadgeIconId = iconResourceId;
            return this;
        }

        public Builder setBackgroundImageUri(String imageUri) {
            mBackgroundImageUri = imageUri;
            return this;
        }

        public Builder setColor(int color) {
            mColor = color;
            return this;
        }

        public Builder setContentImage(Bitmap image) {
            mContentImage = image;
            return this;
        }

        public Builder setContentIntentData(int intentType, Intent intent, int requestCode, Bundle options) {
            mContentIntentType = intentType;
            mContentIntent = intent;
            mContentIntentRequestCode = requestCode;
            mContentIntentOptions = options;
            return this;
        }

        public ContentRecommendation build() {
            return new ContentRecommendation(this);
        }
    }
}
