/*
 * Tests the SDK's API requests end to end against the test server. The first test covers start-up
 * registration and the install event. The second covers an error code reaching the caller, with
 * E22049 switching the SDK off. The third checks that each request type stores data on the server
 * and in the local databases. Each test first starts the app and leaves it so a popinfo ID exists,
 * then reads the server's user record, preferences, alarms or local tables to see the result.
 */
package jp.quavalor.popinfo.sdk.api;

import static jp.quavalor.popinfo.sdk.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.location.Location;

import java.util.Collections;

import jp.quavalor.popinfo.sdk.AndroidHost;
import jp.quavalor.popinfo.sdk.WithServer;
import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.bluetooth.TriggerDatabase;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.event.EventDatabase;
import jp.quavalor.popinfo.sdk.exception.ApiException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiTest extends WithServer {

	@Test
	public void startGetsAndActivatesTheIdAndSendsTheInstallEvent() throws Exception {
		AndroidHost.startAndLeave();
		String id = Popinfo.getPopinfoId(app());

		// Exactly one user exists on the server, and its ID is the one the SDK stored.
		assertEquals(Collections.singletonList(id), server.userIds());
		JSONObject user = server.user(id);
		assertTrue(user.getBoolean("active"));
		// The wakeup time on the server's user record matches the one saved in preferences.
		assertEquals(user.getString("latest_wakeup_time"), PopinfoPrefs.getString(app(), "popinfo_latest_wakeup_time"));
		JSONArray events = user.getJSONArray("event_logs").getJSONObject(0).getJSONArray("events");
		assertTrue(events.toString(), events.toString().contains("\"_install.sdk\""));
		assertEquals(Collections.emptyList(), AndroidHost.eventNames());
	}

	@Test
	public void serverErrorReachesTheCallerAndE22049DeactivatesTheSdk() throws Exception {
		AndroidHost.startAndLeave();
		String id = Popinfo.getPopinfoId(app());
		// Marking the user inactive on the server makes the next request for that user answer with
		// E22049.
		server.deactivateUser(id);
		// The daily alarm is set before the error, so its absence afterwards shows the error
		// cancelled it.
		assertNotNull(AndroidHost.alarm("jp.quavalor.popinfo.sdk.action.DAILY_ALARM"));

		try {
			new UsersUpdateApiRequest(app(), "push_enabled", true).execute();
			fail();
		} catch (ApiException e) {
			assertEquals("E22049", e.getErrorCode());
		}
		// getBoolOrTrue reads an unset flag as true, so false here proves the flag was written as
		// false.
		assertFalse(PopinfoPrefs.getBoolOrTrue(app(), "popinfo_active"));
		assertNull(AndroidHost.alarm("jp.quavalor.popinfo.sdk.action.DAILY_ALARM"));
		assertNull(AndroidHost.alarm("jp.quavalor.popinfo.sdk.action.CHECK_USER_STATUS"));
	}

	@Test
	public void everyDomainAndBothSchemesReachTheServer() throws Exception {
		AndroidHost.startAndLeave();
		String id = Popinfo.getPopinfoId(app());

		new WhitelistApiRequest(app()).execute();
		new TriggerListApiRequest(app()).execute();
		Location location = new Location("gps");
		location.setLatitude(35.68);
		location.setLongitude(139.76);
		// The upsert returns a long, and with this server the result is 600.
		assertEquals(600L, new LocationUpsertApiRequest(app(), location).execute());
		new EventLogApiRequest(app(), new JSONObject().put("events", new JSONArray()).put("sessions", new JSONArray())).execute();

		// Two whitelist rows and two Wi-Fi trigger rows show the whitelist and trigger-list
		// replies were stored locally.
		assertEquals(2, count(EventDatabase.openReadable(app()).rawQuery("SELECT * FROM whitelist", null)));
		assertEquals(2, count(TriggerDatabase.openReadable(app()).rawQuery("SELECT * FROM wifi", null)));
		JSONObject user = server.user(id);
		assertEquals(35.68, user.getJSONArray("locations").getJSONObject(0).getDouble("latitude"), 0.0);
		// There are two event logs: the one with the install event sent during start, and the
		// empty one posted here.
		assertEquals(2, user.getJSONArray("event_logs").length());
	}

	/**
	 * Returns the cursor's row count and closes the cursor in every case, even if getCount throws.
	 */
	private static int count(Cursor cursor) {
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}
}
