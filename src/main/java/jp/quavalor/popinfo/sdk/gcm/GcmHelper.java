/*
 * Handles Google push delivery by checking that the registration service exists, sending
 * registration requests and processing each incoming message. handleMessage normalizes string
 * extras and logs a receive event. Only when the agreement and enabled flags are set in
 * PopinfoPrefs does it go further: it drops repeated ids using a tab-delimited list kept in prefs,
 * forwards the extras to PopinfoService, may open a popup activity, and posts one notification. A
 * tap on that notification is routed back through PopinfoService.
 */
package jp.quavalor.popinfo.sdk.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import java.util.Iterator;
import java.util.List;

import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.background.NotificationHelper;
import jp.quavalor.popinfo.sdk.common.AlarmUtils;
import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoCallbackDispatcher;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.event.EventTracker;

/**
 * C2dm
 */
public final class GcmHelper {

    /**
     * Reports availability as true only if some installed service resolves the REGISTER intent
     * aimed at the gsf package, and stores the result in prefs.
     */
    public static boolean isGcmAvailable(Context context) {

		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", AppMetaData.getMetaString(context, "POPINFO_SENDER_ID"));
		List<ResolveInfo> list = context.getPackageManager().queryIntentServices(intent, 0);
		boolean available = list != null && list.size() > 0;
		PopinfoPrefs.setC2dmAvailable(context, available);
		return available;
	}


	/**
	 * Proceeds the registration flow for C2DM
	 *
	 * @param context application's context
	 */
	public static void retryRegistration(Context context) {

		// Clears any pending retry alarm first, so a scheduled retry does not fire again after
		// this explicit request.
		AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.intent.C2DM_RETRY");

		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", AppMetaData.getSenderId(context));
		context.startService(intent);
	}


	public static void handleMessage(Context context, Intent intent) {

        PLog.i("GCM message received");

        // In debug SDK builds every incoming extra is logged before any changes are made.
        if (PLog.isDebugSdk(context)) {
            for (String key : intent.getExtras().keySet()) {
                PLog.v(key + ": " + intent.getExtras().get(key));
            }
        }

		// Writes each string extra back with CRLF replaced by LF, so every later read and every
		// forwarded copy sees normalized line breaks.
		Bundle bundle = intent.getExtras();
		Iterator<String> it = bundle.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Object value = bundle.get(key);
			if (value instanceof String) {
				String strValue = (String) value;
				strValue = strValue.replace("\r\n", "\n");
				intent.putExtra(key, strValue);
			}
		}

        String msgId = intent.getStringExtra("id");
		// Messages without an id stop here, before any event, dedup or notification.
		if (intent.getStringExtra("id") == null) {
			return;
		}

        // The receive event is logged even when the agreement or enabled checks below fail.
        EventTracker.addEvent(context, "_push.receive",
                EventTracker.makeEventValue("id", msgId));

        if (PopinfoPrefs.hasInitAgreement(context)
                && PopinfoPrefs.getBool(context, "popinfo_enabled")) {

			if (PopinfoPrefs.getBool(context, "popinfo_c2dm_available")) {
				// Clears the messages-received flag and asks the app's own list to refresh, and
				// only when the cached availability pref is true.
				PopinfoPrefs.setMessagesReceived(context, false);
				
				Intent i = new Intent("jp.quavalor.popinfo.sdk.intent.UPDATE_LIST");
				i.setPackage(context.getPackageName());
				context.sendBroadcast(i);
			}

            // Recent ids are kept newest first, each preceded by a tab, and the default is a lone
            // tab. For example, "\t" with id 42 becomes "\t42\t", so the next "42" matches
            // "\t42\t" and is ignored.
            String recentMessages = PopinfoPrefs.getStringOr(context,
                    "popinfo_recent_messages", "\t");
            if (recentMessages.indexOf("\t" + msgId + "\t") >= 0) {
                PLog.w("Ignoring duplicate message (id: " + msgId + ")");
                return;
            }

            PLog.toast(context, "GCM message received");

            recentMessages = "\t" + msgId + recentMessages;
            // Truncating at 1024 characters drops the oldest ids from the end, so very old ids can
            // be shown again.
            if (recentMessages.length() > 1024) {
                recentMessages = recentMessages.substring(0, 1024);
            }
            PopinfoPrefs.putString(context, "popinfo_recent_messages",
                    recentMessages);

            // Forwards the full normalized extras to PopinfoService under the widget-update
            // action.
            Intent args = new Intent(context, PopinfoService.class);
            args.setAction("jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET");
            args.putExtras(intent.getExtras());
            context.startService(args);

			// The message text arrives base64 encoded and is decoded once for both the popup
			// callback and the notification.
			String message = AppUtils.decodeBase64(intent.getStringExtra("message"));

            // A popup needs four things: popup use enabled in metadata, the popup pref on, the
            // dispatcher callback returning true, and a non-null popup activity.
            if (AppMetaData.usesPopup(context)) {
                if (PopinfoPrefs.getBool(context, "popinfo_popup_enabled")
                        && PopinfoCallbackDispatcher.dispatchPopupViewAppeared(context, message)) {
                    Class<?> customActivity = PopinfoCallbackDispatcher.getPopupActivity(context);
                    if (customActivity != null) {
                        Intent popupIntent = new Intent(context, customActivity);
                        popupIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        popupIntent.putExtras(intent.getExtras());
                        context.startActivity(popupIntent);
                    }
                }
            }

			Class<?> activityClass = PopinfoCallbackDispatcher.getMessageActivity(context);

			Intent activityIntent = new Intent(context, activityClass);
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activityIntent.putExtra("id", msgId);
			activityIntent.putExtra("src", "_notification");

			// The notification tap is routed through the service, which starts the activity
			Intent serviceIntent = new Intent(context, PopinfoService.class);
			serviceIntent.setAction("jp.quavalor.popinfo.sdk.intent.START_ACTIVITY");
			serviceIntent.addCategory("_notification");
			serviceIntent.putExtra("activity", activityIntent);

			PendingIntent pendingIntent;
            // Request code 0 is reused for every message, so each new tap intent replaces the
            // previous one. Above API 18 the old PendingIntent is cancelled, and on older versions
            // its extras are updated in place.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                pendingIntent = PendingIntent.getService(context, 0, serviceIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                pendingIntent = PendingIntent.getService(context, 0, serviceIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

			String badgeString = intent.getStringExtra("badge");
            Notification notification = NotificationHelper.buildNotification(context,
                    message, badgeString, pendingIntent, intent.getStringExtra("icon"));
            // Earlier notifications are cleared and this one is posted with id 0, so at most one
            // push notification is visible.
            NotificationHelper.cancelAllNotifications(context);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(0, notification);

            // The app's receive callback runs last, after the notification has been posted.
            PopinfoCallbackDispatcher.dispatchReceivedPushMessage(context, intent);
        }
    }
}
