/*
 * Builds one RemoteViews from the layout named popinfo_widget, resolving the layout, drawable and
 * view ids by name at run time. It fills in an icon and the application label, and makes a tap on
 * the background view open the package's launch activity. The same views are pushed to every
 * widget id in the update, and the service is then started with the widget update action.
 */
package jp.quavalor.popinfo.sdk;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import jp.quavalor.popinfo.sdk.common.AppUtils;

/**
 * AppWidgetProvider class. The widget shows an icon and the application label,
 * and launches the application when tapped.
 * <p/>
 * The drawable "popinfo_default_icon" is used as the icon. If it is not found,
 * the application icon is used.
 */
public final class PopinfoWidget extends AppWidgetProvider {

    @Override
    public final void onUpdate(Context context, AppWidgetManager widgetManager, int[] appWidgetIds) {
        super.onUpdate(context, widgetManager, appWidgetIds);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        RemoteViews popinfoWidget = new RemoteViews(context.getPackageName(),
                                                    AppUtils.getResourceId(context, "popinfo_widget",
                                                                           "layout"));
        int iconId = AppUtils.getResourceId(context, "popinfo_default_icon",
                                            "drawable");
        // A resource id of 0 is taken to mean the drawable was not found, so the icon declared for
        // the application is shown instead.
        if (iconId == 0) {
            iconId = context.getApplicationInfo().icon;
        }

        popinfoWidget.setImageViewResource(AppUtils.getResourceId(context, "icon",
                                                                  "id"), iconId);
        String appName = AppUtils.getAppLabel(context);
        popinfoWidget.setTextViewText(AppUtils.getResourceId(context, "message", "id"), appName);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one matching PendingIntent for the launch
        // intent, so each update refreshes it in place rather than creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(
        context, 0,
        context.getPackageManager().getLaunchIntentForPackage(
        context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
        popinfoWidget.setOnClickPendingIntent(AppUtils.getResourceId(context,
                                                                     "background", "id"), pendingIntent);

        manager.updateAppWidget(appWidgetIds, popinfoWidget);
        AppUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET");
    }
}
