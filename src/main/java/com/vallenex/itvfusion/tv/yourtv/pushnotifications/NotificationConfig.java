/*
 * Reads push notification display settings from app resources once, when the class loads. It then
 * sends each payload either to the in-app small banner or to the full-screen activity.
 */
package com.vallenex.itvfusion.tv.yourtv.pushnotifications;

import android.app.Activity;

import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

/**
 * Class to manage Push Notification Fusion related config parameters
 */

public class NotificationConfig {
    public static boolean IS_SHOW_SMALL_NOTIFICATION_VIEW = AndroidTvApp.getInstance().getResources().getBoolean(R.bool.push_notification_show_small_view);
    public static long AUTO_CLOSE_NOTIFICATION_TIME_SECONDS = AndroidTvApp.getInstance().getResources().getInteger(R.integer.push_notification_autohide_seconds);
    public static boolean IS_AUTO_CLOSE_NOTIFICATION;

    public static void showNotification(Activity activity, PushNotificationPayload payload){
        if (activity == null) return;

        // In small-view mode the payload is shown only when the activity is a SingleActivity;
        // otherwise nothing happens.
        if (IS_SHOW_SMALL_NOTIFICATION_VIEW) {
            if (activity instanceof SingleActivity) {
                ((SingleActivity) activity).showSmallNotificationView(payload);
            }
        }else{
            // A SingleActivity is told first, then the full-screen activity is started from
            // whatever activity was given.
            if (activity instanceof SingleActivity) {
                ((SingleActivity) activity).willShowNotificationActivity();
            }

            PushNotificationActivity.showNotification(activity, payload);
        }
    }

    static {
        // Runs after the field initializers above, so it sees the resource values. With the small
        // view, a value of 0 or less becomes 10 seconds, so small notifications always auto-close.
        // In full-screen mode the same value turns auto-close off.
        if (IS_SHOW_SMALL_NOTIFICATION_VIEW && AUTO_CLOSE_NOTIFICATION_TIME_SECONDS < 1) {
            AUTO_CLOSE_NOTIFICATION_TIME_SECONDS = 10;
        }
        IS_AUTO_CLOSE_NOTIFICATION = AUTO_CLOSE_NOTIFICATION_TIME_SECONDS > 0;
    }
}
