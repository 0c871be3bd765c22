/*
 * Drives the SDK's periodic location lookup through its service alarm under Robolectric, and
 * checks what reaches the server: the saved last location, the callback, the SYNCHRONIZE
 * broadcast, and whether the alarm is rearmed or cancelled. setUp puts the device in an opted-in
 * state with radios on and clears earlier broadcasts. Each test then places a GPS fix with fix and
 * fires the alarm with locationAlarm, which blocks until the lookup's wake lock is released, so
 * the assertions after it see a finished lookup. The last test covers SYNCHRONIZE broadcasts from
 * other packages, which carry a hash that AppUtils.buildHashedKey builds from a package and an
 * elapsed time.
 */
package jp.quavalor.popinfo.sdk.bluetooth;

import static jp.quavalor.popinfo.sdk.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.time.Duration;
import java.util.List;

import jp.quavalor.popinfo.sdk.AndroidHost;
import jp.quavalor.popinfo.sdk.WithServer;
import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.RecordingCallback;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends WithServer {
	/**
	 * Action of the broadcast the SDK sends after a lookup and accepts from other apps;
	 * synchronizeBroadcasts filters on it.
	 */
	private static final String SYNCHRONIZE = "jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE";
	private String id;

	@Before
	public void setUp() throws Exception {
		AndroidHost.setMetaData("POPINFO_CALLBACK_CLASS", RecordingCallback.class.getName());
		AndroidHost.radiosOn();
		AndroidHost.optedIn(true);
		AndroidHost.startAndLeave();
		id = jp.quavalor.popinfo.sdk.Popinfo.getPopinfoId(app());
		// Broadcasts sent while setting up are dropped, so synchronizeBroadcasts counts only those
		// the test causes.
		shadowOf(app()).clearBroadcastIntents();
		// The device has been up for more than the minute between location requests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	private static void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Fires the location alarm and waits until the lookup it starts lets its wake lock go. */
	private static void locationAlarm(Intent intent) throws Exception {
		AndroidHost.handle(intent);
		// The lookup is done when it holds no wake lock; null also counts as done, since no lookup
		// may have created the lock yet.
		AndroidHost.await(() -> {
			PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(LocationFinder.class, "wakeLock");
			return lock == null || !lock.isHeld();
		});
	}

	private static Intent alarm() {
		return new Intent(app(), PopinfoService.class).setAction(PopinfoService.LOCATION_ALARM);
	}

	private int locationsSent() throws Exception {
		return server.user(id).getJSONArray("locations").length();
	}

	private static List<Intent> synchronizeBroadcasts() {
		// Copied so that removeIf trims only this list, not the broadcasts the shadow records.
		List<Intent> sent = new java.util.ArrayList<>(shadowOf(app()).getBroadcastIntents());
		sent.removeIf(intent -> !SYNCHRONIZE.equals(intent.getAction()));
		return sent;
	}

	@Test
	public void locationAlarmSendsANewFixOnceAndSchedulesTheNext() throws Exception {
		fix(35.68, 139.76);
		locationAlarm(alarm());

		assertEquals(1, locationsSent());
		assertEquals("35.68,139.76", PopinfoPrefs.getString(app(), "popinfo_last_location"));
		// Delay of the rearmed alarm from now: 600000 ms, which is ten minutes.
		long next = AndroidHost.alarm(PopinfoService.LOCATION_ALARM).triggerAtTime - SystemClock.elapsedRealtime();
		assertEquals(600000L, next);
		assertTrue(RecordingCallback.calls.contains("onUpdateLocation 35.68,139.76"));
		// The first SYNCHRONIZE after setUp is this lookup's own, flagged as having received a
		// location.
		assertTrue(synchronizeBroadcasts().get(0).getBooleanExtra("location_received", false));

		// Within a minute nothing is asked; after it the same place is not sent again.
		locationAlarm(alarm());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		fix(35.68, 139.76);
		locationAlarm(alarm());
		// Still 1: neither the early alarm nor the repeat of 35.68,139.76 posted a location.
		assertEquals(1, locationsSent());

		// Without a fix the lookup times out, and the alarm stays armed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		AndroidHost.handle(alarm());
		// Each poll moves the main looper on by one second so the lookup's timeout can run out;
		// the lock is not null here because earlier lookups in this test created it.
		AndroidHost.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(LocationFinder.class, "wakeLock");
			return !lock.isHeld();
		});
		assertNotNull(AndroidHost.alarm(PopinfoService.LOCATION_ALARM));

		// Location off: the alarm is cancelled.
		PopinfoPrefs.putBool(app(), "popinfo_location_enabled", false);
		AndroidHost.handle(alarm());
		assertNull(AndroidHost.alarm(PopinfoService.LOCATION_ALARM));
	}

	@Test
	public void aRequestTimeFromBeforeARestartHoldsNoLocationBack() throws Exception {
		// elapsedRealtime restarts at boot, so a stored request time an hour ahead of it can only
		// come from before a restart.
		PopinfoPrefs.setLocationRequestTime(app(), SystemClock.elapsedRealtime() + 3600000L);
		fix(35.68, 139.76);
		locationAlarm(alarm());
		// The fix is posted anyway, so the future time did not count as a request made within the
		// last minute.
		assertEquals(1, locationsSent());
	}

	private static Intent synchronize(String pkg, long time, String hash) {
		return new Intent(SYNCHRONIZE)
				.putExtra("package", pkg).putExtra("time", time).putExtra("hash", hash);
	}

	@Test
	public void synchronizeFromAnotherAppIsCheckedBeforeItIsFollowed() throws Exception {
		long now = SystemClock.elapsedRealtime();
		String other = "com.example.other";
		String hash = AppUtils.buildHashedKey(app(), other, now);
		// Three broadcasts the test expects to be ignored: one naming this app's own package, one
		// with a wrong hash, and one whose time is 6000 ms old; each yields only the SYNCHRONIZE
		// action.
		assertEquals(List.of(SYNCHRONIZE), AndroidHost.broadcast(synchronize(app().getPackageName(), now,
				AppUtils.buildHashedKey(app(), app().getPackageName(), now)).putExtra("location_received", true)));
		assertEquals(List.of(SYNCHRONIZE), AndroidHost.broadcast(synchronize(other, now, "wrong").putExtra("location_received", true)));
		assertEquals(List.of(SYNCHRONIZE), AndroidHost.broadcast(synchronize(other, now - 6000, AppUtils.buildHashedKey(app(), other, now - 6000))
				.putExtra("location_received", true)));

		fix(35.0, 135.0);
		// Another package with a current time and a matching hash: this one is followed, and the
		// location is looked up and posted.
		assertEquals(SYNCHRONIZE, AndroidHost.broadcast(synchronize(other, now, hash).putExtra("location_received", true)).get(0));
		// Polls, since the post may land after broadcast returns.
		AndroidHost.await(() -> {
			try {
				return locationsSent() == 1;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// A lookup asked for by another app sends no SYNCHRONIZE of its own: only the four above.
		assertEquals(4, synchronizeBroadcasts().size());

		long before = AndroidHost.alarm(PopinfoService.LOCATION_ALARM).triggerAtTime;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		now = SystemClock.elapsedRealtime();
		// A location_timeout from another app, sent two seconds later, is expected to move the
		// location alarm to a new trigger time.
		AndroidHost.broadcast(synchronize(other, now, AppUtils.buildHashedKey(app(), other, now)).putExtra("location_timeout", true));
		assertNotEquals(before, AndroidHost.alarm(PopinfoService.LOCATION_ALARM).triggerAtTime);
	}
}
