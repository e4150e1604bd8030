/*
 * Holds one notification's texts, its picture references and its send time, built through Builder.
 * The builder derives an id from the send time and a hash of title, body and image. That id names
 * the notification's files in the cache, and toJson and fromJson turn the payload into the stored
 * JSON and back. Pictures starting with an http or https scheme are downloaded, and any other
 * value is taken as a drawable name.
 */
package com.vallenex.android.pushnotifications;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * A notification: title, body and pictures (each a URL or the name of a drawable of the app),
 * and when it was sent.
 */
public class PushNotificationPayload {
    public final String title;
    public final String body;
    public final String smallIcon;
    public final String largeIcon;
    public final String image;
    public final long sentDate;
    private final String id;

    public static class Builder {
        private String title;
        private String body;
        private String smallIcon;
        private String largeIcon;
        private String image;
        private long sentDate;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setSmallIcon(String smallIcon) {
            this.smallIcon = smallIcon;
            return this;
        }

        public Builder setLargeIcon(String largeIcon) {
            this.largeIcon = largeIcon;
            return this;
        }

        public Builder setImage(String image) {
            this.image = image;
            return this;
        }

        /** @param sentDate ms since the epoch, 0 when unknown */
        public Builder setSentDate(long sentDate) {
            this.sentDate = sentDate;
            return this;
        }

        public PushNotificationPayload build() {
            // Any value of 0 or below counts as unknown, and the build time is used instead.
            long sent = sentDate > 0 ? sentDate : System.currentTimeMillis();
            // Objects.hash accepts nulls. With sent 5000 and a hash of 255 the id is "5000-ff",
            // and a negative hash such as -1 gives "5000-ffffffff". Two payloads with the same
            // send time and the same title, body and image get the same id.
            String id = sent + "-" + Integer.toHexString(Objects.hash(title, body, image));
            return new PushNotificationPayload(id, title, body, smallIcon, largeIcon, image, sent);
        }
    }

    private PushNotificationPayload(String id, String title, String body, String smallIcon, String largeIcon,
                                    String image, long sentDate) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.smallIcon = smallIcon;
        this.largeIcon = largeIcon;
        this.image = image;
        this.sentDate = sentDate;
    }

    /** unique among the notifications kept */
    public String getId() {
        return id;
    }

    /** whether the picture is to be downloaded (rather than a drawable of the app) */
    public static boolean isUrlResource(String picture) {
        return picture != null && (picture.startsWith("http://") || picture.startsWith("https://"));
    }

    JSONObject toJson() throws JSONException {
        // org.json drops a key when its value is null, so missing texts are simply absent from the
        // stored object.
        return new JSONObject().put("id", id).put("title", title).put("body", body).put("smallIcon", smallIcon)
                .put("largeIcon", largeIcon).put("image", image).put("sentDate", sentDate);
    }

    static PushNotificationPayload fromJson(JSONObject json) {
        // The null defaults turn absent keys back into null fields, matching what toJson left out.
        // A missing sentDate reads as 0.
        return new PushNotificationPayload(json.optString("id"), json.optString("title", null),
                json.optString("body", null), json.optString("smallIcon", null), json.optString("largeIcon", null),
                json.optString("image", null), json.optLong("sentDate"));
    }
}
