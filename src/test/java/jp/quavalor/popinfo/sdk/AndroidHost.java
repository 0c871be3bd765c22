/*
 * Test host that does for the SDK what Android would and Robolectric does not. newProcess and
 * reset use reflection to put the SDK's static fields back to their starting values. runServices
 * drains the queue of started service intents, running each on a newly created PopinfoService.
 * broadcast and fireAlarm feed that same loop, so anything a receiver or alarm starts runs before
 * they return. The remaining helpers set up preconditions (meta-data, opt-in answers, radios, a
 * registered user) and read stored events back from the database.
 */
package jp.quavalor.popinfo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;


import jp.quavalor.popinfo.sdk.common.PopinfoDatabase;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * What Android does for the SDK and Robolectric does not: it starts each service intent the SDK
 * started on PopinfoService, one at a time as an IntentService would, and fires the alarms the
 * SDK set. Shared by the tests and the example run.
 */
public final class AndroidHost {
	private AndroidHost() {
	}

	/**
	 * The Robolectric application of the current test; every helper here works on it.
	 */
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Forgets what the SDK keeps for the life of a process, as a new process would. */
	public static void newProcess() {
		// AsyncTasks run their background part at once, on the calling thread.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The following resets set each named static field to the value it starts with, so caches,
		// instance fields, locks and opt-in state left by an earlier test do not carry into this
		// one.
		RecordingCallback.reset();
		reset("jp.quavalor.popinfo.sdk.common.PopinfoPrefs", "prefs", null);
		reset("jp.quavalor.popinfo.sdk.common.PopinfoPrefs", "editor", null);
		reset("jp.quavalor.popinfo.sdk.common.AppMetaData", "metaDataCache", null);
		reset("jp.quavalor.popinfo.sdk.common.PopinfoCallbackDispatcher", "callback", null);
		// lastAlarmTimes gets a new empty map rather than null, because AlarmUtils calls
		// containsKey on it without a null check.
		reset("jp.quavalor.popinfo.sdk.common.AlarmUtils", "lastAlarmTimes", new ConcurrentHashMap<String, Long>());
		reset("jp.quavalor.popinfo.sdk.common.PopinfoDatabase", "instance", null);
		reset("jp.quavalor.popinfo.sdk.event.EventDatabase", "instance", null);
		reset("jp.quavalor.popinfo.sdk.bluetooth.TriggerDatabase", "instance", null);
		reset("jp.quavalor.popinfo.sdk.PopinfoMessageProvider", "uriMatcher", null);
		reset("jp.quavalor.popinfo.sdk.PopinfoService", "wakeLock", null);
		reset("jp.quavalor.popinfo.sdk.bluetooth.WifiScanner", "wifiLock", null);
		reset("jp.quavalor.popinfo.sdk.bluetooth.LocationFinder", "wakeLock", null);
		// requestShowing is set to false rather than null, since it is a boolean field.
		reset("jp.quavalor.popinfo.sdk.common.OptInFragment", "requestShowing", false);
		reset("jp.quavalor.popinfo.sdk.common.OptInFragment", "currentActivity", null);
	}

	/**
	 * Classes and fields are named by string so private members can be reached. A renamed field
	 * makes the lookup throw, and that surfaces as an AssertionError.
	 */
	private static void reset(String className, String field, Object value) {
		try {
			Field f = Class.forName(className).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Sets a meta-data value of the application, as the host's manifest would. */
	public static void setMetaData(String key, Object value) throws Exception {
		// Edits the metadata bundle of the package info in place, so later reads through the
		// package manager see the change.
		Bundle metaData = shadowOf(app().getPackageManager())
				.getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData;
		// Booleans are stored as booleans, null removes the key, and any other value is stored as
		// its toString.
		if (value instanceof Boolean) {
			metaData.putBoolean(key, (Boolean) value);
		} else if (value == null) {
			metaData.remove(key);
		} else {
			metaData.putString(key, value.toString());
		}
		// Clears the SDK's cached meta-data and callback so the next read picks up the new value.
		reset("jp.quavalor.popinfo.sdk.common.AppMetaData", "metaDataCache", null);
		reset("jp.quavalor.popinfo.sdk.common.PopinfoCallbackDispatcher", "callback", null);
	}

	/**
	 * Runs every service intent the SDK started, and those they start in turn, on PopinfoService.
	 * Returns their actions in order.
	 */
	public static List<String> runServices() {
		ShadowApplication shadowApp = shadowOf(app());
		List<String> actions = new ArrayList<>();
		Intent intent;
		// getNextStartedService removes each intent it returns; intents started while one is
		// handled join the same queue and run in this loop.
		while ((intent = shadowApp.getNextStartedService()) != null) {
			// Fails once more than 200 intents have run, which catches services that keep starting
			// each other.
			if (actions.size() > 200) {
				throw new AssertionError("services never stop starting: " + actions);
			}
			actions.add(intent.getAction());
			handle(intent);
		}
		return actions;
	}

	/** Handles one intent on a new PopinfoService, as the IntentService's worker would. */
	public static void handle(Intent intent) {
		// Intents for other services are still removed from the queue and their actions recorded
		// by runServices, but nothing runs for them.
		if (intent.getComponent() == null
				|| !PopinfoService.class.getName().equals(intent.getComponent().getClassName())) {
			return;
		}
		// create runs the service's onCreate; onHandleIntent is then invoked by reflection with
		// setAccessible, as no Robolectric call reaches it.
		PopinfoService service = Robolectric.buildService(PopinfoService.class, intent).create().get();
		try {
			Method onHandleIntent = PopinfoService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(service, intent);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new AssertionError(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// onDestroy and a main-looper idle follow each intent, so work posted to the main thread
		// finishes before the next intent starts.
		service.onDestroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Android delivers a broadcast to the app's receivers and runs the services they start. */
	public static List<String> broadcast(Intent intent) {
		// setPackage limits delivery to this app's receivers; the idle delivers the broadcast, and
		// runServices then runs whatever they started.
		app().sendBroadcast(intent.setPackage(app().getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		return runServices();
	}

	/** The alarm the SDK set for action, or null. */
	public static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// An alarm is matched by the action of the intent saved in its PendingIntent, the intent
		// AlarmUtils builds; alarms without an operation are skipped and the first match wins.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			if (alarm.operation != null) {
				Intent saved = ((ShadowPendingIntent) org.robolectric.shadow.api.Shadow.extract(alarm.operation)).getSavedIntent();
				if (action.equals(saved.getAction())) {
					return alarm;
				}
			}
		}
		return null;
	}

	/** Fires the alarm the SDK set for action and runs the services it starts. */
	public static List<String> fireAlarm(String action) throws PendingIntent.CanceledException {
		ShadowAlarmManager.ScheduledAlarm alarm = alarm(action);
		if (alarm == null) {
			throw new AssertionError("no alarm set for " + action);
		}
		AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// The alarm is cancelled before it is sent, so it is no longer listed, and an alarm the
		// SDK sets again while handling it is the one alarm(action) finds next.
		alarmManager.cancel(alarm.operation);
		alarm.operation.send();
		return runServices();
	}

	/** The user has answered the opt-in before: push allowed, location as given. */
	public static void optedIn(boolean location) {
		// The location agreement is stored as true whatever the argument; only
		// popinfo_location_enabled follows it.
		PopinfoPrefs.putBool(app(), "popinfo_agreement_push", true);
		PopinfoPrefs.putBool(app(), "popinfo_agreement_location", true);
		PopinfoPrefs.putBool(app(), "popinfo_agreement_analytics", true);
		PopinfoPrefs.putBool(app(), "popinfo_location_enabled", location);
	}

	/**
	 * The host's launcher starts the SDK and the user leaves the app; then Android runs what the
	 * SDK started. Returns the actions of the service intents that ran.
	 */
	public static List<String> startAndLeave() {
		// setup runs create, start and resume, so MainActivity calls Popinfo.start; pause and stop
		// come before any queued service runs.
		Robolectric.buildActivity(jp.quavalor.popinfo.example.MainActivity.class).setup().pause().stop();
		return runServices();
	}

	/** Location permission granted, GPS and network location on, Bluetooth and Wi-Fi on. */
	public static void radiosOn() {
		// Grants both location permissions and turns on GPS and network providers, Bluetooth and
		// Wi-Fi, so scanning code finds every source enabled.
		shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		android.location.LocationManager location =
				(android.location.LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		shadowOf(location).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
		shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		((android.net.wifi.WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
	}

	/** A user who opted in before (push on, location off) starts the app; returns the popinfo ID. */
	public static String registered() {
		// Location stays off, so registration runs only the push part of the SDK's startup.
		optedIn(false);
		startAndLeave();
		return Popinfo.getPopinfoId(app());
	}

	/** Waits, running the main thread, until the SDK's background work makes the condition true. */
	public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times with a 10 ms sleep, about five seconds, idling the main looper
		// each round so results posted from background threads can land.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("the SDK's background work did not finish");
		}
	}

	/** The stored events' names, oldest first. */
	public static List<String> eventNames() {
		List<String> names = new ArrayList<>();
		// The cursor is closed by try-with-resources; rows are read in id order.
		try (Cursor c = PopinfoDatabase.getInstance(app()).getReadableDatabase()
				.rawQuery("SELECT name FROM events ORDER BY id", null)) {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
		}
		return names;
	}

	/** The stored value of the first event with that name, or null. */
	public static String eventValue(String name) {
		try (Cursor c = PopinfoDatabase.getInstance(app()).getReadableDatabase()
				.rawQuery("SELECT value FROM events WHERE name = ? ORDER BY id", new String[]{name})) {
			// moveToFirst is false when no event has the name, which gives null.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
