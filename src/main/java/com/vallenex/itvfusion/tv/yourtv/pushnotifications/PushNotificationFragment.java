/*
 * Shows one cached push notification full screen, looked up by id. A dismiss, from the button or
 * the auto-close timer, removes it from the cache and switches to the latest remaining
 * notification, finishing the activity when none are left. refreshView redraws everything: it
 * restarts the timer, fills in the text and shows the title row only when an icon or title exists.
 * Each image comes from a cached file when the value is a URL, or else from a drawable resource
 * named by the value.
 */
package com.vallenex.itvfusion.tv.yourtv.pushnotifications;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.android.pushnotifications.PushNotificationsCache;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.widget.FloatingTextHelper;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.io.File;

/**
 *
 * Fullscreen Push Notification Fragment.
 *
 */
public class PushNotificationFragment extends Fragment {
    public static final String TAG = "PushNotificationFragment";
    private static final String ARG_ID = "args.id";

    public static PushNotificationFragment newInstance(String id) {
        PushNotificationFragment fragment = new PushNotificationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    private PushNotificationPayload notification;
    private View titleContainer;
    private TextView titleView;
    private TextView descriptionView;
    private ImageView smallIconView;
    private ImageView largeIconView;
    private ImageView imageView;
    /**
     * Stays null when auto-close is off; otherwise one timer is created per view in onCreateView.
     */
    private NotificationCloseTimer notificationCloseTimer = null;

    private View.OnClickListener onDismissClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // notification is null when the cache had no entry for the id; the next notification
            // is still loaded.
            if (notification != null) {
                PushNotificationsCache.getInstance().remove(notification.getId());
            }

            PushNotificationPayload next = PushNotificationsCache.getInstance().loadLatestNotification();
            if (next != null) {
                notification = next;
                refreshView();
            } else {
                // Ends the hosting activity once the cache holds no more notifications.
                getActivity().finish();
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.push_notification_fragment, container, false);
        titleContainer = v.findViewById(R.id.pn_title_container);
        titleView = v.findViewById(R.id.pn_title);
        descriptionView = v.findViewById(R.id.pn_description);
        smallIconView = v.findViewById(R.id.pn_small_icon);
        largeIconView = v.findViewById(R.id.pn_large_icon);
        imageView = v.findViewById(R.id.pn_image);

        if (NotificationConfig.IS_AUTO_CLOSE_NOTIFICATION ) {
            notificationCloseTimer = new NotificationCloseTimer();
        }


        v.findViewById(R.id.pn_dismiss_btn).setOnClickListener(onDismissClickedListener);
        // May load null if the id is no longer cached; refreshView then hides the title row and
        // the image.
        notification = PushNotificationsCache.getInstance().load(getArguments().getString(ARG_ID));

        // The listener is never removed, so title and body are reapplied on every layout pass for
        // the life of this view.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                refreshTitleAndBody();
            }
        });
        refreshView();

        return v;
    }

    private void refreshView() {
        // Restarting per refresh gives each newly shown notification a full timeout from the
        // moment it appears.
        if (notificationCloseTimer!= null) {
            notificationCloseTimer.startDelayedClose(autoCloseRunnable);
        }

        refreshTitleAndBody();
        final PushNotificationsCache cache = PushNotificationsCache.getInstance();
        if (shouldDisplayTitleContainer()) {
            showView(titleContainer);
            // Icons are hidden first, so an icon with no usable file or resource stays hidden.
            refreshImageView(smallIconView, notification.smallIcon, cache.getSmallIconCache(notification.getId()));
            refreshImageView(largeIconView, notification.largeIcon, cache.getLargeIconCache(notification.getId()));
        } else {
            hideView(titleContainer);
        }

        if (notification == null || TextUtils.isEmpty(notification.image)) {
            hideView(imageView);
        } else {
            // The main image is not hidden first, so a failed load keeps its current visibility
            // with an empty drawable.
            refreshImageView(imageView, notification.image, cache.getImageCache(notification.getId()), 0, false);
        }
    }

    //close window automatically after the configured timeout.
    private Runnable autoCloseRunnable = new Runnable() {
        @Override
        public void run() {
            // isAdded stops a close that fires after the fragment has left its activity; the view
            // argument is not read by the listener.
            if (isAdded()) {
                onDismissClickedListener.onClick(getView());
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Cancelling here keeps a pending close from running against a destroyed view.
        if (notificationCloseTimer!= null) {
            notificationCloseTimer.cancelDelayedClose();
        }


        super.onDestroyView();
    }


    private boolean shouldDisplayTitleContainer() {
        return notification != null && (!TextUtils.isEmpty(notification.smallIcon) || !TextUtils.isEmpty(notification.largeIcon) || !TextUtils.isEmpty(notification.title));
    }

    private void refreshTitleAndBody() {
        if (notification != null) {
            FloatingTextHelper.floatText(notification.title, smallIconView, titleView);
            descriptionView.setText(notification.body);
        }
    }

    private void refreshImageView(ImageView imageView, String url, File cachedFile) {
        refreshImageView(imageView, url, cachedFile, 0, true);
    }

    /**
     * URL values use only the cached file; no network load happens here. Other values are looked
     * up as a drawable name in the app package, and a match replaces defaultResourceId. When
     * neither source gives an image, a non-zero default is shown; with 0, nothing further happens.
     */
    private void refreshImageView(ImageView imageView, String url, File cachedFile, int defaultResourceId, boolean hideFirst) {
        if (hideFirst) {
            hideView(imageView);
        }
        // Clearing first keeps the previous notification's picture from showing if this load
        // fails.
        imageView.setImageDrawable(null);
        if (!TextUtils.isEmpty(url)) {
            if (PushNotificationPayload.isUrlResource(url)) {
                if (cachedFile != null && cachedFile.exists()) {
                    try {
                        imageView.setImageBitmap(BitmapFactory.decodeFile(cachedFile.getAbsolutePath()));
                        showView(imageView);
                        // Returning skips the default-resource fallback below.
                        return;
                    } catch (Exception e) {
                        ItvLog.d("DebugPushNotifications", "failed to set bitmap for: " + imageView);
                        e.printStackTrace();
                    }
                }
            } else {
                int imageResourceId = getResources().getIdentifier(url, "drawable", getActivity().getPackageName());
                if (imageResourceId > 0) {
                    defaultResourceId = imageResourceId;
                } else {
                    ItvLog.d("DebugPushNotifications", "failed to locate image resource for: " + imageView);
                }
            }
        }

        if (defaultResourceId != 0) {
            imageView.setImageResource(defaultResourceId);
            showView(imageView);
        }
    }

    private void hideView(View view) {
        if (view.getVisibility() != View.GONE) {
            view.setVisibility(View.GONE);
        }
    }

    private void showView(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }
}
