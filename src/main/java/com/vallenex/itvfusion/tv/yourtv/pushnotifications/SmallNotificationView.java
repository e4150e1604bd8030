/*
 * A banner that shows one cached notification at a time, with title, body and small icon, sliding
 * in from above and back out upward. setData is the entry point: it removes the previously shown
 * payload from the cache, then shows the new one, or hides when given null. The auto-close timer
 * calls closeNotification, which dismisses the current payload and moves to the latest remaining
 * one, hiding when none is left. Going GONE cancels any pending close.
 */
package com.vallenex.itvfusion.tv.yourtv.pushnotifications;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.android.pushnotifications.PushNotificationsCache;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.io.File;

public class SmallNotificationView extends FrameLayout{
    /**
     * Stays null when auto-close is off.
     */
    private NotificationCloseTimer notificationCloseTimer = null;
    private Runnable autoCloseRunnable = new Runnable() {

        @Override
        public void run() {

            closeNotification();
        }
    };
    private ImageView icon;
    private TextView title;
    private TextView text;
    private Animation currentAnimation;
    /**
     * Pixel size used as both decode targets, so icon bitmaps are sampled down to about the shown
     * size.
     */
    private int iconSize;

    private PushNotificationPayload notificationPayload;

    public SmallNotificationView(Context context) {
        super(context);

        init();
    }

    public SmallNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public SmallNotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init(){
        if (NotificationConfig.IS_AUTO_CLOSE_NOTIFICATION) {
            notificationCloseTimer = new NotificationCloseTimer();
        }

        View view = inflate(getContext(), R.layout.view_small_notification, this);
        icon = view.findViewById(R.id.notification_icon);
        title = view.findViewById(R.id.notification_title);
        text = view.findViewById(R.id.notification_text);

        iconSize = getResources().getDimensionPixelSize(R.dimen.small_notification_view_icon_size);

        // Starts hidden, so the first show slides in.
        setVisibility(GONE);
    }

    public void setData(PushNotificationPayload notification) {
        // Replacing a payload counts as dismissing it: the old one leaves the cache. Passing the
        // same payload again also removes it from the cache while still showing it.
        removeNotification(this.notificationPayload);
        this.notificationPayload = notification;

        if (notification != null) {
            if (notificationCloseTimer != null) {
                notificationCloseTimer.startDelayedClose(autoCloseRunnable);
            }

            title.setText(notification.title);
            title.setVisibility(TextUtils.isEmpty(notification.title) ? View.GONE : View.VISIBLE);

            text.setText(notification.body);
            text.setVisibility(TextUtils.isEmpty(notification.body) ? View.GONE : View.VISIBLE);

            // The icon stays hidden unless loadImage finds a usable file or resource.
            icon.setVisibility(View.GONE);

            PushNotificationsCache pushCache = PushNotificationsCache.getInstance();
            loadImage(icon, notification.smallIcon, pushCache != null ? pushCache.getSmallIconCache(notification.getId()) : null);

            show(true);
        } else {
            hide(true);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Also fires when an ancestor changes visibility. Only GONE cancels the timer; INVISIBLE
        // leaves the close pending.
        if (visibility == View.GONE) {
            if (notificationCloseTimer != null) {
                notificationCloseTimer.cancelDelayedClose();
            }
        }
    }

    private void removeNotification(PushNotificationPayload payload) {
        if (payload != null) {
            PushNotificationsCache.getInstance().remove(payload.getId());
        }
    }


    private void closeNotification() {
        removeNotification(this.notificationPayload);
        PushNotificationPayload next = PushNotificationsCache.getInstance().loadLatestNotification();

        if (next != null) {
            setData(next);
        } else {
            hide(true);
        }
    }

    public void show(boolean isAnimated) {
        // Does nothing when already visible, so setData on a showing banner swaps content without
        // sliding in again.
        if (getVisibility() != View.VISIBLE) {
            if (isAnimated) {
                if (currentAnimation != null && !currentAnimation.hasEnded()) {
                    currentAnimation.cancel();
                }
                // Moves from minus one own height to zero over 200 ms; an 80 px banner starts 80
                // px above its place.
                currentAnimation = new TranslateAnimation(  Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, -1f,
                        Animation.RELATIVE_TO_SELF, 0f);
                currentAnimation.setDuration(200);
                startAnimation(currentAnimation);
            }
            setVisibility(View.VISIBLE);
        }
    }

    public void hide(boolean isAnimated) {
        if (getVisibility() != View.GONE) {
            if (isAnimated) {
                if (currentAnimation != null && !currentAnimation.hasEnded()) {
                    currentAnimation.cancel();
                }
                // The reverse move, from zero to minus one own height. Visibility is set to GONE
                // right after the animation starts.
                currentAnimation = new TranslateAnimation(  Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, -1f);
                currentAnimation.setDuration(200);
                startAnimation(currentAnimation);
            }
            setVisibility(View.GONE);
        }
    }




    /**
     * On any failure the image is left hidden. URL values use only the cached file, decoded at
     * iconSize by iconSize.
     */
    private void loadImage(ImageView image, String imageUrl, File cachedFile) {
        if (!TextUtils.isEmpty(imageUrl)) {
            if (PushNotificationPayload.isUrlResource(imageUrl)) {
                if (cachedFile != null && cachedFile.exists()) {
                    try {
                        image.setImageBitmap(ImageCacher.decodeSampledBitmap(cachedFile, iconSize, iconSize));
                        image.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Non-URL values are treated as drawable names; getIdentifier returns 0 when no
                // such drawable exists.
                int resId = getResources().getIdentifier(imageUrl, "drawable", getContext().getPackageName());
                if (resId != 0) {
                    image.setImageResource(resId);
                    image.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
