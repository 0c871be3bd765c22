/*
 * Simulates a push message arriving at the app's receiver as a c2dm RECEIVE broadcast, then checks
 * every effect. These include the widget preference and the UPDATE_WIDGET action, the popup
 * activity, the notification's text, badge number, sound and vibration, the "_push.receive" event,
 * and calls to RecordingCallback. The class extends WithServer, and setUp registers the device
 * through AndroidHost.registered, then clears started activities and recorded calls so each test
 * sees only its own. RecordingCallback's static fields decide whether the popup and the tap go
 * ahead and which activities they use.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.util.Collections;
import java.util.List;

import jp.quavalor.popinfo.example.MainActivity;
import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseMessageView;
import jp.quavalor.popinfo.sdk.baseui.PopinfoBasePopup;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends WithServer {

	@Before
	public void setUp() throws Exception {
		AndroidHost.setMetaData("POPINFO_CALLBACK_CLASS", RecordingCallback.class.getName());
		AndroidHost.registered();
		shadowOf(app()).clearNextStartedActivities();
		// Clearing here drops everything recorded during registration, so calls holds only what
		// the test itself triggers.
		RecordingCallback.calls.clear();
	}

	/** The push service delivers a message to the app's receiver; Android runs the services. */
	private static List<String> push(String id, String text, String badge) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.putExtra("id", id);
		intent.putExtra("message", Base64.encodeToString(text.getBytes(), Base64.DEFAULT));
		intent.putExtra("icon", "");
		intent.putExtra("badge", badge);
		return AndroidHost.broadcast(intent);
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void pushIsRecordedShownAsPopupAndNotifiedOnce() {
		List<String> actions = push("501", "Hello push", "3");

		// The widget preference holds tab-separated fields: the id, an empty middle field for this
		// push, and the text.
		assertEquals("501\t\tHello push", PopinfoPrefs.getString(app(), "popinfo_widget"));
		assertTrue(actions.contains(PopinfoService.UPDATE_WIDGET));
		Intent popup = shadowOf(app()).getNextStartedActivity();
		assertEquals(PopinfoBasePopup.class.getName(), popup.getComponent().getClassName());
		assertEquals("501", popup.getStringExtra("id"));
		Notification notification = notifications().get(0);
		assertEquals("Hello push", notification.extras.getString(Notification.EXTRA_TEXT));
		// The badge string "3" becomes notification.number 3.
		assertEquals(3, notification.number);
		assertNotNull(notification.sound);
		assertNotNull(notification.vibrate);
		// The first recorded call is skipped, so exactly one onReceivedPushMessage for id 501 must
		// follow it.
		assertEquals(Collections.singletonList("onReceivedPushMessage 501"),
				RecordingCallback.calls.subList(1, RecordingCallback.calls.size()));

		// The same id again is dropped: no popup, no widget, no second notification.
		actions = push("501", "Hello push", "3");
		assertFalse(actions.contains(PopinfoService.UPDATE_WIDGET));
		assertNull(shadowOf(app()).getNextStartedActivity());
		// The duplicate is dropped after "_push.receive" is logged, so both receptions count and
		// the total is 2.
		assertEquals(2, Collections.frequency(AndroidHost.eventNames(), "_push.receive"));

		// Sound and vibration follow the settings; popups off start no popup.
		PopinfoPrefs.putBool(app(), "popinfo_sound_enabled", false);
		PopinfoPrefs.putBool(app(), "popinfo_vibration_enabled", false);
		PopinfoPrefs.putBool(app(), "popinfo_popup_enabled", false);
		push("502", "Quiet", "");
		assertNull(shadowOf(app()).getNextStartedActivity());
		// The count stays at one, so the notification for 502 takes the place of the one for 501
		// rather than being added.
		assertEquals(1, notifications().size());
		assertNull(notifications().get(0).sound);
		assertNull(notifications().get(0).vibrate);
	}

	@Test
	public void notificationTapOpensTheMessageViewAndRecordsTheOpen() throws Exception {
		push("501", "Hello push", "1");
		shadowOf(app()).clearNextStartedActivities();

		// Sending the tap's PendingIntent only queues the service; runServices runs it, which
		// starts the message view and logs "_S.push.open" with src=notification.
		notifications().get(0).contentIntent.send();
		AndroidHost.runServices();

		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(PopinfoBaseMessageView.class.getName(), opened.getComponent().getClassName());
		assertEquals("501", opened.getStringExtra("id"));
		String open = AndroidHost.eventValue("_S.push.open");
		assertTrue(open, open.startsWith("id=501&src=notification"));

		// An activity intent that does not resolve to this package's message activity starts nothing.
		Intent other = new Intent(app(), MainActivity.class).putExtra("id", "501").putExtra("src", "_notification");
		// START_ACTIVITY is given an "activity" extra aimed at MainActivity with a "_notification"
		// source, and nothing is started from it.
		AndroidHost.handle(new Intent(app(), PopinfoService.class).setAction(PopinfoService.START_ACTIVITY).putExtra("activity", other));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void hostCallbackCanRefuseThePopupAndTheTapAndNameTheActivities() throws Exception {
		// With both answers false, the SDK still calls the popup and tap callbacks but starts
		// nothing from either of them.
		RecordingCallback.allowPopup = false;
		RecordingCallback.allowTap = false;
		push("601", "Refused", "");
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertTrue(RecordingCallback.calls.contains("onPopupViewAppeared Refused"));
		notifications().get(0).contentIntent.send();
		AndroidHost.runServices();
		assertNull(shadowOf(app()).getNextStartedActivity());
		// The tap callback receives the id as a long, 601, and the source "notification".
		assertTrue(RecordingCallback.calls.contains("onInfoTapAction 601 notification"));

		RecordingCallback.allowPopup = true;
		RecordingCallback.allowTap = true;
		// Non-null classes from updatePopupActivity and updateMessageActivity replace the default
		// popup and message activities.
		RecordingCallback.popupActivity = MainActivity.class;
		RecordingCallback.messageActivity = MainActivity.class;
		push("602", "Named", "");
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		notifications().get(0).contentIntent.send();
		AndroidHost.runServices();
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutPopupsANotificationIsBuiltForAMessageWithoutAnIcon() throws Exception {
		// With popups switched off in meta-data, a broadcast that has neither an icon nor a badge
		// extra still gives a notification with the text and no large icon.
		AndroidHost.setMetaData("POPINFO_USES_POPUP", false);
		AndroidHost.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "701")
				.putExtra("message", Base64.encodeToString("No icon".getBytes(), Base64.DEFAULT)));
		assertEquals("No icon", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		assertNull(notifications().get(0).getLargeIcon());
	}
}
