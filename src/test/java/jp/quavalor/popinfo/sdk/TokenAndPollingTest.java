/*
 * Runs after opt-in and a start against the stub server, with setUp keeping the actions that ran
 * and the popinfo id. The first test checks that the token reaches the server once and that the
 * callback hears of it. The second checks that GET_INFO_ALARM fetches messages, notifies one, and
 * stores both. The third checks that with push off, firing that alarm still leaves a location
 * alarm scheduled.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.List;

import jp.quavalor.popinfo.sdk.background.AlarmScheduler;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenAndPollingTest extends WithServer {
	/**
	 * This is the action of the service that sends the token to the server.
	 */
	private static final String REGISTER = "jp.quavalor.popinfo.sdk.action.REGISTER_GCM_TOKEN";
	private List<String> actions;
	private String id;

	@Before
	public void setUp() throws Exception {
		AndroidHost.setMetaData("POPINFO_CALLBACK_CLASS", RecordingCallback.class.getName());
		AndroidHost.optedIn(false);
		actions = AndroidHost.startAndLeave();
		id = Popinfo.getPopinfoId(app());
	}

	@Test
	public void tokenReachesTheServerOnceAndTheCallbackIsTold() throws Exception {
		String token = PopinfoPrefs.getString(app(), "popinfo_registration_id");
		JSONArray updates = server.user(id).getJSONArray("updates");
		// Exactly one update is recorded, and it carries the token stored under
		// popinfo_registration_id.
		assertEquals(1, updates.length());
		assertEquals(token, updates.getJSONObject(0).getString("token"));
		// Before the mend the status check started REGISTER_GCM_TOKEN again without end.
		assertTrue(actions.contains(REGISTER));
		// The action ran during the start, and no alarm remains that would run it again.
		assertNull(AndroidHost.alarm(REGISTER));
		assertTrue(PopinfoPrefs.isRegistered(app()));
		assertTrue(RecordingCallback.calls.toString(), RecordingCallback.calls.contains("onTokenRegistered " + id));
	}

	@Test
	public void getInfoAlarmNotifiesTheGpsMessageAndStoresBoth() throws Exception {
		// fireAlarm runs the service for the alarm's action.
		AndroidHost.fireAlarm(PopinfoService.GET_INFO_ALARM);

		List<Notification> notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Two messages are fetched, but only one of them is notified, while both are stored.
		assertEquals(1, notifications.size());
		assertEquals("A sale is on near you", notifications.get(0).extras.getString(Notification.EXTRA_TEXT));
		List<PopinfoMessage> stored = PopinfoUtils.getPopinfoAllMessages(app());
		assertEquals(2, stored.size());
	}

	@Test
	public void getInfoAlarmWithPushOffLeavesTheLocationAlarm() throws Exception {
		// With permission, GPS and the location setting all on, setLocationAlarm leaves an alarm
		// that is found under GET_INFO_ALARM.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		PopinfoPrefs.putBool(app(), "popinfo_location_enabled", true);
		AlarmScheduler.setLocationAlarm(app(), SystemClock.elapsedRealtime() + 60000L);
		assertNotNull(AndroidHost.alarm(PopinfoService.GET_INFO_ALARM));
		PopinfoPrefs.putBool(app(), "popinfo_enabled", false);

		AndroidHost.fireAlarm(PopinfoService.GET_INFO_ALARM);

		// With push off, firing the alarm still schedules LOCATION_ALARM.
		assertNotNull(AndroidHost.alarm(PopinfoService.LOCATION_ALARM));
	}
}
