/*
 * Tests the SDK's upkeep work by driving PopinfoService actions, alarms and broadcasts through
 * AndroidHost against the test server. It covers status posts, timestamp and API-version updates,
 * reactivation, ID migration, preference migration, alarm rebuilding, table pruning, C2DM
 * registration handling and debug toasts. Most tests begin from AndroidHost.registered(), which
 * returns the user's ID. They then count the server's updates list before and after an action to
 * tell whether a status was posted.
 */
package jp.quavalor.popinfo.sdk.background;

import static jp.quavalor.popinfo.sdk.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;

import jp.quavalor.popinfo.example.MainActivity;
import jp.quavalor.popinfo.sdk.AndroidHost;
import jp.quavalor.popinfo.sdk.WithServer;
import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.bluetooth.TriggerDatabase;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpkeepTest extends WithServer {
	/**
	 * This is the alarm action that is scheduled after a C2DM registration error.
	 */
	private static final String C2DM_RETRY = "jp.quavalor.popinfo.sdk.intent.C2DM_RETRY";

	/**
	 * Hands one action to PopinfoService, runs every service started as a result, and returns
	 * those actions so a test can see what the action led to.
	 */
	private static List<String> run(String action) {
		AndroidHost.handle(new Intent(app(), PopinfoService.class).setAction(action));
		return AndroidHost.runServices();
	}

	/**
	 * Returns the number of status updates the server holds for the user; tests compare it before
	 * and after an action.
	 */
	private int updates(String id) throws Exception {
		return server.user(id).getJSONArray("updates").length();
	}

	@Test
	public void statusIsPostedByItsAlarmsAndWhenAFlagChanged() throws Exception {
		String id = AndroidHost.registered();
		int posted = updates(id);
		// Firing the check alarm posts one status and sets the alarm again.
		AndroidHost.fireAlarm(PopinfoService.ACTION_CHECK_USER_STATUS);
		assertNotNull(AndroidHost.alarm(PopinfoService.ACTION_CHECK_USER_STATUS));
		assertEquals(posted + 1, updates(id));
		run(PopinfoService.ACTION_SEND_USER_STATUS);
		assertEquals(posted + 2, updates(id));

		// When no flag has changed, the update check posts nothing; turning push off makes the
		// next check post, and its event begins with pushEnabled=false.
		run(PopinfoService.ACTION_CHECK_UPDATE_STATUS);
		assertEquals(posted + 2, updates(id));
		PopinfoPrefs.putBool(app(), "popinfo_enabled", false);
		run(PopinfoService.ACTION_CHECK_UPDATE_STATUS);
		assertEquals(posted + 3, updates(id));
		assertTrue(AndroidHost.eventValue("_update.status").startsWith("pushEnabled=false&"));
	}

	@Test
	public void timestampAndApiVersionChange() throws Exception {
		String id = AndroidHost.registered();
		// A stored wakeup time of 0 is replaced by a positive one fetched from the server.
		PopinfoPrefs.putString(app(), "popinfo_latest_wakeup_time", "0");
		run(PopinfoService.ACTION_GET_TIME_STAMP);
		assertTrue(Long.parseLong(PopinfoPrefs.getString(app(), "popinfo_latest_wakeup_time")) > 0);

		int posted = updates(id);
		// A stored API version of 2 causes one post, and the stored version then becomes 3.
		PopinfoPrefs.putInt(app(), "popinfo_updated_api_version", 2);
		run(PopinfoService.ACTION_SEND_API_VERSION_CHANGED);
		assertEquals(posted + 1, updates(id));
		assertEquals(3, PopinfoPrefs.getInt(app(), "popinfo_updated_api_version"));

		// With the server closed the post fails: a retry alarm is set 5 × 60 × 1000 = 300000 ms
		// ahead, and the version stays at 2 so the change is sent again.
		server.close();
		PopinfoPrefs.putInt(app(), "popinfo_updated_api_version", 2);
		run(PopinfoService.ACTION_SEND_API_VERSION_CHANGED);
		long retry = AndroidHost.alarm(PopinfoService.ACTION_SEND_API_VERSION_CHANGED).triggerAtTime;
		assertEquals(5 * 60 * 1000L, retry - SystemClock.elapsedRealtime());
		assertEquals(2, PopinfoPrefs.getInt(app(), "popinfo_updated_api_version"));
	}

	@Test
	public void inactiveSdkIgnoresBroadcastsUntilTheAppStartsAgain() throws Exception {
		String id = AndroidHost.registered();
		// As E22049 leaves it: inactive, every alarm cancelled.
		PopinfoPrefs.putBool(app(), "popinfo_active", false);
		AlarmScheduler.cancelAllAlarms(app());
		// While the SDK is inactive, a boot broadcast starts no service action and sets no daily
		// alarm.
		assertEquals(List.of(), AndroidHost.broadcast(new Intent("android.intent.action.BOOT_COMPLETED")));
		assertNull(AndroidHost.alarm(PopinfoService.ACTION_DAILY_ALARM));

		int posted = updates(id);
		// Starting the host's activity turns the SDK active again, posts one status and sets the
		// daily alarm again.
		Robolectric.buildActivity(MainActivity.class).setup();
		List<String> actions = AndroidHost.runServices();
		assertTrue(PopinfoPrefs.getBool(app(), "popinfo_active"));
		assertTrue(actions.toString(), actions.contains(PopinfoService.ACTION_SEND_USER_STATUS));
		assertEquals(posted + 1, updates(id));
		assertNotNull(AndroidHost.alarm(PopinfoService.ACTION_DAILY_ALARM));
	}

	@Test
	public void registrationWithoutAnIdMigratesToTheServersId() throws Exception {
		String id = AndroidHost.registered();
		// The app's data lost its popinfo ID but kept the token it registered.
		PopinfoPrefs.setId(app(), null);
		// The server answers with the user already tied to the token, so the same ID comes back
		// and no second user is created.
		run(PopinfoService.ACTION_GET_POPINFO_ID);
		assertEquals(id, Popinfo.getPopinfoId(app()));
		assertEquals(List.of(id), server.userIds());
	}

	@Test
	public void migrationThatTheServerRefusesResetsTheRegistration() throws Exception {
		String first = AndroidHost.registered();
		PopinfoPrefs.setId(app(), null);
		AndroidHost.setMetaData("POPINFO_APP_ID", "other-app");
		// E27022: the token is another app's. The ID asked for again is refused too (no such app).
		run(PopinfoService.ACTION_GET_POPINFO_ID);
		// After the refusal, both the registered token and the ID are cleared, and a
		// GET_POPINFO_ID alarm is left to try again.
		assertNull(PopinfoPrefs.getString(app(), "popinfo_server_registered_id"));
		assertNull(Popinfo.getPopinfoId(app()));
		assertNotNull(AndroidHost.alarm(PopinfoService.ACTION_GET_POPINFO_ID));

		// E27021: an unknown token; a new ID is issued.
		AndroidHost.setMetaData("POPINFO_APP_ID", "example-app");
		PopinfoPrefs.setServerRegisteredId(app(), "unknown-token");
		run(PopinfoService.ACTION_GET_POPINFO_ID);
		String second = Popinfo.getPopinfoId(app());
		// The first user stays on the server and a second user is added for the new ID.
		assertEquals(List.of(first, second), server.userIds());
	}

	@Test
	public void appUpdateRecordsWhatChangedAndMigratesOldPreferences() {
		AndroidHost.registered();
		// Old values for the app version, model, SDK version and legacy keys make checkAppStatus
		// treat this as an app update and migrate the keys.
		PopinfoPrefs.putInt(app(), "popinfo_evt_app_version", 0);
		PopinfoPrefs.putString(app(), "popinfo_model", "OldPhone");
		PopinfoPrefs.putInt(app(), "popinfo_sdk_version", 300);
		PopinfoPrefs.putBool(app(), "popinfo_initialized", true);
		PopinfoPrefs.putString(app(), "popinfo_location_mode", "network");
		PopinfoPrefs.putBool(app(), "popinfo_wifi_enabled", false);

		AppStatusChecker.checkAppStatus(app());

		String env = AndroidHost.eventValue("_update.env");
		// The _update.env event starts with the current values: appVer=1, model and vendor
		// robolectric, popinfoVer=358.
		assertTrue(env, env.startsWith("appVer=1&appVerName=1.0&model=robolectric&vendor=robolectric&popinfoVer=358&"));
		assertNull(PopinfoPrefs.getString(app(), "popinfo_registration_id"));
		assertEquals(358, PopinfoPrefs.getInt(app(), "popinfo_sdk_version"));
		// popinfo_initialized gives way to popinfo_agreement_push=1, location mode network becomes
		// |network|bluetooth|, and the Wi-Fi flag is removed.
		assertEquals(1, PopinfoPrefs.getInt(app(), "popinfo_agreement_push"));
		assertFalse(PopinfoPrefs.hasKey(app(), "popinfo_initialized"));
		assertEquals("|network|bluetooth|", PopinfoPrefs.getString(app(), "popinfo_location_mode"));
		assertFalse(PopinfoPrefs.hasKey(app(), "popinfo_wifi_enabled"));
	}

	@Test
	public void upkeepAlarmsAndBoot() throws Exception {
		AndroidHost.registered();
		// With every alarm cancelled, CHECK_ALARM_STATAUS sets the daily, event-send and app-alive
		// alarms again.
		AlarmScheduler.cancelAllAlarms(app());
		run(PopinfoService.ACTION_CHECK_ALARM_STATAUS);
		assertNotNull(AndroidHost.alarm(PopinfoService.ACTION_DAILY_ALARM));
		assertNotNull(AndroidHost.alarm(PopinfoService.ACTION_EVENT_SEND));
		assertNotNull(AndroidHost.alarm(PopinfoService.ACTION_CHECK_APP_ALIVE));

		run(PopinfoService.ACTION_CHECK_APP_ALIVE);
		assertNotNull(AndroidHost.eventValue("_app.alive"));
		long next = PopinfoPrefs.getLong(app(), "popinfo_next_app_alive");
		assertEquals(next, AndroidHost.alarm(PopinfoService.ACTION_CHECK_APP_ALIVE).triggerAtTime);
		// The next app-alive time is stored and used as the alarm time, and it is at least 207
		// hours (744,120,000 ms) away.
		assertTrue(next - SystemClock.elapsedRealtime() >= 207 * 3600 * 1000L);

		SQLiteDatabase db = TriggerDatabase.openWritable(app());
		// Inserting 10005 sent rows means the daily alarm must trim the table; it keeps 10000
		// rows.
		for (int i = 1; i <= 10005; i++) {
			db.execSQL("INSERT INTO sent (info_id) VALUES (?)", new Object[]{i});
		}
		long now = System.currentTimeMillis();
		// Row 1's window is still open and row 2's window ended a second ago, so only row 1
		// survives the daily prune.
		db.execSQL("INSERT INTO do_not_retry (info_id, start, \"end\") VALUES (1, ?, ?)", new Object[]{now - 1000, now + 100000});
		db.execSQL("INSERT INTO do_not_retry (info_id, start, \"end\") VALUES (2, ?, ?)", new Object[]{now - 100000, now - 1000});
		run(PopinfoService.ACTION_DAILY_ALARM);
		assertEquals(10000, android.database.DatabaseUtils.queryNumEntries(db, "sent"));
		assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "do_not_retry", "info_id = 1"));
		assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "do_not_retry"));

		// Non-zero stored alarm times let the test see that boot resets them to 0.
		PopinfoPrefs.setLocationAlarmTime(app(), 123L);
		PopinfoPrefs.setGetInfoAlarmTime(app(), 456L);
		AlarmScheduler.cancelAllAlarms(app());
		List<String> actions = AndroidHost.broadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
		// Boot starts the daily and app-alive actions in that order. It also sets the user-status
		// check and a completion check 60000 ms (one minute) ahead.
		assertEquals(List.of(PopinfoService.ACTION_DAILY_ALARM, PopinfoService.ACTION_CHECK_APP_ALIVE), actions);
		assertEquals(0L, PopinfoPrefs.getLong(app(), "popinfo_location_alarm_time"));
		assertEquals(0L, PopinfoPrefs.getLong(app(), "popinfo_getinfo_alarm_time"));
		assertNotNull(AndroidHost.alarm(PopinfoService.ACTION_CHECK_USER_STATUS));
		long check = AndroidHost.alarm("jp.quavalor.popinfo.sdk.intent.COMPLETE_CHECK").triggerAtTime;
		assertEquals(60 * 1000L, check - SystemClock.elapsedRealtime());

		// A minute later the SDK checks for GCM and starts again, which sets its alarms.
		PopinfoPrefs.setRegistrationId(app(), null);
		// Removing the C2DM availability flag lets the test see the completion check write it
		// again.
		PopinfoPrefs.removeKey(app(), "popinfo_c2dm_available");
		AlarmScheduler.cancelAllAlarms(app());
		AndroidHost.fireAlarm("jp.quavalor.popinfo.sdk.intent.COMPLETE_CHECK");
		assertTrue(PopinfoPrefs.hasKey(app(), "popinfo_c2dm_available"));
		assertNotNull(AndroidHost.alarm(PopinfoService.ACTION_DAILY_ALARM));
	}

	/**
	 * Sends the push service's REGISTRATION broadcast with one extra and returns the actions it
	 * started.
	 */
	private static List<String> registration(String extra, String value) {
		return AndroidHost.broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(extra, value));
	}

	@Test
	public void c2dmRegistrationIntents() throws Exception {
		String id = AndroidHost.registered();
		// A new registration ID is posted to the server as the user's token.
		assertTrue(registration("registration_id", "reg-1").contains(PopinfoService.ACTION_SEND_USER_STATUS));
		assertEquals("reg-1", server.user(id).getString("token"));
		// With no server-registered ID, the next token is sent through REGISTER_GCM_TOKEN instead
		// of a status post.
		PopinfoPrefs.setServerRegisteredId(app(), null);
		assertTrue(registration("registration_id", "reg-2").contains(PopinfoService.ACTION_REGISTER_GCM_TOKEN));

		// Unregistered: registration is asked of the push service again.
		assertTrue(registration("unregistered", "true").contains("com.google.android.c2dm.intent.REGISTER"));

		// With a stored interval of 60000 ms, the retry falls 30000 to 90000 ms ahead, and the
		// stored interval becomes twice the chosen delay; for example, a 45000 ms delay stores
		// 90000.
		PopinfoPrefs.putInt(app(), "popinfo_c2dm_retry_interval", 60000);
		registration("error", "SERVICE_NOT_AVAILABLE");
		long delay = AndroidHost.alarm(C2DM_RETRY).triggerAtTime - SystemClock.elapsedRealtime();
		assertTrue(String.valueOf(delay), delay >= 30000 && delay < 90000);
		assertEquals(2 * delay, PopinfoPrefs.getInt(app(), "popinfo_c2dm_retry_interval"));
		// At 86400000 ms (24 hours) the stored interval does not grow.
		PopinfoPrefs.putInt(app(), "popinfo_c2dm_retry_interval", 86400000);
		registration("error", "SERVICE_NOT_AVAILABLE");
		assertEquals(86400000, PopinfoPrefs.getInt(app(), "popinfo_c2dm_retry_interval"));
	}

	@Test
	public void debugToastsShow() throws Exception {
		// Without the debug flag, a toast starts no service.
		PLog.toast(app(), "quiet");
		assertNull(shadowOf(app()).getNextStartedService());
		AndroidHost.setMetaData("POPINFO_DEBUG", true);
		PLog.toast(app(), "hello");
		// With the debug flag, the toast goes through the TOAST action, and the text appears only
		// once the main looper has run.
		assertEquals(List.of(PopinfoService.TOAST), AndroidHost.runServices());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}
}
