/*
 * Runs the example host end to end under Robolectric against the ApiServer from
 * jp.quavalor.popinfo.stub, then prints what the SDK stored and what the server received. The
 * order matters: static SDK state is reset first, the launcher activity starts the SDK, and the
 * opt-in dialog and the location permission result are answered. Only then does AndroidHost run
 * the queued PopinfoService intents and fire the alarms the SDK set. The server is read last, so
 * it shows the token and the event logs those steps sent.
 */
package jp.quavalor.popinfo.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import jp.quavalor.popinfo.sdk.AndroidHost;
import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.PopinfoUtils;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;
import jp.quavalor.popinfo.stub.ApiServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The example host's run under Robolectric, against the stand-in API server: the launcher starts
 * the SDK, the user accepts the opt-in, and Android (AndroidHost) runs what the SDK starts. It
 * prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		// newProcess clears the SDK's static caches and singletons before anything starts, so this
		// run behaves like a fresh process even after other tests in the same JVM.
		Application app = AndroidHost.app();
		AndroidHost.newProcess();
		// try-with-resources closes the server when the run ends, including when an assertion or
		// fireAlarm throws.
		try (ApiServer server = ApiServer.startDefault()) {
			// GPS is enabled in the shadow location manager before the launcher is built, so it is
			// already on when the SDK starts.
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
					.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

			// The user opens the app and accepts the opt-in: push, then the location permission.
			ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
			Activity activity = launcher.get();
			// Runs what was posted to the main thread so the opt-in dialog exists before
			// getLatestDialog is read.
			shadowOf(Looper.getMainLooper()).idle();
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idles again so the work started by the positive click, including the permission
			// fragment, is in place before it is looked up by tag.
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric shows no permission prompt, so the permission is granted in the shadow
			// and the fragment's callback is called directly with a granted result, as the system
			// would after the prompt.
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			activity.getFragmentManager().findFragmentByTag("DialogV23Fragment").onRequestPermissionsResult(1,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});

			// Android runs the services the SDK started, then its polling alarm fires.
			AndroidHost.runServices();
			// fireAlarm throws an AssertionError when no alarm is set for the action, so the run
			// fails here if the SDK never scheduled its polling alarm.
			AndroidHost.fireAlarm(PopinfoService.GET_INFO_ALARM);

			// The user leaves the app; the event alarm fires.
			launcher.pause().stop();
			// The event alarm is fired only after the launcher is paused and stopped, so it runs
			// after the app has been left.
			AndroidHost.fireAlarm(PopinfoService.ACTION_EVENT_SEND);

			// The ID is read after the services ran, so it is the one the server registered and
			// the key used for server.user below.
			String id = Popinfo.getPopinfoId(app);
			System.out.println("popinfo ID: " + id);
			for (PopinfoMessage message : PopinfoUtils.getPopinfoAllMessages(app)) {
				System.out.println("message stored: " + message.id + " [" + message.type + "] " + message.title);
			}
			for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
				System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TEXT));
			}
			// The server's record for this ID holds the registered token and an event_logs array;
			// each log has an events array of named events and a sessions array whose entries are
			// arrays of events, so each session line prints its event count.
			JSONObject user = server.user(id);
			System.out.println("token registered: " + user.optString("token"));
			JSONArray logs = user.getJSONArray("event_logs");
			for (int i = 0; i < logs.length(); i++) {
				JSONArray events = logs.getJSONObject(i).getJSONArray("events");
				for (int j = 0; j < events.length(); j++) {
					System.out.println("event received: " + events.getJSONObject(j).getString("name"));
				}
				JSONArray sessions = logs.getJSONObject(i).getJSONArray("sessions");
				for (int j = 0; j < sessions.length(); j++) {
					System.out.println("session received: " + sessions.getJSONArray(j).length() + " events");
				}
			}
		}
	}
}
