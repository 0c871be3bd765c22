/*
 * Checks the first launch of MainActivity with no server, since the class does not extend
 * WithServer. The launch stores SDK version 358, the model and the OS version, and logs an
 * "_install.sdk" event carrying them. It also schedules the daily and user-status alarms. Running
 * the services then tries GET_POPINFO_ID, which fails, so the id stays null and a retry alarm is
 * set about five minutes ahead. A second start does not log the install event again.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.util.Collections;
import java.util.List;

import jp.quavalor.popinfo.example.MainActivity;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		AndroidHost.newProcess();
	}

	@Test
	public void firstStartRecordsInstallSetsAlarmsAndRetriesTheIdWithoutServer() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();

		// The stored SDK version matches the popinfoVer field of the install event.
		assertEquals(358, PopinfoPrefs.getInt(app(), "popinfo_sdk_version"));
		assertNotNull(PopinfoPrefs.getString(app(), "popinfo_model"));
		assertNotNull(PopinfoPrefs.getString(app(), "popinfo_os_version"));
		String install = AndroidHost.eventValue("_install.sdk");
		assertNotNull(install);
		for (String field : new String[]{"appVer=", "model=", "osVer=", "popinfoVer=358"}) {
			assertTrue(install, install.contains(field));
		}
		assertNotNull(AndroidHost.alarm("jp.quavalor.popinfo.sdk.action.DAILY_ALARM"));
		assertNotNull(AndroidHost.alarm("jp.quavalor.popinfo.sdk.action.CHECK_USER_STATUS"));

		List<String> actions = AndroidHost.runServices();
		assertTrue(actions.toString(), actions.contains("jp.quavalor.popinfo.sdk.action.GET_POPINFO_ID"));
		assertNull(Popinfo.getPopinfoId(app()));
		ShadowAlarmManager.ScheduledAlarm retry = AndroidHost.alarm("jp.quavalor.popinfo.sdk.action.GET_POPINFO_ID");
		assertNotNull(retry);
		// The delay is measured against elapsedRealtime, and the window of more than 4 up to 5
		// minutes allows for the time that has passed since the alarm was set.
		long delay = retry.triggerAtTime - SystemClock.elapsedRealtime();
		assertTrue(String.valueOf(delay), delay > 4 * 60 * 1000L && delay <= 5 * 60 * 1000L);

		Robolectric.buildActivity(MainActivity.class).setup();
		// After both starts the install event has been logged exactly once.
		assertEquals(1, Collections.frequency(AndroidHost.eventNames(), "_install.sdk"));
	}
}
