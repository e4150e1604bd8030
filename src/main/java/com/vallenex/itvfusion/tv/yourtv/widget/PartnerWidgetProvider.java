/*
 * Draws an app widget that shows a parental-lock icon and a matching accessibility description,
 * both read from the session's parental control manager. Widget updates, option changes and a
 * custom parental-change broadcast all call update. update builds fresh RemoteViews and pushes
 * them to every instance of this provider at once. When there is no parental manager, or it is
 * unlocked, the icon is transparent and the description is empty.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.R;

public class PartnerWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "PartnerWidgetProvider";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ItvLog.d(TAG, "onReceive() " + action);
        // The custom action is handled before super so the widget redraws. super still dispatches
        // the standard widget broadcasts to onUpdate and the other callbacks.
        if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(action)) {
            update(context);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
        // The widget id and the new options are ignored; every instance is redrawn the same way.
        update(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ItvLog.d(TAG, "onUpdate()");
        update(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void update(Context context) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // Updating through the provider's ComponentName replaces the views of all its widget
        // instances, not only the ids passed to onUpdate.
        ComponentName widget = new ComponentName(context, PartnerWidgetProvider.class);
        widgetManager.updateAppWidget(widget, getRemoteViews(context));
    }

    private RemoteViews getRemoteViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.partner_widget);
        views.setImageViewResource(R.id.parental_indicator, getParentalResId());
        views.setContentDescription(R.id.parental_indicator, getParentalStateDescription(context));
        return views;
    }

    private static int getParentalResId() {
        ParentalControlManager parentalMgr = ItvSession.getInstance().getParental();
        // Uses a transparent color resource instead of hiding the view, so the indicator keeps its
        // place in the layout but shows nothing.
        return parentalMgr != null && parentalMgr.isLocked() ?
                R.drawable.ic_parental_white :
                android.R.color.transparent;
    }

    private static String getParentalStateDescription(Context context) {
        ParentalControlManager parentalMgr = ItvSession.getInstance().getParental();
        if (parentalMgr != null && parentalMgr.isLocked()) {
            return context.getString(R.string.parental_control_locked);
        }
        return "";
    }
}
