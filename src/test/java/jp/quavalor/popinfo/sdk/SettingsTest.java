/*
 * Tests PopinfoSettingUtils. It covers interval range checks, the event-tracking switch and its
 * alarm, and the rule that push and location changes need the agreement and an id. It also checks
 * that changes reach the stub server before they are stored, and how location sources map to a
 * mode string. A plain activity built in setUp gives the dialogs a window. Failures appear as
 * alert dialogs, whose message text is compared with string resources.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends WithServer {
	/**
	 * These are the action names under which AndroidHost.alarm finds the scheduled alarms.
	 */
	private static final String EVENT_SEND = "jp.quavalor.popinfo.sdk.action.EVENT_SEND";
	private static final String BLUETOOTH_SCAN = "jp.quavalor.popinfo.sdk.action.BLUETOOTH_SCAN";
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Resolves a string resource by name in the app's package and returns its text.
	 */
	private static String dialogMessage(String name) {
		return app().getString(app().getResources().getIdentifier(name, "string", app().getPackageName()));
	}

	private static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void intervalEventTrackingAndScanIntervalRules() throws Exception {
		assertTrue(PopinfoSettingUtils.setGetInfoInterval(app(), 15));
		// Zero is refused and the stored value stays at 15.
		assertFalse(PopinfoSettingUtils.setGetInfoInterval(app(), 0));
		assertEquals(15, PopinfoSettingUtils.getGetInfoInterval(app()));

		// With radios on and the device opted in, startAndLeave runs a start that schedules the
		// event-send and scan alarms checked below.
		AndroidHost.radiosOn();
		AndroidHost.optedIn(true);
		AndroidHost.startAndLeave();
		assertNotNull(AndroidHost.alarm(EVENT_SEND));
		// Without POPINFO_USES_EVENT_TRACKING_METHOD the setting does not change.
		PopinfoSettingUtils.setEventTrackingEnabled(app(), false);
		assertTrue(PopinfoSettingUtils.isEventTrackingEnabled(app()));
		AndroidHost.setMetaData("POPINFO_USES_EVENT_TRACKING_METHOD", true);
		PopinfoSettingUtils.setEventTrackingEnabled(app(), false);
		assertFalse(PopinfoSettingUtils.isEventTrackingEnabled(app()));
		// Turning tracking off also cancels the EVENT_SEND alarm.
		assertNull(AndroidHost.alarm(EVENT_SEND));

		// The scan alarm's trigger time is kept so a successful change can be shown to reschedule
		// it.
		long before = AndroidHost.alarm(BLUETOOTH_SCAN).triggerAtTime;
		assertFalse(PopinfoSettingUtils.setBluetoothScanInterval(app(), 4));
		// Both 4 and 61 are refused and the value stays 30, while 5 is accepted, so 5 lies inside
		// the allowed range and 4 and 61 lie outside it.
		assertFalse(PopinfoSettingUtils.setBluetoothScanInterval(app(), 61));
		assertEquals(30, PopinfoSettingUtils.getBluetoothScanInterval(app()));
		assertTrue(PopinfoSettingUtils.setBluetoothScanInterval(app(), 5));
		assertEquals(5, PopinfoSettingUtils.getBluetoothScanInterval(app()));
		assertNotEquals(before, AndroidHost.alarm(BLUETOOTH_SCAN).triggerAtTime);
	}

	@Test
	public void changesNeedTheAgreementAndAnIdToDisable() {
		Answer<Boolean> answer = new Answer<>();
		PopinfoSettingUtils.setPushEnabled(activity, true, answer);
		// Without the agreement, enabling push fails and shows popinfo_not_initialized; enabling
		// location fails as well.
		assertFalse(answer.get());
		assertEquals(dialogMessage("popinfo_not_initialized"), latestDialogMessage());
		PopinfoSettingUtils.setLocationEnabled(activity, true, answer);
		assertFalse(answer.get());

		AndroidHost.optedIn(false);
		// The device is now opted in but has no popinfo id. Turning push on succeeds, but turning
		// it off fails with popinfo_not_registered and leaves push on.
		PopinfoPrefs.putBool(app(), "popinfo_enabled", false);
		PopinfoSettingUtils.setPushEnabled(activity, true, answer);
		assertTrue(answer.get());
		assertTrue(PopinfoSettingUtils.isPushEnabled(app()));
		PopinfoSettingUtils.setPushEnabled(activity, false, answer);
		assertFalse(answer.get());
		assertEquals(dialogMessage("popinfo_not_registered"), latestDialogMessage());
		assertTrue(PopinfoSettingUtils.isPushEnabled(app()));
	}

	@Test
	public void changesReachTheServerBeforeTheyAreSaved() throws Exception {
		String id = AndroidHost.registered();
		Answer<Boolean> answer = new Answer<>();
		PopinfoSettingUtils.setPushEnabled(activity, false, answer);
		assertTrue(answer.get());
		assertFalse(PopinfoSettingUtils.isPushEnabled(app()));
		// The last update carries only push_enabled and no location_enabled, so only the changed
		// setting is sent.
		JSONArray updates = server.user(id).getJSONArray("updates");
		JSONObject last = updates.getJSONObject(updates.length() - 1);
		assertFalse(last.getBoolean("push_enabled"));
		assertFalse(last.has("location_enabled"));
		// The "_update.status" event value begins with the new push state.
		assertTrue(AndroidHost.eventValue("_update.status").startsWith("pushEnabled=false&"));

		// With the server closed the request fails: the answer is false, the stored value stays
		// false, and popinfo_saving_failed is shown, so nothing is saved until the server accepts
		// it.
		server.close();
		PopinfoSettingUtils.setPushEnabled(activity, true, answer);
		assertFalse(answer.get());
		assertFalse(PopinfoSettingUtils.isPushEnabled(app()));
		assertEquals(dialogMessage("popinfo_saving_failed"), latestDialogMessage());
	}

	@Test
	public void locationSourcesKeepTheSourcesTheAppUses() throws Exception {
		// The app declares only the GPS and Wi-Fi sources.
		AndroidHost.setMetaData("POPINFO_LOCATION_SOURCES", "GPS,Wi-Fi");
		AndroidHost.registered();
		Answer<Boolean> answer = new Answer<>();

		// With the first flag off and the next two on, the mode lists network and wifi between
		// bars. Setting the first flag too gives "all".
		PopinfoSettingUtils.setLocationSource(app(), false, true, true, false, answer);
		assertTrue(answer.get());
		assertEquals("|network|wifi|", PopinfoSettingUtils.getLocationMode(app()));
		PopinfoSettingUtils.setLocationSource(app(), true, true, true, false, answer);
		assertTrue(answer.get());
		assertEquals("all", PopinfoSettingUtils.getLocationMode(app()));
		// The string form stores the given mode as it is.
		PopinfoSettingUtils.setLocationSource(app(), "|gps|", answer);
		assertTrue(answer.get());
		assertEquals("|gps|", PopinfoSettingUtils.getLocationMode(app()));
	}
}
