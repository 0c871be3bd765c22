/*
 * Checks event tracking: which names and values Popinfo.trackEvent accepts and how it encodes
 * them, and how activity lifecycle changes become _S.app.active and _S.app.background session
 * events. It also checks how ACTION_EVENT_SEND ships events and closed sessions to the server
 * while keeping the rest, and that an install referrer broadcast is stored. Recorded events are
 * read back through AndroidHost.eventNames and eventValue, which after a send show what is still
 * held locally.
 */
package jp.quavalor.popinfo.sdk.event;

import static jp.quavalor.popinfo.sdk.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.quavalor.popinfo.example.MainActivity;
import jp.quavalor.popinfo.sdk.AndroidHost;
import jp.quavalor.popinfo.sdk.WithServer;
import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.baseui.PopinfoBasePopup;
import jp.quavalor.popinfo.sdk.common.PopinfoDatabase;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends WithServer {

	private static List<PopinfoEventItem> items(String name, String value) {
		return Collections.singletonList(new PopinfoEventItem(name, value));
	}

	@Test
	public void trackEventKeepsTheNameAndLengthRules() throws Exception {
		assertTrue(Popinfo.trackEvent(app(), "shop.visit-2_a", items("floor", "3 F")));
		String value = AndroidHost.eventValue("shop.visit-2_a");
		// Item values are form-encoded, with the space becoming +, and device details follow the
		// caller's items.
		assertTrue(value, value.startsWith("floor=3+F&pModel="));
		assertTrue(value, value.endsWith("&pPopinfoVer=358"));
		// 9998 x's, so v= plus the value comes to exactly 10000 characters, the longest accepted;
		// one more x is refused below.
		char[] longest = new char[10000 - "v=".length()];
		Arrays.fill(longest, 'x');
		assertTrue(Popinfo.trackEvent(app(), "long", items("v", new String(longest))));

		// Refused, and none recorded: no name, the session name _S.app.active, a space in the
		// name, an item with an empty name, and a value one character over the limit.
		assertFalse(Popinfo.trackEvent(app(), null, null));
		assertFalse(Popinfo.trackEvent(app(), "_S.app.active", null));
		assertFalse(Popinfo.trackEvent(app(), "bad name", null));
		assertFalse(Popinfo.trackEvent(app(), "noname", items("", "x")));
		assertFalse(Popinfo.trackEvent(app(), "toolong", items("v", new String(longest) + "x")));
		assertEquals(List.of("shop.visit-2_a", "long"), AndroidHost.eventNames());

		// Tracking is turned off first by the preference, then by the manifest meta-data with the
		// preference back on; neither of the two calls records off.
		PopinfoPrefs.putBool(app(), "popinfo_event_tracking_enabled", false);
		Popinfo.trackEvent(app(), "off", null);
		AndroidHost.setMetaData("POPINFO_USES_EVENT_TRACKING", false);
		PopinfoPrefs.putBool(app(), "popinfo_event_tracking_enabled", true);
		Popinfo.trackEvent(app(), "off", null);
		assertEquals(List.of("shop.visit-2_a", "long"), AndroidHost.eventNames());
	}

	private static List<String> sessionEvents() {
		List<String> names = new ArrayList<>(AndroidHost.eventNames());
		names.removeIf(name -> !name.startsWith("_S.app"));
		return names;
	}

	@Test
	public void sessionsFollowTheActivities() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<PopinfoBasePopup> popup = Robolectric.buildActivity(PopinfoBasePopup.class,
				new Intent().putExtra("id", "1").putExtra("message", "")).setup();
		main.pause();
		popup.pause().stop();
		main.resume();
		// Moving between the app's own activities, with main paused while the popup stops, ends no
		// session, so there is only one active event.
		assertEquals(List.of("_S.app.active"), sessionEvents());

		// A rotation that recreates the activity: its stop and the next resume are skipped.
		Configuration rotated = new Configuration(app().getResources().getConfiguration());
		rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The application gets the new configuration as well as the activity.
		app().onConfigurationChanged(rotated);
		main.configurationChange(rotated);
		assertEquals(List.of("_S.app.active"), sessionEvents());

		// A rotation that the activity handles itself, with no resume after it: leaving the app
		// ends the session and coming back starts one.
		rotated = new Configuration(rotated);
		rotated.orientation = Configuration.ORIENTATION_PORTRAIT;
		app().onConfigurationChanged(rotated);
		main.pause().stop();
		main.restart().resume();
		assertEquals(List.of("_S.app.active", "_S.app.background", "_S.app.active"), sessionEvents());
	}

	@Test
	public void eventSendPostsEventsAndClosedSessionsAndKeepsAnOpenOne() throws Exception {
		// 41 days in milliseconds is 3542400000, beyond the int range, hence the long literal.
		long old = System.currentTimeMillis() - 41L * 24 * 3600 * 1000;
		PopinfoDatabase.getInstance(app()).getWritableDatabase()
				.execSQL("INSERT INTO events(name, timestamp) VALUES ('stale', ?)", new Object[]{old});
		// Without a popinfo ID nothing is sent, but the old event goes and is counted.
		Intent send = new Intent(app(), PopinfoService.class).setAction(PopinfoService.ACTION_EVENT_SEND);
		AndroidHost.handle(send);
		assertEquals(List.of("_event.delete"), AndroidHost.eventNames());

		String id = AndroidHost.registered();
		EventTracker.addEvent(app(), "_S.app.active", null);
		EventTracker.addEvent(app(), "_S.list.appear", null);
		EventTracker.addEvent(app(), "_S.app.background", null);
		EventTracker.addEvent(app(), "custom", null);
		EventTracker.addEvent(app(), "_S.push.open", "id=1");
		AndroidHost.handle(send);

		JSONArray logs = server.user(id).getJSONArray("event_logs");
		// The delete record reaches the server in the first body posted, apart from this send's
		// events.
		assertTrue(logs.getJSONObject(0).toString().contains("\"_event.delete\""));
		JSONObject sent = logs.getJSONObject(logs.length() - 1);
		assertTrue(sent.has("timestamp"));
		// Only custom goes as an event; the three _S entries travel together as one closed
		// session, from active to background.
		assertEquals(1, sent.getJSONArray("events").length());
		assertEquals("custom", sent.getJSONArray("events").getJSONObject(0).getString("name"));
		JSONArray session = sent.getJSONArray("sessions").getJSONArray(0);
		assertEquals(3, session.length());
		assertEquals("_S.app.background", session.getJSONObject(2).getString("name"));
		// _S.push.open begins a session with no background after it, so it stays for a later send.
		assertEquals(List.of("_S.push.open"), AndroidHost.eventNames());

		// Events the server did not take stay for the next send.
		server.close();
		EventTracker.addEvent(app(), "custom", null);
		AndroidHost.handle(send);
		// With the server closed nothing is accepted, so both events remain.
		assertEquals(List.of("_S.push.open", "custom"), AndroidHost.eventNames());
	}

	@Test
	public void installReferrerIsRecorded() {
		AndroidHost.broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=shop"));
		// The referrer is form-encoded, with its = becoming %3D.
		assertTrue(AndroidHost.eventValue("_install.referrer").startsWith("referrer=utm_source%3Dshop&"));
	}
}
